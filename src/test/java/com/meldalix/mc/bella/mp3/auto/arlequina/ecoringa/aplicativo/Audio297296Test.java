package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** Audio297296's playback jobs, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio297296Test {
    static final String PREFS = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioActivity";
    private AppHost host;
    private Audio297296 screen;
    private AudioService player;

    @Before
    public void openFromLauncher() {
        this.host = AppHost.launch();
        this.screen = this.host.open(this.host.app.getString(R.string.Audio297296_activity_title));
        this.player = this.host.service(AudioService.class);
    }

    private SharedPreferences prefs() {
        return this.host.app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void advance(final long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        this.host.settle();
    }

    @Test
    public void listsItsTracksWithTheFolderExpanded() {
        assertEquals(Arrays.asList("First Tone", "Second Tone", "fourth_tone", "third_tone", "Remote Tone", "Live Stream"), AppHost.rowTitles(this.screen));
        assertEquals(this.host.app.getString(R.string.no_track), AppHost.text(this.screen, R.id.track_title));
    }

    @Test
    public void tappedTrackPlaysAndTheSeekBarMoves() {
        this.host.tapRow(this.screen, 0);
        assertEquals(AudioService.PlaybackState.Playing, this.player.getState());
        assertEquals("First Tone", AppHost.text(this.screen, R.id.track_title));
        assertEquals("0:05", AppHost.text(this.screen, R.id.time_total));
        this.advance(2500);
        final SeekBar seekBar = (SeekBar) this.screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals("0:02", AppHost.text(this.screen, R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        this.host.tapRow(this.screen, 0);
        this.host.click(this.screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, this.player.getState());
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.play).getVisibility());
        final View time = this.screen.findViewById(R.id.time_current);
        boolean hidden = false;
        boolean shown = false;
        for (int i = 0; i < 8; i++) {
            this.advance(250);
            hidden |= time.getVisibility() == View.INVISIBLE;
            shown |= time.getVisibility() == View.VISIBLE;
        }
        assertTrue(hidden && shown);
        this.host.click(this.screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, this.player.getState());
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playWithNoTrackChosenStartsTheFirst() {
        this.host.click(this.screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, this.player.getState());
        assertEquals("First Tone", AppHost.text(this.screen, R.id.track_title));
    }

    @Test
    public void nextAndPreviousStepThroughTheList() {
        this.host.tapRow(this.screen, 1);
        this.host.click(this.screen, R.id.next);
        assertEquals("fourth_tone", this.player.getCurrentItem().title);
        assertEquals("fourth_tone", AppHost.text(this.screen, R.id.track_title));
        this.host.click(this.screen, R.id.prev);
        assertEquals("Second Tone", this.player.getCurrentItem().title);
    }

    @Test
    public void stopFromTheMenuStopsPlayback() {
        this.host.tapRow(this.screen, 0);
        this.host.chooseOption(this.screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, this.player.getState());
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", AppHost.text(this.screen, R.id.time_current));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        this.host.tapRow(this.screen, 0);
        final SeekBar seekBar = (SeekBar) this.screen.findViewById(R.id.seekbar);
        seekBar.setProgress(3000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        this.host.settle();
        assertTrue(Math.abs(this.player.getPosition() - 3000) < 100);
        assertEquals("0:03", AppHost.text(this.screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenu() {
        this.host.tapRow(this.screen, 0);
        this.host.click(this.screen, R.id.indicator_shuffle);
        assertEquals(this.host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", this.prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.player.getShuffleMode());
        this.host.click(this.screen, R.id.indicator_repeat);
        assertEquals(this.host.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, this.player.getRepeatMode());
        this.host.click(this.screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.player.getRepeatMode());
        this.host.click(this.screen, R.id.indicator_repeat);
        assertEquals(this.host.app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", this.prefs().getString("REPEAT_MODE", null));

        this.host.chooseOption(this.screen, R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", this.prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, this.player.getShuffleMode());
        this.host.chooseOption(this.screen, R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", this.prefs().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.player.getRepeatMode());
    }

    @Test
    public void sharesWhatPlaysAndARow() {
        this.host.tapRow(this.screen, 0);
        this.host.chooseOption(this.screen, R.id.share);
        Intent shared = shadowOf(this.host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to First Tone", shared.getStringExtra(Intent.EXTRA_TEXT));

        this.host.chooseContext(this.screen, 4, 4);
        shared = shadowOf(this.host.app).getNextStartedActivity();
        assertEquals("Listening to Remote Tone http://127.0.0.1:8765/files/Audio297296/playlist_779370_245788_297296/second_tone.mp3",
                shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAndSavesAndTheSavedListLoadsNextTime() throws Exception {
        final Toolbar toolbar = (Toolbar) this.screen.findViewById(R.id.toolbar);
        shadowOf(this.screen).clickMenuItem(R.id.refresh);
        assertTrue(toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
        this.host.settle();
        assertFalse(toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio297296_PlaylistManager.readStatus(this.screen));
        final File saved = new File(this.host.app.getFilesDir(), "Audio297296_playlist.json");
        assertTrue(saved.exists());

        // The next start shows the saved list, not one built anew from the resources.
        this.host.close();
        Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)
                .replace("Second Tone", "Saved Tone").getBytes(StandardCharsets.UTF_8));
        final Audio297296 again = this.host.open(this.host.app.getString(R.string.Audio297296_activity_title));
        assertEquals("Saved Tone", AppHost.rowTitles(again).get(1));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        this.host.chooseOption(this.screen, R.id.goto_current_track);
        assertEquals(this.host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatRow() {
        this.host.close();
        this.host.start(new Intent(this.host.app, Audio297296.class).putExtra("AutoPlayTrack", 1));
        assertEquals(AudioService.PlaybackState.Playing, this.player.getState());
        assertEquals("Second Tone", this.player.getCurrentItem().title);
    }

    @Test
    public void upGoesBackToTheLauncher() {
        this.host.chooseOption(this.screen, android.R.id.home);
        final Intent up = shadowOf(this.host.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(this.screen.isFinishing());
    }

    @Test
    public void trackEndAdvancesAsTheRepeatModeSays() {
        this.host.tapRow(this.screen, 0);
        this.advance(AppHost.TRACK_MS + 500);
        assertEquals("Second Tone", this.player.getCurrentItem().title);
        this.host.chooseOption(this.screen, R.id.repeat_mode_single);
        this.advance(AppHost.TRACK_MS + 500);
        assertEquals("Second Tone", this.player.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, this.player.getState());
    }

    @Test
    public void bindsTheCacheServiceWhichSetsAndLoadsItsFiles() {
        final SharedPreferences cache = this.host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        // audio_cache.dat is the current file; the screen's own file, not there yet, was looked for.
        assertNotNull(AudioCacheService.getCacheMap("audio_cache.dat"));
        assertTrue(cache.getBoolean("notfound_Audio297296_cache.dat", false));
    }
}
