/*
 * Tests the "Track info" row menu of Audio297296, checking what its dialog shows for an asset
 * track, a remote file and a live stream. It also covers a stream whose server gives no answer and
 * a lookup that is cancelled. Each case opens the dialog through ScreenJobs and reads single
 * fields with ScreenJobs.shown, which yields null when a field shows nothing. Two tests change the
 * AsyncTask executor so that a lookup is held back or run at once, and one opens a listener socket
 * to change the figures the server reports.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;

/** Audio297296's row menu "Track info", from the launcher, against the stand-in stream server. */
@RunWith(RobolectricTestRunner.class)
public class Audio297296TrackInfoTest {
    private AppHost host;
    private Audio297296 screen;
    private ScreenJobs jobs;

    @Before
    public void openFromLauncher() {
        this.host = AppHost.launch();
        this.screen = this.host.open(this.host.app.getString(R.string.Audio297296_activity_title));
        this.jobs = new ScreenJobs(this.host, this.screen);
    }

    @Test
    public void assetTrackShowsItsTags() {
        final Dialog dialog = this.jobs.info(0);
        // The tags are joined with "|" in the order title, artist, album, year.
        assertEquals("First Tone|Tone Generator|Audio297296 Tones|2024", ScreenJobs.tags(dialog));
        assertEquals("A two second tone at 440 Hz.", ScreenJobs.shown(dialog, R.id.description_text));
        assertNull(ScreenJobs.shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void turningTheScreenWhileAnAssetTrackIsLookedUpStillShowsItsTags() {
        // An executor that drops its runnable, so the lookup started next is left pending.
        ShadowPausedAsyncTask.overrideExecutor(held -> { });
        this.jobs.askInfo(0);
        // Switched to running tasks inline, so work queued after the screen is recreated finishes
        // at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final Audio297296 turned = this.host.recreate(3);
        // The recreated screen has no lookup of its own, so it can only show these tags by
        // starting the pending lookup again.
        assertEquals("First Tone|Tone Generator|Audio297296 Tones|2024", ScreenJobs.tags(new ScreenJobs(this.host, turned).shownInfo()));
    }

    @Test
    public void remoteTrackShowsTheTagsOfTheServedFile() {
        final Dialog dialog = this.jobs.info(4);
        assertEquals("Remote Tone", ScreenJobs.shown(dialog, R.id.title_text));
        assertEquals("Tone Generator", ScreenJobs.shown(dialog, R.id.artist_text));
        assertEquals("2024", ScreenJobs.shown(dialog, R.id.year_text));
    }

    @Test
    public void liveStreamShowsTheServersFigures() throws Exception {
        // One listener of our own on the stream.
        try (InputStream listener = ScreenJobs.listen()) {
            // The open listener makes the server count one current listener, which is why both
            // arguments of metadata_current_listeners are 1.
            final String figures = this.jobs.figures(this.jobs.info(5));
            assertTrue(figures, figures.contains(this.host.app.getString(R.string.metadata_current_listeners, 1, 1)));
            assertTrue(figures, figures.contains(this.host.app.getString(R.string.metadata_max_listeners, 32)));
            assertTrue(figures, figures.contains(this.host.app.getString(R.string.metadata_bitrate, 16)));
        }
    }

    @Test
    public void streamWhoseServerDoesNotAnswerShowsTheTitleOnly() {
        // Nothing listens on port 1.
        this.jobs.item(5).uri = "http://127.0.0.1:1/stream";
        // With no server answering, the dialog still opens and shows the item's title, but no
        // server figures.
        final Dialog dialog = this.jobs.info(5);
        assertEquals("Live Stream", ScreenJobs.shown(dialog, R.id.title_text));
        assertNull(ScreenJobs.shown(dialog, R.id.shoutcast_text));
        // A server that does not answer may answer later: its uri is not set aside.
        assertNull(this.screen.lastHtml);
    }

    @Test
    public void cancellingTheProgressDialogShowsNothing() {
        this.jobs.assertCancelledInfoShowsNothing(5);
        // After a cancel, no task remains and the screen no longer counts itself as showing track
        // info, so the next request starts fresh.
        assertNull(this.screen.pendingTask);
        assertFalse(this.screen.showingTrackInfo);
    }
}
