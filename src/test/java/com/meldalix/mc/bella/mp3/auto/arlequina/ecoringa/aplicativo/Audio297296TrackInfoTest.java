package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/** Audio297296's row menu "Track info", from the launcher, against the stand-in stream server. */
@RunWith(RobolectricTestRunner.class)
public class Audio297296TrackInfoTest {
    private AppHost host;
    private Audio297296 screen;

    @Before
    public void openFromLauncher() {
        this.host = AppHost.launch();
        this.screen = this.host.open(this.host.app.getString(R.string.Audio297296_activity_title));
    }

    /** Chooses "Track info" on a row and waits for the info dialog. */
    private Dialog trackInfo(final int row) {
        this.host.chooseContext(this.screen, row, 6);
        this.host.waitFor(() -> this.screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(final Dialog dialog, final int id) {
        final TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsItsTags() {
        final Dialog dialog = this.trackInfo(0);
        assertEquals("First Tone", shown(dialog, R.id.title_text));
        assertEquals("Tone Generator", shown(dialog, R.id.artist_text));
        assertEquals("Audio297296 Tones", shown(dialog, R.id.album_text));
        assertEquals("2024", shown(dialog, R.id.year_text));
        assertEquals("A two second tone at 440 Hz.", shown(dialog, R.id.description_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void remoteTrackShowsTheTagsOfTheServedFile() {
        final Dialog dialog = this.trackInfo(4);
        assertEquals("Remote Tone", shown(dialog, R.id.title_text));
        assertEquals("Tone Generator", shown(dialog, R.id.artist_text));
        assertEquals("2024", shown(dialog, R.id.year_text));
    }

    @Test
    public void liveStreamShowsTheServersFigures() throws Exception {
        // One listener of our own on the stream.
        try (InputStream listener = new URL("http://127.0.0.1:8765/stream").openStream()) {
            listener.read();
            final String figures = shown(this.trackInfo(5), R.id.shoutcast_text);
            assertTrue(figures, figures.startsWith(this.host.app.getString(R.string.metadata_status_online)));
            assertTrue(figures, figures.contains(this.host.app.getString(R.string.metadata_current_listeners, 1, 1)));
            assertTrue(figures, figures.contains(this.host.app.getString(R.string.metadata_max_listeners, 32)));
            assertTrue(figures, figures.contains(this.host.app.getString(R.string.metadata_bitrate, 16)));
        }
    }

    @Test
    public void streamWhoseServerDoesNotAnswerShowsTheTitleOnly() {
        // Nothing listens on port 1.
        ((PlaylistAdapter) AppHost.list(this.screen).getAdapter()).getItem(5).uri = "http://127.0.0.1:1/stream";
        final Dialog dialog = this.trackInfo(5);
        assertEquals("Live Stream", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        // A server that does not answer may answer later: its uri is not set aside.
        assertNull(this.screen.lastHtml);
    }

    @Test
    public void cancellingTheProgressDialogShowsNothing() throws Exception {
        // A server that takes the request and keeps the answer back while the dialog is cancelled.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ((PlaylistAdapter) AppHost.list(this.screen).getAdapter()).getItem(5).uri = "http://127.0.0.1:" + silent.getLocalPort() + "/stream";
            this.screen.onContextItemSelected(AppHost.contextItem(this.screen, 5, 6));
            final Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            try (Socket request = silent.accept()) {
                progress.cancel();
                this.host.settle();
            }
            assertFalse(progress.isShowing());
            assertNull(this.screen.pendingTask);
            // The task, answered now, shows nothing.
            Thread.sleep(300);
            this.host.settle();
            assertFalse(this.screen.showingTrackInfo);
        }
    }
}
