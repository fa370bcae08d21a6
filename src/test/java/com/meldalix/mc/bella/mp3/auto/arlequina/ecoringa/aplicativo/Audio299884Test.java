/*
 * Robolectric tests for the Audio299884 screen: each test gets a new AppHost, the screen opened by
 * its activity-title string, and a ScreenJobs helper over both, created in @Before. Every test
 * works through that helper with zero-based row indexes over First Tone, Second Tone, Remote Tone
 * and Live Stream, the rows the first test confirms. Because setup runs per test, no playback,
 * sound setting or dialog state leaks from one test into the next.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio299884 opened from the launcher, on its own tracks: First Tone, Second Tone (assets), Remote Tone, Live Stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio299884Test {
    private AppHost host;
    private Audio299884 screen;
    private ScreenJobs jobs;

    @Before
    public void open() {
        this.host = AppHost.launch();
        this.screen = this.host.open(this.host.app.getString(R.string.Audio299884_activity_title));
        this.jobs = new ScreenJobs(this.host, this.screen);
    }

    @Test
    public void listsItsTracksAndBindsThePlayerAndTheCache() {
        this.jobs.assertLists("First Tone", "Second Tone", "Remote Tone", "Live Stream");
        this.jobs.assertBindsWhileStarted();
    }

    @Test
    public void tappingARowPlaysIt() {
        this.jobs.assertPlaysRow(1, "Second Tone");
    }

    @Test
    public void buttonsAndMenuPausePlaySkipAndStop() {
        this.jobs.assertPausePlaySkipStop(0, "Second Tone", "First Tone");
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        this.jobs.assertSeekBarSeeks(0);
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() {
        this.jobs.assertShuffleAndRepeat(0, R.id.repeat_mode_off, Playlist.RepeatMode.OFF);
    }

    @Test
    public void sharesARowAndWhatIsPlaying() {
        // Remote Tone is row 2; the label is followed by its file address on the loopback server
        // at port 8765, and the row share and the now-playing share must match it character for
        // character.
        final String remote = "Listening to Remote Tone http://127.0.0.1:8765/files/Audio299884/playlist_779370_245788_299884/second_tone.mp3";
        assertEquals(remote, this.jobs.shareRow(2));
        assertEquals(remote, this.jobs.sharePlaying(2));
    }

    @Test
    public void trackInfoShowsTheTagsOfFilesAndTheFiguresOfTheStream() {
        // An asset row's dialog must show four tag values, compared here as one string joined by
        // '|'.
        assertEquals("First Tone|Tone Generator|Audio299884 Tones|2024", ScreenJobs.tags(this.jobs.info(0)));
        final Dialog remote = this.jobs.info(2);
        assertEquals("Tone Generator", ScreenJobs.shown(remote, R.id.artist_text));
        assertEquals("The second tone, fetched from the stream server.", ScreenJobs.shown(remote, R.id.description_text));
        final Dialog stream = this.jobs.info(3);
        this.jobs.figures(stream);
        assertNull(ScreenJobs.shown(stream, R.id.artist_text));
    }

    @Test
    public void trackInfoFallsBackOnAnUnreadableAssetAndCanBeCancelled() {
        // An asset name that cannot be opened forces the fallback: the item's own title and
        // description show and the artist field is null.
        this.jobs.item(0).uri = "missing.mp3";
        final Dialog dialog = this.jobs.info(0);
        assertEquals("First Tone", ScreenJobs.shown(dialog, R.id.title_text));
        assertNull(ScreenJobs.shown(dialog, R.id.artist_text));
        assertEquals("A two second tone at 440 Hz.", ScreenJobs.shown(dialog, R.id.description_text));

        this.jobs.assertCancelledInfoShowsNothing(2);
        // After the cancelled lookup on row 2 the screen's showingTrackInfo flag must be false.
        assertFalse(this.screen.showingTrackInfo);
    }

    @Test
    public void setsEachSoundType() {
        this.jobs.assertSetsEachSoundType(0, 0, 1);
    }

    @Test
    public void refusesAStreamARingtoneWithoutTelephonyAndDeniedStorage() {
        // Row 3 is the live stream here; its refusal is checked with the notification_sound label.
        this.jobs.assertRefusesLiveStream(3, 2, R.string.notification_sound);
        this.jobs.assertRefusesRingtoneWithoutPhone();
        this.jobs.denyStorage(0, 2, 2);
        this.jobs.assertUnset(Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND);
    }

    @Test
    public void autoPlayTrackPlaysThatRow() {
        this.jobs.assertAutoPlays(1, "Second Tone");
    }

    @Test
    public void upGoesToTheLauncher() {
        this.jobs.assertUpGoesToTheLauncher();
    }
}
