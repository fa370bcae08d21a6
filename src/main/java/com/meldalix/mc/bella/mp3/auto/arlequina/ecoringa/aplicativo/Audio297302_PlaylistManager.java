/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * volatile status field and in private shared preferences, so other components can query progress
 * through the static getStoredStatus and is… helpers without a service instance. The static
 * currentPlaylist holds the last playlist that was loaded, expanded or set. Expand and save read
 * from it, so a load or setCurrentPlaylist must come first. Cancel requests are handled on the
 * main thread in onStartCommand, which flags the running loader or expander; the worker checks
 * those flags after its work returns.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio297302_PlaylistManager extends IntentService {

    /**
     * Action strings are private, but getActionPrefix exposes the prefix so callers can compose an
     * action such as prefix + "action.EXPAND".
     */
    private static final String ACTION_PREFIX         = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297302.PlaylistManager.";
    private static final String ACTION_LOAD           = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND         = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE           = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL         = ACTION_PREFIX + "action.CANCEL";

    /**
     * These keys name input extras, and the same keys are reused in outgoing broadcasts (filename,
     * status name, playlist id).
     */
    static final String EXTRA_FILENAME                = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS                  = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID             = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS       = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID            = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID           = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID      = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so it stays inside
     * the app process.
     */
    private static final String BROADCAST_PREFIX      = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297302.PlaylistManager.broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED     = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED   = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED      = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR               = BROADCAST_PREFIX + "ERROR";

    /**
     * Name of the private preferences file; STATUS is the key under which the enum constant's name
     * is stored.
     */
    private static final String PLAYLIST_MANAGER      = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297302.PlaylistManager";
    private static final String STATUS                = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker, and both sides read and write these to cancel work in flight.
     */
    private volatile Playlist.PlaylistLoader loader                = null;
    private volatile Playlist.PlaylistExpander expander            = null;
    private volatile PlaylistStatus status                         = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled                             = false;

    private LocalBroadcastManager broadcastManager                 = null;

    /**
     * Static so the playlist outlives the service instance, which stops itself once its queue
     * drains; a later expand or save in the same process still finds it.
     */
    private static Playlist currentPlaylist                        = null;

    /**
     * Create Intent to start this service and load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio297302_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means no age limit in loadPlaylist; if the extra were missing,
        // onHandleIntent would default to 24 hours instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, or the loader was cancelled or
     * failed; on cancel the status is left as it was, and a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String sourceFilename, long maxAgeMilliSecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request and not stretched by how long the load took.
                long timeBeforeLoading = System.currentTimeMillis();
                loader.load(this, sourceFilename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example with maxAge 86,400,000 (24 h): a file modified 2 h earlier has an
                    // age of 7,200,000, which is within the limit, so it is read as FRESH. At 25 h
                    // it is STALE. A lastModified in the future gives a negative age, which is
                    // also STALE unless maxAge <= 0.
                    long ageMilliSecs = timeBeforeLoading - loader.lastModified;
                    if (maxAgeMilliSecs <= 0L || (ageMilliSecs >= 0L && ageMilliSecs <= maxAgeMilliSecs)) {
                        playlist = loader.readPlaylist(this);
						// FRESH is set only after readPlaylist returns; if readPlaylist throws an
						// IOException, the catch sets ERROR_LOADING and playlist stays null.
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
                    } else {
						setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file is reported as
				// NOT_FOUND and not as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }


        return playlist;
    }

    /**
     * Get stored (persisted) playlist status from PlaylistManager shared preferences.
     * If no status was stored it returns UNKNOWN.
     * @param context  some ContextWrapper (e.g. Activity/Service/MediaBrowserService)
     * @return         stored status, or UNKNOWN
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file that setStatus writes with commit(), so callers see the
        // status the service last stored, even after the service has stopped.
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
        }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Set new playlist to be returned by getCurrentPlaylist().
     * @param newCurrentPlaylist  the playlist to store
     */
    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        // Expand and save both read this value when their intent is handled, so it must be set
        // before those intents are sent.
        currentPlaylist = newCurrentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String targetFilename) {
        // A null playlist or a null or empty filename ends the save at once with ERROR_SAVING, and
        // the error broadcast carries that filename, if not null.
        if (playlist == null
            || targetFilename == null || "".equals(targetFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(targetFilename, null);
            return;
        }

        // SAVING also makes onDestroy leave the loader running instead of cancelling it.
        setStatus(PlaylistStatus.SAVING);
        // The loader field is replaced by a loader wrapping the playlist, so a cancel arriving now
        // targets this save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, targetFilename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, targetFilename);
            // broadcastManager is assigned in onCreate, which runs before any intent is handled.
            broadcastManager.sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(targetFilename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first, then persisted with a synchronous commit(), so a receiver of the
        // broadcast that follows can already read the new status through getStoredStatus.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the failure status before calling, so EXTRA_STATUS carries the reason, e.g.
        // ERROR_SAVING or CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Return whether currently being expanded.
     * @param context  some ContextWrapper (e.g. Activity/Service/MediaBrowserService)
     * @return         true, if expanding in progress
     */
    static boolean isExpanding(ContextWrapper context) {
        // Uses the persisted status, not the service field, so it answers from any component
        // without a service instance.
        return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Return whether currently being loaded or expanded.
     * @param context  some ContextWrapper (e.g. Activity/Service/MediaBrowserService)
     * @return         true, if loading or expanding in progress
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus = getStoredStatus(context);
        return (storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING);
	}

    /**
     * Return whether currently being saved or expanded.
     * @param context  some ContextWrapper (e.g. Activity/Service/MediaBrowserService)
     * @return         true, if saving or expanding in progress
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus = getStoredStatus(context);
        return (storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING);
    }

    public Audio297302_PlaylistManager() {
        super("Audio297302_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // A save in progress is left to finish; otherwise a pending or running loader is marked
        // CANCELLED. A pending or running expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null
                && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
        }
        if (expander != null
            && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on worker thread when invoked by startService()
     */
    @Override protected void onHandleIntent(Intent incomingIntent) {

        Playlist playlist;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;

        if (incomingIntent != null) {
            final String action = incomingIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = incomingIntent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age is 24 h (86,400,000 ms); createLoadIntent always
                // passes 0, which means no limit.
                long maxAgeMilliSecs = incomingIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a playlist that loaded fully
					// is still discarded with CANCELLED_LOADING if a cancel arrived meanwhile.
					if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
					} else if (playlist != null) {
                        if (playlist != null) {
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful, uncancelled load;
							// failures leave the previous playlist in place.
							currentPlaylist = playlist;
                            intent.putExtra(EXTRA_FILENAME, filename);
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                    } else {
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status here is whatever loadPlaylist left: NOT_FOUND, STALE or
                        // ERROR_LOADING, or still LOADING if the loader was cancelled.
                        intent.putExtra(EXTRA_STATUS, status.name());
                        intent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent);
                    }
                } else {
                    // A null or empty filename never reaches the loader and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is copied into a local once, so the rest of the expand uses
                // one playlist even if setCurrentPlaylist runs meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id, storeFilename = null;
                    playlist = null;
                    boolean saveAfterExpanding = false;
                    // The four resource ids name string arrays that are passed together to expand,
                    // and each defaults to 0 when its extra is absent.
                    filesResId = incomingIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = incomingIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = incomingIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = incomingIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    storeFilename = incomingIntent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename skips reading the flag; with a null filename the flag
                    // is still read, and savePlaylist then ends with ERROR_SAVING.
                    if (!"".equals(storeFilename)) {
                        saveAfterExpanding = incomingIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // This checks the service-wide flag that onStartCommand sets; it returns
                    // before any resources are read.
                    if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist inherits folder and expand, shuffle and
                                // repeat modes from the source, so only the track list changes.
                                expander.path = sourcePlaylist.folder;
                                expander.expandMode = sourcePlaylist.expandMode;
                                expander.shuffleMode = sourcePlaylist.shuffleMode;
                                expander.repeatMode = sourcePlaylist.repeatMode;
                                playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // If the expander was cancelled during expand, the result counts as
                    // CANCELLED_EXPANDING even when a playlist was built.
                    if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, while the broadcast carries
						// the id of the new expanded one, which also replaces currentPlaylist.
						AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null) {
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                        // Saving runs after the expanded broadcast, so the status goes EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, storeFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist, unless the input is invalid; a
                // null currentPlaylist ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                String filename = incomingIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the work the worker is running.
     */
    @Override public int onStartCommand(Intent startIntent, int flags, int startId) {
        if (startIntent != null) {
            String action = startIntent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancel checks.
                stopSelf();
            }
        }
        // The superclass queues every intent, including CANCEL, for onHandleIntent, where CANCEL
        // does nothing.
        return super.onStartCommand(startIntent, flags, startId);
    }
}
