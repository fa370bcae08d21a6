/*
 * Robolectric tests for Playlist: moving next and previous under each repeat mode and advance
 * reason, shuffled play order, saving and reading JSON through PlaylistLoader, and isExpandable on
 * resource arrays. The playlist helper builds size tracks named t0.mp3, t1.mp3, … with titles T0,
 * T1, …, which also serve as descriptions.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] titles = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".mp3";
            titles[i] = "T" + i;
        }
        // The types array is empty while there are size files. The name "name" is checked after
        // the round trip.
        return new Playlist.PlaylistExpander("id", "name").expand(files, titles, titles, new String[0]).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist list = playlist(3);
        // Under the starting repeat mode, a completed last track ends play: index 2 becomes -1.
        list.setCurrentIndex(2);
        list.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals("OFF ends after the last track", -1, list.getCurrentIndex());

        list.setCurrentIndex(2);
        // A manual Next from the last track wraps: 2 becomes 0.
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals("a manual next wraps round", 0, list.getCurrentIndex());

        // ONE_TRACK: completion keeps index 0, but a manual Next still moves 0 to 1.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, list.getCurrentIndex());
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, list.getCurrentIndex());

        // ALL_TRACKS: completion wraps 2 to 0, Previous from 0 wraps to 2, and Previous again
        // gives 1.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        list.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());
        list.previous();
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void shuffledPlayStartsAtTheCurrentTrackAndVisitsEachOnce() {
        Playlist list = playlist(8);
        // Track 5 is made current before shuffling. Shuffled play starts there while item order
        // stays, so the current item is still t5.mp3.
        list.setCurrentIndex(5);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        assertEquals("the list order stays", "t5.mp3", list.getCurrentItem().uri);
        Set<Integer> seen = new HashSet<>();
        // Eight completions collect eight distinct indices, so each track plays once before the
        // list ends at -1.
        for (int i = 0; i < 8; i++) {
            seen.add(list.getCurrentIndex());
            list.next(Playlist.AdvanceReason.COMPLETED);
        }
        assertEquals(8, seen.size());
        assertEquals("OFF ends after the last track in play order", -1, list.getCurrentIndex());
        list.previous();
        assertTrue(list.isValidIndex(list.getCurrentIndex()));
    }

    @Test
    public void jsonRoundTripKeepsEverything() throws Exception {
        Playlist list = playlist(4);
        list.folder = "Audio297296/playlist_779370_245788_297296";
        list.getItem(1).artist = "Artist";
        list.getItem(1).album = "Album";
        list.getItem(1).year = "2024";
        list.getItem(3).type = AudioItem.TrackType.LIVE_STREAM;
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(2);
        // Shuffling after choosing index 2 saves a shuffled play order, which hasSameOrder then
        // compares.
        list.shuffle();
        list.playbackState = AudioService.PlaybackState.Paused;
        // The loader saves to the files directory. Reading is two steps, load and then
        // readPlaylist.
        new Playlist.PlaylistLoader(list).save(app, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "round.json");
        Playlist read = loader.readPlaylist(app);
        assertTrue(read.isSamePlaylist(list));
        assertTrue(read.hasSameOrder(list));
        assertEquals("name", read.name);
        assertEquals(list.folder, read.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        // expandMode is never set, and it is read back as AUTOMATIC.
        assertEquals(Playlist.ExpandMode.AUTOMATIC, read.expandMode);
        assertEquals(AudioService.PlaybackState.Paused, read.playbackState);
        assertEquals(2, read.getCurrentIndex());
        assertEquals("2024", read.getItem(1).year);
        assertEquals("Album", read.getItem(1).album);
        assertEquals("Artist", read.getItem(1).artist);
        // "T1" because the helper passes the titles as descriptions.
        assertEquals("T1", read.getItem(1).description);
        assertTrue(read.getItem(3).type.isLiveStream());
        // The loader records the file's modification time.
        assertEquals(new File(app.getFilesDir(), "round.json").lastModified(), loader.lastModified);
    }

    @Test
    public void fileThatIsNoPlaylistFailsTheLoad() throws Exception {
        FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "bad.json"));
        // Truncated JSON makes the load fail without throwing.
        out.write("{\"items\": 3".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "bad.json");
        assertTrue(loader.isFailed());
    }

    @Test
    public void onlyAListWithAFolderEntryIsExpandable() {
        // The Audio297296 arrays contain a folder entry and are expandable; the Audio297300 arrays
        // are not.
        assertTrue(Playlist.isExpandable(app, R.array.Audio297296_track_types, R.array.Audio297296_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio297300_track_types, R.array.Audio297300_track_files));
    }
}
