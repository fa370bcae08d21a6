package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Audio297302 from the launcher, on its own data: two asset tones, a remote tone and the live stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio297302Test {
    private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    private static final String REMOTE = "http://127.0.0.1:8765/files/Audio297302/playlist_779370_245788_297302/second_tone.mp3";
    private AppHost host;
    private Audio297302 screen;
    private AudioService player;

    @Before
    public void openFromLauncher() {
        this.host = AppHost.launch();
        this.screen = this.host.open(this.host.app.getString(R.string.Audio297302_activity_title));
        this.player = this.host.service(AudioService.class);
    }

    private String setting(final String name) {
        return Settings.System.getString(this.host.app.getContentResolver(), name);
    }

    /**
     * Opens a row's track info, waits for the dialog and closes it again for the next one (and
     * drops it: Robolectric prepares a kept dialog only once).
     */
    private Dialog trackInfo(final int row) {
        this.host.chooseContext(this.screen, row, 6);
        this.host.waitFor(() -> this.screen.showingTrackInfo);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.cancel();
        this.screen.removeDialog(2);
        this.host.settle();
        return dialog;
    }

    private static String shown(final Dialog dialog, final int id) {
        final TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Hands the screen a row's cache action (groups 11-19: handled, though its row menu lists none). */
    private void chooseCacheAction(final int row, final int group) {
        this.screen.onContextItemSelected(new ContextMenuBuilder(this.screen).add(group, row, 0, "cache"));
        this.host.settle();
    }

    @Test
    public void listsItsTracksBuiltInPlace() {
        assertEquals(Arrays.asList("First Tone", "Second Tone", "Remote Tone", "Live Stream"), AppHost.rowTitles(this.screen));
        assertEquals(this.host.app.getString(R.string.no_track), AppHost.text(this.screen, R.id.track_title));
        // No folder entry: nothing to expand, so there is no Refresh.
        assertNull(((Toolbar) this.screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
    }

    @Test
    public void tappedTrackPlays() {
        this.host.tapRow(this.screen, 1);
        assertEquals(AudioService.PlaybackState.Playing, this.player.getState());
        assertEquals("Second Tone", AppHost.text(this.screen, R.id.track_title));
        assertEquals("0:05", AppHost.text(this.screen, R.id.time_total));
    }

    @Test
    public void playPauseNextPreviousAndStop() {
        this.host.tapRow(this.screen, 0);
        this.host.click(this.screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, this.player.getState());
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.play).getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, this.screen.findViewById(R.id.time_current).getVisibility());
        this.host.click(this.screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, this.player.getState());
        this.host.click(this.screen, R.id.next);
        assertEquals("Second Tone", this.player.getCurrentItem().title);
        this.host.click(this.screen, R.id.prev);
        assertEquals("First Tone", AppHost.text(this.screen, R.id.track_title));
        this.host.chooseOption(this.screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, this.player.getState());
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", AppHost.text(this.screen, R.id.time_current));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        this.host.tapRow(this.screen, 0);
        final SeekBar bar = (SeekBar) this.screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        this.host.settle();
        assertTrue(Math.abs(this.player.getPosition() - 3000) < 100);
        assertEquals("0:03", AppHost.text(this.screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenu() {
        this.host.tapRow(this.screen, 0);
        this.host.click(this.screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.player.getShuffleMode());
        this.host.click(this.screen, R.id.indicator_repeat);
        this.host.click(this.screen, R.id.indicator_repeat);
        assertEquals(this.host.app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.player.getRepeatMode());
        this.host.chooseOption(this.screen, R.id.shuffle_mode_off);
        this.host.chooseOption(this.screen, R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, this.player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, this.player.getRepeatMode());
    }

    @Test
    public void sharesARowAndWhatPlays() {
        this.host.chooseContext(this.screen, 2, 4);
        assertEquals("Listening to Remote Tone " + REMOTE, shadowOf(this.host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        this.host.tapRow(this.screen, 3);
        this.host.chooseOption(this.screen, R.id.share);
        assertEquals("Listening to Live Stream http://127.0.0.1:8765/stream", shadowOf(this.host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsOfAssetAndRemoteFilesAndTheStreamsFigures() throws Exception {
        Dialog dialog = this.trackInfo(0);
        assertEquals("First Tone|Tone Generator|Audio297302 Tones|2024", shown(dialog, R.id.title_text) + "|" + shown(dialog, R.id.artist_text)
                + "|" + shown(dialog, R.id.album_text) + "|" + shown(dialog, R.id.year_text));
        dialog = this.trackInfo(2);
        assertEquals("Remote Tone|Tone Generator", shown(dialog, R.id.title_text) + "|" + shown(dialog, R.id.artist_text));
        try (InputStream listener = new URL("http://127.0.0.1:8765/stream").openStream()) {
            listener.read();
            dialog = this.trackInfo(3);
            final String figures = shown(dialog, R.id.shoutcast_text);
            assertTrue(figures, figures.startsWith(this.host.app.getString(R.string.metadata_status_online)));
            assertTrue(figures, figures.contains(this.host.app.getString(R.string.metadata_current_listeners, 1, 1)));
            assertNull(shown(dialog, R.id.artist_text));
        }
    }

    @Test
    public void trackInfoErrorPaths() {
        final AudioItem stream = ((PlaylistAdapter) AppHost.list(this.screen).getAdapter()).getItem(3);
        // A server that does not answer: the title alone, and it is asked again next time.
        stream.uri = "http://127.0.0.1:1/stream";
        Dialog dialog = this.trackInfo(3);
        assertEquals("Live Stream", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        assertNull(this.screen.lastBadHtml);
        // A uri with no status page is set aside and not asked again.
        stream.uri = "ftp://127.0.0.1:8765/stream";
        this.trackInfo(3);
        assertEquals(stream.uri, this.screen.lastBadHtml);
        this.screen.onContextItemSelected(AppHost.contextItem(this.screen, 3, 6));
        assertNull(this.screen.infoTask);
        this.host.settle();
        assertTrue(this.screen.showingTrackInfo);
        ShadowDialog.getLatestDialog().cancel();
        this.screen.removeDialog(2);
        // An asset that cannot be opened: an error, no dialog.
        ((PlaylistAdapter) AppHost.list(this.screen).getAdapter()).getItem(0).uri = "missing.mp3";
        this.host.chooseContext(this.screen, 0, 6);
        assertFalse(this.screen.showingTrackInfo);
        assertEquals(this.host.app.getString(R.string.error_getting_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheLookupShowsNothing() throws Exception {
        // A server that takes the connection and never answers, so the lookup is still running.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            ((PlaylistAdapter) AppHost.list(this.screen).getAdapter()).getItem(3).uri = "http://127.0.0.1:" + silent.getLocalPort() + "/stream";
            this.screen.onContextItemSelected(AppHost.contextItem(this.screen, 3, 6));
            final Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            this.host.settle();
            assertFalse(progress.isShowing());
            assertFalse(this.screen.showingTrackInfo);
            assertNull(this.screen.infoTask);
            assertNull(this.screen.pendingItem);
        }
    }

    @Test
    public void setsEachSoundType() {
        shadowOf(this.host.app).grantPermissions(STORAGE);
        this.host.chooseContext(this.screen, 0, 1);
        this.host.chooseContext(this.screen, 1, 2);
        this.host.chooseContext(this.screen, 0, 3);
        for (final String name : new String[] { Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT }) {
            assertNotNull(name, this.setting(name));
        }
    }

    @Test
    public void refusesLiveStreamsRingtonesWithoutAPhoneDeniedStorageAndDeclinedSettings() {
        shadowOf(this.host.app).grantPermissions(STORAGE);
        this.host.chooseContext(this.screen, 3, 2);
        assertEquals(this.host.app.getString(R.string.unable_to_set_live_stream, this.host.app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        final MenuItem ringtone = AppHost.contextItem(this.screen, 0, 1);
        shadowOf((TelephonyManager) this.screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(AppHost.contextItem(this.screen, 0, 1));
        this.screen.onContextItemSelected(ringtone);
        this.host.settle();
        assertEquals(this.host.app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        shadowOf(this.host.app).denyPermissions(STORAGE);
        this.host.chooseContext(this.screen, 0, 2);
        assertEquals(2, shadowOf(this.screen).getLastRequestedPermission().requestCode);
        this.screen.onRequestPermissionsResult(2, STORAGE, new int[] { -1 });
        this.host.settle();

        final AppOpsManager appOps = (AppOpsManager) this.host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), this.host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        this.host.chooseContext(this.screen, 0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        this.host.settle();
        final ShadowActivity.IntentForResult settings = shadowOf(this.screen).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        shadowOf(this.screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        this.host.settle();
        for (final String name : new String[] { Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT }) {
            assertNull(name, this.setting(name));
        }
    }

    @Test
    public void bindsTheCacheServiceWhileStarted() {
        assertTrue(this.host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_Audio297302_cache.dat", false));
        assertEquals(2, shadowOf(this.host.app).getBoundServiceConnections().size());
        this.host.close();
        assertEquals(2, shadowOf(this.host.app).getUnboundServiceConnections().size());
    }

    @Test
    public void downloadsAndPlaysARemoteTrackThenDeletesTheCopy() {
        final AudioCacheService cache = this.host.service(AudioCacheService.class);
        this.chooseCacheAction(2, 11);
        this.host.waitFor(() -> this.player.isPlaying());
        assertEquals("Remote Tone", this.player.getCurrentItem().title);
        final File copy = new File(cache.getCachedPath(REMOTE));
        assertTrue(cache.isCached(REMOTE) && copy.exists());
        this.chooseCacheAction(2, 19);
        this.host.waitFor(() -> !cache.isCached(REMOTE));
        assertFalse(copy.exists());
    }

    @Test
    public void autoPlayTrackPlaysThatRow() {
        this.host.close();
        this.host.start(new Intent(this.host.app, Audio297302.class).putExtra("AutoPlayTrack", 2));
        assertTrue(this.player.isPlaying());
        assertEquals("Remote Tone", this.player.getCurrentItem().title);
    }

    @Test
    public void upGoesBackToTheLauncher() {
        this.host.chooseOption(this.screen, android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(this.host.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(this.screen.isFinishing());
    }
}
