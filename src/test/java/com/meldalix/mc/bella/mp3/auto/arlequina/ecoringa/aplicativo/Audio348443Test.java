package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

/** Audio348443 from the launcher, on its own data: two asset tones, a remote tone and the stand-in live stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio348443Test {
    private static final String REMOTE = "http://127.0.0.1:8765/files/Audio348443/playlist_779370_245788_348443/second_tone.mp3";
    private AppHost host;
    private Audio348443 screen;
    private AudioService player;

    @Before
    public void setUp() {
        this.host = AppHost.launch();
        this.screen = this.host.open(this.host.app.getString(R.string.Audio348443_activity_title));
        this.player = this.host.service(AudioService.class);
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) AppHost.list(this.screen).getAdapter();
    }

    private Dialog trackInfo(final int row) {
        this.host.chooseContext(this.screen, row, 6);
        this.host.waitFor(() -> this.screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    /** OK on the info dialog; removed too, as Robolectric prepares a managed dialog only when it creates it. */
    private void closeInfo(final Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        this.host.settle();
        assertFalse(this.screen.showingTrackInfo);
        this.screen.removeDialog(2);
    }

    private static String dialogText(final Dialog dialog, final int id) {
        final TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String shared() {
        final Intent sent = shadowOf(this.host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listsItsTracksAndBindsThePlayerAndTheCache() {
        assertEquals(Arrays.asList("First Tone", "Second Tone", "Remote Tone", "Live Stream"), AppHost.rowTitles(this.screen));
        assertEquals(this.host.app.getString(R.string.no_track), AppHost.text(this.screen, R.id.track_title));
        // Bound, the cache service loaded the screen's cache file (there is none yet).
        assertTrue(this.host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_Audio348443_cache.dat", false));
        this.host.close();
        assertEquals(2, shadowOf(this.host.app).getUnboundServiceConnections().size());
    }

    @Test
    public void tapPlaysTheRow() {
        this.host.tapRow(this.screen, 1);
        assertTrue(this.player.isPlaying());
        assertEquals("Second Tone", this.player.getCurrentItem().title);
        assertEquals("Second Tone", AppHost.text(this.screen, R.id.track_title));
        assertEquals("0:05", AppHost.text(this.screen, R.id.time_total));
    }

    @Test
    public void playPausePreviousNextAndStop() {
        this.host.tapRow(this.screen, 0);
        this.host.click(this.screen, R.id.pause);
        assertTrue(this.player.isPaused());
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.play).getVisibility());
        this.host.click(this.screen, R.id.play);
        assertTrue(this.player.isPlaying());
        this.host.click(this.screen, R.id.next);
        assertEquals("Second Tone", this.player.getCurrentItem().title);
        this.host.click(this.screen, R.id.prev);
        assertEquals("First Tone", this.player.getCurrentItem().title);
        this.host.chooseOption(this.screen, R.id.stop);
        assertTrue(this.player.isStopped());
        assertEquals("0:00", AppHost.text(this.screen, R.id.time_current));
    }

    @Test
    public void seekBarSeeksTheTrack() {
        this.host.tapRow(this.screen, 0);
        final SeekBar bar = (SeekBar) this.screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        this.host.settle();
        assertEquals(3000, this.player.getPosition());
        assertEquals("0:03", AppHost.text(this.screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu() {
        this.host.tapRow(this.screen, 0);
        this.host.click(this.screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.player.getShuffleMode());
        this.host.click(this.screen, R.id.indicator_repeat);
        this.host.click(this.screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.player.getRepeatMode());
        assertEquals(this.screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        this.host.chooseOption(this.screen, R.id.shuffle_mode_off);
        this.host.chooseOption(this.screen, R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, this.player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, this.player.getRepeatMode());
    }

    @Test
    public void sharesARowAndWhatIsPlaying() {
        this.host.chooseContext(this.screen, 2, 4);
        assertEquals("Listening to Remote Tone " + REMOTE, this.shared());
        this.host.tapRow(this.screen, 2);
        this.host.chooseOption(this.screen, R.id.share);
        assertEquals("Listening to Remote Tone " + REMOTE, this.shared());
    }

    @Test
    public void trackInfoShowsTheTagsOfFilesAndTheFiguresOfTheStream() {
        Dialog dialog = this.trackInfo(0);
        assertEquals("First Tone", dialogText(dialog, R.id.title_text));
        assertEquals("Tone Generator", dialogText(dialog, R.id.artist_text));
        assertEquals("A two second tone at 440 Hz.", dialogText(dialog, R.id.description_text));
        this.closeInfo(dialog);

        dialog = this.trackInfo(2);
        assertEquals("Tone Generator", dialogText(dialog, R.id.artist_text));
        assertEquals("The second tone, fetched from the stream server.", dialogText(dialog, R.id.description_text));
        this.closeInfo(dialog);

        dialog = this.trackInfo(3);
        final String figures = dialogText(dialog, R.id.shoutcast_text);
        assertTrue(figures, figures.startsWith(this.screen.getString(R.string.metadata_status_online)));
        assertNull(dialogText(dialog, R.id.artist_text));
    }

    @Test
    public void streamWithoutStatusPageIsRecordedAndNotAskedAgain() {
        this.adapter().getItem(3).uri = "stream";
        final Dialog dialog = this.trackInfo(3);
        assertEquals("Live Stream", dialogText(dialog, R.id.title_text));
        assertNull(dialogText(dialog, R.id.shoutcast_text));
        assertEquals("stream", this.screen.lastBadHtml);
        this.closeInfo(dialog);
        this.host.chooseContext(this.screen, 3, 6);
        assertNull(this.screen.itemTask);
        assertTrue(this.screen.showingTrackInfo);
    }

    @Test
    public void unreadableAssetShowsTheItemAndALookupCanBeCancelled() throws IOException {
        this.adapter().getItem(0).uri = "missing.mp3";
        final Dialog dialog = this.trackInfo(0);
        assertEquals("First Tone", dialogText(dialog, R.id.title_text));
        assertNull(dialogText(dialog, R.id.artist_text));
        this.closeInfo(dialog);

        final ItemTask task;
        // A server that never answers keeps the lookup running until it is cancelled.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            this.adapter().getItem(3).uri = "http://127.0.0.1:" + silent.getLocalPort() + "/stream";
            this.screen.onContextItemSelected(AppHost.contextItem(this.screen, 3, 6));
            task = this.screen.itemTask;
            ShadowDialog.getLatestDialog().cancel();
            this.host.settle();
            assertTrue(task.isCancelled());
            assertNull(this.screen.trackInfoItem);
        }
        this.host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(this.screen.showingTrackInfo);
    }

    @Test
    public void setsEachSoundType() {
        shadowOf(this.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        this.host.chooseContext(this.screen, 0, 1);
        this.host.chooseContext(this.screen, 1, 2);
        this.host.chooseContext(this.screen, 0, 3);
        for (final String setting : new String[] {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT}) {
            assertNotNull(setting, Settings.System.getString(this.host.app.getContentResolver(), setting));
        }
    }

    @Test
    public void refusesLiveStreamsRingtonesWithoutAPhoneAndDeniedStorage() {
        shadowOf(this.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        this.host.chooseContext(this.screen, 3, 3);
        assertEquals(this.screen.getString(R.string.unable_to_set_live_stream, this.screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        final MenuItem ringtone = AppHost.contextItem(this.screen, 0, 1);
        shadowOf((TelephonyManager) this.screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(AppHost.contextItem(this.screen, 0, 1));
        this.screen.onContextItemSelected(ringtone);
        this.host.settle();
        assertEquals(this.screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        shadowOf(this.host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        this.host.chooseContext(this.screen, 0, 2);
        assertEquals(2, shadowOf(this.screen).getLastRequestedPermission().requestCode);
        this.screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
        this.host.settle();
        assertNull(Settings.System.getString(this.host.app.getContentResolver(), Settings.System.RINGTONE));
        assertNull(Settings.System.getString(this.host.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void autoPlayTrackPlaysThatRow() {
        this.host.close();
        this.host.start(new Intent(this.host.app, Audio348443.class).putExtra("AutoPlayTrack", 1));
        assertTrue(this.player.isPlaying());
        assertEquals("Second Tone", this.player.getCurrentItem().title);
    }

    @Test
    public void upGoesToTheLauncher() {
        this.host.chooseOption(this.screen, android.R.id.home);
        assertTrue(this.screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(this.host.app).getNextStartedActivity().getComponent().getClassName());
    }
}
