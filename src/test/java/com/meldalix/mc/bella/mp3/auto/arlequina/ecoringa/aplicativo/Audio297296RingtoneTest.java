/*
 * Each test launches the app through AppHost, opens Audio297296 from the launcher list and drives
 * row 0's context menu. Results are read back from Settings.System and the MediaStore row the
 * setting names, while ScreenJobs checks the refusal and permission paths.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

/** Audio297296's row menu: a track as ringtone, notification sound or alarm, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio297296RingtoneTest {
    private AppHost host;
    private Audio297296 screen;
    private ContentResolver resolver;
    private ScreenJobs jobs;

    @Before
    public void openFromLauncher() {
        // launch resets the shared statics first, so no receivers or cache maps carry over from
        // the last test.
        this.host = AppHost.launch();
        // open taps the launcher row with this title and returns the activity it starts; it throws
        // when no row matches.
        this.screen = this.host.open(this.host.app.getString(R.string.Audio297296_activity_title));
        this.resolver = this.host.app.getContentResolver();
        this.jobs = new ScreenJobs(this.host, this.screen);
    }

    /**
     * The stream passed in is closed even when reading fails.
     */
    private static byte[] read(final InputStream in) throws Exception {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    @Test
    public void eachTypeBecomesThatTypesDefaultSound() throws Exception {
        // Storage is granted up front; storagePermissionDeniedSetsNothing shows that a denial sets
        // nothing.
        shadowOf(this.host.app).grantPermissions(ScreenJobs.STORAGE);
        final byte[] track = read(this.host.app.getAssets().open("Audio297296/playlist_779370_245788_297296/first_tone.mp3"));
        final String[] settings = { Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT };
        final String[] columns = { "is_ringtone", "is_notification", "is_alarm" };
        // Group n checks settings[n - 1] and columns[n - 1]: group 2 means NOTIFICATION_SOUND and
        // is_notification.
        for (int group = 1; group <= 3; group++) {
            // chooseContext settles, which runs the IntentService's looper, so the default is
            // written before it is read below.
            this.host.chooseContext(this.screen, 0, group);
            final String sound = Settings.System.getString(this.resolver, settings[group - 1]);
            assertNotNull(settings[group - 1], sound);
            try (Cursor row = this.resolver.query(Uri.parse(sound), columns, null, null, null)) {
                row.moveToFirst();
                for (int i = 0; i < columns.length; i++) {
                    // Only the chosen type's flag is 1: group 3 expects 0, 0, 1.
                    assertEquals(columns[i], i == group - 1 ? 1 : 0, row.getInt(i));
                }
            }
            // The stored copy must match the asset byte for byte.
            assertArrayEquals(track, read(this.resolver.openInputStream(Uri.parse(sound))));
        }
    }

    @Test
    public void liveStreamIsRefused() {
        this.jobs.assertRefusesLiveStream(5, 1, R.string.ringtone);
        this.jobs.assertUnset(Settings.System.RINGTONE);
    }

    @Test
    public void withoutTelephonyOnlyTheRingtoneIsRefused() {
        this.jobs.assertRefusesRingtoneWithoutPhone();
        this.jobs.assertUnset(Settings.System.RINGTONE);
        // With no phone, groups 2 and 3 still set the notification sound and the alarm.
        this.host.chooseContext(this.screen, 0, 2);
        this.host.chooseContext(this.screen, 0, 3);
        assertNotNull(Settings.System.getString(this.resolver, Settings.System.NOTIFICATION_SOUND));
        assertNotNull(Settings.System.getString(this.resolver, Settings.System.ALARM_ALERT));
    }

    @Test
    public void storagePermissionDeniedSetsNothing() {
        this.jobs.denyStorage(0, 2, 2);
        this.jobs.assertUnset(Settings.System.NOTIFICATION_SOUND);
    }

    @Test
    public void declinedWriteSettingsScreenSetsNothing() {
        this.jobs.answerWriteSettings(3, false);
        // Declining the system screen must not lead to a permission request.
        assertNull(shadowOf(this.screen).getLastRequestedPermission());
        this.jobs.assertUnset(Settings.System.ALARM_ALERT);
    }
}
