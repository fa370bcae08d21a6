/*
 * Robolectric tests for the jobs of Audio297296_PlaylistManager, each run by calling
 * onHandleIntent directly and then idling the main looper so local broadcasts are delivered. Two
 * tests instead start Audio297298_PlaylistManager loads through startService on a launched AppHost
 * and wait with settle. Each test reads results from three places: the recorded broadcasts, the
 * manager's static last playlist, and the status returned by readStatus(app). Expansion needs
 * setLastPlaylist to have been called with a skeleton first. It saves FILE into the app's files
 * directory, and later loads read that file back.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The jobs of a playlist manager, through Audio297296's, as its screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Each manager broadcast's action is this prefix + "broadcast." + a name such as
     * PLAYLIST_SAVED.
     */
    private static final String PREFIX = Audio297296_PlaylistManager.getActionPrefix();
    private static final String FILE = "Audio297296_playlist.json";
    /**
     * Folder path given to the skeleton; after expansion, expanded.folder must equal it.
     */
    private static final String PATH = "Audio297296/playlist_779370_245788_297296";

    private final Application app = RuntimeEnvironment.getApplication();
    /** Each broadcast as "NAME STATUS". */
    private final List<String> broadcasts = new ArrayList<>();
    private Audio297296_PlaylistManager manager;

    @Before
    public void setUp() {
        AppHost.newProcess();
        // Registering before the service exists ensures no broadcast from creation is missed.
        listen();
        manager = Robolectric.buildService(Audio297296_PlaylistManager.class).create().get();
    }

    /** Records the managers' broadcasts, on this process's broadcast manager. */
    private void listen() {
        IntentFilter filter = new IntentFilter();
        // Both managers' prefixes are listed, so the Audio297298 load tests are recorded by the
        // same receiver.
        for (String prefix : new String[] {PREFIX, Audio297298_PlaylistManager.getActionPrefix()}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Keeps the text after the last '.', so "...broadcast.PLAYLIST_SAVED" becomes
                // "PLAYLIST_SAVED". A missing status extra shows as "null".
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + " "
                        + intent.getStringExtra(Audio297296_PlaylistManager.EXTENDED_DATA_STATUS));
            }
        }, filter);
    }

    /** The empty playlist that the screen hands over before it asks for an expansion. */
    private Playlist skeleton() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = PATH;
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.ownerClassName = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297296";
        return expander.build();
    }

    /**
     * Passes the resource ids of the Audio297296 file, title, description and type arrays, plus
     * the file name. Saving after expanding is set, which is why PLAYLIST_SAVED follows
     * PLAYLIST_EXPANDED.
     */
    private Intent expandIntent() {
        return new Intent(Audio297296_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audio297296_PlaylistManager.EXTENDED_DATA_RAW_FILES_RES_ID, R.array.Audio297296_track_files)
                .putExtra(Audio297296_PlaylistManager.EXTENDED_DATA_RAW_TITLES_RES_ID, R.array.Audio297296_track_titles)
                .putExtra(Audio297296_PlaylistManager.EXTENDED_DATA_RAW_DESCS_RES_ID, R.array.Audio297296_track_descriptions)
                .putExtra(Audio297296_PlaylistManager.EXTENDED_DATA_RAW_TRACK_TYPES_RES_ID, R.array.Audio297296_track_types)
                .putExtra(Audio297296_PlaylistManager.EXTENDED_DATA_FILENAME, FILE)
                .putExtra(Audio297296_PlaylistManager.EXTENDED_DATA_SAVE_AFTER_EXPANDING, true);
    }

    /**
     * With max age 0 and no file, the load reports NOT_FOUND. With 60000 ms right after a save, it
     * reports FRESH.
     */
    private Intent loadIntent(long maxAgeMillis) {
        return new Intent(Audio297296_PlaylistManager.ACTION_LOAD_PLAYLIST)
                .putExtra(Audio297296_PlaylistManager.EXTENDED_DATA_FILENAME, FILE)
                .putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    }

    private void handle(Intent intent) {
        manager.onHandleIntent(intent);
        // Idling delivers the broadcasts that the manager's local broadcast manager posted to the
        // main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void expandBuildsTheFolderEntryIntoTracksAndSavesThem() {
        Playlist skeleton = skeleton();
        // The manager expands its last playlist, so the skeleton must be set before the expand
        // intent is handled.
        Audio297296_PlaylistManager.setLastPlaylist(skeleton);
        handle(expandIntent());

        assertEquals("[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", broadcasts.toString());
        assertEquals(PlaylistStatus.SAVED, Audio297296_PlaylistManager.readStatus(app));
        Playlist expanded = Audio297296_PlaylistManager.getLastPlaylist();
        // A new object for the same playlist, which keeps the skeleton's folder and repeat mode.
        assertNotSame(skeleton, expanded);
        assertTrue(expanded.isSamePlaylist(skeleton));
        assertEquals(PATH, expanded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        // The folder entry yields six tracks. The asserts pin positions 2 and 3 to their files, 4
        // to a remote track and 5 to a live stream.
        assertEquals(6, expanded.size());
        assertEquals("more/fourth_tone.mp3", expanded.getItem(2).uri);
        assertEquals("more/third_tone.mp3", expanded.getItem(3).uri);
        assertTrue(expanded.getItem(4).isRemote());
        assertTrue(expanded.getItem(5).type.isLiveStream());
        assertTrue(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void loadGivesTheSavedPlaylistWhileFreshAndReportsStaleOrMissingFiles() {
        handle(loadIntent(0L));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio297296_PlaylistManager.readStatus(app));

        Audio297296_PlaylistManager.setLastPlaylist(skeleton());
        handle(expandIntent());
        Playlist saved = Audio297296_PlaylistManager.getLastPlaylist();
        // Clearing the last playlist makes the next load come from the file. Clearing the
        // broadcasts leaves only those of the loads.
        Audio297296_PlaylistManager.setLastPlaylist(null);
        broadcasts.clear();

        handle(loadIntent(60000L));
        assertEquals(PlaylistStatus.FRESH, Audio297296_PlaylistManager.readStatus(app));
        Playlist loaded = Audio297296_PlaylistManager.getLastPlaylist();
        assertTrue(loaded.isSamePlaylist(saved));
        assertTrue(loaded.hasSameOrder(saved));

        // Setting the file's modification time back two days (2 × 86,400,000 ms) makes a load
        // without a max-age extra report STALE. That load must leave the earlier loaded object in
        // place.
        assertTrue(new File(app.getFilesDir(), FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        handle(new Intent(Audio297296_PlaylistManager.ACTION_LOAD_PLAYLIST).putExtra(Audio297296_PlaylistManager.EXTENDED_DATA_FILENAME, FILE));
        assertEquals("[PLAYLIST_LOADED null, PLAYLIST_NOT_LOADED STALE]", broadcasts.toString());
        assertTrue("a stale file keeps the loaded playlist", Audio297296_PlaylistManager.getLastPlaylist() == loaded);
    }

    @Test
    public void savingWithoutAPlaylistIsAnError() {
        Audio297296_PlaylistManager.setLastPlaylist(null);
        // Saving with no last playlist sends a single ERROR broadcast with status ERROR_SAVING.
        handle(new Intent(Audio297296_PlaylistManager.ACTION_SAVE_PLAYLIST).putExtra(Audio297296_PlaylistManager.EXTENDED_DATA_FILENAME, FILE));
        assertEquals("[ERROR ERROR_SAVING]", broadcasts.toString());
    }

    @Test
    public void loadingAMissingFileEndsTheLoaderSoAudio297298ReportsNotFoundNotCancelled() {
        AppHost host = AppHost.launch();
        listen();
        app.startService(Audio297298_PlaylistManager.createLoadIntent(app, "missing.json"));
        host.settle();
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", broadcasts.toString());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio297298_PlaylistManager.readStatus(app));
    }

    @Test
    public void aDamagedFileEndsTheLoadWithErrorLoadingNotStillLoading() throws Exception {
        AppHost host = AppHost.launch();
        listen();
        // A file holding only "{" cannot be read as a playlist. The load must end with
        // ERROR_LOADING and isLoading false.
        Files.write(new File(app.getFilesDir(), "damaged.json").toPath(), "{".getBytes(StandardCharsets.UTF_8));
        app.startService(Audio297298_PlaylistManager.createLoadIntent(app, "damaged.json"));
        host.settle();
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", broadcasts.toString());
        assertFalse(Audio297298_PlaylistManager.isLoading(app));
    }

    @Test
    public void cancelledExpansionEndsCancelledWithOneError() {
        Audio297296_PlaylistManager.setLastPlaylist(skeleton());
        // Cancel arrives through onStartCommand before the expansion runs, so the expansion ends
        // with one ERROR broadcast and the status CANCELLED_EXPANDING.
        manager.onStartCommand(new Intent(Audio297296_PlaylistManager.ACTION_CANCEL), 0, 1);
        handle(expandIntent());
        assertEquals("[ERROR CANCELLED_EXPANDING]", broadcasts.toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio297296_PlaylistManager.readStatus(app));
    }
}
