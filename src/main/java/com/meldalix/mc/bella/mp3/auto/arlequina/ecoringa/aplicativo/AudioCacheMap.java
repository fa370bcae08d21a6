package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by source URI. The services and the screens' background
 * tasks use it at once, so every access holds the map's lock; listeners are called outside it.
 */
public class AudioCacheMap {

    /** Told of a cached copy the map deleted itself, when an item's file name changed. */
    public interface CacheDeleteListener {
        void onDeleted(String from, String to, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile CacheDeleteListener deleteListener;
    public volatile CacheConnection.CacheStatusListener statusListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Adds copies of the other map's items whose URIs this map lacks. */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) return;
        Map<String, CacheItem> others = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : others.entrySet()) {
                if (!items.containsKey(e.getKey())) items.put(e.getKey(), e.getValue());
            }
        }
    }

    public synchronized boolean contains(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /** A copy of the item, or CacheItem.empty() for an unknown URI. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = uri == null ? null : items.get(uri);
        return item == null ? CacheItem.empty() : item.copy();
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = uri == null ? null : items.get(uri);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    /** Creates the item when it is missing, and tells the status listener. */
    public void setState(String uri, CacheItem.CacheState state) {
        if (uri == null) return;
        synchronized (this) {
            item(uri).state = state;
        }
        CacheConnection.CacheStatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(uri, state);
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        if (uri != null) item(uri).downloaded = downloaded;
    }

    public synchronized void setProgress(String uri, int progress) {
        if (uri != null) item(uri).progress = progress;
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = uri == null ? null : items.get(uri);
        return item != null && item.downloaded;
    }

    /** Full path of the item's copy, or "" when it has no file name yet. */
    public synchronized String getPath(String uri) {
        CacheItem item = uri == null ? null : items.get(uri);
        if (item == null || item.fileName.length() == 0) return "";
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * The folder of the cached copies: the one Context.getExternalFilesDir(DIRECTORY_MUSIC)
     * names, built without a Context since the map has none.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + AudioCacheMap.class.getPackage().getName() + "/files/"
                + Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * The item's own file name when it has one; else the URI's last path segment, made safe
     * for a file name and unique among the map's names.
     */
    public synchronized String createFileName(String uri) {
        CacheItem own = items.get(uri);
        if (own != null && own.fileName.length() > 0) return own.fileName;
        String name = uri == null ? "" : uri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0 || name.startsWith(".")) name = "audio" + name;
        if (name.length() > 100) name = name.substring(name.length() - 100);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int n = 1; usesName(candidate); n++) candidate = base + "_" + n + ext;
        return candidate;
    }

    /** A copy left under the item's former file name is deleted and reported. */
    public void setFileName(String uri, String name) {
        if (uri == null) return;
        String old;
        synchronized (this) {
            CacheItem item = item(uri);
            old = item.fileName;
            item.fileName = name == null ? "" : name;
            if (old.length() == 0 || old.equals(item.fileName)) return;
        }
        File file = new File(getDirectory(), old);
        if (file.exists()) {
            boolean deleted = file.delete();
            CacheDeleteListener listener = deleteListener;
            if (listener != null) listener.onDeleted(uri, file.getPath(), deleted);
        }
    }

    private boolean usesName(String name) {
        for (CacheItem item : items.values()) if (item.fileName.equals(name)) return true;
        return false;
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) copy.put(e.getKey(), e.getValue().copy());
        return copy;
    }

    /** Writes the items as a count, then URI, state, downloaded flag, file name, position each. */
    void write(DataOutputStream out) throws IOException {
        Map<String, CacheItem> copy = snapshot();
        out.writeInt(copy.size());
        for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.fileName);
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        int count = in.readInt();
        if (count < 0) throw new IOException("bad item count " + count);
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.downloaded = in.readBoolean();
            item.fileName = in.readUTF();
            item.progress = in.readInt();
            map.items.put(uri, item);
        }
        return map;
    }
}
