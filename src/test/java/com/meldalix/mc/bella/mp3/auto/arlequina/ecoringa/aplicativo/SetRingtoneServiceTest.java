/*
 * Hands the ringtone service a temp file marked as a remote track, then checks the result through
 * the resolver and local broadcasts. The notification-sound setting must name a media row with the
 * expected title, path and flags, holding exactly the written bytes. The service must announce
 * success once, with no error.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    @Test
    public void copiesARemoteTrackAndMakesItTheDefaultNotificationSound() throws Exception {
        AppHost.newProcess();
        final Application app = RuntimeEnvironment.getApplication();
        final byte[] bytes = {'I', 'D', '3', 3, 0, 0, 1, 2, 3};
        final File track = File.createTempFile("bell", ".mp3");
        track.deleteOnExit();
        Files.write(track.toPath(), bytes);
        final List<String> answers = new ArrayList<>();
        // Both actions are registered, so an error broadcast would also land in answers and fail
        // the last check.
        final IntentFilter filter = new IntentFilter(SetRingtoneService.BCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BCAST_ERROR);
        // A broadcast matches only if every category it carries is in the filter, so intents with
        // the default category still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);

        final Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(track.toURI().toString(), "Bell", "", AudioItem.TrackType.REMOTE))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio297296")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        // onHandleIntent is called directly, so the copy and the settings write finish on the test
        // thread before anything is checked.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Local broadcasts are delivered through the main looper; idling it runs the receiver
        // before answers is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric's FakeMediaProvider stands in for the MediaStore.
        final ContentResolver resolver = app.getContentResolver();
        // The setting holds the content URI of the inserted row, so the row is reached through it
        // rather than searched for.
        final Uri row = Uri.parse(Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND));
        try (Cursor cursor = resolver.query(row, new String[]{MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The joined columns expect title Bell, relative path Notifications, and only the
            // notification flag set.
            assertEquals("Bell Notifications 1 0 0", cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getInt(2) + " " + cursor.getInt(3) + " " + cursor.getInt(4));
        }
        try (InputStream in = resolver.openInputStream(row)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        // The list must hold the success action once and nothing else.
        assertEquals(List.of(SetRingtoneService.BCAST_RINGTONE_SET), answers);
    }
}
