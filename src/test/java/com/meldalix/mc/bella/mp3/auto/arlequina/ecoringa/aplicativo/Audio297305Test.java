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
import android.content.pm.PackageManager;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Audio297305 opened from the launcher, on its own tracks: First Tone, Second Tone (assets), Remote Tone, Live Stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio297305Test {
    private AppHost host;
    private Audio297305 screen;
    private AudioService player;

    @Before
    public void open() {
        this.host = AppHost.launch();
        this.screen = this.host.open(this.host.app.getString(R.string.Audio297305_activity_title));
        this.player = this.host.service(AudioService.class);
    }

    private String shared() {
        final Intent intent = shadowOf(this.host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String infoText(final int id) {
        final View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** OK on the track-info dialog; then removed, as Robolectric prepares a managed dialog only when it creates it. */
    private void closeInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        this.host.settle();
        assertFalse(this.screen.showingTrackInfo);
        this.screen.removeDialog(2);
    }

    @Test
    public void listsItsTracksAndBindsThePlayerAndTheCache() {
        assertEquals(List.of("First Tone", "Second Tone", "Remote Tone", "Live Stream"), AppHost.rowTitles(this.screen));
        assertEquals(this.host.app.getString(R.string.no_track), AppHost.text(this.screen, R.id.track_title));
        assertEquals(2, shadowOf(this.host.app).getBoundServiceConnections().size());
        this.host.close();
        assertEquals(2, shadowOf(this.host.app).getUnboundServiceConnections().size());
    }

    @Test
    public void tappingARowPlaysIt() {
        this.host.tapRow(this.screen, 1);
        assertTrue(this.player.isPlaying());
        assertEquals("Second Tone", this.player.getCurrentItem().title);
        assertEquals("Second Tone", AppHost.text(this.screen, R.id.track_title));
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void buttonsAndMenuPausePlaySkipAndStop() {
        this.host.tapRow(this.screen, 0);
        this.host.click(this.screen, R.id.pause);
        assertTrue(this.player.isPaused());
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.play).getVisibility());
        this.host.click(this.screen, R.id.play);
        assertTrue(this.player.isPlaying());
        this.host.click(this.screen, R.id.next);
        assertEquals("Second Tone", AppHost.text(this.screen, R.id.track_title));
        this.host.click(this.screen, R.id.prev);
        assertEquals("First Tone", this.player.getCurrentItem().title);
        this.host.chooseOption(this.screen, R.id.stop);
        assertTrue(this.player.isStopped());
        assertEquals("0:00", AppHost.text(this.screen, R.id.time_current));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        this.host.tapRow(this.screen, 0);
        final SeekBar seekBar = (SeekBar) this.screen.findViewById(R.id.seekbar);
        assertEquals(AppHost.TRACK_MS, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        this.host.settle();
        assertEquals(3000, this.player.getPosition());
        assertEquals("0:03", AppHost.text(this.screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() {
        this.host.tapRow(this.screen, 0);
        this.host.click(this.screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, this.player.getRepeatMode());
        assertEquals(this.screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        this.host.click(this.screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.player.getRepeatMode());
        this.host.chooseOption(this.screen, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, this.player.getRepeatMode());

        this.host.click(this.screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.player.getShuffleMode());
        assertEquals(this.screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        this.host.chooseOption(this.screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, this.player.getShuffleMode());
    }

    @Test
    public void sharesARowAndWhatIsPlaying() {
        final String remote = "http://127.0.0.1:8765/files/Audio297305/playlist_779370_245788_297305/second_tone.mp3";
        this.host.chooseContext(this.screen, 2, 4);
        assertEquals("Listening to Remote Tone " + remote, this.shared());
        this.host.tapRow(this.screen, 2);
        this.host.chooseOption(this.screen, R.id.share);
        assertEquals("Listening to Remote Tone " + remote, this.shared());
    }

    @Test
    public void trackInfoShowsTheTagsOfFilesAndTheFiguresOfTheStream() {
        this.host.chooseContext(this.screen, 0, 6);
        this.host.waitFor(() -> this.screen.showingTrackInfo);
        assertEquals("First Tone|Tone Generator|Audio297305 Tones|2024", this.infoText(R.id.title_text) + "|" + this.infoText(R.id.artist_text) + "|" + this.infoText(R.id.album_text) + "|" + this.infoText(R.id.year_text));
        this.closeInfo();

        this.host.chooseContext(this.screen, 2, 6);
        this.host.waitFor(() -> this.screen.showingTrackInfo);
        assertEquals("Tone Generator", this.infoText(R.id.artist_text));
        assertEquals("The second tone, fetched from the stream server.", this.infoText(R.id.description_text));
        this.closeInfo();

        this.host.chooseContext(this.screen, 3, 6);
        this.host.waitFor(() -> this.screen.showingTrackInfo);
        assertTrue(this.infoText(R.id.shoutcast_text).startsWith(this.screen.getString(R.string.metadata_status_online)));
        assertNull(this.infoText(R.id.artist_text));
    }

    @Test
    public void trackInfoFallsBackOnAnUnreadableAssetAndCanBeCancelled() {
        ((PlaylistAdapter) AppHost.list(this.screen).getAdapter()).getItem(0).uri = "missing.mp3";
        this.host.chooseContext(this.screen, 0, 6);
        this.host.waitFor(() -> this.screen.showingTrackInfo);
        assertEquals("First Tone", this.infoText(R.id.title_text));
        assertNull(this.infoText(R.id.artist_text));
        assertEquals("A two second tone at 440 Hz.", this.infoText(R.id.description_text));
        this.closeInfo();

        final List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        this.screen.onContextItemSelected(AppHost.contextItem(this.screen, 2, 6));
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        this.host.settle();
        held.forEach(Runnable::run);
        this.host.settle();
        assertFalse(progress.isShowing());
        assertFalse(this.screen.showingTrackInfo);
    }

    @Test
    public void setsEachSoundType() {
        shadowOf(this.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        this.host.chooseContext(this.screen, 0, 1);
        this.host.chooseContext(this.screen, 0, 2);
        this.host.chooseContext(this.screen, 1, 3);
        for (final String setting : new String[] { Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT }) {
            assertNotNull(setting, Settings.System.getString(this.host.app.getContentResolver(), setting));
        }
    }

    @Test
    public void refusesAStreamARingtoneWithoutTelephonyAndDeniedStorage() {
        shadowOf(this.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        this.host.chooseContext(this.screen, 3, 2);
        assertEquals(this.screen.getString(R.string.unable_to_set_live_stream, this.screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        final MenuItem ringtone = AppHost.contextItem(this.screen, 0, 1);
        shadowOf((TelephonyManager) this.screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(AppHost.contextItem(this.screen, 0, 1));
        this.screen.onContextItemSelected(ringtone);
        this.host.settle();
        assertEquals(this.screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        shadowOf(this.host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        this.host.chooseContext(this.screen, 0, 2);
        assertEquals(2, shadowOf(this.screen).getLastRequestedPermission().requestCode);
        this.screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
        this.host.settle();
        for (final String setting : new String[] { Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND }) {
            assertNull(setting, Settings.System.getString(this.host.app.getContentResolver(), setting));
        }
    }

    @Test
    public void autoPlayTrackPlaysThatRow() {
        this.host.close();
        this.host.start(new Intent(this.host.app, Audio297305.class).putExtra("AutoPlayTrack", 1));
        assertTrue(this.player.isPlaying());
        assertEquals("Second Tone", this.player.getCurrentItem().title);
    }

    @Test
    public void upGoesToTheLauncher() {
        this.host.chooseOption(this.screen, android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(this.host.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(this.screen.isFinishing());
    }
}
