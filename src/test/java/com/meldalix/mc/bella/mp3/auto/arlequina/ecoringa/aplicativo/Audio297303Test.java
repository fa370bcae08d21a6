/*
 * Drives the Audio297303 screen, with two asset tones and a live stream, through the shared
 * ScreenJobs checks, adding checks on its own fields. These fields are lastHtml, currentTask,
 * pendingTrack and trackInfoShowing, the names this screen gives to its set-aside uri, running
 * lookup, pending row and open-dialog flag. Beyond the shared checks it covers the repeat mode
 * outliving the screen, a stream uri with no status page, an unreadable asset and a cancelled
 * lookup. Storage denial is given other numbers here than for Audio297300 and Audio297302, and
 * only the ringtone and alarm settings are checked as unset.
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

/** Audio297303 from the launcher, on its own data: two asset tones and the stand-in live stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio297303Test {
    private AppHost host;
    private Audio297303 screen;
    private AudioService player;
    private ScreenJobs jobs;

    @Before
    public void setUp() {
        this.host = AppHost.launch();
        this.screen = this.host.open(this.host.app.getString(R.string.Audio297303_activity_title));
        this.player = this.host.service(AudioService.class);
        this.jobs = new ScreenJobs(this.host, this.screen);
    }

    @Test
    public void listShowsTheTracks() {
        this.jobs.assertLists("First Tone", "Second Tone", "Live Stream");
        // The row's second line is the item's description, read from the row_description view.
        assertEquals("The stream server's endless live stream.", this.jobs.rowText(2, R.id.row_description));
    }

    @Test
    public void tapPlaysTheRow() {
        this.jobs.assertPlaysRow(1, "Second Tone");
    }

    @Test
    public void playPausePreviousNextAndStop() {
        this.jobs.assertPausePlaySkipStop(0, "Second Tone", "First Tone");
        // After the stop the title view is emptied, not left showing the last track.
        assertEquals("", AppHost.text(this.screen, R.id.track_title));
    }

    @Test
    public void seekBarSeeksTheTrack() {
        this.jobs.assertSeekBarSeeks(0);
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu() {
        this.jobs.assertShuffleAndRepeat(0, R.id.repeat_mode_single, Playlist.RepeatMode.ONE_TRACK);
        // The choice outlives the screen.
        this.host.close();
        this.screen = this.host.open(this.host.app.getString(R.string.Audio297303_activity_title));
        this.host.click(this.screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.player.getRepeatMode());
    }

    @Test
    public void sharesARowAndWhatIsPlaying() {
        assertEquals("Listening to Live Stream " + ScreenJobs.STREAM, this.jobs.shareRow(2));
        assertEquals("Listening to First Tone", this.jobs.sharePlaying(0));
    }

    @Test
    public void assetTrackInfoShowsItsTags() {
        final Dialog dialog = this.jobs.info(0);
        assertEquals("First Tone", ScreenJobs.shown(dialog, R.id.title_text));
        assertEquals("Tone Generator", ScreenJobs.shown(dialog, R.id.artist_text));
        assertEquals("A two second tone at 440 Hz.", ScreenJobs.shown(dialog, R.id.description_text));
        assertNull(ScreenJobs.shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamTrackInfoShowsTheServersFigures() {
        final Dialog dialog = this.jobs.info(2);
        final String figures = this.jobs.figures(dialog);
        assertTrue(figures, figures.contains(this.screen.getString(R.string.metadata_max_listeners, 32)));
        assertNull(ScreenJobs.shown(dialog, R.id.artist_text));
    }

    @Test
    public void streamWithoutStatusPageShowsTitleAndDescriptionAndIsNotAskedAgain() {
        // A uri with no scheme, so there is no server to ask.
        this.jobs.item(2).uri = "stream";
        final Dialog dialog = this.jobs.info(2);
        assertEquals("Live Stream", ScreenJobs.shown(dialog, R.id.title_text));
        assertEquals("The stream server's endless live stream.", ScreenJobs.shown(dialog, R.id.description_text));
        assertNull(ScreenJobs.shown(dialog, R.id.shoutcast_text));
        assertEquals("stream", this.screen.lastHtml);
        // Asking again for the same set-aside uri starts no lookup, yet the dialog is still shown.
        this.host.chooseContext(this.screen, 2, 6);
        assertNull(this.screen.currentTask);
        assertTrue(this.screen.trackInfoShowing);
    }

    @Test
    public void unreadableAssetShowsTitleAndDescription() {
        this.jobs.item(1).uri = "missing.mp3";
        final Dialog dialog = this.jobs.info(1);
        assertEquals("Second Tone", ScreenJobs.shown(dialog, R.id.title_text));
        // The fallback keeps this row's own description, the 660 Hz one, not that of row 0.
        assertEquals("A two second tone at 660 Hz.", ScreenJobs.shown(dialog, R.id.description_text));
        assertNull(ScreenJobs.shown(dialog, R.id.artist_text));
    }

    @Test
    public void cancellingTheLookupShowsNoInfo() {
        this.jobs.assertCancelledInfoShowsNothing(2);
        assertNull(this.screen.currentTask);
        // The cancel clears the pending row as well as the task, so no late result can attach to
        // it.
        assertNull(this.screen.pendingTrack);
        assertFalse(this.screen.trackInfoShowing);
    }

    @Test
    public void setsEachSoundType() {
        this.jobs.assertSetsEachSoundType(0, 1, 0);
    }

    @Test
    public void refusesLiveStreamsRingtonesWithoutAPhoneAndDeniedStorage() {
        this.jobs.assertRefusesLiveStream(2, 2, R.string.notification_sound);
        this.jobs.assertRefusesRingtoneWithoutPhone();
        // The numbers differ from the ones Audio297300 and Audio297302 use; the notification
        // setting is left out of the unset check below.
        this.jobs.denyStorage(0, 3, 3);
        this.jobs.assertUnset(Settings.System.RINGTONE, Settings.System.ALARM_ALERT);
    }

    @Test
    public void bindsTheCacheServiceWhileStarted() {
        this.jobs.assertLoadedTheCacheFiles();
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
