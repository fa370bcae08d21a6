/*
 * Keeps the map of cached audio downloads for one named cache file at a time, and coordinates the
 * helper services that fill, save and reload it. Public methods and start commands turn requests
 * into intents for FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Four
 * local-broadcast receivers take their results back, update the current AudioCacheMap and the name
 * fields that track work in flight, and send app-facing ACTION_ broadcasts. Maps pass between
 * components by file name through the static cacheMaps table, so a map is registered there before
 * the saver is started. Each started download raises activeDownloads and puts the service in the
 * foreground; each result for a queued download lowers it, and at zero the map is saved if it has
 * unsaved changes and the foreground notification is removed.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound through LocalBinder for direct calls and also started with action intents; both paths work
 * on the same cache field and the same in-flight name fields.
 */
public class AudioCacheService extends Service implements CacheConnection {

    /**
     * Time of the last confirmed save, copied from saveStartTime only when the saver reports
     * success for the file in savingFileName.
     */
    private long lastSaveTime;
    /**
     * Stamped by every status change of the current map and after a load or merge;
     * hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Taken when a save starts, not when it ends, so a change made while the saver runs stays
     * newer than the saved time. Example: the save starts at 1000, an item changes at 1500 and the
     * saver reports at 2000; lastSaveTime becomes 1000, which is below 1500, so the map still
     * counts as changed.
     */
    private long saveStartTime;
    /**
     * Source URIs of downloads this service started or saw start; an ArraySet that is set back to
     * null whenever its last entry is removed, so null means empty.
     */
    private Set<String> queuedFiles;
    /**
     * Number of downloads still holding the foreground notification; every decrement is clamped
     * back to zero, so it never stays negative.
     */
    private int activeDownloads;
    /**
     * Name of the cache file whose save is in flight, or "" when none; saver broadcasts for any
     * other name are ignored.
     */
    private String savingFileName;
    /**
     * Name of the cache file whose normal load is in flight, or "" when none; loadFile uses it to
     * drop a second request for the same file.
     */
    private String loadingFileName;
    /**
     * When non-empty, this file is loaded as soon as the saver reports saved, cancelled or error
     * for the file it was saving.
     */
    private String nextFileName = "";
    /**
     * Name under which the current map is saved and registered; "" until the first setCurrentFile,
     * and compared with each downloader broadcast to decide whether a result belongs to the
     * current map.
     */
    private String currentFileName = "";
    /**
     * Every broadcast this class sends or receives goes through this in-process manager, set in
     * onCreate.
     */
    LocalBroadcastManager localBroadcaster;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The receiver fields are created and registered in onCreate only while null, and unregistered
     * and nulled in onDestroy, so each is registered at most once per instance.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Called after the ACTION_STATUS_CHANGED broadcast for each status change, only while it is
     * non-null.
     */
    private CacheConnection.CacheStatusListener listener;

    /**
     * Process-wide table from cache file name to map, shared by every instance and by the
     * components started with only a file name; created on the first put and null before it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers a map under a file name, or removes the entry when the map is null; an empty or
     * null name changes nothing.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {

        if (fileName == null || fileName.length() <= 0) return;

        // Lazy creation of a ConcurrentHashMap, so lookups from receivers and from other
        // components can share the table.
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

        if (cacheMaps == null) return;

        if (map != null) cacheMaps.put(fileName, map);
        else cacheMaps.remove(fileName);
    }

    /**
     * Returns null for an empty or null name and before any map was ever registered, as well as
     * for names with no entry.
     */
    public static AudioCacheMap getCacheMap(String fileName) {

        if (fileName == null || fileName.length() <= 0 || cacheMaps == null) return null;

        return cacheMaps.get(fileName);
    }

    /**
     * Given to every map this service makes current, so a deletion reported by the map becomes
     * ACTION_DELETED, or ACTION_ERROR with a formatted message naming the target path.
     */
    private AudioCacheMap.CacheDeleteListener cacheDeleteListener =
            new AudioCacheMap.CacheDeleteListener() {

                @Override
                public final void onDeleted(String from, String to, boolean deleted) {

                    if (deleted) broadcastDeleted(from, to);
                    else {
                        broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
                    }
                }
            };

    /**
     * Initial map, replaced in onCreate if it is null or the shared EMPTY map. Its status listener
     * is attached later, because instance fields initialise in textual order and
     * cacheStatusListener is still null here.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheDeleteListener);

    /**
     * Saves the current map under currentFileName only when something changed since the last
     * confirmed save; startSaver then drops the call if the name is empty or that file is already
     * being saved.
     */
    private void saveCurrentCache() {

        if (this.hasUnsavedChanges()) {

            long now = System.currentTimeMillis();

            this.startSaver(this.currentFileName, this.cache);
        }
    }

    /**
     * Records in private preferences that a cache file is not to be loaded for merging again;
     * loadCacheFile reads the same key and returns early. Empty or null names are ignored.
     */
    private static void markFileNotFound(Context context, String filename) {

        if (filename == null || filename.length() <= 0) return;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
            // The key is the file name behind a fixed prefix, so each file has its own flag; apply
            // writes it asynchronously.
            editor.putBoolean("notfound_" + filename, true);
            editor.apply();
        }
    }

    /**
     * Handles the three saver outcomes. Each one acts only when the broadcast names the file in
     * savingFileName, so results for an earlier save are ignored, and each one clears
     * savingFileName and then starts the load waiting in nextFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (SAVER_ACTION_SAVED.equals(action)) {

                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {

                    // The start time, not the current time, becomes the saved time, so changes
                    // made during the save keep hasUnsavedChanges true.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;

                    AudioCacheService.this.broadcastSaved(filename);

                    // Cleared before the waiting load starts, so a later startSaver for the same
                    // file is not rejected as already saving.
                    AudioCacheService.this.savingFileName = "";

                    if (AudioCacheService.this.nextFileName != null
                            && AudioCacheService.this.nextFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFileName);
                        // loadFile clears nextFileName only when it actually starts a load;
                        // clearing here also covers the case where that file was already loading
                        // and loadFile returned early.
                        AudioCacheService.this.nextFileName = "";
                    }
                }

            } else if (SAVER_ACTION_CANCELLED.equals(action)) {

                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {

                    AudioCacheService.this.broadcastCancelled(filename);

                    AudioCacheService.this.savingFileName = "";

                    if (AudioCacheService.this.nextFileName != null
                            && AudioCacheService.this.nextFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFileName);
                        AudioCacheService.this.nextFileName = "";
                    }
                }

            } else if (SAVER_ACTION_ERROR.equals(action)) {

                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {

                    // Only the generic error goes out, and lastSaveTime is left as it was, so the
                    // map still counts as changed and the next saveCurrentCache tries again.
                    AudioCacheService.this.broadcastError();

                    AudioCacheService.this.savingFileName = "";

                    if (AudioCacheService.this.nextFileName != null
                            && AudioCacheService.this.nextFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFileName);
                        AudioCacheService.this.nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes chosen by EXTRA_MERGE_AND_DELETE: a normal
     * load of the current file started by loadFile, and a merge-and-delete load of another file
     * started by loadCacheFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (LOADER_ACTION_LOADED.equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.length() > 0) {

                    // Merge mode folds the loaded file's map into the current one, deletes that
                    // file from private storage and flags it so it is not requested again.
                    boolean merge_and_delete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                    if (merge_and_delete) {

                        // skip the cache file that is currently loaded
                        boolean merged = false;

                        if (filename != null && filename.length() > 0
                                && !filename.equals(AudioCacheService.this.currentFileName)) {

                            // merge into an existing cache map
                            AudioCacheMap merge_map = AudioCacheService.getCacheMap(filename);

                            // Merging needs a map already registered under the loaded name; when
                            // there is none, nothing is merged, nothing is deleted and no LOADED
                            // broadcast is sent.
                            if (merge_map != null) {

                                if (merge_map != null) {
                                    merge_map.deleteListener = AudioCacheService.this.cacheDeleteListener;
                                    merge_map.statusListener = AudioCacheService.this.cacheStatusListener;
                                    // The current entries are merged into the loaded map, not the
                                    // other way round; the loaded map then becomes current and is
                                    // registered under currentFileName, so that name now points at
                                    // the merged result.
                                    if (merge_map != AudioCacheService.this.cache
                                            && AudioCacheService.this.cache != null)
                                        merge_map.merge(AudioCacheService.this.cache);

                                    AudioCacheService.this.cache = merge_map;
                                    AudioCacheService.putCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cache);
                                }

                                // delete the merged cache file
                                File file = AudioCacheService.this.getFileStreamPath(filename);

                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory, which is where the delete task is
                                // pointed.
                                final String path = file.getAbsolutePath();

                                if (file.exists()) {

                                    // The delete result is ignored; the file is flagged as not
                                    // found and dropped from cacheMaps whether or not the delete
                                    // succeeds.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {

                                        @Override
                                        public final void onFinished(boolean deleted) {
                                        }
                                    });

                                    deleteTask.execute(path);
                                }

                                // mark the file so it is not loaded for merging again
                                AudioCacheService.markFileNotFound(AudioCacheService.this, filename);

                                // Drops the entry under the merged file's own name, so the merged
                                // map stays reachable only through currentFileName.
                                if (filename != null && filename.length() > 0
                                        && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(filename);
                                }

                                merged = true;
                            }
                        }

                        // Stamping the change time makes the merged entries count as unsaved, so
                        // the next saveCurrentCache writes them into the current file.
                        if (merged) {

                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                            AudioCacheService.this.broadcastLoaded(filename);

                        }

                    } else {

                        // A normal load is applied only if its file is still current.
                        // loadingFileName is cleared only after switchCache, so if no map is
                        // registered under the name, the loadFile inside switchCache sees the same
                        // name still loading and does not start the load again.
                        if (filename.equals(AudioCacheService.this.currentFileName)) {

                            // With new_cache true, switchCache merges the map that was current
                            // into the loaded one before making it current.
                            AudioCacheService.this.switchCache(filename, true);

                            if (filename.equals(AudioCacheService.this.nextFileName))
                                AudioCacheService.this.nextFileName = "";

                            // Marks the loaded state as changed, so entries merged in from the
                            // previous map are written by the next save.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                            AudioCacheService.this.broadcastLoaded(filename);

                            AudioCacheService.this.loadingFileName = "";
                        } else if (filename.equals(AudioCacheService.this.loadingFileName)) {
                            // A load for a file that is no longer current is dropped and only
                            // releases the loading slot.
                            AudioCacheService.this.loadingFileName = "";
                        }
                    }
                }

            } else if (LOADER_ACTION_CANCELLED.equals(action)) {

                // Only a load started by loadFile is reported as cancelled; merge-mode
                // cancellations do not match loadingFileName and are ignored.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {

                    AudioCacheService.this.broadcastCancelled(filename);

                    AudioCacheService.this.loadingFileName = "";
                }

            } else if (LOADER_ACTION_FILE_NOT_FOUND.equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean merge_and_delete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                // A missing file in merge mode is flagged so loadCacheFile skips it from then on;
                // in normal mode a missing current file is reported as a generic error.
                if (merge_and_delete) {
                    AudioCacheService.markFileNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {

                    AudioCacheService.this.broadcastError();

                    AudioCacheService.this.loadingFileName = "";
                }

            } else if (LOADER_ACTION_ERROR.equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean merge_and_delete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                // Merge-mode load errors are ignored and the file is not flagged, so a later
                // loadCacheFile call asks for it again.
                if (!merge_and_delete) {

                    if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {

                        AudioCacheService.this.broadcastError();

                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }

        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to a cache file other than the current one; EXTRA_KEY carries the source URI and
     * EXTRA_PATH the downloaded file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (UPDATER_ACTION_SAVED.equals(action)) {

                String key = intent.getStringExtra(EXTRA_KEY);

                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra(EXTRA_PATH);

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                    // The autoplay PendingIntent carried in the extras is fired before the queue
                    // bookkeeping; if it was cancelled, nothing else changes.
                    if (autoplay) {

                        PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the pending intent was cancelled, nothing to do
                            }
                        }
                    }

                    // A queued download updates the queue and counter as well as being broadcast;
                    // one that is not queued is only broadcast as downloaded.
                    boolean is_queued = AudioCacheService.this.isQueued(key);

                    if (is_queued) {

                        if (AudioCacheService.this.queuedFiles != null) {

                            AudioCacheService.this.queuedFiles.remove(key);

                            if (AudioCacheService.this.queuedFiles.isEmpty()) {

                                AudioCacheService.this.queuedFiles = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);

                        // Each finished queued download frees one slot; at zero the map is saved
                        // if changed and stopForeground(true) removes the download notification.
                        AudioCacheService.this.activeDownloads--;

                        if (AudioCacheService.this.activeDownloads <= 0) {

                            AudioCacheService.this.activeDownloads = 0;

                            AudioCacheService.this.saveCurrentCache();

                            AudioCacheService.this.stopForeground(true);
                        }

                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }

            } else if (UPDATER_ACTION_CANCELLED.equals(action)) {

                // A cancelled update sends no broadcast of its own; it only releases the
                // download's queue entry and counter slot.
                String key = intent.getStringExtra(EXTRA_KEY);

                if (key != null && key.length() > 0) {

                    boolean is_queued = AudioCacheService.this.isQueued(key);

                    if (is_queued) {

                        if (AudioCacheService.this.queuedFiles != null) {

                            AudioCacheService.this.queuedFiles.remove(key);

                            if (AudioCacheService.this.queuedFiles.isEmpty()) {

                                AudioCacheService.this.queuedFiles = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;

                        if (AudioCacheService.this.activeDownloads <= 0) {

                            AudioCacheService.this.activeDownloads = 0;

                            AudioCacheService.this.saveCurrentCache();

                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }

            } else if (UPDATER_ACTION_ERROR.equals(action)) {

                // A failed update is handled like a cancelled one, with no broadcast, only queue
                // and counter bookkeeping.
                String key = intent.getStringExtra(EXTRA_KEY);

                if (key != null && key.length() > 0) {

                    boolean is_queued = AudioCacheService.this.isQueued(key);

                    if (is_queued) {

                        if (AudioCacheService.this.queuedFiles != null) {

                            AudioCacheService.this.queuedFiles.remove(key);

                            if (AudioCacheService.this.queuedFiles.isEmpty()) {

                                AudioCacheService.this.queuedFiles = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;

                        if (AudioCacheService.this.activeDownloads <= 0) {

                            AudioCacheService.this.activeDownloads = 0;

                            AudioCacheService.this.saveCurrentCache();

                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }

            }
        }

    }


    /**
     * Built once and reused, so progress updates and the foreground notification share one
     * builder; setOnlyAlertOnce keeps repeated notify calls from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (this.notificationBuilder == null) {

            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), NOTIFICATION_CHANNEL)
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Creates the notification channel, makes sure a usable map with this service's listeners is
     * current, and registers the four receivers on the local broadcaster.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        this.localBroadcaster = LocalBroadcastManager.getInstance(this);

        this.notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; before that the channel id passed to
        // the builder is not used by the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel dc = new NotificationChannel(NOTIFICATION_CHANNEL,
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // The channel is low importance, hidden on the lock screen, with no badge, lights or
            // vibration, so the progress notification stays quiet.
            dc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            dc.setShowBadge(false);

            dc.enableLights(false);
            dc.enableVibration(false);

            this.notificationManager.createNotificationChannel(dc);
        }

        // EMPTY is a shared map, so it is replaced rather than given this instance's listeners.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(this.cacheDeleteListener);
        }

        // Attaching the status listener is what makes item changes stamp lastChangeTime and
        // produce ACTION_STATUS_CHANGED broadcasts.
        this.cache.statusListener = this.cacheStatusListener;

        // Each filter lists all the actions its receiver branches on; the local broadcasts this
        // class sends all carry CATEGORY_DEFAULT as well.
        if (this.downloaderReceiver == null) {

            final IntentFilter downloaderIntentFilter =
                    new IntentFilter(DOWNLOADER_ACTION_DOWNLOADED);

            downloaderIntentFilter.addAction(DOWNLOADER_ACTION_DOWNLOADING);

            downloaderIntentFilter.addAction(DOWNLOADER_ACTION_PROGRESS);

            downloaderIntentFilter.addAction(DOWNLOADER_ACTION_CANCELLED);

            downloaderIntentFilter.addAction(DOWNLOADER_ACTION_ERROR);

            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();

            if (this.downloaderReceiver != null)
                this.localBroadcaster.registerReceiver(this.downloaderReceiver, downloaderIntentFilter);
        }

        if (this.saverReceiver == null) {

            final IntentFilter saverIntentFilter =
                    new IntentFilter(SAVER_ACTION_SAVED);

            saverIntentFilter.addAction(SAVER_ACTION_CANCELLED);

            saverIntentFilter.addAction(SAVER_ACTION_ERROR);

            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();

            if (this.saverReceiver != null) {
                this.localBroadcaster.registerReceiver(this.saverReceiver, saverIntentFilter);
                // Starts as "" instead of null, matching the value every receiver and onDestroy
                // reset it to.
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {

            final IntentFilter loaderIntentFilter =
                    new IntentFilter(LOADER_ACTION_LOADED);

            loaderIntentFilter.addAction(LOADER_ACTION_FILE_NOT_FOUND);

            loaderIntentFilter.addAction(LOADER_ACTION_CANCELLED);

            loaderIntentFilter.addAction(LOADER_ACTION_ERROR);

            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();

            if (this.loaderReceiver != null) {
                this.localBroadcaster.registerReceiver(this.loaderReceiver, loaderIntentFilter);
                this.loadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {

            final IntentFilter updaterIntentFilter =
                    new IntentFilter(UPDATER_ACTION_SAVED);

            updaterIntentFilter.addAction(UPDATER_ACTION_CANCELLED);

            updaterIntentFilter.addAction(UPDATER_ACTION_ERROR);

            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();

            if (this.updaterReceiver != null)
                this.localBroadcaster.registerReceiver(this.updaterReceiver, updaterIntentFilter);
        }
    }

    /**
     * Strictly greater: both times start at zero, so a fresh instance reports no changes until a
     * status change, load or merge stamps lastChangeTime.
     */
    private boolean hasUnsavedChanges() {

        return this.lastChangeTime > this.lastSaveTime;
    }


    /**
     * Starts AudioCacheSaver for one file name. An empty or null name or a null map does nothing,
     * and a second request for the file already saving is dropped until the saver reports back.
     */
    private void startSaver(String filename, AudioCacheMap cache_map) {

        if (filename == null || filename.length() <= 0 || cache_map == null) return;

        // already saving the current cache ?
        if (filename.equals(this.savingFileName)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);

        // The saver gets only the file name in its intent, so the map must be registered in
        // cacheMaps under that name before it starts.
        AudioCacheService.putCacheMap(filename, cache_map);

        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

        this.savingFileName = filename;

        // Taken before the saver starts, so any change after this moment stays newer than the time
        // that becomes lastSaveTime.
        this.saveStartTime = System.currentTimeMillis();

        // ContextCompat starts it as a foreground service on Android O and later and as a plain
        // started service before that.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Reports a confirmed save of the named cache file under EXTRA_FILENAME.
     */
    private void broadcastSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Used for both saver and loader cancellations; listeners tell them apart only by the file
     * name.
     */
    final void broadcastCancelled(String filename) {

        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sends ACTION_ERROR with an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE, so listeners receive
     * no file or reason.
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastError, but with the message under EXTRA_ERROR_MESSAGE and the file
     * or URI under EXTRA_FILE, not EXTRA_FILENAME.
     */
    final void broadcastErrorMessage(String filename, String error_msg) {

        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error_msg);
        intent.putExtra(EXTRA_FILE, filename);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of the current file and after a successful merge, in both cases
     * with the loaded file's name.
     */
    final void broadcastLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Makes filename's map current and sets currentFileName in every case. With no map registered
     * under the name, a fresh empty map is registered and a load is requested; its result arrives
     * through the loader receiver. With a registered map, that map is reused and, when new_cache
     * is true, the previous map's items are merged into it first.
     */
    private void switchCache(String filename, boolean new_cache) {

        AudioCacheMap cache_map = AudioCacheService.getCacheMap(filename);

        // no map for this file yet: start a new one and load the file
        if (cache_map == null) {

            // The fresh map stands in until the loader reports; until then the name resolves to
            // this empty map for any caller of getCacheMap.
            this.cache = new AudioCacheMap(cacheDeleteListener);

            this.cache.statusListener = this.cacheStatusListener;

            AudioCacheService.putCacheMap(filename, this.cache);

            this.loadFile(filename);

        } else {

            // A map taken from cacheMaps may still have another instance's listeners, so both are
            // reattached to this one.
            cache_map.deleteListener = cacheDeleteListener;
            cache_map.statusListener = cacheStatusListener;

            // be sure to merge in any items in the last cache that are not in this one
            if (new_cache && this.cache != null && cache_map != this.cache)
                cache_map.merge(this.cache);

            // Without new_cache the previous map is dropped from this field unmerged;
            // setCurrentFile registers and saves it before calling here.
            this.cache = cache_map;
        }

        this.currentFileName = filename;
    }

    /**
     * Reports a removed cached copy with the source URI under EXTRA_FROM_URI and the deleted path
     * under EXTRA_TO_PATH.
     */
    final void broadcastDeleted(String from_uri, String file_to) {

        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from_uri);
        intent.putExtra(EXTRA_TO_PATH, file_to);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Same extras as broadcastDeleted, for a completed download.
     */
    final void broadcastDownloaded(String file_from, String file_to) {

        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, file_from);
        intent.putExtra(EXTRA_TO_PATH, file_to);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Receives every state change of the current map. It stamps lastChangeTime, broadcasts the
     * state by enum name with the source URL under EXTRA_FILE, then forwards the change to
     * listener.
     */
    private CacheConnection.CacheStatusListener cacheStatusListener =
            new CacheConnection.CacheStatusListener() {

                @Override
                public final void onStatusChanged(String from_url, CacheItem.CacheState state) {

                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                    Intent intent = new Intent();
                    intent.setAction(ACTION_STATUS_CHANGED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The state travels as its enum name, so a listener can turn it back into a
                    // CacheItem.CacheState with valueOf.
                    intent.putExtra(AudioCacheService.EXTRA_STATUS, state.name());
                    intent.putExtra(EXTRA_FILE, from_url);

                    AudioCacheService.this.localBroadcaster.sendBroadcast(intent);

                    if (AudioCacheService.this.listener != null) {

                        AudioCacheService.this.listener.onStatusChanged(from_url, state);
                    }
                }
            };

    /**
     * Always saves the current map, under whatever name is given.
     */
    private void saveCache(String filename) {

        startSaver(filename, this.cache);
    }

    /**
     * The set ignores duplicates, so enqueueDownload and the DOWNLOADING broadcast can both add
     * the same URI.
     */
    private void addQueued(String file_from) {

        if (this.queuedFiles == null)
            this.queuedFiles = new ArraySet<String>();

        this.queuedFiles.add(file_from);
    }

    /**
     * False for a null URI and whenever the queue is null, which is how an empty queue is kept.
     */
    final boolean isQueued(String file_from) {

        return this.queuedFiles != null && file_from != null && this.queuedFiles.contains(file_from);
    }

    /**
     * Handles FileDownloader broadcasts. A result is applied to the current map when the download
     * was started for currentFileName or when the map already holds the URI; a finished download
     * for another cache file is also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // The downloader sends back the cache file name it was given in enqueueDownload or
            // cancelDownload, which ties each result to the map that was current at that time.
            String filename =
                    intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

            // True only while the download's cache file is still current; after setCurrentFile
            // switches files, results from earlier downloads match only through cache.contains.
            boolean is_cache_target =
                    (filename != null && filename.equals(AudioCacheService.this.currentFileName));

            if (DOWNLOADER_ACTION_DOWNLOADING.equals(action)) {

                String file_from =
                        intent.getStringExtra(EXTRA_FROM_URI);

                if (file_from != null && file_from.length() > 0) {

                    // Marks the item downloading, adds it to the queue and forwards
                    // ACTION_DOWNLOADING with the source URI and target path.
                    if (is_cache_target || AudioCacheService.this.cache.contains(file_from)) {

                        String file_to =
                                intent.getStringExtra(EXTRA_TO_PATH);

                        AudioCacheService.this.cache.setState(file_from,
                                CacheItem.CacheState.DOWNLOADING);

                        AudioCacheService.this.addQueued(file_from);

                        broadcastDownloading(file_from, file_to);
                    }
                }
            }

            // Completion is recorded on the item, the autoplay intent is fired if asked for, the
            // queue and counter are released, and ACTION_DOWNLOADED is broadcast.
            if (DOWNLOADER_ACTION_DOWNLOADED.equals(action)) {

                String file_from =
                        intent.getStringExtra(EXTRA_FROM_URI);

                if (file_from != null && file_from.length() > 0) {

                    if (is_cache_target || AudioCacheService.this.cache.contains(file_from)) {

                        String file_to =
                                intent.getStringExtra(EXTRA_TO_PATH);

                        // Each setter notifies the status listener, so completion also stamps
                        // lastChangeTime and is written by the save that follows when the counter
                        // reaches zero.
                        AudioCacheService.this.cache.setDownloaded(file_from, true);

                        AudioCacheService.this.cache.setState(file_from, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                        if (autoplay) {

                            PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                            if (pi != null) {

                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the pending intent was cancelled, nothing to do
                                }
                            }
                        }

                        // Read before the URI leaves the queue. A download for the current file
                        // counts as queued even when it is not in the set, and the clamp to zero
                        // keeps the counter from going negative in that case.
                        boolean is_queued = (is_cache_target ||
                                AudioCacheService.this.isQueued(file_from));

                        // The URI leaves the queue whether or not it counted as queued, and the
                        // set is dropped when it becomes empty.
                        if (AudioCacheService.this.queuedFiles != null) {

                            AudioCacheService.this.queuedFiles.remove(file_from);

                            if (AudioCacheService.this.queuedFiles.isEmpty()) {

                                AudioCacheService.this.queuedFiles = null;
                            }
                        }

                        broadcastDownloaded(file_from, file_to);

                        if (is_queued) {

                            AudioCacheService.this.activeDownloads--;

                            if (AudioCacheService.this.activeDownloads <= 0) {

                                AudioCacheService.this.activeDownloads = 0;

                                AudioCacheService.this.saveCurrentCache();

                                AudioCacheService.this.stopForeground(true);
                            }
                        }


                    }

                    // This runs even when the current map also holds the URI, so a download for
                    // another cache file can update both the current map and, through the updater,
                    // its own file.
                    if (!is_cache_target) {

                        String file_to =
                                intent.getStringExtra(EXTRA_TO_PATH);

                        // The updater is started only when the cache file name, source URI and
                        // target path are all non-empty.
                        if (filename != null && filename.length() > 0 &&
                                file_from != null && file_from.length() > 0 &&
                                file_to != null && file_to.length() > 0) {

                            // pass to the updater
                            Intent i = new Intent(UPDATER_ACTION_SET_DOWNLOADED,
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            // All of the downloader's extras are copied, including any autoplay
                            // flag and intent; the three puts after this overwrite or add the
                            // names the updater reads.
                            if (intent != null) i.putExtras(intent.getExtras());

                            i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            i.putExtra(EXTRA_KEY, file_from);
                            i.putExtra(EXTRA_PATH, file_to);

                            // Started as a foreground service where the platform requires it; its
                            // result comes back through AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }

            // Progress only updates the shared notification; it changes no item state and sends no
            // broadcast.
            if (DOWNLOADER_ACTION_PROGRESS.equals(action)) {

                String file_from =
                        intent.getStringExtra(EXTRA_FROM_URI);

                if (file_from != null && file_from.length() > 0) {

                    if (is_cache_target || AudioCacheService.this.cache.contains(file_from)) {

                        // Missing byte counts read as zero.
                        long bytes_read =
                                intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);

                        long bytes_total =
                                intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                        // Example: a target path ending in "/music/track.mp3" shows as
                        // "track.mp3"; a path with only backslashes is cut at the last one, a path
                        // with no separator is shown whole, and a null path shows as "".
                        String targetName = "";

                        // show only the file name part of the target path
                        String file_to = intent.getStringExtra(EXTRA_TO_PATH);
                        if (file_to != null) {
                            int i = file_to.lastIndexOf('/');
                            if (i < 0) i = file_to.lastIndexOf('\\');
                            if (i >= 0) targetName = file_to.substring(i + 1);
                            else targetName = file_to;
                        }

                        // The same builder is reused, so the content text and progress set here
                        // replace the previous values before building.
                        Notification notif =
                                getNotificationBuilder()
                                        .setContentText(targetName)
                                        .setProgress((int) bytes_total, (int) bytes_read, false)
                                        .build();

                        // The same id as startForeground, so this updates the foreground
                        // notification instead of adding a second one.
                        AudioCacheService.this.notificationManager.notify(NOTIFICATION_DOWNLOADER, notif);
                    }
                }
            }


            // Cancellation sets CANCELLED on the item and releases the queue and counter, with no
            // broadcast from this branch.
            if (DOWNLOADER_ACTION_CANCELLED.equals(action)) {

                String file_from = intent.getStringExtra(EXTRA_FROM_URI);

                if (file_from != null && file_from.length() > 0) {

                    if (is_cache_target || AudioCacheService.this.cache.contains(file_from)) {

                        AudioCacheService.this.cache.setState(file_from, CacheItem.CacheState.CANCELLED);

                        boolean is_queued = (is_cache_target ||
                                AudioCacheService.this.isQueued(file_from));

                        if (is_queued) {


                            if (AudioCacheService.this.queuedFiles != null) {

                                AudioCacheService.this.queuedFiles.remove(file_from);

                                if (AudioCacheService.this.queuedFiles.isEmpty()) {

                                    AudioCacheService.this.queuedFiles = null;
                                }
                            }

                            AudioCacheService.this.activeDownloads--;

                            if (AudioCacheService.this.activeDownloads <= 0) {

                                AudioCacheService.this.activeDownloads = 0;

                                AudioCacheService.this.saveCurrentCache();

                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }

            // An error sets ERROR on the item, broadcasts it and then releases the queue and
            // counter the same way as a cancellation.
            if (DOWNLOADER_ACTION_ERROR.equals(action)) {

                String file_from = intent.getStringExtra(EXTRA_FROM_URI);

                if (file_from != null && file_from.length() > 0) {

                    if (is_cache_target || AudioCacheService.this.cache.contains(file_from)) {

                        AudioCacheService.this.cache.setState(file_from, CacheItem.CacheState.ERROR);

                        String error_msg =
                                intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                        // A non-empty message from the downloader is broadcast as ACTION_ERROR,
                        // under EXTRA_ERROR_MESSAGE with the source URI as EXTRA_FILE; without one,
                        // the generic error is sent.
                        if (error_msg != null && error_msg.length() > 0) {

                            AudioCacheService.this.broadcastErrorMessage(file_from, error_msg);

                        } else AudioCacheService.this.broadcastError();

                        // Read before the URI leaves the queue, as in the DOWNLOADED branch.
                        boolean is_queued = (is_cache_target || AudioCacheService.this.isQueued(file_from));

                        if (is_queued) {


                            if (AudioCacheService.this.queuedFiles != null) {

                                AudioCacheService.this.queuedFiles.remove(file_from);

                                if (AudioCacheService.this.queuedFiles.isEmpty()) {

                                    AudioCacheService.this.queuedFiles = null;
                                }
                            }

                            AudioCacheService.this.activeDownloads--;

                            if (AudioCacheService.this.activeDownloads <= 0) {

                                AudioCacheService.this.activeDownloads = 0;

                                AudioCacheService.this.saveCurrentCache();

                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Forwarded for each DOWNLOADING broadcast that matches the current map.
     */
    private void broadcastDownloading(String from_uri, String file_to) {

        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from_uri);
        intent.putExtra(EXTRA_TO_PATH, file_to);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Starts a normal load of a cache file through AudioCacheLoader. Empty or null names do
     * nothing, and a request for the file already loading is dropped; the result is handled in
     * AudioCacheLoaderReceiver.
     */
    final void loadFile(String filename) {

        if (filename == null || filename.length() <= 0) return;

        // already loading
        if (filename.equals(this.loadingFileName)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

        // Set before the loader starts, so the loader receiver can match its result and a repeated
        // request in the meantime is dropped.
        this.loadingFileName = filename;

        // A plain started service, unlike the saver, which is started as a foreground service.
        this.startService(intent);

        // A load that was waiting for the saver no longer has to wait once it has started here.
        if (filename.equals(this.nextFileName)) this.nextFileName = "";
    }

    /**
     * Asks the loader to read another cache file, merge it into the current map and delete it. The
     * name must not be null, since its length is read before any check. Flagged names and the
     * current file are skipped; loadingFileName is not used, so several merges can be in flight.
     */
    public final void loadCacheFile(String filename) {

        if (filename.length() <= 0) return;

        boolean notfound = false;

        if (filename.length() > 0) {
            SharedPreferences prefs =
                    this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            // The flag is written by markFileNotFound after a successful merge or a merge-mode
            // file-not-found result.
            if (prefs != null) notfound = prefs.getBoolean("notfound_" + filename, false);
        }

        if (notfound) return;

        if (filename.equals(this.currentFileName)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

        // This extra is what sends the loader's result into the merge branch of the loader
        // receiver.
        intent.putExtra(EXTRA_MERGE_AND_DELETE, true);

        this.startService(intent);

    }

    /**
     * A plain download request: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean downloadFile(String file_from) {

        return enqueueDownload(file_from, false, false, null);
    }

    /**
     * Returns true when the URI is already queued, when a cached copy exists on disk (the item
     * becomes READY and ACTION_ALREADY is sent), or when a new download was started. Returns false
     * without a map, for an empty or null URI, or when caching is disabled and no cached copy was
     * found.
     */
    public final boolean enqueueDownload(String file_from, boolean overwrite,
                                         boolean autoplay, PendingIntent pi) {

        boolean is_queued = isQueued(file_from);

        if (is_queued) return true;

        if (this.cache == null) return false;

        if (file_from == null || file_from.length() <= 0) return false;

        // overwrite skips the cache check, so a cached item is downloaded again.
        boolean exists = !overwrite && this.cache.isCached(file_from);

        if (exists) {

            // path of the cached copy
            String file_to = this.cache.getPath(file_from);

            File file = new File(file_to);

            // An item that counts as cached but whose file is gone falls through and is downloaded
            // again.
            if (file.exists()) {

                this.cache.setState(file_from,
                        CacheItem.CacheState.READY);

                broadcastAlreadyInCache(file_from, file_to);

                return true;
            }

        }

        // Checked after the cache hit, so an existing cached copy is still reported while caching
        // is disabled.
        if (!CacheSettings.isCacheEnabled()) return false;

        this.cache.setState(file_from,
                CacheItem.CacheState.QUEUED);

        // The cache directory is created if needed before the downloader writes into it; the
        // result of mkdirs is not checked.
        File file = new File(this.cache.getDirectory());

        file.mkdirs();

        // The generated name is stored on the item before getPath is read, so the path passed as
        // EXTRA_TO_PATH uses it.
        String filename = this.cache.createFileName(file_from);

        this.cache.setFileName(file_from, filename);

        Intent intent = new Intent(this, FileDownloader.class);

        intent.putExtra(EXTRA_FROM_URI, file_from);

        intent.putExtra(EXTRA_TO_PATH, this.cache.getPath(file_from));

        // The downloader is asked for audio content, and text/html is listed as unacceptable
        // below.
        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");

        intent.putExtra(EXTRA_AUTOPLAY, autoplay);

        // The current file name goes with the request and comes back in every downloader
        // broadcast, where it decides whether the result belongs to the current map.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
                this.currentFileName);

        // The timestamp goes with each request and with cancelDownload; this class does not read
        // it back.
        intent.putExtra(EXTRA_TIMESTAMP,
                System.currentTimeMillis());

        if (pi != null)
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, pi);

        // The overwrite flag is passed on as well, so the downloader can decide what to do with an
        // existing target file.
        intent.putExtra(EXTRA_OVERWRITE, overwrite);

        ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);

        startService(intent);

        // Queued only after the service was started; the DOWNLOADING broadcast adds the same URI
        // again without effect.
        addQueued(file_from);

        Notification notif =
                getNotificationBuilder()
                        .setContentText("")
                        .build();

        // Only a download that was started is counted, and its notification becomes the
        // foreground notification here. It is removed when activeDownloads drops back to zero in
        // one of the receivers.
        AudioCacheService.this.activeDownloads++;

        // Each call refreshes the same notification id, so several downloads share one foreground
        // notification.
        AudioCacheService.this.startForeground(NOTIFICATION_DOWNLOADER, notif);

        return true;
    }

    /**
     * Sent by enqueueDownload when a cached copy already exists, with its source URI and local
     * path.
     */
    private void broadcastAlreadyInCache(String file_from, String file_to) {

        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, file_from);
        intent.putExtra(EXTRA_TO_PATH, file_to);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Makes another cache file current. The name must not be null. The first switch, when no file
     * is current yet, merges the current map into the target and saves nothing; a later switch
     * first registers and saves the current map under its own name and then switches without
     * merging. The same name as the current one does nothing.
     */
    public final void setCurrentFile(String filename) {

        if (filename.length() <= 0) return;

        if (this.cache != null) {

            // Only checked while a map exists; without one the switch below runs even for the
            // current name.
            if (filename.equals(this.currentFileName)) return;

            // if we are switching we need to do a save
            if (this.currentFileName == null || this.currentFileName.length() <= 0) {

                // Entries gathered before any file was current are merged into the target's map
                // rather than lost.
                this.switchCache(filename, true);

                return;

            } else {

                // startSaver returns early when this file is already saving, so registering here
                // keeps the outgoing map findable by name either way; a later switch back to it
                // reuses the map instead of loading the file again.
                AudioCacheService.putCacheMap(this.currentFileName, this.cache);

                // The save is requested before the switch and runs on the outgoing map, since
                // startSaver already holds that map and its name.
                this.saveCache(this.currentFileName);
            }
        }

        // Reached after the save request, and also directly when the map field is null.
        this.switchCache(filename, false);
    }

    /**
     * Asks FileDownloader to cancel only while the item is QUEUED or DOWNLOADING; the queue,
     * counter and state change when the CANCELLED broadcast comes back.
     */
    public final void cancelDownload(String file_from) {

        if (this.cache == null) return;

        if (file_from == null || file_from.length() <= 0) return;

        CacheItem.CacheState state = this.cache.getState(file_from);

        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {

            Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL,
                    null, AudioCacheService.this.getApplicationContext(), FileDownloader.class);

            intent.putExtra(AudioCacheService.EXTRA_FROM_URI, file_from);

            intent.putExtra(EXTRA_TIMESTAMP,
                    System.currentTimeMillis());

            // The current file name goes along so the cancellation broadcast matches this cache in
            // FileDownloaderReceiver.
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
                    this.currentFileName);

            startService(intent);
        }
    }

    /**
     * Removes the local copy of a cached item. Returns true whenever the item counts as cached,
     * even if nothing was deleted yet, and false otherwise or when caching is disabled or no map
     * exists.
     */
    public final boolean deleteCachedFile(String file_from) {

        if (this.cache == null) return false;

        if (file_from == null || file_from.length() <= 0) return false;

        if (!CacheSettings.isCacheEnabled()) return false;

        if (this.cache.isCached(file_from)) {

            final String filename = file_from;

            // path of the cached copy
            final String path = this.cache.getPath(file_from);

            // A cached item without a path reports success and is left unchanged.
            if (path == null || path.length() <= 0) return true;

            File file = new File(path);

            if (file.exists()) {

                // Deletion runs in FileDeleteTask; the item is marked not downloaded and READY,
                // and ACTION_DELETED is sent, only after the task reports success, otherwise
                // ACTION_ERROR carries a message with the path.
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {

                    @Override
                    public final void onFinished(boolean deleted) {

                        if (deleted) {

                            AudioCacheService.this.cache.setDownloaded(filename, false);

                            AudioCacheService.this.cache.setState(filename, CacheItem.CacheState.READY);

                            broadcastDeleted(filename, path);

                        } else {

                            broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });

                deleteTask.execute(path);

            } else {

                // When the file is already gone, the item is reset at once and no broadcast is
                // sent.
                this.cache.setDownloaded(filename, false);

                this.cache.setState(filename, CacheItem.CacheState.READY);
            }

            return true;

        } else return false;

    }

    /**
     * Returns CacheItem.empty() when there is no map, which is the state after onDestroy.
     */
    public final CacheItem getCacheItem(String file_from) {

        if (this.cache != null) {

            return this.cache.getItem(file_from);
        }

        return CacheItem.empty();
    }

    /**
     * This and the accessors below read or change the current map only; without one they return
     * false, "" or do nothing.
     */
    public final boolean isItemAvailable(String file_from) {

        if (this.cache != null) {

            return this.cache.contains(file_from);
        }

        return false;
    }

    public final void setItemProgress(String file_from, int progress) {

        if (this.cache != null) {

            this.cache.setProgress(file_from, progress);
        }
    }

    public final void setItemState(String file_from, CacheItem.CacheState state) {

        if (this.cache != null) {

            this.cache.setState(file_from, state);
        }
    }

    public final void setItemDownloaded(String file_from, boolean is_set) {

        if (this.cache != null) {

            this.cache.setDownloaded(file_from, is_set);
        }
    }

    public final boolean isCached(String file_from) {

        if (this.cache != null) {
            return this.cache.isCached(file_from);
        }

        return false;
    }

    /**
     * Resolves a source URI to its cached copy's path, or "" when there is no map.
     */
    public final String getCachedPath(String file_from) {

        if (this.cache != null) {
            return this.cache.getPath(file_from);
        }

        return "";
    }

    /**
     * Full path in the cache folder of a cached copy's file name (CacheItem.fileName).
     */
    public final String getCachedFilePath(String file_name) {

        // The name is joined to the map's cache directory; the file itself is not checked.
        if (this.cache != null) {
            return new File(this.cache.getDirectory(), file_name).getPath();
        }

        return "";
    }

    /**
     * Each bind gets a new LocalBinder holding this instance, so clients call the public methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // always true to get onRebind callbacks
        return true;
    }

    /**
     * Unregisters all four receivers, saves if anything changed, detaches the map's listeners and
     * drops the map. The saver is started after its receiver is gone, so its result is not handled
     * by this instance.
     */
    @Override
    public void onDestroy() {

        if (this.downloaderReceiver != null) {

            this.localBroadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {

            this.localBroadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing these names lets a later onCreate on a new instance start from the same
            // empty state.
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {

            this.localBroadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null) {

            this.localBroadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Still has the map at this point, since the field is cleared only after saving.
        this.saveCurrentCache();

        // The map can stay in the static cacheMaps table, so its listeners are detached to stop it
        // calling into this service.
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }

        this.cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();

    }

    /**
     * Dispatches start commands by action; the intent and its action must be non-null, since
     * getAction and equals are called on them unchecked. ACTION_START and ACTION_SET_ITEM only
     * make sure the service is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // An empty or missing file name falls back to currentFileName when one is set.
            if ((filename == null || filename.length() == 0) &&
                    this.currentFileName != null &&
                    this.currentFileName.length() > 0)

                filename = this.currentFileName;

            // With EXTRA_ONLY_IF_CHANGED the save runs only when lastChangeTime is newer than
            // lastSaveTime; without it the map is always saved.
            boolean only_if_changed = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            if (!only_if_changed || this.hasUnsavedChanges()) {

                this.saveCache(filename);
            }

        } else if (action.equals(ACTION_LOAD_CACHE)) {

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            if ((filename == null || filename.length() == 0) &&
                    this.currentFileName != null &&
                    this.currentFileName.length() > 0)

                filename = this.currentFileName;

            // Same fallback as for saving; an empty result makes loadFile do nothing.
            this.loadFile(filename);

        } else if (action.equals(ACTION_SET_ITEM)) {


        } else if (action.equals(ACTION_DOWNLOAD)) {

            // Same parameters as enqueueDownload, read from the extras; the return value is not
            // used here.
            String file_from = intent.getStringExtra(EXTRA_FROM_URI);

            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);

            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

            PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            this.enqueueDownload(file_from, overwrite, autoplay, pi);

        } else if (action.equals(ACTION_DELETE)) {

            // Same as calling deleteCachedFile; the result is not used.
            String file_from = intent.getStringExtra(EXTRA_FROM_URI);

            deleteCachedFile(file_from);

        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);

    }

    /**
     * Private preferences file holding the per-file not-found flags.
     */
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Channel id shared by the channel created in onCreate and by the notification builder.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_cache";

    /**
     * Start-command actions handled in onStartCommand; senders must use these exact strings.
     */
    private static final String ACTION_START = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.START";

    private static final String ACTION_SAVE_CACHE = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.SAVE_CACHE";

    private static final String ACTION_LOAD_CACHE = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.LOAD_CACHE";

    private static final String ACTION_SET_ITEM = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.SET_ITEM";

    private static final String ACTION_DOWNLOAD = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.DOWNLOAD";

    private static final String ACTION_DELETE = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.DELETE";

    /**
     * Public broadcast actions this service sends through the local broadcaster for app
     * components.
     */
    public static final String ACTION_SAVED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.broadcast.SAVED";

    public static final String ACTION_LOADED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.broadcast.LOADED";

    public static final String ACTION_CANCELLED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.broadcast.CANCELLED";

    public static final String ACTION_DOWNLOADING = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.broadcast.DOWNLOADING";

    public static final String ACTION_DOWNLOADED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.broadcast.DOWNLOADED";

    public static final String ACTION_ALREADY = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.broadcast.ALREADY_IN_CACHE";

    public static final String ACTION_DELETED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.broadcast.DELETED";

    public static final String ACTION_STATUS_CHANGED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.broadcast.STATUS_CHANGE";

    public static final String ACTION_ERROR = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.broadcast.ERROR";

    /**
     * Command sent to FileDownloader by cancelDownload; the DOWNLOADER_ACTION_ broadcasts after it
     * are the ones FileDownloaderReceiver listens for.
     */
    private static final String DOWNLOADER_ACTION_CANCEL = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.FileDownloader.action.CANCEL";

    private static final String DOWNLOADER_ACTION_DOWNLOADED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.FileDownloader.broadcast.DOWNLOADED";

    private static final String DOWNLOADER_ACTION_DOWNLOADING = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.FileDownloader.broadcast.DOWNLOADING";

    private static final String DOWNLOADER_ACTION_PROGRESS = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.FileDownloader.broadcast.PROGRESS";

    private static final String DOWNLOADER_ACTION_CANCELLED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.FileDownloader.broadcast.CANCELLED";

    private static final String DOWNLOADER_ACTION_ERROR = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.FileDownloader.broadcast.ERROR";

    /**
     * Saver and loader results, each matched against savingFileName or loadingFileName by their
     * receivers.
     */
    private static final String SAVER_ACTION_SAVED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCacheSaver.broadcast.SAVED";

    private static final String SAVER_ACTION_CANCELLED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCacheSaver.broadcast.CANCELLED";

    private static final String SAVER_ACTION_ERROR = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCacheSaver.broadcast.ERROR";

    private static final String LOADER_ACTION_LOADED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCacheLoader.broadcast.LOADED";

    private static final String LOADER_ACTION_FILE_NOT_FOUND = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

    private static final String LOADER_ACTION_CANCELLED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCacheLoader.broadcast.CANCELLED";

    private static final String LOADER_ACTION_ERROR = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCacheLoader.broadcast.ERROR";

    /**
     * Command sent to AudioCacheUpdater for downloads that belong to another cache file; its three
     * result broadcasts follow.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String UPDATER_ACTION_SAVED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCacheUpdater.broadcast.SAVED";

    private static final String UPDATER_ACTION_CANCELLED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCacheUpdater.broadcast.CANCELLED";

    private static final String UPDATER_ACTION_ERROR = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Extra keys shared by the start commands, the helper services and the public broadcasts.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.ONLY_IF_CHANGED";

    public static final String EXTRA_AUTOPLAY = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.AUTOPLAY";

    public static final String EXTRA_AUTOPLAY_INTENT = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.AUTOPLAY_INTENT";

    public static final String EXTRA_MERGE_AND_DELETE = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.MERGE_AND_DELETE";

    public static final String EXTRA_OVERWRITE = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.OVERWRITE";

    public static final String EXTRA_FROM_URI = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.FROM_URI";

    public static final String EXTRA_FILENAME = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.FILENAME";

    public static final String EXTRA_ACCEPT_HEADER = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.ACCEPT_HEADER";

    public static final String EXTRA_TO_PATH = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TO_PATH";

    public static final String EXTRA_PROGRESS_BYTES = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PROGRESS_BYTES";

    public static final String EXTRA_TOTAL_BYTES = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TOTAL_BYTES";

    public static final String EXTRA_ERROR_MESSAGE = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.ERROR_MESSAGE";

    public static final String EXTRA_STATUS = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.STATUS";

    public static final String EXTRA_FILE = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.FILE";

    /**
     * Carries the cache file name a download belongs to; it is sent with each request and read
     * back from each downloader broadcast.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.AUDIO_CACHE_FILENAME";

    private static final String EXTRA_TIMESTAMP = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TIMESTAMP";

    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Source URI and downloaded path as handed to AudioCacheUpdater and read back from its
     * broadcasts.
     */
    private static final String EXTRA_KEY = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.KEY";

    private static final String EXTRA_PATH = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PATH";

    /**
     * One notification id serves both the foreground notification and the progress updates, so
     * they replace each other.
     */
    private static final int NOTIFICATION_DOWNLOADER = R.id.audio_download_notification;

}
