/*
 * Robolectric tests for the Audio297307 screen, opened through AppHost by its activity-title
 * string and driven through a ScreenJobs helper rebuilt for every test in @Before. This screen has
 * three rows, so the live stream sits at index 2, not 3, and the row and sound-type indexes passed
 * to the helper differ from those used for four-row screens. The error-path test runs its cases in
 * sequence on one screen, so each later step sees the uri state the earlier ones left.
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

/** Audio297307 from the launcher, on its own data: two asset tones and the stand-in live stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio297307Test {
    private AppHost host;
    private Audio297307 screen;
    private ScreenJobs jobs;

    @Before
    public void setUp() {
        this.host = AppHost.launch();
        this.screen = this.host.open(this.host.app.getString(R.string.Audio297307_activity_title));
        this.jobs = new ScreenJobs(this.host, this.screen);
    }

    @Test
    public void listShowsTheTracks() {
        this.jobs.assertLists("First Tone", "Second Tone", "Live Stream");
        // Row 2's description view must show the live stream's text from the screen's data.
        assertEquals("The stream server's endless live stream.", this.jobs.rowText(2, R.id.row_description));
    }

    @Test
    public void tapPlaysTheRow() {
        this.jobs.assertPlaysRow(1, "Second Tone");
    }

    @Test
    public void playPausePreviousNextAndStop() {
        this.jobs.assertPausePlaySkipStop(0, "Second Tone", "First Tone");
    }

    @Test
    public void seekBarSeeksTheTrack() {
        this.jobs.assertSeekBarSeeks(0);
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu() {
        // The menu id repeat_mode_all is paired with Playlist.RepeatMode.ALL_TRACKS, the mode this
        // screen is checked to reach.
        this.jobs.assertShuffleAndRepeat(0, R.id.repeat_mode_all, Playlist.RepeatMode.ALL_TRACKS);
    }

    @Test
    public void sharesARowAndWhatIsPlaying() {
        // Sharing the stream row appends ScreenJobs.STREAM to the label, while sharing the playing
        // asset at row 1 gives the label alone, with no address.
        assertEquals("Listening to Live Stream " + ScreenJobs.STREAM, this.jobs.shareRow(2));
        assertEquals("Listening to Second Tone", this.jobs.sharePlaying(1));
    }

    @Test
    public void trackInfoShowsAFilesTagsAndTheStreamsFigures() {
        assertEquals("First Tone|Tone Generator|Audio297307 Tones|2024", ScreenJobs.tags(this.jobs.info(0)));
        final Dialog stream = this.jobs.info(2);
        this.jobs.figures(stream);
        assertNull(ScreenJobs.shown(stream, R.id.artist_text));
    }

    @Test
    public void trackInfoErrorPaths() {
        // An unreachable server: the stream's own title and description, and it is asked again next time.
        final AudioItem stream = this.jobs.item(2);
        stream.uri = "http://127.0.0.1:1/stream";
        Dialog dialog = this.jobs.info(2);
        assertEquals("Live Stream", ScreenJobs.shown(dialog, R.id.title_text));
        assertEquals("The stream server's endless live stream.", ScreenJobs.shown(dialog, R.id.description_text));
        assertNull(ScreenJobs.shown(dialog, R.id.shoutcast_text));
        // lastHtml stays null after a failed connection; only a uri with no status page is stored
        // there, as the next step shows.
        assertNull(this.screen.lastHtml);
        // A stream uri that has no status page is remembered and not asked again.
        stream.uri = "ftp://127.0.0.1:8765/stream";
        this.jobs.info(2);
        // The ftp uri is stored in lastHtml, and the next request for row 2 must leave pendingTask
        // null, meaning no second lookup was started.
        assertEquals(stream.uri, this.screen.lastHtml);
        this.jobs.askInfo(2);
        assertNull(this.screen.pendingTask);
        this.jobs.shownInfo();
        // An asset that cannot be opened: title and description without tags.
        this.jobs.item(0).uri = "missing.mp3";
        dialog = this.jobs.info(0);
        assertEquals("A two second tone at 440 Hz.", ScreenJobs.shown(dialog, R.id.description_text));
        assertNull(ScreenJobs.shown(dialog, R.id.artist_text));
        // No track to look up.
        this.jobs.assertNothingToLookUp();
    }

    @Test
    public void cancellingTheLookupShowsNoInfo() {
        this.jobs.assertCancelledInfoShowsNothing(2);
        // Cancelling must also clear the item the lookup was for and the showing flag.
        assertNull(this.screen.pendingTrackItem);
        assertFalse(this.screen.trackInfoShowing);
    }

    @Test
    public void setsEachSoundType() {
        this.jobs.assertSetsEachSoundType(0, 1, 0);
    }

    @Test
    public void refusesLiveStreamsRingtonesWithoutAPhoneAndDeniedStorage() {
        // Row 2 is the live stream on this screen, and its refusal is checked with the alarm_sound
        // label.
        this.jobs.assertRefusesLiveStream(2, 3, R.string.alarm_sound);
        this.jobs.assertRefusesRingtoneWithoutPhone();
        this.jobs.denyStorage(1, 2, 2);
        this.jobs.assertUnset(Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND);
    }

    @Test
    public void bindsTheCacheServiceWhileStarted() {
        this.jobs.assertBindsWhileStarted();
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
