/*
 * Drives the Audio297296 screen through AppHost and ScreenJobs, opening it by its title from the
 * launcher before each test. The tests cover listing, playing, pausing, skipping, stopping,
 * seeking, shuffle and repeat, sharing, refreshing the playlist, auto-play and going up. Each test
 * reads state back from three places: the AudioService the host hands out, the screen's views and
 * the SharedPreferences file named by PREFS. Setup order matters, because ScreenJobs is built from
 * a host and a screen that must already exist.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Audio297296's playback jobs, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio297296Test {
    /**
     * Name of the preferences file that prefs() opens; the shuffle and repeat test reads its
     * PLAYLIST_MODE and REPEAT_MODE keys.
     */
    static final String PREFS = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioActivity";
    private AppHost host;
    private Audio297296 screen;
    private AudioService player;
    private ScreenJobs jobs;

    @Before
    public void openFromLauncher() {
        // A fresh host per test, so no playback or preference state carries over from one test to
        // the next.
        this.host = AppHost.launch();
        this.screen = this.host.open(this.host.app.getString(R.string.Audio297296_activity_title));
        this.player = this.host.service(AudioService.class);
        // Built last because it needs both the host and the opened screen.
        this.jobs = new ScreenJobs(this.host, this.screen);
    }

    private SharedPreferences prefs() {
        return this.host.app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Test
    public void listsItsTracksWithTheFolderExpanded() {
        // Six titles in row order; "fourth_tone" comes before "third_tone", so rows with raw names
        // keep their own order rather than a sorted one.
        this.jobs.assertLists("First Tone", "Second Tone", "fourth_tone", "third_tone", "Remote Tone", "Live Stream");
    }

    @Test
    public void tappedTrackPlaysAndTheSeekBarMoves() {
        this.jobs.assertPlaysRow(0, "First Tone");
        // After 2500 ms of play the bar must be at 2000 or more, and the clock must read whole
        // seconds, so 2500 ms shows as "0:02".
        this.host.advance(2500);
        final SeekBar seekBar = (SeekBar) this.screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals("0:02", AppHost.text(this.screen, R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        this.host.tapRow(this.screen, 0);
        this.jobs.assertPauses();
        this.jobs.assertResumes();
    }

    @Test
    public void playWithNoTrackChosenStartsTheFirst() {
        // No row was tapped first, so this is pressing play with nothing chosen.
        this.host.click(this.screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, this.player.getState());
        assertEquals("First Tone", AppHost.text(this.screen, R.id.track_title));
    }

    @Test
    public void nextAndPreviousStepThroughTheList() {
        this.host.tapRow(this.screen, 1);
        // Starting from row 1 ("Second Tone"), the expected titles are "fourth_tone" after next
        // and "Second Tone" again after previous.
        this.jobs.assertSkips("fourth_tone", "Second Tone");
    }

    @Test
    public void stopFromTheMenuStopsPlayback() {
        this.host.tapRow(this.screen, 0);
        this.jobs.assertStops();
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        this.jobs.assertSeekBarSeeks(0);
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenu() {
        this.jobs.assertShuffleAndRepeat(0, R.id.repeat_mode_all, Playlist.RepeatMode.ALL_TRACKS);
        // The menu and the indicators save the modes.
        assertEquals("SEQUENTIAL", this.prefs().getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", this.prefs().getString("REPEAT_MODE", null));
        // Clicking each indicator once turns SEQUENTIAL into SHUFFLE and ALL_TRACKS into OFF, and
        // both new values must reach the preferences file.
        this.host.click(this.screen, R.id.indicator_shuffle);
        this.host.click(this.screen, R.id.indicator_repeat);
        assertEquals("SHUFFLE", this.prefs().getString("PLAYLIST_MODE", null));
        assertEquals("OFF", this.prefs().getString("REPEAT_MODE", null));
    }

    @Test
    public void sharesWhatPlaysAndARow() {
        assertEquals("Listening to First Tone", this.jobs.sharePlaying(0));
        // A remote row's share text adds its uri after the title; the asset row shared above has
        // the title alone.
        assertEquals("Listening to Remote Tone http://127.0.0.1:8765/files/Audio297296/playlist_779370_245788_297296/second_tone.mp3",
                this.jobs.shareRow(4));
    }

    @Test
    public void refreshExpandsAndSavesAndTheSavedListLoadsNextTime() throws Exception {
        // The refresh action view stays expanded while the work runs and collapses once the host
        // settles, after which the status reads SAVED and the JSON file exists.
        shadowOf(this.screen).clickMenuItem(R.id.refresh);
        assertTrue(this.jobs.refresh().isActionViewExpanded());
        this.host.settle();
        assertFalse(this.jobs.refresh().isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio297296_PlaylistManager.readStatus(this.screen));
        final File saved = new File(this.host.app.getFilesDir(), "Audio297296_playlist.json");
        assertTrue(saved.exists());

        // The next start shows the saved list, not one built anew from the resources.
        this.host.close();
        Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)
                .replace("Second Tone", "Saved Tone").getBytes(StandardCharsets.UTF_8));
        final Audio297296 again = this.host.open(this.host.app.getString(R.string.Audio297296_activity_title));
        // Row 1 can only read "Saved Tone" if the list was loaded from the edited file, because
        // the resources still say "Second Tone".
        assertEquals("Saved Tone", AppHost.rowTitles(again).get(1));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        // Chosen before any track has played, so the screen answers with the no_current_track
        // toast.
        this.host.chooseOption(this.screen, R.id.goto_current_track);
        assertEquals(this.host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatRow() {
        this.jobs.assertAutoPlays(1, "Second Tone");
    }

    @Test
    public void upGoesBackToTheLauncher() {
        this.jobs.assertUpGoesToTheLauncher();
    }

    @Test
    public void trackEndAdvancesAsTheRepeatModeSays() {
        this.host.tapRow(this.screen, 0);
        // Running 500 ms past the track length lets the end of the track pass; with the default
        // mode, row 0 then gives way to "Second Tone".
        this.host.advance(AppHost.TRACK_MS + 500);
        assertEquals("Second Tone", this.player.getCurrentItem().title);
        // With single-track repeat, the same length of time must leave "Second Tone" current and
        // still playing.
        this.host.chooseOption(this.screen, R.id.repeat_mode_single);
        this.host.advance(AppHost.TRACK_MS + 500);
        assertEquals("Second Tone", this.player.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, this.player.getState());
    }

    @Test
    public void bindsTheCacheServiceWhichSetsAndLoadsItsFiles() {
        this.jobs.assertLoadedTheCacheFiles();
    }
}
