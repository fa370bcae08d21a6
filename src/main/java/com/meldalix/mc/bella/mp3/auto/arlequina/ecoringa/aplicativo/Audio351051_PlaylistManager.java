/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time on
 * the IntentService worker thread, and reports each outcome through local broadcasts. A load reads
 * a named playlist through PlaylistLoader and stores it in the static loadedPlaylist, unless it is
 * older than a maximum age. An expand builds a new playlist from four string-array resources with
 * PlaylistExpander, replaces the stored one and may then save it; a save writes the stored
 * playlist. Each step records a PlaylistStatus both in a field and in private shared preferences,
 * so the static readStatus helpers can answer from any context. Cancel requests skip the queue and
 * are handled on the main thread in onStartCommand.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Playlist.PlaylistExpander;
import com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Work requests arrive as intents with ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE; because
 * IntentService handles them one after another, an expand or save queued behind a load sees the
 * playlist that load stored.
 */
public class Audio351051_PlaylistManager extends IntentService {

    /**
     * Extra keys use a different prefix from the action and broadcast strings, so getActionPrefix
     * does not match them.
     */
    static final String EXTRA_FILENAME = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Public so receivers can read the status name and playlist id from the broadcasts this
     * service sends.
     */
    public static final String EXTRA_STATUS = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * These four strings, and the broadcast strings below, all begin with getActionPrefix().
     */
    static final String ACTION_LOAD = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio351051.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio351051.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio351051.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio351051.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio351051.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio351051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio351051.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio351051.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio351051.PlaylistManager.broadcast.ERROR";

    /**
     * One preferences file holds the single STATUS key, which setStatus overwrites on every
     * transition.
     */
    private static final String SHAREDPREFS_NAME = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio351051.PlaylistManager";
    private static final String SHAREDPREFS_STATUS = "STATUS";

    /**
     * Static, so the stored playlist is shared by the whole process and outlives any one service
     * instance; LOAD and EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request; once set, every later load or expand handled by this instance
     * reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader was created last, for a load or a save, so a cancel or onDestroy can
     * reach the one in progress.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    public Audio351051_PlaylistManager() {
        super("Audio351051_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio351051_PlaylistManager.loadedPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio351051_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age
        // is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reports true while expanding as well, because an expand may end in a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || PlaylistStatus.EXPANDING == status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    /**
     * Reports true while expanding as well, because expanding works on a playlist that has just
     * been loaded.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers without a reference to
     * the service get the last recorded state, or UNKNOWN if none was ever written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHAREDPREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(SHAREDPREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the preferences name plus a trailing dot, which every ACTION_ and BROADCAST_ string
     * begins with, so a receiver can match on this prefix.
     */
    public static String getActionPrefix() {
        return SHAREDPREFS_NAME + '.';
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here before any intent is handled, because every broadcast method relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while saving so the save is not stopped part way; a loader that
        // is loading is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // A cancel takes effect at once because it is handled here, before the intent is
            // queued; the worker thread checks the cancelled flag and the loader or expander state
            // after its call returns.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, cancel included, is still passed on to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // The status is LOADING before any checks run, so even an empty filename is first
                // recorded as loading and then as ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra present the default max age is 86,400,000 ms, which is 24 hours;
                // createLoadIntent always sets 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is tested first, so a playlist returned before a cancel arrived is
                // still discarded and reported as CANCELLED_LOADING.
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent intentLoaded = new Intent();
                        intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast is sent, so a receiver that
                        // calls getLoadedPlaylist gets this playlist.
                        setLoadedPlaylist(playlist);
                        intentLoaded.putExtra(Audio351051_PlaylistManager.EXTRA_FILENAME, filename);
                        intentLoaded.putExtra(Audio351051_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intentLoaded);
                    }
                } else {
                    Intent intentNotLoaded = new Intent();
                    intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status says why: STALE, NOT_FOUND or ERROR_LOADING.
                    intentNotLoaded.putExtra(Audio351051_PlaylistManager.EXTRA_STATUS, status.name());
                    intentNotLoaded.putExtra(Audio351051_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentNotLoaded);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getLoadedPlaylist();
                if (playlist != null) {
                    // The id is kept in a local so the error broadcasts below can name the source
                    // playlist even if expansion yields nothing.
                    final String playlistId = playlist.id;

                    // Each resource id defaults to 0 when the extra is missing, and the ids are
                    // passed unchecked to getStringArray.
                    int playlistExpandedFilesResId
                            = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int playlistExpandedTitlesResId
                            = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int playlistExpandedDescsResId
                            = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int playlistExpandedTypesResId
                            = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename passes this check, because only the empty string is
                    // excluded; savePlaylist then rejects the null name and records ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion starts ends the expand here with
                    // CANCELLED_EXPANDING, naming the source playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
                                if (playlistExpander != null) {
                                    String[] expandedPlaylistResFiles
                                            = res.getStringArray(playlistExpandedFilesResId);
                                    String[] expandedPlaylistResTitles
                                            = res.getStringArray(playlistExpandedTitlesResId);
                                    String[] expandedPlaylistResDescs
                                            = res.getStringArray(playlistExpandedDescsResId);
                                    String[] expandedPlaylistResTypes
                                            = res.getStringArray(playlistExpandedTypesResId);
                                    // Copied so the built playlist keeps the source playlist's
                                    // folder and modes.
                                    playlistExpander.path = playlist.folder;
                                    playlistExpander.expandMode = playlist.expandMode;
                                    playlistExpander.shuffleMode = playlist.shuffleMode;
                                    playlistExpander.repeatMode = playlist.repeatMode;
                                    // The four arrays are passed in the order files, titles,
                                    // descriptions, types, and build produces the new playlist.
                                    expandedPlaylist = playlistExpander
                                            .expand(
                                                    expandedPlaylistResFiles,
                                                    expandedPlaylistResTitles,
                                                    expandedPlaylistResDescs,
                                                    expandedPlaylistResTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // Cancellation wins over a result, so a playlist built before the cancel is
                    // not stored or broadcast.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the source playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent intentExpanded = new Intent();
                            intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers read the expanded playlist,
                            // whose id is the one sent.
                            setLoadedPlaylist(expandedPlaylist);
                            intentExpanded.putExtra(Audio351051_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intentExpanded);
                        }
                        // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING, so the status left recorded is the save result.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expanding with nothing loaded fails with no filename or id in the error
                    // broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever load or expand stored last; if nothing was stored, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = Audio351051_PlaylistManager.getLoadedPlaylist();
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String saveFilename) {
        // A null playlist, a null name or an empty name all end with ERROR_SAVING, and the error
        // broadcast carries the name only when it is not null.
        if (playlist == null || saveFilename == null || "".equals(saveFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // A new loader replaces the field so onDestroy and a cancel act on this save; onDestroy
        // skips it while the status is SAVING.
        playlistLoader = new PlaylistLoader(playlist);

        if (playlistLoader != null) {
            try {
                // SAVED and the saved broadcast are reached only if save returns without throwing
                // an IOException.
                playlistLoader.save(this, saveFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent intentSaved = new Intent();
                intentSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
                intentSaved.putExtra(Audio351051_PlaylistManager.EXTRA_FILENAME, saveFilename);
                broadcastManager.sendBroadcast(intentSaved);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(saveFilename, null);
            }
        }
    }

    private Playlist loadPlaylist(String assetFilename, long maxAgeMillis) {
        Playlist playlist = null;

        // A fresh loader for each load, so state from an earlier load or save does not carry over.
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load runs, so time spent reading does not add to the
                // measured age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, assetFilename);
                // Cancelled loads return null without changing status, which stays LOADING.
                // Failed loads return null with status ERROR_LOADING.
                if (playlistLoader.isCancelled()) {
                    return playlist;
                }
                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // Example: now 1,000,000 and lastModified 900,000 give an age of 100,000 ms; with
                // a max age of 50,000 the playlist is STALE, and with 200,000 it is read.
                long timeSinceLastModification = now - playlistLoader.lastModified;
                // A negative age, meaning a modification time later than now, is also treated as
                // stale, but only when a positive max age is given.
                if (maxAgeMillis > 0 &&
                        (timeSinceLastModification < 0 || timeSinceLastModification > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    // The playlist is read only after the age check, so a stale file is never
                    // parsed; FRESH is recorded before AudioService is notified.
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, since FileNotFoundException is
                // a subclass and would otherwise fall into ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }

        return playlist;
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first so broadcastError, which reads it, reports the new status.
        status = newStatus;
        SharedPreferences shPrefs = getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
        if (shPrefs != null) {
            SharedPreferences.Editor editor = shPrefs.edit();
            if (editor != null) {
                editor.putString(SHAREDPREFS_STATUS, newStatus.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status first, since the broadcast carries the current status name; the
     * filename and playlist id extras are added only when not null.
     */
    private void broadcastError(String saveFilename, String playlistId) {
        Intent intentError = new Intent();
        intentError.setAction(BROADCAST_ERROR);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        intentError.putExtra(Audio351051_PlaylistManager.EXTRA_STATUS, status.name());
        if (saveFilename != null) {
            intentError.putExtra(Audio351051_PlaylistManager.EXTRA_FILENAME, saveFilename);
        }
        if (playlistId != null) {
            intentError.putExtra(Audio351051_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intentError);
    }
}
