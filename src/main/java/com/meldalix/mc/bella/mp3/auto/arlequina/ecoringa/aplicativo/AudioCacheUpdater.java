/*
 * Only ACTION_SET_DOWNLOADED with a cache file name, a key and a path is acted on; any other
 * intent is dropped without a reply. A map found nowhere in AudioCacheService is registered with
 * putCacheMap, so later lookups get the same object. The key's item then receives the downloaded
 * file's name, the downloaded flag and the DOWNLOADED state, and AudioCacheSaver.writeFile stores
 * the whole map. The reply always echoes the key; on success it also carries the path and the
 * autoplay extras.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download as downloaded in a cache file other than the current one (its
 * shared map, else the file read in, else a new map), saves that file, and answers
 * AudioCacheService with SAVED or ERROR. It runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_KEY = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.KEY";
    static final String EXTRA_PATH = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        // The file name is read under FileDownloader's extra, not
        // AudioCacheService.EXTRA_FILENAME, so a sender must use that key.
        String filename = intent.getStringExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        if (filename == null || filename.length() == 0 || key == null || path == null) return;
        Intent answer = new Intent(BROADCAST_ERROR);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readFile(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
                AudioCacheService.putCacheMap(filename, map);
            }
            // Only the last path segment is stored; for example, /x/song.mp3 gives song.mp3. If
            // the item had a different name before, the copy under that old name is deleted and
            // reported to the delete listener, which is null for a map read or created here.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            // setState creates no new item here, since setFileName already made one, and it tells
            // the status listener outside the map's lock.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeFile(this, filename, map);
            // The action becomes SAVED only after the write succeeds; an exception skips the path
            // and autoplay extras as well.
            answer.setAction(BROADCAST_SAVED);
            answer.putExtra(EXTRA_PATH, path);
            answer.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                    intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            PendingIntent pi = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            if (pi != null) answer.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, pi);
        } catch (IOException e) {
            answer.setAction(BROADCAST_ERROR);
        }
        // The key is on both replies, so the receiver can match the answer to its download.
        answer.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
