package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Audio297303 from the launcher, on its own data: two asset tones and the stand-in live stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio297303Test {
    private AppHost host;
    private Audio297303 screen;
    private AudioService player;

    @Before
    public void setUp() {
        this.host = AppHost.launch();
        this.screen = this.host.open(this.host.app.getString(R.string.Audio297303_activity_title));
        this.player = this.host.service(AudioService.class);
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) AppHost.list(this.screen).getAdapter();
    }

    private Dialog trackInfo(final int position) {
        this.host.chooseContext(this.screen, position, 6);
        this.host.waitFor(() -> this.screen.trackInfoShowing);
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText(final Dialog dialog, final int id) {
        final TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void listShowsTheTracks() {
        assertEquals(Arrays.asList("First Tone", "Second Tone", "Live Stream"), AppHost.rowTitles(this.screen));
        assertEquals("The stream server's endless live stream.",
                ((TextView) AppHost.list(this.screen).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.row_description)).getText().toString());
        assertEquals(this.host.app.getString(R.string.no_track), AppHost.text(this.screen, R.id.track_title));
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
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.pause).getVisibility());
        this.host.click(this.screen, R.id.pause);
        assertTrue(this.player.isPaused());
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.play).getVisibility());
        // Paused, the time blinks.
        final View time = this.screen.findViewById(R.id.time_current);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        final int blinked = time.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(blinked != time.getVisibility());
        this.host.click(this.screen, R.id.play);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(this.player.isPlaying());
        this.host.click(this.screen, R.id.next);
        assertEquals("Second Tone", this.player.getCurrentItem().title);
        this.host.click(this.screen, R.id.prev);
        assertEquals("First Tone", this.player.getCurrentItem().title);
        this.host.chooseOption(this.screen, R.id.stop);
        this.host.settle();
        assertTrue(this.player.isStopped());
        assertEquals("", AppHost.text(this.screen, R.id.track_title));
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
        assertEquals(this.screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        this.host.click(this.screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, this.player.getRepeatMode());
        this.host.click(this.screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.player.getRepeatMode());
        this.host.chooseOption(this.screen, R.id.shuffle_mode_off);
        this.host.chooseOption(this.screen, R.id.repeat_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, this.player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, this.player.getRepeatMode());
        // The choice outlives the screen.
        this.host.chooseOption(this.screen, R.id.repeat_mode_single);
        this.host.close();
        this.screen = this.host.open(this.host.app.getString(R.string.Audio297303_activity_title));
        this.host.click(this.screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.player.getRepeatMode());
    }

    @Test
    public void sharesARowAndWhatIsPlaying() {
        this.host.chooseContext(this.screen, 2, 4);
        Intent sent = shadowOf(this.host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Live Stream http://127.0.0.1:8765/stream", sent.getStringExtra(Intent.EXTRA_TEXT));
        this.host.tapRow(this.screen, 0);
        this.host.chooseOption(this.screen, R.id.share);
        sent = shadowOf(this.host.app).getNextStartedActivity();
        assertEquals("Listening to First Tone", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void assetTrackInfoShowsItsTags() {
        final Dialog dialog = this.trackInfo(0);
        assertEquals("First Tone", dialogText(dialog, R.id.title_text));
        assertEquals("Tone Generator", dialogText(dialog, R.id.artist_text));
        assertEquals("A two second tone at 440 Hz.", dialogText(dialog, R.id.description_text));
        assertNull(dialogText(dialog, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamTrackInfoShowsTheServersFigures() {
        final Dialog dialog = this.trackInfo(2);
        final String figures = dialogText(dialog, R.id.shoutcast_text);
        assertTrue(figures, figures.startsWith(this.screen.getString(R.string.metadata_status_online)));
        assertTrue(figures, figures.contains(this.screen.getString(R.string.metadata_max_listeners, 32)));
        assertNull(dialogText(dialog, R.id.artist_text));
    }

    @Test
    public void streamWithoutStatusPageShowsTitleAndDescriptionAndIsNotAskedAgain() {
        this.adapter().getItem(2).uri = "stream";
        final Dialog dialog = this.trackInfo(2);
        assertEquals("Live Stream", dialogText(dialog, R.id.title_text));
        assertEquals("The stream server's endless live stream.", dialogText(dialog, R.id.description_text));
        assertNull(dialogText(dialog, R.id.shoutcast_text));
        assertEquals("stream", this.screen.lastHtml);
        dialog.dismiss();
        this.screen.trackInfoShowing = false;
        this.host.chooseContext(this.screen, 2, 6);
        assertNull(this.screen.currentTask);
        assertTrue(this.screen.trackInfoShowing);
    }

    @Test
    public void unreadableAssetShowsTitleAndDescription() {
        this.adapter().getItem(1).uri = "missing.mp3";
        final Dialog dialog = this.trackInfo(1);
        assertEquals("Second Tone", dialogText(dialog, R.id.title_text));
        assertEquals("A two second tone at 660 Hz.", dialogText(dialog, R.id.description_text));
        assertNull(dialogText(dialog, R.id.artist_text));
    }

    @Test
    public void cancellingTheLookupShowsNoInfo() throws IOException {
        final ItemTask task;
        // A server that never answers keeps the lookup running until it is cancelled.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            this.adapter().getItem(2).uri = "http://127.0.0.1:" + silent.getLocalPort() + "/stream";
            this.screen.onContextItemSelected(AppHost.contextItem(this.screen, 2, 6));
            task = this.screen.currentTask;
            ShadowDialog.getLatestDialog().cancel();
            this.host.settle();
            assertTrue(task.isCancelled());
            assertNull(this.screen.pendingTrack);
        }
        this.host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(this.screen.trackInfoShowing);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void setsEachSoundType() {
        shadowOf(this.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        this.host.chooseContext(this.screen, 0, 1);
        this.host.chooseContext(this.screen, 1, 2);
        this.host.chooseContext(this.screen, 0, 3);
        assertNotNull(Settings.System.getString(this.host.app.getContentResolver(), Settings.System.RINGTONE));
        assertNotNull(Settings.System.getString(this.host.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        assertNotNull(Settings.System.getString(this.host.app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void refusesLiveStreamsRingtonesWithoutAPhoneAndDeniedStorage() {
        shadowOf(this.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        this.host.chooseContext(this.screen, 2, 2);
        assertEquals(this.screen.getString(R.string.unable_to_set_live_stream, this.screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        final MenuItem ringtone = AppHost.contextItem(this.screen, 0, 1);
        shadowOf((TelephonyManager) this.screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(AppHost.contextItem(this.screen, 0, 1));
        this.screen.onContextItemSelected(ringtone);
        this.host.settle();
        assertEquals(this.screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        shadowOf(this.host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        this.host.chooseContext(this.screen, 0, 3);
        assertEquals(3, shadowOf(this.screen).getLastRequestedPermission().requestCode);
        this.screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
        this.host.settle();
        assertNull(Settings.System.getString(this.host.app.getContentResolver(), Settings.System.RINGTONE));
        assertNull(Settings.System.getString(this.host.app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void bindsTheCacheServiceWhileStarted() {
        // Bound, it loaded the screen's cache file (there is none yet).
        assertTrue(this.host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_Audio297303_cache.dat", false));
        this.host.close();
        assertEquals(2, shadowOf(this.host.app).getUnboundServiceConnections().size());
    }

    @Test
    public void autoPlayTrackPlaysThatRow() {
        this.host.close();
        this.screen = this.host.start(new Intent(this.host.app, Audio297303.class).putExtra("AutoPlayTrack", 1));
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
