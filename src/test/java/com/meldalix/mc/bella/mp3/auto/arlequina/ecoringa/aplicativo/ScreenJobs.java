package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The steps of the jobs that every playlist screen does, written once for the screens' tests:
 * each test gives them its own screen's rows and titles. The assert... steps check the job.
 */
public class ScreenJobs {
    public static final String STREAM = "http://127.0.0.1:8765/stream";
    public static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    private static final String[] SOUNDS = { Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT };
    private final AppHost host;
    private final Activity screen;
    private final AudioService player;

    public ScreenJobs(final AppHost host, final Activity screen) {
        this.host = host;
        this.screen = screen;
        this.player = host.service(AudioService.class);
    }

    private String string(final int id, final Object... args) {
        return this.host.app.getString(id, args);
    }

    /** The screen lists these titles and shows no track yet. */
    public void assertLists(final String... titles) {
        assertEquals(Arrays.asList(titles), AppHost.rowTitles(this.screen));
        assertEquals(this.string(R.string.no_track), AppHost.text(this.screen, R.id.track_title));
    }

    /** The text of a view of a row. */
    public String rowText(final int row, final int id) {
        return ((TextView) AppHost.list(this.screen).findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    /** The track of a row. */
    public AudioItem item(final int row) {
        return ((PlaylistAdapter) AppHost.list(this.screen).getAdapter()).getItem(row);
    }

    /** The toolbar's Refresh, null where the screen offers none. */
    public MenuItem refresh() {
        return ((Toolbar) this.screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    /** The player and the cache service are bound while the screen is started and let go when it closes. */
    public void assertBindsWhileStarted() {
        assertEquals(2, shadowOf(this.host.app).getBoundServiceConnections().size());
        this.host.close();
        assertEquals(2, shadowOf(this.host.app).getUnboundServiceConnections().size());
    }

    /** Bound, the cache service took audio_cache.dat and looked for the screen's own file (there is none yet). */
    public void assertLoadedTheCacheFiles() {
        assertNotNull(AudioCacheService.getCacheMap("audio_cache.dat"));
        assertTrue(this.host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_" + this.screen.getClass().getSimpleName() + "_cache.dat", false));
    }

    /** A tapped row plays: its title and length show, and Pause. */
    public void assertPlaysRow(final int row, final String title) {
        this.host.tapRow(this.screen, row);
        assertTrue(this.player.isPlaying());
        assertEquals(title, this.player.getCurrentItem().title);
        assertEquals(title, AppHost.text(this.screen, R.id.track_title));
        assertEquals("0:05", AppHost.text(this.screen, R.id.time_total));
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.pause).getVisibility());
    }

    /** Pause pauses and shows Play, and the time blinks. */
    public void assertPauses() {
        this.host.click(this.screen, R.id.pause);
        assertTrue(this.player.isPaused());
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.play).getVisibility());
        final View time = this.screen.findViewById(R.id.time_current);
        boolean hidden = false;
        boolean shown = false;
        for (int i = 0; i < 8; i++) {
            this.host.advance(250);
            hidden |= time.getVisibility() == View.INVISIBLE;
            shown |= time.getVisibility() == View.VISIBLE;
        }
        assertTrue(hidden && shown);
    }

    /** Play resumes and shows Pause and the time. */
    public void assertResumes() {
        this.host.click(this.screen, R.id.play);
        assertTrue(this.player.isPlaying());
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.time_current).getVisibility());
    }

    /** Next and then Previous play and show these tracks. */
    public void assertSkips(final String next, final String previous) {
        this.host.click(this.screen, R.id.next);
        assertEquals(next, this.player.getCurrentItem().title);
        assertEquals(next, AppHost.text(this.screen, R.id.track_title));
        this.host.click(this.screen, R.id.prev);
        assertEquals(previous, this.player.getCurrentItem().title);
        assertEquals(previous, AppHost.text(this.screen, R.id.track_title));
    }

    /** The menu's Stop stops, shows Play and sets the time back. */
    public void assertStops() {
        this.host.chooseOption(this.screen, R.id.stop);
        assertTrue(this.player.isStopped());
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", AppHost.text(this.screen, R.id.time_current));
    }

    /** On a tapped row: Pause, Play, Next, Previous (to these tracks) and the menu's Stop. */
    public void assertPausePlaySkipStop(final int row, final String next, final String previous) {
        this.host.tapRow(this.screen, row);
        this.assertPauses();
        this.assertResumes();
        this.assertSkips(next, previous);
        this.assertStops();
    }

    /** Dragging the seek bar, which spans the tapped row's track, seeks there. */
    public void assertSeekBarSeeks(final int row) {
        this.host.tapRow(this.screen, row);
        final SeekBar bar = (SeekBar) this.screen.findViewById(R.id.seekbar);
        assertEquals(AppHost.TRACK_MS, bar.getMax());
        bar.setProgress(3000);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        this.host.settle();
        assertEquals(3000, this.player.getPosition());
        assertEquals("0:03", AppHost.text(this.screen, R.id.time_current));
    }

    /**
     * On a tapped row, the indicators turn shuffle on and repeat round (one, all, off), each with
     * its toast; then the menu turns shuffle off and repeat to this item's mode.
     */
    public void assertShuffleAndRepeat(final int row, final int repeatItem, final Playlist.RepeatMode repeat) {
        this.host.tapRow(this.screen, row);
        this.host.click(this.screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.player.getShuffleMode());
        assertEquals(this.string(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        final Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
        final int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
        for (int i = 0; i < modes.length; i++) {
            this.host.click(this.screen, R.id.indicator_repeat);
            assertEquals(modes[i], this.player.getRepeatMode());
            assertEquals(this.string(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        this.host.chooseOption(this.screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, this.player.getShuffleMode());
        this.host.chooseOption(this.screen, repeatItem);
        assertEquals(repeat, this.player.getRepeatMode());
    }

    /** Shares a row by its row menu: the text sent. */
    public String shareRow(final int row) {
        this.host.chooseContext(this.screen, row, 4);
        return this.sent();
    }

    /** Plays a row and shares it by the options menu: the text sent. */
    public String sharePlaying(final int row) {
        this.host.tapRow(this.screen, row);
        this.host.chooseOption(this.screen, R.id.share);
        return this.sent();
    }

    private String sent() {
        final Intent intent = shadowOf(this.host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Chooses "Track info" on a row, and runs nothing of what it sets off. */
    public void askInfo(final int row) {
        this.screen.onContextItemSelected(AppHost.contextItem(this.screen, row, 6));
    }

    /**
     * Waits for the track-info dialog, closes it by OK and drops it, as Robolectric prepares a
     * kept dialog only when it creates it: the dialog, whose views still tell what it showed.
     */
    public Dialog shownInfo() {
        this.host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        this.host.settle();
        assertFalse(dialog.isShowing());
        this.screen.removeDialog(2);
        return dialog;
    }

    /** "Track info" of a row: the info dialog, once shown and closed. */
    public Dialog info(final int row) {
        this.askInfo(row);
        return this.shownInfo();
    }

    /** A view's text in a dialog, null when the view is hidden. */
    public static String shown(final Dialog dialog, final int id) {
        final TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Title|artist|album|year, as the info dialog shows them. */
    public static String tags(final Dialog dialog) {
        return shown(dialog, R.id.title_text) + "|" + shown(dialog, R.id.artist_text) + "|" + shown(dialog, R.id.album_text) + "|" + shown(dialog, R.id.year_text);
    }

    /** The stream's figures in the info dialog, which tell that it is online. */
    public String figures(final Dialog dialog) {
        final String figures = shown(dialog, R.id.shoutcast_text);
        assertTrue(figures, figures.startsWith(this.string(R.string.metadata_status_online)));
        return figures;
    }

    /** One listener on the stand-in server's stream, to be closed. */
    public static InputStream listen() throws IOException {
        final InputStream listener = new URL(STREAM).openStream();
        listener.read();
        return listener;
    }

    /** "Track info" of a row, its progress dialog cancelled before the lookup runs: once it has run, nothing more shows. */
    public void assertCancelledInfoShowsNothing(final int row) {
        final List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        this.askInfo(row);
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        this.host.settle();
        held.forEach(Runnable::run);
        this.host.settle();
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    /** The progress dialog shown with no track to look up says so. */
    public void assertNothingToLookUp() {
        this.screen.showDialog(3);
        this.host.settle();
        assertEquals(this.string(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /** A system setting's value. */
    public String setting(final String name) {
        return Settings.System.getString(this.host.app.getContentResolver(), name);
    }

    /** These sound settings are not set. */
    public void assertUnset(final String... names) {
        for (final String name : names) {
            assertNull(name, this.setting(name));
        }
    }

    /** The row menu sets these rows' tracks as ringtone, notification sound and alarm. */
    public void assertSetsEachSoundType(final int ringtoneRow, final int notificationRow, final int alarmRow) {
        shadowOf(this.host.app).grantPermissions(STORAGE);
        this.host.chooseContext(this.screen, ringtoneRow, 1);
        this.host.chooseContext(this.screen, notificationRow, 2);
        this.host.chooseContext(this.screen, alarmRow, 3);
        for (final String name : SOUNDS) {
            assertNotNull(name, this.setting(name));
        }
    }

    /** A live stream's row refuses to become a sound type (the row menu's group, the type's name). */
    public void assertRefusesLiveStream(final int row, final int group, final int type) {
        shadowOf(this.host.app).grantPermissions(STORAGE);
        this.host.chooseContext(this.screen, row, group);
        assertEquals(this.string(R.string.unable_to_set_live_stream, this.string(type)), ShadowToast.getTextOfLatestToast());
    }

    /** With no telephony the row menu leaves Ringtone out, and refuses it when chosen before. */
    public void assertRefusesRingtoneWithoutPhone() {
        shadowOf(this.host.app).grantPermissions(STORAGE);
        final MenuItem ringtone = AppHost.contextItem(this.screen, 0, 1);
        shadowOf((TelephonyManager) this.screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(AppHost.contextItem(this.screen, 0, 1));
        this.screen.onContextItemSelected(ringtone);
        this.host.settle();
        assertEquals(this.string(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
    }

    /** A sound type chosen without storage asks for it with this request code, and is denied. */
    public void denyStorage(final int row, final int group, final int request) {
        shadowOf(this.host.app).denyPermissions(STORAGE);
        this.host.chooseContext(this.screen, row, group);
        final ShadowActivity.PermissionsRequest asked = shadowOf(this.screen).getLastRequestedPermission();
        assertEquals(request, asked.requestCode);
        assertArrayEquals(STORAGE, asked.requestedPermissions);
        this.screen.onRequestPermissionsResult(request, STORAGE, new int[] { PackageManager.PERMISSION_DENIED });
        this.host.settle();
    }

    /** Row 0's sound type of this group, chosen while the app may not write settings: opens their screen, which answers. */
    public void answerWriteSettings(final int group, final boolean allowed) {
        final AppOpsManager appOps = (AppOpsManager) this.host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), this.host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        this.host.chooseContext(this.screen, 0, group);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        this.host.settle();
        final ShadowActivity.IntentForResult settings = shadowOf(this.screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        if (allowed) {
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), this.host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        }
        shadowOf(this.screen).receiveResult(settings.intent, allowed ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        this.host.settle();
    }

    /** Started anew with the AutoPlayTrack extra, the screen plays that row. */
    public void assertAutoPlays(final int row, final String title) {
        this.host.close();
        this.host.start(new Intent(this.host.app, this.screen.getClass()).putExtra("AutoPlayTrack", row));
        assertTrue(this.player.isPlaying());
        assertEquals(title, this.player.getCurrentItem().title);
    }

    /** Up finishes the screen and goes to the launcher. */
    public void assertUpGoesToTheLauncher() {
        this.host.chooseOption(this.screen, android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(this.host.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(this.screen.isFinishing());
    }
}
