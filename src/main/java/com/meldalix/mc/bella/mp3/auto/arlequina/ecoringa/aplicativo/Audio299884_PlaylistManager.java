/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Loading reads a file through Playlist.PlaylistLoader,
 * checks its age, and stores the result as the static current playlist. Expanding builds a new
 * playlist from four string-array resources with Playlist.PlaylistExpander, replaces the current
 * one, and can then save it. Saving writes a playlist back through a loader. Status is assigned
 * only in setStatus, which keeps it both in a field and in shared preferences, so the static
 * is-methods can answer from any context. Cancel intents are acted on at once in onStartCommand,
 * on the main thread, by flagging and cancelling the active loader or expander.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio299884_PlaylistManager extends IntentService {

    /**
     * Shared by the command actions and the result broadcasts, so a receiver can match every
     * action of this service through getActionPrefix.
     */
    static final String ACTION_BROADCAST_PREFIX = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio299884.PlaylistManager.";

    /**
     * Load command: requires EXTRA_FILENAME, and reads EXTRA_MAX_AGE_MILLISECS, falling back to
     * DEFAULT_MAX_AGE when the extra is absent.
     */
    static final String ACTION_LOAD = ACTION_BROADCAST_PREFIX + "action.LOAD";
    static final String EXTRA_FILENAME = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Expand command: takes the four string-array resource ids, and optionally a filename plus
     * EXTRA_SAVE_AFTER_EXPANDING to save the expanded result.
     */
    static final String ACTION_EXPAND = ACTION_BROADCAST_PREFIX + "action.EXPAND";
    static final String EXTRA_FILES_RES_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Save command: writes the current playlist to the file named by EXTRA_FILENAME.
     */
    static final String ACTION_SAVE = ACTION_BROADCAST_PREFIX + "action.SAVE";

    static final String ACTION_CANCEL = ACTION_BROADCAST_PREFIX + "action.CANCEL";

    /**
     * LOADED carries the filename and playlist id; NOT_LOADED and ERROR carry EXTRA_STATUS holding
     * the status name.
     */
    static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATUS = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.STATUS";

    private static final String CATEGORY_BROADCAST = "android.intent.category.DEFAULT";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; this fits in int arithmetic, since it is below
     * 2^31.
     */
    static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;

    /**
     * Static, so it is shared by every instance and outlives each run of the service; EXPAND and
     * SAVE work only after a successful load or a call to setCurrentPlaylist.
     */
    static private Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * once set, it stays true for this instance.
     */
    private volatile boolean cancelled;

    /**
     * Also holds the loader used for saving; both fields are written on the worker thread and read
     * on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private static final String SHARED_PREF_NAME = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio299884.PlaylistManager";
    private static final String SHARED_PREF_STATUS = "STATUS";

    /**
     * Mirrors the value last persisted; broadcasts take EXTRA_STATUS from this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio299884_PlaylistManager() {
        super(Audio299884_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 disables the freshness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio299884_PlaylistManager.ACTION_LOAD, null, context, Audio299884_PlaylistManager.class);
        intent.putExtra(Audio299884_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio299884_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN until a status has been stored; the stored string is always an enum name
     * written by setStatus, so valueOf maps it back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SHARED_PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_BROADCAST_PREFIX;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts go through LocalBroadcastManager, so only receivers registered inside this
        // app get them.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The loader field also holds the save loader, so while status is SAVING it is left alone and
     * the write can finish; otherwise a pending or running load is marked cancelled. Any active
     * expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * IntentService queues intents for its single worker thread, but this method runs on the main
     * thread immediately, so a cancel takes effect while a load or expand is still running. The
     * cancel intent is still passed to super and later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (Audio299884_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio299884_PlaylistManager.ACTION_LOAD.equals(action)) {
                // Persisted before the work starts, so isLoadingOrExpanding reports true while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Audio299884_PlaylistManager.EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(Audio299884_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio299884_PlaylistManager.DEFAULT_MAX_AGE);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancelled loader makes loadPlaylist return null without changing status,
                    // so this check is what turns that case into CANCELLED_LOADING instead of a
                    // NOT_LOADED report.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(CATEGORY_BROADCAST);
                                // Assigned before the broadcast, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(loadedIntent);
                            }
                        } else {
                            //failed to load the file. Notify the failure
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(CATEGORY_BROADCAST);
                            // Carries the status set by loadPlaylist: STALE, NOT_FOUND,
                            // or ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        //cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    //invalid file name
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Audio299884_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean save = false;
                Playlist playlist = Audio299884_PlaylistManager.getCurrentPlaylist();
                String currentPlaylistId = null;
                // Expansion needs a current playlist from an earlier load or setCurrentPlaylist.
                if (playlist == null) {
                    //no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                currentPlaylistId = playlist.id;

                int filesResId, titlesResId, descriptionsResId, typesResId;
                // Missing extras default to resource id 0.
                filesResId = intent.getIntExtra(Audio299884_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(Audio299884_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(Audio299884_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                typesResId = intent.getIntExtra(Audio299884_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(Audio299884_PlaylistManager.EXTRA_FILENAME);
                // A null filename also passes this test, so the save flag is still read;
                // savePlaylist then rejects the null name and reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra(Audio299884_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Playlist expanded = null;
                if (cancelled) {
                    //cancelled before starting the expansion
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            String[] files, titles, descriptions, types;
                            // Folder and the expand, shuffle and repeat modes are copied from the
                            // current playlist into the expander.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                types = res.getStringArray(typesResId);
                                expander.path = playlist.folder;
                                expander.expandMode = playlist.expandMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                // Runs on the worker thread; a cancel arriving meanwhile through
                                // onStartCommand marks the expander cancelled, which is checked
                                // below.
                                expanded = expander.expand(files, titles, descriptions, types)
                                        .build();

                            }
                        }
                    }
                }
                // Cancellation is tested first, so a cancelled expansion reports
                // CANCELLED_EXPANDING even if expand still returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    //Cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    //broadcast the expanded playlist
                    if (expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(CATEGORY_BROADCAST);
                        // The expanded playlist replaces the current one, so a later SAVE writes
                        // the expanded version.
                        currentPlaylist = expanded;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, so receivers get EXPANDED first,
                    // then SAVED or an ERROR carrying ERROR_SAVING.
                    if (save) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    //failed to expand the playlist. Notify the failure
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (Audio299884_PlaylistManager.ACTION_SAVE.equals(action)) {
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio299884_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(Audio299884_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (Audio299884_PlaylistManager.ACTION_CANCEL.equals(action)) {
                //handled in onStartCommand
            }
        }
    }

    /**
     * Stores a loader built from the playlist in the loader field, which is why onDestroy leaves
     * it running while SAVING. Success broadcasts PLAYLIST_SAVED and returns early; a null
     * playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and an
     * error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(Audio299884_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(CATEGORY_BROADCAST);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough, leaving FRESH as the
     * status. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with the
     * status unchanged (still LOADING) when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from the start of the load.
                long now = System.currentTimeMillis();
                loader.load(Audio299884_PlaylistManager.this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example with maxAge 86,400,000: a file modified 2 hours earlier has age
                    // 7,200,000 and is accepted; one modified 2 days earlier has age 172,800,000
                    // and becomes STALE. A lastModified later than now gives a negative age, so
                    // that file is STALE unless maxAge <= 0.
                    long age = now - loader.lastModified;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void setStatus(PlaylistStatus status) {

        // The field feeds EXTRA_STATUS in broadcasts; the preference feeds readStatus.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_STATUS, status.name());
                // commit() writes synchronously, so the status that readStatus returns is already
                // current when the broadcast that follows goes out.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS always carries the current status; filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(CATEGORY_BROADCAST);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

}
