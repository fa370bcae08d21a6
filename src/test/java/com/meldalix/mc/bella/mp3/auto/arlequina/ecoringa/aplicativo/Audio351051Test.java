/*
 * Robolectric tests for the Audio351051 screen, opened per test through AppHost by its
 * activity-title string and driven with ScreenJobs over four rows: two asset tones, the remote
 * tone at 2 and the live stream at 3. Besides the shared playback, sharing, track-info and
 * sound-type checks, the error-path test changes one item's uri step by step on a single screen,
 * and a separate test denies storage permissions to follow the write-settings request. Each step
 * of the error path relies on the uri and lastBadHtml left by the one before.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio351051 opened from the launcher, on its own tracks: First Tone, Second Tone (assets), Remote Tone, Live Stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio351051Test {
    /**
     * Address of the remote tone on the loopback server at port 8765, expected after the label in
     * both share texts.
     */
    private static final String REMOTE = "http://127.0.0.1:8765/files/Audio351051/playlist_779370_245788_351051/second_tone.mp3";
    private AppHost host;
    private Audio351051 screen;
    private ScreenJobs jobs;

    @Before
    public void open() {
        this.host = AppHost.launch();
        this.screen = this.host.open(this.host.app.getString(R.string.Audio351051_activity_title));
        this.jobs = new ScreenJobs(this.host, this.screen);
    }

    @Test
    public void listsItsTracksAndBindsThePlayerAndTheCache() {
        this.jobs.assertLists("First Tone", "Second Tone", "Remote Tone", "Live Stream");
        // No folder entry: the list is built in place and offers no Refresh.
        assertNull(this.jobs.refresh());
        this.jobs.assertLoadedTheCacheFiles();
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
        assertEquals("Listening to Remote Tone " + REMOTE, this.jobs.shareRow(2));
        assertEquals("Listening to Remote Tone " + REMOTE, this.jobs.sharePlaying(2));
    }

    @Test
    public void trackInfoShowsTheTagsOfFilesAndTheFiguresOfTheStream() {
        final Dialog asset = this.jobs.info(0);
        assertEquals("First Tone|Tone Generator|Audio351051 Tones|2024", ScreenJobs.tags(asset));
        // The shoutcast field stays null for an asset row.
        assertNull(ScreenJobs.shown(asset, R.id.shoutcast_text));
        final Dialog remote = this.jobs.info(2);
        assertEquals("Tone Generator", ScreenJobs.shown(remote, R.id.artist_text));
        assertEquals("The second tone, fetched from the stream server.", ScreenJobs.shown(remote, R.id.description_text));
        final Dialog stream = this.jobs.info(3);
        this.jobs.figures(stream);
        assertNull(ScreenJobs.shown(stream, R.id.artist_text));
    }

    @Test
    public void trackInfoErrorPaths() {
        // An asset that cannot be opened: its own title and description.
        this.jobs.item(0).uri = "missing.mp3";
        Dialog dialog = this.jobs.info(0);
        assertEquals("First Tone", ScreenJobs.shown(dialog, R.id.title_text));
        assertNull(ScreenJobs.shown(dialog, R.id.artist_text));
        assertEquals("A two second tone at 440 Hz.", ScreenJobs.shown(dialog, R.id.description_text));

        // A server that does not answer: the title only, and it is asked again next time.
        final AudioItem stream = this.jobs.item(3);
        stream.uri = "http://127.0.0.1:1/stream";
        dialog = this.jobs.info(3);
        assertEquals("Live Stream", ScreenJobs.shown(dialog, R.id.title_text));
        assertNull(ScreenJobs.shown(dialog, R.id.shoutcast_text));
        // lastBadHtml must stay null after the failed connection; only a uri without a status page
        // is recorded there.
        assertNull(this.screen.lastBadHtml);

        // A uri that has no status page is set aside and not asked again.
        stream.uri = "ftp://127.0.0.1:8765/stream";
        this.jobs.info(3);
        assertEquals(stream.uri, this.screen.lastBadHtml);
        // With the ftp uri recorded, a second request for row 3 must start no lookup, so
        // metadataTask stays null before shownInfo is called.
        this.jobs.askInfo(3);
        assertNull(this.screen.metadataTask);
        this.jobs.shownInfo();

        // No track to look up.
        this.jobs.assertNothingToLookUp();
    }

    @Test
    public void cancellingTheLookupShowsNoInfo() {
        this.jobs.assertCancelledInfoShowsNothing(3);
        // A cancelled lookup must clear the showing flag, the pending task and the item it was
        // for.
        assertFalse(this.screen.showingTrackInfo);
        assertNull(this.screen.metadataTask);
        assertNull(this.screen.trackInfoItem);
    }

    @Test
    public void setsEachSoundType() {
        this.jobs.assertSetsEachSoundType(0, 0, 1);
    }

    @Test
    public void refusesAStreamARingtoneWithoutTelephonyAndDeniedStorage() {
        // Row 3 is the live stream; this screen checks its refusal with the alarm_sound label.
        this.jobs.assertRefusesLiveStream(3, 3, R.string.alarm_sound);
        this.jobs.assertRefusesRingtoneWithoutPhone();
        this.jobs.denyStorage(0, 2, 2);
        this.jobs.assertUnset(Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND);
    }

    @Test
    public void asksForTheWriteSettingsScreenAndGoesOnWhenAllowed() {
        // Storage permissions are denied through the Robolectric shadow first, so setting a sound
        // has to go through the permission request; after write settings is allowed, the last
        // requested permission must carry request code 3, the code passed to answerWriteSettings.
        shadowOf(this.host.app).denyPermissions(ScreenJobs.STORAGE);
        this.jobs.answerWriteSettings(3, true);
        assertEquals(3, shadowOf(this.screen).getLastRequestedPermission().requestCode);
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
