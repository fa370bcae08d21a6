/*
 * Robolectric tests for the Audio348443 screen over four rows, asset tones at 0 and 1, the remote
 * tone at 2 and the live stream at 3, each test opening the screen afresh through AppHost and
 * driving it with ScreenJobs. Beyond the shared playback, share, info and sound-type checks, one
 * test gives the stream a uri without a status page, and another recreates the activity after
 * auto-play to check that the player keeps its track and position.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio348443 from the launcher, on its own data: two asset tones, a remote tone and the stand-in live stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio348443Test {
    /**
     * The remote tone's address on the loopback server at port 8765; the row share and the playing
     * share both expect it after the label.
     */
    private static final String REMOTE = "http://127.0.0.1:8765/files/Audio348443/playlist_779370_245788_348443/second_tone.mp3";
    private AppHost host;
    private Audio348443 screen;
    private ScreenJobs jobs;

    @Before
    public void setUp() {
        this.host = AppHost.launch();
        this.screen = this.host.open(this.host.app.getString(R.string.Audio348443_activity_title));
        this.jobs = new ScreenJobs(this.host, this.screen);
    }

    @Test
    public void listsItsTracksAndBindsThePlayerAndTheCache() {
        this.jobs.assertLists("First Tone", "Second Tone", "Remote Tone", "Live Stream");
        this.jobs.assertLoadedTheCacheFiles();
        this.jobs.assertBindsWhileStarted();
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
        // This screen is checked with repeat_mode_single mapped to Playlist.RepeatMode.ONE_TRACK.
        this.jobs.assertShuffleAndRepeat(0, R.id.repeat_mode_single, Playlist.RepeatMode.ONE_TRACK);
    }

    @Test
    public void sharesARowAndWhatIsPlaying() {
        assertEquals("Listening to Remote Tone " + REMOTE, this.jobs.shareRow(2));
        assertEquals("Listening to Remote Tone " + REMOTE, this.jobs.sharePlaying(2));
    }

    @Test
    public void trackInfoShowsTheTagsOfFilesAndTheFiguresOfTheStream() {
        Dialog dialog = this.jobs.info(0);
        assertEquals("First Tone", ScreenJobs.shown(dialog, R.id.title_text));
        assertEquals("Tone Generator", ScreenJobs.shown(dialog, R.id.artist_text));
        assertEquals("A two second tone at 440 Hz.", ScreenJobs.shown(dialog, R.id.description_text));

        dialog = this.jobs.info(2);
        assertEquals("Tone Generator", ScreenJobs.shown(dialog, R.id.artist_text));
        assertEquals("The second tone, fetched from the stream server.", ScreenJobs.shown(dialog, R.id.description_text));

        dialog = this.jobs.info(3);
        this.jobs.figures(dialog);
        assertNull(ScreenJobs.shown(dialog, R.id.artist_text));
    }

    @Test
    public void streamWithoutStatusPageIsRecordedAndNotAskedAgain() {
        // A bare "stream" with no scheme has no status page, so the dialog shows just the item
        // title, the shoutcast field stays null and the uri is kept in lastBadHtml.
        this.jobs.item(3).uri = "stream";
        final Dialog dialog = this.jobs.info(3);
        assertEquals("Live Stream", ScreenJobs.shown(dialog, R.id.title_text));
        assertNull(ScreenJobs.shown(dialog, R.id.shoutcast_text));
        assertEquals("stream", this.screen.lastBadHtml);
        // Asking again for row 3 must leave itemTask null: a uri already in lastBadHtml starts no
        // new lookup.
        this.jobs.askInfo(3);
        assertNull(this.screen.itemTask);
        this.jobs.shownInfo();
    }

    @Test
    public void unreadableAssetShowsTheItemAndALookupCanBeCancelled() {
        this.jobs.item(0).uri = "missing.mp3";
        final Dialog dialog = this.jobs.info(0);
        assertEquals("First Tone", ScreenJobs.shown(dialog, R.id.title_text));
        assertNull(ScreenJobs.shown(dialog, R.id.artist_text));

        this.jobs.assertCancelledInfoShowsNothing(3);
        assertNull(this.screen.trackInfoItem);
        assertFalse(this.screen.showingTrackInfo);
    }

    @Test
    public void setsEachSoundType() {
        this.jobs.assertSetsEachSoundType(0, 1, 0);
    }

    @Test
    public void refusesLiveStreamsRingtonesWithoutAPhoneAndDeniedStorage() {
        this.jobs.assertRefusesLiveStream(3, 3, R.string.alarm_sound);
        this.jobs.assertRefusesRingtoneWithoutPhone();
        this.jobs.denyStorage(0, 2, 2);
        this.jobs.assertUnset(Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND);
    }

    @Test
    public void autoPlayTrackPlaysThatRow() {
        this.jobs.assertAutoPlays(1, "Second Tone");
    }

    @Test
    public void turningTheScreenDoesNotRestartTheAutoPlayedRow() {
        this.jobs.assertAutoPlays(1, "Second Tone");
        // The host clock moves 2000 before the activity is recreated, so a position under 2000
        // afterwards would mean the track began again.
        this.host.advance(2000);
        this.host.recreate();
        // The AudioService is looked up after recreation; it must still hold Second Tone.
        final AudioService player = this.host.service(AudioService.class);
        assertEquals("Second Tone", player.getCurrentItem().title);
        // The position itself is the failure message, so a wrong value shows in the report.
        assertTrue(String.valueOf(player.getPosition()), player.getPosition() >= 2000);
    }

    @Test
    public void upGoesToTheLauncher() {
        this.jobs.assertUpGoesToTheLauncher();
    }
}
