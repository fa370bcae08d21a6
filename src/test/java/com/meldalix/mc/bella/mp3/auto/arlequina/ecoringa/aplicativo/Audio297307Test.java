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
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Audio297307 from the launcher, on its own data: two asset tones and the stand-in live stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio297307Test {
    private AppHost host;
    private Audio297307 screen;
    private AudioService player;

    @Before
    public void setUp() {
        this.host = AppHost.launch();
        this.screen = this.host.open(this.host.app.getString(R.string.Audio297307_activity_title));
        this.player = this.host.service(AudioService.class);
    }

    private RecyclerView list() {
        return (RecyclerView) this.screen.findViewById(R.id.recycler);
    }

    private View row(final int position) {
        this.list().measure(1080, 1920);
        this.list().layout(0, 0, 1080, 1920);
        return this.list().findViewHolderForAdapterPosition(position).itemView;
    }

    private MenuItem menuItem(final int position, final int group) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(this.screen);
        this.row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(final int position, final int group) {
        this.screen.onContextItemSelected(this.menuItem(position, group));
        this.host.settle();
    }

    private void click(final int id) {
        this.screen.findViewById(id).performClick();
        this.host.settle();
    }

    private String text(final int id) {
        return ((TextView) this.screen.findViewById(id)).getText().toString();
    }

    private String shared() {
        final Intent sent = shadowOf(this.host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Waits for the track info dialog and closes it for the next one (Robolectric prepares a kept dialog only once). */
    private Dialog shownTrackInfo() {
        this.host.waitFor(() -> this.screen.trackInfoShowing);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        this.screen.removeDialog(2);
        this.screen.trackInfoShowing = false;
        return dialog;
    }

    private Dialog trackInfo(final int position) {
        this.choose(position, 6);
        return this.shownTrackInfo();
    }

    private static String dialogText(final Dialog dialog, final int id) {
        final TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void listShowsTheTracks() {
        assertEquals(3, this.list().getAdapter().getItemCount());
        assertEquals("Second Tone", ((TextView) this.row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("The stream server's endless live stream.", ((TextView) this.row(2).findViewById(R.id.row_description)).getText().toString());
    }

    @Test
    public void tapPlaysTheRow() {
        this.row(1).performClick();
        this.host.settle();
        assertTrue(this.player.isPlaying());
        assertEquals("Second Tone", this.player.getCurrentItem().title);
        assertEquals("Second Tone", this.text(R.id.track_title));
        assertEquals("0:05", this.text(R.id.time_total));
    }

    @Test
    public void playPausePreviousNextAndStop() {
        this.row(0).performClick();
        this.host.settle();
        this.click(R.id.pause);
        assertTrue(this.player.isPaused());
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.play).getVisibility());
        this.click(R.id.play);
        assertTrue(this.player.isPlaying());
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.pause).getVisibility());
        this.click(R.id.next);
        assertEquals("Second Tone", this.player.getCurrentItem().title);
        this.click(R.id.prev);
        assertEquals("First Tone", this.text(R.id.track_title));
        shadowOf(this.screen).clickMenuItem(R.id.stop);
        this.host.settle();
        assertTrue(this.player.isStopped());
        assertEquals("0:00", this.text(R.id.time_current));
    }

    @Test
    public void seekBarSeeksTheTrack() {
        this.row(0).performClick();
        this.host.settle();
        final SeekBar bar = (SeekBar) this.screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        this.host.settle();
        assertEquals(3000, this.player.getPosition());
        assertEquals("0:03", this.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu() {
        this.row(0).performClick();
        this.host.settle();
        this.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.player.getShuffleMode());
        this.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, this.player.getRepeatMode());
        assertEquals(this.screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        shadowOf(this.screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(this.screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, this.player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.player.getRepeatMode());
    }

    @Test
    public void sharesARowAndWhatIsPlaying() {
        this.choose(2, 4);
        assertEquals("Listening to Live Stream http://127.0.0.1:8765/stream", this.shared());
        this.row(1).performClick();
        this.host.settle();
        shadowOf(this.screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Second Tone", this.shared());
    }

    @Test
    public void trackInfoShowsAFilesTagsAndTheStreamsFigures() {
        Dialog dialog = this.trackInfo(0);
        assertEquals("First Tone|Tone Generator|Audio297307 Tones|2024", dialogText(dialog, R.id.title_text) + "|" + dialogText(dialog, R.id.artist_text) + "|" + dialogText(dialog, R.id.album_text) + "|" + dialogText(dialog, R.id.year_text));
        dialog = this.trackInfo(2);
        final String figures = dialogText(dialog, R.id.shoutcast_text);
        assertTrue(figures, figures.startsWith(this.screen.getString(R.string.metadata_status_online)));
        assertNull(dialogText(dialog, R.id.artist_text));
    }

    @Test
    public void trackInfoErrorPaths() {
        // An unreachable server: the stream's own title and description, and it is asked again next time.
        final AudioItem stream = ((PlaylistAdapter) this.list().getAdapter()).getItem(2);
        stream.uri = "http://127.0.0.1:1/stream";
        Dialog dialog = this.trackInfo(2);
        assertEquals("Live Stream", dialogText(dialog, R.id.title_text));
        assertEquals("The stream server's endless live stream.", dialogText(dialog, R.id.description_text));
        assertNull(dialogText(dialog, R.id.shoutcast_text));
        assertNull(this.screen.lastHtml);
        // A stream uri that has no status page is remembered and not asked again.
        stream.uri = "ftp://127.0.0.1:8765/stream";
        this.trackInfo(2);
        assertEquals(stream.uri, this.screen.lastHtml);
        this.screen.onContextItemSelected(this.menuItem(2, 6));
        assertNull(this.screen.pendingTask);
        this.shownTrackInfo();
        // An asset that cannot be opened: title and description without tags.
        ((PlaylistAdapter) this.list().getAdapter()).getItem(0).uri = "missing.mp3";
        dialog = this.trackInfo(0);
        assertEquals("A two second tone at 440 Hz.", dialogText(dialog, R.id.description_text));
        assertNull(dialogText(dialog, R.id.artist_text));
        // No track to look up.
        this.screen.showDialog(3);
        this.host.settle();
        assertEquals(this.screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheLookupShowsNoInfo() {
        // The lookup is held back until the cancel has been handled.
        final List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        this.screen.onContextItemSelected(this.menuItem(2, 6));
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        this.host.settle();
        held.forEach(Runnable::run);
        this.host.settle();
        assertFalse(progress.isShowing());
        assertNull(this.screen.pendingTrackItem);
        assertFalse(this.screen.trackInfoShowing);
    }

    @Test
    public void setsEachSoundType() {
        shadowOf(this.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        this.choose(0, 1);
        this.choose(1, 2);
        this.choose(0, 3);
        for (final String setting : new String[] { Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT }) {
            assertNotNull(setting, Settings.System.getString(this.host.app.getContentResolver(), setting));
        }
    }

    @Test
    public void refusesLiveStreamsRingtonesWithoutAPhoneAndDeniedStorage() {
        shadowOf(this.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        this.choose(2, 3);
        assertEquals(this.screen.getString(R.string.unable_to_set_live_stream, this.screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        final MenuItem ringtone = this.menuItem(0, 1);
        shadowOf((TelephonyManager) this.screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(this.menuItem(0, 1));
        this.screen.onContextItemSelected(ringtone);
        this.host.settle();
        assertEquals(this.screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        shadowOf(this.host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        this.choose(1, 2);
        assertEquals(2, shadowOf(this.screen).getLastRequestedPermission().requestCode);
        this.screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { -1 });
        this.host.settle();
        assertNull(Settings.System.getString(this.host.app.getContentResolver(), Settings.System.RINGTONE));
        assertNull(Settings.System.getString(this.host.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void bindsTheCacheServiceWhileStarted() {
        // The player and the cache service.
        assertEquals(2, shadowOf(this.host.app).getBoundServiceConnections().size());
        this.host.close();
        assertEquals(2, shadowOf(this.host.app).getUnboundServiceConnections().size());
    }

    @Test
    public void autoPlayTrackPlaysThatRow() {
        this.host.close();
        this.screen = this.host.start(new Intent(this.host.app, Audio297307.class).putExtra("AutoPlayTrack", 1));
        assertTrue(this.player.isPlaying());
        assertEquals("Second Tone", this.player.getCurrentItem().title);
    }

    @Test
    public void upGoesToTheLauncher() {
        shadowOf(this.screen).clickMenuItem(android.R.id.home);
        assertTrue(this.screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(this.host.app).getNextStartedActivity().getComponent().getClassName());
    }
}
