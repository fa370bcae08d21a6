/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A LOAD reads a playlist file into the static
 * currentPlaylist. An EXPAND builds a new playlist from that one plus string-array resources and
 * replaces it. A SAVE writes currentPlaylist to a file, so EXPAND and SAVE depend on an earlier
 * LOAD or setCurrentPlaylist. Each step records a PlaylistStatus both in a field and in shared
 * preferences, where the static query methods read it, and a CANCEL intent flags the running
 * loader or expander from onStartCommand while the worker is busy.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import static com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio348443_PlaylistManager
        extends IntentService {
    /**
     * Shared prefix of every action and broadcast name; getActionPrefix exposes it so receivers
     * can build the broadcast action strings.
     */
    private static final String ACTION_PREFIX = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio348443.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String SHARED_PREFS_NAME = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio348443.PlaylistManager";
    private static final String PREF_NAME_STATUS = "STATUS";
    /**
     * Set by the worker thread, then read or cancelled by onStartCommand and onDestroy on the main
     * thread, hence volatile. The same field holds the reader during LOAD and the writer during
     * SAVE.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast read
     * it, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Only ever set to true, so every LOAD or EXPAND this instance handles after a CANCEL ends as
     * cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist; LOAD and EXPAND replace it only on success.
     */
    private static Playlist currentPlaylist = null;

    public Audio348443_PlaylistManager() {
        super("Audio348443_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads shared preferences rather than the field, so callers need no service instance; the
     * answer is the last status any instance stored.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == LOADING) || (status == EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == SAVING) || (status == EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == EXPANDING;
    }

    /**
     * Gives UNKNOWN when no status was ever stored; otherwise maps the stored enum name back with
     * valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = UNKNOWN;
        SharedPreferences pref = context
                .getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (pref != null) {
            if (pref.contains(PREF_NAME_STATUS)) {
                String statusName = pref.getString(PREF_NAME_STATUS, UNKNOWN.name());

                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value, even from another component.
     */
    private void setStatus(PlaylistStatus newValue) {
        status = newValue;

        SharedPreferences pref = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putString(PREF_NAME_STATUS, newValue.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist; a LOAD intent lacking this extra
     * gets one day instead.
     */
    static Intent createLoadIntent(Context context,
            String srcFilename) {
        Intent result = new Intent(ACTION_LOAD,
                null,
                context,
                Audio348443_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME,
                srcFilename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS,
                0L);
        return result;
    }

    /**
     * Returns null on a stale, missing or unreadable file. If the header read is cancelled, no
     * status is set here, so the caller's LOADING stays; if it fails, ERROR_LOADING is set.
     */
    private Playlist loadPlaylist(String srcFilename,
            long maxAgeMillis) {
        Playlist result = null;

        // A new loader per call replaces any earlier one, so onStartCommand and onDestroy act on
        // this read.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before the file is read, so reading time does not count
                // toward the age.
                long now = System.currentTimeMillis();

                loader.load(this,
                        srcFilename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    long filePlaylistCreationTime = loader.lastModified;
                    // Example: with maxAgeMillis 86,400,000 (one day) and a file modified
                    // 90,000,000 ms before now, playlistAge exceeds the limit and the result is
                    // STALE.
                    long playlistAge = now - filePlaylistCreationTime;

                    // A positive maximum age rejects playlists that are too old or dated in the future.
                    if (maxAgeMillis > 0L) {
                        if ((playlistAge < 0L) || (playlistAge > maxAgeMillis)) {
                            setStatus(STALE);
                            return null;
                        }
                    }
                    // The playlist body is read only after the age check passes, so a stale file
                    // is never parsed in full.
                    result = loader.readPlaylist(this);
                    setStatus(FRESH);
                    // Called on the worker thread, before onHandleIntent sends the LOADED
                    // broadcast.
                    AudioService.onPlaylistLoaded(result);
                } else if (loader.isFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException x) {
                setStatus(NOT_FOUND);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist,
            String filename) {
        // A null or empty filename, or no playlist, fails without touching the disk and reports
        // ERROR_SAVING with the filename as given.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(ERROR_SAVING);
            broadcastError(filename,
                    null);
        } else {
            setStatus(SAVING);
            // Reuses the loader field for the writer, which is why onDestroy leaves the loader
            // alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this,
                            filename);
                    setStatus(SAVED);

                    Intent localIntent = new Intent();

                    localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    localIntent.putExtra(EXTRA_FILENAME,
                            filename);
                    localBroadcastManager.sendBroadcast(localIntent);
                } catch (IOException x) {
                    x.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(filename,
                            null);
                }
            }
        }
    }

    /**
     * The error broadcast carries the current status name, so callers set the specific error
     * status first; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename,
            String playlistId) {
        Intent localIntent = new Intent();

        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra(EXTRA_STATUS,
                status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME,
                    filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        localBroadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so the broadcast manager is ready for every
        // handler; LocalBroadcastManager delivers only within this app's process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            Playlist playlist = null;

            // A missing filename is rejected before any file access.
            if ((filename == null) || ("".equals(filename))) {
                setStatus(ERROR_LOADING);
                broadcastError(filename,
                        null);
            } else {
                playlist = loadPlaylist(filename,
                        maxAgeMillis);
                // The cancel checks come before the null test because a cancelled read also
                // returns null, and it must be reported as CANCELLED_LOADING rather than as
                // NOT_LOADED.
                if (cancelled) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename,
                            null);
                } else if ((loader != null) && (loader.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename,
                            null);
                } else if ((expander != null) && (expander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename,
                            null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent localIntent = new Intent();

                        localIntent
                                .setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent
                                .addCategory("android.intent.category.DEFAULT");
                        // The loaded playlist becomes the source for later EXPAND and SAVE
                        // requests.
                        currentPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME,
                                filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    // Reached for STALE, NOT_FOUND and ERROR_LOADING; the status extra tells the
                    // receiver which one.
                    Intent localIntent = new Intent();

                    localIntent
                            .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    localIntent.putExtra(EXTRA_STATUS,
                            status.name());
                    localIntent.putExtra(EXTRA_FILENAME,
                            filename);
                    localBroadcastManager.sendBroadcast(localIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(EXPANDING);

            Playlist playlist = null;

            // Reads the static playlist once, so the rest of this branch works on one snapshot
            // even if setCurrentPlaylist runs meanwhile.
            Playlist srcPlaylist = currentPlaylist;

            if (srcPlaylist == null) {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = srcPlaylist.id;

            // The four resource ids default to 0 when absent; the arrays they name are passed side
            // by side to expand.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                    0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                    0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                    0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                    0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;

            // Only an empty filename rules out saving here; a null one still lets the flag
            // through, and savePlaylist then reports ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false);
            }
            // A cancel that arrived before this point stops the expansion before any resource is
            // read.
            if (cancelled) {
                playlist = null;
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, srcPlaylist.id);
                return;
            } else if (srcPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    expander
                            = new Playlist.PlaylistExpander(srcPlaylist.id,
                                    srcPlaylist.name);

                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // The folder and the expand, shuffle and repeat modes are copied from the
                        // source playlist onto the expander before expand runs.
                        expander.path = srcPlaylist.folder;
                        expander.expandMode = srcPlaylist.expandMode;
                        expander.shuffleMode = srcPlaylist.shuffleMode;
                        expander.repeatMode = srcPlaylist.repeatMode;
                        playlist = expander
                                .expand(files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                    }
                }
            }
            // Cancellation takes precedence over any result, so a playlist built while a cancel
            // arrived is neither stored nor saved.
            if ((expander != null) && (expander.isCancelled())) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(EXPANDED);
                AudioService.onPlaylistExpanded(srcPlaylist);

                if (playlist != null) {
                    Intent localIntent = new Intent();

                    localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    // The expanded playlist replaces the source, so a later SAVE writes the
                    // expanded form.
                    currentPlaylist = playlist;
                    localIntent.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.id);
                    localBroadcastManager.sendBroadcast(localIntent);
                }
                // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED first and
                // then SAVED or an error.
                if (saveAfterExpanding) {
                    savePlaylist(playlist,
                            filename);
                }
            } else {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent,
            int flags,
            int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker, so cancelling here reaches a load or expansion already in progress; super
            // still queues the CANCEL intent, and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the system to destroy the service, which then runs onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent,
                flags,
                startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is the writer and is left to finish; otherwise a pending or
        // running read is marked cancelled.
        if (status != SAVING) {
            if ((loader != null)
                    && ((loader.isPending()) || (loader.isRunning()))) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null)
                && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
