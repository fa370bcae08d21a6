/*
 * Robolectric tests that drive AudioService by handing intents straight to onStartCommand and by
 * calling its static playlist callbacks. Every local broadcast's state, or its error message when
 * it has no state, is appended to events, so each test can compare the whole sequence at once.
 * setUp calls AppHost.newProcess(), makes every fake media source report a TRACK_MS track,
 * registers the receiver and only then creates the service, so no broadcast goes unrecorded. The
 * play and send helpers idle the main looper after each command, so the player's posted callbacks
 * run before the asserts.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Length every fake track reports. The track-end tests idle for TRACK_MS + 100 ms so that
     * completion has fired before they check the index.
     */
    private static final int TRACK_MS = 3000;
    /**
     * Used as a playlist id, and later checked as the class name that the notification's content
     * intent opens.
     */
    private static final String SCREEN = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297296";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds state changes and error texts in arrival order, for example [Preparing, Playing,
     * Paused, Playing].
     */
    private final List<String> events = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        AppHost.newProcess();
        // MediaInfo(duration, preparationDelay): each source lasts 3000 ms and prepares with no
        // delay, so getDuration() returns TRACK_MS.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        final IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        // A filter matches only if it lists every category the intent carries, so listing the
        // default category still lets such broadcasts through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String state = intent.getStringExtra(AudioService.EXTRA_STATE);
                AudioServiceTest.this.events.add(state != null ? state : intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
        }, filter);
        // Creating the service after the receiver is registered means broadcasts sent during
        // create are also recorded.
        this.service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * The URIs serve as files, titles and descriptions alike, and every type is "remote", which is
     * why isStreaming() holds.
     */
    private static Playlist playlist(final String id, final String... uris) {
        final String[] types = new String[uris.length];
        Arrays.fill(types, "remote");
        return new Playlist.PlaylistExpander(id, id).expand(uris, uris, uris, types).build();
    }

    private void play(final int index) {
        final Intent intent = new Intent(this.service.getPlayAction());
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        this.service.onStartCommand(intent, 0, 1);
        // Idling runs the prepare and start callbacks that the player posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(final String action) {
        this.service.onStartCommand(new Intent(action), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsTheTrackInTheForegroundWithANotificationThatOpensItsScreen() {
        final Playlist list = playlist(SCREEN, "http://h/a.mp3", "http://h/b.mp3");
        this.service.setPlaylist(list);
        // Index 1 is the second track; the test also checks that the playlist's own current index
        // follows it.
        this.play(1);
        assertEquals(AudioService.PlaybackState.Playing, this.service.getState());
        assertSame(list.getItem(1), this.service.getCurrentItem());
        assertEquals(1, list.getCurrentIndex());
        assertEquals(TRACK_MS, this.service.getDuration());
        assertTrue(this.service.isStreaming());
        assertEquals(List.of("Preparing", "Playing"), this.events);
        final Notification notification = shadowOf(this.service).getLastForegroundNotification();
        // The saved intent of the notification's PendingIntent must name SCREEN and carry
        // fromNotification=true.
        final Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        this.send(this.service.getPauseAction());
        assertTrue(this.service.isPaused());
        // Pausing leaves the foreground state.
        assertTrue(shadowOf(this.service).isForegroundStopped());
        // Play on the paused track resumes it rather than preparing it again.
        this.play(1);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), this.events);
    }

    @Test
    public void aTrackEndMovesOnByTheRepeatMode() {
        final Playlist list = playlist("p", "http://h/a.mp3", "http://h/b.mp3");
        this.service.setPlaylist(list);
        this.play(0);
        // Running past the end of track 0 under the list's starting repeat mode advances to index
        // 1 and keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 100));
        assertEquals("next track", 1, list.getCurrentIndex());
        assertTrue(this.service.isPlaying());

        // ONE_TRACK: the end of track 1 starts track 1 again.
        this.service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 100));
        assertEquals("same track again", 1, list.getCurrentIndex());
        assertTrue(this.service.isPlaying());

        // ALL_TRACKS: the end of the last of the two tracks wraps to index 0.
        this.service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 100));
        assertEquals("wraps to the first", 0, list.getCurrentIndex());

        this.service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, Next moves from 0 to 1, the last track. Its end then stops playback,
        // unprepares the player and sets the position to -1.
        this.send(this.service.getNextAction());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 100));
        assertTrue("stops after the last track", this.service.isStopped());
        assertFalse(this.service.isPrepared());
        assertEquals(-1, this.service.getPosition());
    }

    /**
     * A play intent whose EXTRA_PLAYLIST_ID differs from the current list's id fires the load
     * PendingIntent and shows EXTRA_TITLE. It stays stopped until onPlaylistLoaded hands over the
     * list, which then becomes current and plays the requested index 1.
     */
    @Test
    public void aPlayForAnotherPlaylistWaitsForItsLoad() {
        this.service.setPlaylist(playlist("shown", "http://h/a.mp3"));
        final Intent intent = new Intent(this.service.getPlayAction());
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, "saved");
        intent.putExtra(AudioService.EXTRA_TITLE, "Second");
        // The load PendingIntent starts the playlist manager class with action "load", and
        // getNextStartedService reads that back.
        intent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this.app, 1, new Intent("load").setClassName(this.app, "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297296_PlaylistManager"), PendingIntent.FLAG_IMMUTABLE));
        this.service.onStartCommand(intent, 0, 1);
        assertEquals("load", shadowOf(this.app).getNextStartedService().getAction());
        assertEquals("Second", this.service.getNowPlayingText());
        assertTrue(this.service.isStopped());

        final Playlist saved = playlist("saved", "http://h/a.mp3", "http://h/c.mp3");
        // The callback is static, so idling is needed before its effect on the service can be
        // seen.
        AudioService.onPlaylistLoaded(saved);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(saved, this.service.getPlaylist());
        assertSame(saved.getItem(1), this.service.getCurrentItem());
        assertTrue(this.service.isPlaying());
    }

    @Test
    public void aScreenTurningAutoStartOffCancelsTheWaitingPlay() {
        final Intent intent = new Intent(this.service.getPlayAction());
        intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, "saved");
        intent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this.app, 1, new Intent("load").setClassName(this.app, "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297296_PlaylistManager"), PendingIntent.FLAG_IMMUTABLE));
        this.service.onStartCommand(intent, 0, 1);
        // Turning auto-start off between the request and the load drops the waiting play: the
        // loaded list is not taken and no playlist is set.
        this.service.setAutoStart(false);
        AudioService.onPlaylistLoaded(playlist("saved", "http://h/a.mp3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(this.service.getPlaylist());
        assertTrue(this.service.isStopped());
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnError() {
        // Preparing this URI throws, so the events are Stopped followed by error_playing_track
        // formatted with the URI.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://h/bad.mp3"), new IOException("gone"));
        this.service.setPlaylist(playlist("p", "http://h/bad.mp3"));
        this.play(0);
        assertTrue(this.service.isStopped());
        assertEquals(List.of("Stopped", this.app.getString(R.string.error_playing_track, "http://h/bad.mp3")), this.events);
    }

    @Test
    public void anExpansionReleasesTheOldListOnlyWhenStopped() {
        final Playlist old = playlist("p", "http://h/a.mp3");
        this.service.setPlaylist(old);
        this.play(0);
        // onPlaylistExpanded with the list that is playing keeps it. After Stop, the same call
        // clears the playlist to null.
        AudioService.onPlaylistExpanded(old);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame("kept while it plays", old, this.service.getPlaylist());
        this.send(this.service.getStopAction());
        AudioService.onPlaylistExpanded(old);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(this.service.getPlaylist());
    }
}
