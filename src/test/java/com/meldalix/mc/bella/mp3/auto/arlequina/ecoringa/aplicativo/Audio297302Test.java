/*
 * Drives the Audio297302 screen, whose four rows are built in place, through ScreenJobs and a few
 * checks of its own. Those cover the error paths of track info and what happens to the service
 * binds if the screen stops before they connect. A further check downloads a remote track into
 * AudioCacheService and deletes the copy again. The cache actions are handed to
 * onContextItemSelected directly, built into a one-item menu, because the row menu does not list
 * them.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.provider.Settings;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

/** Audio297302 from the launcher, on its own data: two asset tones, a remote tone and the live stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio297302Test {
    /**
     * Uri of the "Remote Tone" row; used for the share text and as the key to the cache.
     */
    private static final String REMOTE = "http://127.0.0.1:8765/files/Audio297302/playlist_779370_245788_297302/second_tone.mp3";
    private AppHost host;
    private Audio297302 screen;
    private AudioService player;
    private ScreenJobs jobs;

    @Before
    public void openFromLauncher() {
        this.host = AppHost.launch();
        this.screen = this.host.open(this.host.app.getString(R.string.Audio297302_activity_title));
        this.player = this.host.service(AudioService.class);
        this.jobs = new ScreenJobs(this.host, this.screen);
    }

    /** Hands the screen a row's cache action (groups 11-19: handled, though its row menu lists none). */
    private void chooseCacheAction(final int row, final int group) {
        // In Menu.add the group is the group id and the row is the item id, so the screen reads
        // the row from getItemId; the host settles afterwards so the work the action starts can
        // finish.
        this.screen.onContextItemSelected(new ContextMenuBuilder(this.screen).add(group, row, 0, "cache"));
        this.host.settle();
    }

    @Test
    public void listsItsTracksBuiltInPlace() {
        this.jobs.assertLists("First Tone", "Second Tone", "Remote Tone", "Live Stream");
        // No folder entry: nothing to expand, so there is no Refresh.
        assertNull(this.jobs.refresh());
    }

    @Test
    public void tappedTrackPlays() {
        this.jobs.assertPlaysRow(1, "Second Tone");
    }

    @Test
    public void playPauseNextPreviousAndStop() {
        this.jobs.assertPausePlaySkipStop(0, "Second Tone", "First Tone");
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        this.jobs.assertSeekBarSeeks(0);
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenu() {
        this.jobs.assertShuffleAndRepeat(0, R.id.repeat_mode_single, Playlist.RepeatMode.ONE_TRACK);
    }

    @Test
    public void sharesARowAndWhatPlays() {
        assertEquals("Listening to Remote Tone " + REMOTE, this.jobs.shareRow(2));
        assertEquals("Listening to Live Stream " + ScreenJobs.STREAM, this.jobs.sharePlaying(3));
    }

    @Test
    public void trackInfoShowsTheTagsOfAssetAndRemoteFilesAndTheStreamsFigures() throws Exception {
        assertEquals("First Tone|Tone Generator|Audio297302 Tones|2024", ScreenJobs.tags(this.jobs.info(0)));
        final Dialog remote = this.jobs.info(2);
        // A remote file only has its title and artist checked here.
        assertEquals("Remote Tone|Tone Generator", ScreenJobs.shown(remote, R.id.title_text) + "|" + ScreenJobs.shown(remote, R.id.artist_text));
        try (InputStream listener = ScreenJobs.listen()) {
            final Dialog stream = this.jobs.info(3);
            final String figures = this.jobs.figures(stream);
            assertTrue(figures, figures.contains(this.host.app.getString(R.string.metadata_current_listeners, 1, 1)));
            assertNull(ScreenJobs.shown(stream, R.id.artist_text));
        }
    }

    @Test
    public void trackInfoErrorPaths() {
        final AudioItem stream = this.jobs.item(3);
        // A server that does not answer: the title alone, and it is asked again next time.
        stream.uri = "http://127.0.0.1:1/stream";
        // A server that does not answer is not set aside, so lastBadHtml stays null.
        final Dialog dialog = this.jobs.info(3);
        assertEquals("Live Stream", ScreenJobs.shown(dialog, R.id.title_text));
        assertNull(ScreenJobs.shown(dialog, R.id.shoutcast_text));
        assertNull(this.screen.lastBadHtml);
        // A uri with no status page is set aside and not asked again.
        stream.uri = "ftp://127.0.0.1:8765/stream";
        this.jobs.info(3);
        assertEquals(stream.uri, this.screen.lastBadHtml);
        // With the uri already set aside, asking again starts no task, yet shownInfo still finds a
        // dialog.
        this.jobs.askInfo(3);
        assertNull(this.screen.infoTask);
        this.jobs.shownInfo();
        // An asset that cannot be opened: an error, no dialog.
        this.jobs.item(0).uri = "missing.mp3";
        // Chosen through the context menu directly, because this path ends in an error toast and
        // shows no dialog.
        this.host.chooseContext(this.screen, 0, 6);
        assertFalse(this.screen.showingTrackInfo);
        assertEquals(this.host.app.getString(R.string.error_getting_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheLookupShowsNothing() {
        this.jobs.assertCancelledInfoShowsNothing(3);
        assertFalse(this.screen.showingTrackInfo);
        assertNull(this.screen.infoTask);
        assertNull(this.screen.pendingItem);
    }

    @Test
    public void setsEachSoundType() {
        this.jobs.assertSetsEachSoundType(0, 1, 0);
    }

    @Test
    public void refusesLiveStreamsRingtonesWithoutAPhoneDeniedStorageAndDeclinedSettings() {
        this.jobs.assertRefusesLiveStream(3, 2, R.string.notification_sound);
        this.jobs.assertRefusesRingtoneWithoutPhone();
        this.jobs.denyStorage(0, 2, 2);
        // The write-settings answer is declined, which must also leave every sound unset.
        this.jobs.answerWriteSettings(3, false);
        this.jobs.assertUnset(Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT);
    }

    @Test
    public void bindsTheCacheServiceWhileStarted() {
        this.jobs.assertLoadedTheCacheFiles();
        this.jobs.assertBindsWhileStarted();
    }

    @Test
    public void stoppedBeforeItsServicesConnectItLetsBothBindsGo() {
        // A second instance of the screen with the same intent, stopped before either of its
        // service connections is called back.
        Robolectric.buildActivity(Audio297302.class, this.screen.getIntent()).create().start().stop();
        // Both binds, to the player and to the cache, must be released even though neither one
        // connected.
        assertEquals(2, shadowOf(this.host.app).getUnboundServiceConnections().size());
    }

    @Test
    public void downloadsAndPlaysARemoteTrackThenDeletesTheCopy() {
        final AudioCacheService cache = this.host.service(AudioCacheService.class);
        // Group 11 fetches the remote row and plays it; the test waits for play because the fetch
        // runs in the background.
        this.chooseCacheAction(2, 11);
        this.host.waitFor(() -> this.player.isPlaying());
        assertEquals("Remote Tone", this.player.getCurrentItem().title);
        // The path must be taken while the copy exists, so it can be checked again once the copy
        // is gone.
        final File copy = new File(cache.getCachedPath(REMOTE));
        assertTrue(cache.isCached(REMOTE) && copy.exists());
        // Group 19 drops the copy; the wait ends only when the cache forgets the uri, and then the
        // file must be gone too.
        this.chooseCacheAction(2, 19);
        this.host.waitFor(() -> !cache.isCached(REMOTE));
        assertFalse(copy.exists());
    }

    @Test
    public void autoPlayTrackPlaysThatRow() {
        this.jobs.assertAutoPlays(2, "Remote Tone");
    }

    @Test
    public void upGoesBackToTheLauncher() {
        this.jobs.assertUpGoesToTheLauncher();
    }
}
