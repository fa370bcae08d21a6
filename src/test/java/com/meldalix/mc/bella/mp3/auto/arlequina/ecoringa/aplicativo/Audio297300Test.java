/*
 * Drives the Audio297300 screen, whose three rows are built from arrays, through the shared
 * ScreenJobs checks. It covers playback controls, sharing, track info with its fallbacks and
 * cancel path, and setting sounds. It also covers the cases where the screen refuses to set a
 * sound, leaving the chosen system settings unset. Changes to an item's uri go straight into the
 * screen's list through ScreenJobs.item, so a test that changes one puts it back before its next
 * step.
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

/** Audio297300 opened from the launcher, on its own tracks: First Tone, Second Tone (assets), Live Stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio297300Test {
    private AppHost host;
    private Audio297300 screen;
    private ScreenJobs jobs;

    @Before
    public void open() {
        this.host = AppHost.launch();
        this.screen = this.host.open(this.host.app.getString(R.string.Audio297300_activity_title));
        this.jobs = new ScreenJobs(this.host, this.screen);
    }

    @Test
    public void listsItsTracksAndBindsThePlayerAndTheCache() {
        this.jobs.assertLists("First Tone", "Second Tone", "Live Stream");
        // Built in place from its arrays (no folder entry): no Refresh.
        assertNull(this.jobs.refresh());
        // Run after the list check, on the same screen that setUp opened and started.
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
        assertEquals("Listening to First Tone", this.jobs.shareRow(0));
        // The stream's share text ends with ScreenJobs.STREAM, its uri, while the asset row's text
        // has the title alone.
        assertEquals("Listening to Live Stream " + ScreenJobs.STREAM, this.jobs.sharePlaying(2));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndTheFiguresOfTheStream() {
        final Dialog asset = this.jobs.info(0);
        assertEquals("First Tone|Tone Generator|Audio297300 Tones|2024", ScreenJobs.tags(asset));
        assertEquals("A two second tone at 440 Hz.", ScreenJobs.shown(asset, R.id.description_text));
        final Dialog stream = this.jobs.info(2);
        // Called for the checks it makes itself; its returned text is not needed here.
        this.jobs.figures(stream);
        assertNull(ScreenJobs.shown(stream, R.id.artist_text));
    }

    @Test
    public void trackInfoFallsBackOnAnUnreadableAssetOrStreamAndCanBeCancelled() {
        // An asset name that cannot be opened makes the dialog fall back to the title and
        // description, with no artist.
        this.jobs.item(0).uri = "missing.mp3";
        Dialog dialog = this.jobs.info(0);
        assertEquals("First Tone", ScreenJobs.shown(dialog, R.id.title_text));
        assertNull(ScreenJobs.shown(dialog, R.id.artist_text));
        assertEquals("A two second tone at 440 Hz.", ScreenJobs.shown(dialog, R.id.description_text));

        // A stream with no status page to ask shows its title alone, and its uri is recorded as bad.
        this.jobs.item(2).uri = "rtsp://127.0.0.1/live";
        dialog = this.jobs.info(2);
        // A scheme with no status page to ask leaves the uri in lastBadHtml.
        assertEquals("rtsp://127.0.0.1/live", this.screen.lastBadHtml);
        assertNull(ScreenJobs.shown(dialog, R.id.shoutcast_text));
        // Put back, so the cancel check below runs against a stream that answers.
        this.jobs.item(2).uri = ScreenJobs.STREAM;

        this.jobs.assertCancelledInfoShowsNothing(2);
        assertFalse(this.screen.showingTrackInfo);
        assertNull(this.screen.trackInfoItem);
    }

    @Test
    public void setsEachSoundType() {
        // The three row numbers are handed on as they stand; Audio297302 and the other screens
        // pass 0, 1, 0.
        this.jobs.assertSetsEachSoundType(0, 0, 1);
    }

    @Test
    public void refusesAStreamARingtoneWithoutTelephonyAndDeniedStorage() {
        this.jobs.assertRefusesLiveStream(2, 3, R.string.alarm_sound);
        this.jobs.assertRefusesRingtoneWithoutPhone();
        this.jobs.denyStorage(0, 2, 2);
        // Every one of the three system sounds must still be unset after the refusals and the
        // denied storage above.
        this.jobs.assertUnset(Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT);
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
