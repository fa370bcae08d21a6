package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current track, play order and modes. Built from the screen's
 * four track arrays by a PlaylistExpander, saved and read back as JSON by a PlaylistLoader.
 * getItem(i) is in list order; shuffling changes only the play order that next and previous follow.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How folder entries are expanded: AUTOMATIC lists the tracks in the folder. */
    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track; COMPLETED: the current track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The application context that folder entries are listed through (see PlaylistExpander). */
    private static volatile Context assetContext;

    private static final Random RANDOM = new Random();

    /** Identity of the playlist: the class name of the screen that shows it. */
    public String id;
    public String name;
    /** Asset folder of the playlist's asset tracks: an asset track is at folder + "/" + uri. */
    public String folder;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state on this playlist, as AudioService last set it or a screen handed it over. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order: order[k] is the index of the k-th track to play. */
    private int[] order = new int[0];
    private int currentIndex = -1;

    /** Called before playlists are compared; a Playlist keeps nothing that needs preparing. */
    public static void prepare() {
    }

    /**
     * True when the screen's track list holds a folder entry, so the manager expands it (and
     * Refresh expands it again); false when the list is built as it stands.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        assetContext = context.getApplicationContext();
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromCode(types[i]).isExpandable() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at index (the key the cache keeps its state under), null if none. */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** -1 (or any invalid index) means no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Index of this very item object, -1 if absent. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first item with this uri, -1 if absent. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist (same id), whatever its items and order; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same playlist object. */
    public boolean isEqualTo(Playlist other) {
        return this == other;
    }

    /** Same items in the same list order and play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size() || !Arrays.equals(order, other.order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order; the current track, if any, is played first. */
    public void shuffle() {
        int[] shuffled = sequentialOrder(items.size());
        for (int i = shuffled.length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int t = shuffled[i];
            shuffled[i] = shuffled[j];
            shuffled[j] = t;
        }
        for (int k = 0; k < shuffled.length; k++) {
            if (shuffled[k] == currentIndex) {
                shuffled[k] = shuffled[0];
                shuffled[0] = currentIndex;
            }
        }
        order = shuffled;
    }

    /**
     * Moves to the next track in play order (list order unless shuffled). A completed track is
     * played again in ONE_TRACK mode; past the last track play wraps round in ALL_TRACKS mode and
     * ends (no current track) otherwise. A MANUAL move always goes on, wrapping round at the end.
     */
    public void next(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        boolean completed = reason != AdvanceReason.MANUAL;
        if (completed && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        int position = playPosition() + 1;
        if (position >= items.size()) {
            if (completed && repeatMode != RepeatMode.ALL_TRACKS) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
    }

    /** Moves to the previous track in play order, wrapping round to the last one. */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        int position = playPosition() - 1;
        currentIndex = trackAt(position < 0 ? items.size() - 1 : position);
    }

    private int playPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        for (int k = 0; k < order.length; k++) {
            if (order[k] == currentIndex) {
                return k;
            }
        }
        return -1;
    }

    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private void add(AudioItem item) {
        items.add(item);
        order = Arrays.copyOf(order, items.size());
        order[items.size() - 1] = items.size() - 1;
    }

    private static int[] sequentialOrder(int size) {
        int[] sequence = new int[size];
        for (int i = 0; i < size; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("folder", folder);
        json.put("expandMode", expandMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("playbackState", playbackState.name());
        json.put("currentIndex", currentIndex);
        JSONArray jsonOrder = new JSONArray();
        for (int index : order) {
            jsonOrder.put(index);
        }
        json.put("order", jsonOrder);
        JSONArray jsonItems = new JSONArray();
        for (AudioItem item : items) {
            JSONObject jsonItem = new JSONObject();
            jsonItem.put("title", item.title);
            jsonItem.put("artist", item.artist);
            jsonItem.put("album", item.album);
            jsonItem.put("year", item.year);
            jsonItem.put("description", item.description);
            jsonItem.put("uri", item.uri);
            jsonItem.put("type", item.type.code);
            jsonItems.put(jsonItem);
        }
        json.put("items", jsonItems);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.folder = json.optString("folder", null);
        playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
        JSONArray jsonItems = json.getJSONArray("items");
        for (int i = 0; i < jsonItems.length(); i++) {
            JSONObject jsonItem = jsonItems.getJSONObject(i);
            AudioItem item = new AudioItem(jsonItem.optString("uri", null), jsonItem.optString("title", null),
                    jsonItem.optString("description", null), AudioItem.TrackType.fromCode(jsonItem.optString("type")));
            item.artist = jsonItem.optString("artist", null);
            item.album = jsonItem.optString("album", null);
            item.year = jsonItem.optString("year", null);
            playlist.add(item);
        }
        JSONArray jsonOrder = json.getJSONArray("order");
        if (jsonOrder.length() != playlist.order.length) {
            throw new JSONException("order does not match items");
        }
        for (int k = 0; k < jsonOrder.length(); k++) {
            playlist.order[k] = jsonOrder.getInt(k);
        }
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    /**
     * Builds a Playlist from a screen's four track arrays (files, titles, descriptions, types). A
     * screen builds one with its Context; a playlist manager builds one with the id and name of the
     * playlist it expands, on its worker thread, where cancel() stops the build. A folder entry is
     * expanded into the .mp3 assets in folder path/file, in name order; every other entry becomes
     * one track.
     */
    public static class PlaylistExpander {

        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        /** Asset folder of the playlist. */
        public String path;
        /** Class name of the screen; it is the playlist's id unless the expander was given one. */
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final String playlistId;
        private final String playlistName;
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];
        private volatile State state = State.PENDING;

        /**
         * The context's application context is also kept for the expanders that managers make
         * without one, so that they can list the app's assets.
         */
        public PlaylistExpander(Context context) {
            this(null, null);
            assetContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String name) {
            playlistId = id;
            playlistName = name;
        }

        /** The tracks from the screen's four string-array resources. */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * The entries to expand into tracks when build runs; a missing title, description or type
         * counts as empty.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The playlist, or null when cancelled. */
        public Playlist build() {
            synchronized (this) {
                if (state == State.CANCELLED) {
                    return null;
                }
                state = State.RUNNING;
            }
            Playlist playlist = new Playlist();
            playlist.id = playlistId != null ? playlistId : ownerClassName != null ? ownerClassName : path;
            playlist.name = playlistName;
            playlist.folder = path;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String description = entry(descriptions, i);
                AudioItem.TrackType type = AudioItem.TrackType.fromCode(entry(types, i));
                if (type.isExpandable()) {
                    for (String file : listFolder(files[i])) {
                        playlist.add(new AudioItem(files[i] + "/" + file, file.substring(0, file.length() - 4), description, AudioItem.TrackType.ASSET));
                    }
                } else {
                    playlist.add(new AudioItem(files[i], entry(titles, i), description, type));
                }
            }
            synchronized (this) {
                if (state == State.CANCELLED) {
                    return null;
                }
                state = State.DONE;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        private static String entry(String[] values, int i) {
            return values != null && i < values.length ? values[i] : "";
        }

        private String[] listFolder(String file) {
            String[] names = new String[0];
            try {
                if (assetContext != null) {
                    names = assetContext.getAssets().list(path == null || path.length() == 0 ? file : path + "/" + file);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            List<String> tracks = new ArrayList<String>();
            for (String name : names) {
                if (name.toLowerCase().endsWith(".mp3")) {
                    tracks.add(name);
                }
            }
            String[] sorted = tracks.toArray(new String[0]);
            Arrays.sort(sorted);
            return sorted;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Made and not yet built. */
        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files folder. Reading is
     * in two steps, so that the caller can judge the file's age in between: load reads and
     * parses the file, readPlaylist hands over the Playlist. Setting state to CANCELLED stops a load.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** Modification time of the loaded file, in ms. */
        public long lastModified;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A file that is not a playlist, or that cannot be opened or read, leaves
         * the loader failed.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String fileName) throws IOException {
            if (!start()) {
                return;
            }
            File file = new File(context.getFilesDir(), fileName);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    text.write(buffer, 0, n);
                }
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            lastModified = file.lastModified();
            try {
                playlist = fromJson(new JSONObject(text.toString("UTF-8")));
                finish(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                finish(LoaderState.FAILED);
            }
        }

        /** The playlist that load read, or the one given to save. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (playlist == null) {
                throw new IOException("no playlist loaded");
            }
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            if (!start()) {
                return;
            }
            try {
                byte[] text = playlist.toJson().toString().getBytes("UTF-8");
                File file = new File(context.getFilesDir(), fileName);
                File part = new File(context.getFilesDir(), fileName + ".part");
                FileOutputStream out = new FileOutputStream(part);
                try {
                    out.write(text);
                } finally {
                    out.close();
                }
                if (!part.renameTo(file)) {
                    throw new IOException("cannot write " + file);
                }
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        private synchronized boolean start() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private synchronized void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
