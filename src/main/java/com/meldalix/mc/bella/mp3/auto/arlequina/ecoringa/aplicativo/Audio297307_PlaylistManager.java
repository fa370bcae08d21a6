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

/**
 * Loads, expands and saves playlists as a background task, and reports the
 * results through local broadcasts.
 */

public class Audio297307_PlaylistManager extends IntentService
{
    /**
     * Constants
     */
    private static final String INTENT_ACTION_PREFIX = 
        "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297307.PlaylistManager.";
    /**
     * Every action and broadcast name is built on this prefix, which getActionPrefix() exposes so
     * receivers can match them.
     */
    private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_ERROR = INTENT_ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Extras use a prefix without the "Audio297307" part
    private static final String EXTRA_PREFIX =
        "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * The status is stored in shared preferences so the static isLoadingOrExpanding() and similar
     * checks can read it without a service instance.
     */
    private static final String SP_FILENAME = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297307.PlaylistManager";
    private static final String SP_KEY_STATUS = "STATUS";

    /**
     * State information.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Set by CANCEL in onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. It stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives this service instance; load and expand replace it, and save
     * and expand read it.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Read in onDestroy on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Constructor
     */
    public Audio297307_PlaylistManager()
    {
        // Names the worker thread on which onHandleIntent runs.
        super("Audio297307_PlaylistManager");
    }

    /**
     * Helper method to create an intent for loading a playlist.
     *
     * @param context  (Context) The context to use for creating the intent
     * @param filename (String) The filename from which to load the playlist
     * @return (Intent) The intent that was created
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio297307_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 means the saved playlist is used however old it is.
        long maxAgeMilliSecs = 0L;
        // Putting 0 explicitly overrides the one-day default that onHandleIntent uses when this
        // extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSecs);
        return intent;
    }

    /**
     * Called to load the playlist that's currently stored in a given filename
     * in local storage.
     *
     * @param filename      (String) The filename that contains the serialized playlist
     * @param maxAgeInMilli (long) Maximum age of the file, in milliseconds,
     *                      or 0 if no limit
     * @return (Playlist) The loaded playlist (or null if an error occurs or if
     * the loaded playlist is older than the maximum age)
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilli)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load(), so the age is measured from before the file is
                // read.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns without changing the status; a failed load records
                // ERROR_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (!loader.isCancelled()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // See if the playlist is too old to be used (based on the last modified
                // time of the file).
                long fileAgeOfPlaylist = now - loader.lastModified;
                // A negative age means the file time is later than now. With a limit set, that
                // counts as stale too. Example: limit 86,400,000 ms and file age 90,000,000 ms
                // gives STALE.
                if (maxAgeInMilli > 0l
                    && (fileAgeOfPlaylist < 0 || fileAgeOfPlaylist > maxAgeInMilli)) {
                    // Playlist needs to be refreshed
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Deserializing happens only after the age check, so a stale file is never loaded.
                playlist = loader.readPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException fnf) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the last status of the PlaylistManager from the shared preferences.
     *
     * @return (PlaylistStatus) the stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status names last written by updateStatus, from any thread or instance.
        SharedPreferences prefs = context.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SP_KEY_STATUS)) {
                String statusValue = prefs.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws if the stored text is not a PlaylistStatus constant name, so
                // renaming a constant breaks reading values already stored.
                status = PlaylistStatus.valueOf(statusValue);
            }
        }
        return status;
    }
    
    /**
     * Gets the prefix that is used on the actions and broadcasts of the PlaylistManager.
     *
     * @return (String) The prefix that is used
     */
    public static String getActionPrefix() 
    {
        return INTENT_ACTION_PREFIX;
    }
    
    /**
     * Gets the currently-loaded playlist.
     * 
     * @return (Playlist) The currently-loaded playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Determines if an expand operation is in progress or not.
     * 
     * @return (boolean) true if yes, false if not
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the stored status, not the field, so the result reflects the last persisted step
        // even when no service is running.
        PlaylistStatus storedStatus = readStatus(context);
        return storedStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Determines if a load or expand operation is in progress or not.
     * 
     * @return (boolean) true if yes, false if not
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus storedStatus = readStatus(context);
        return storedStatus == PlaylistStatus.LOADING
            || storedStatus == PlaylistStatus.EXPANDING;
    }
  
    /**
     * Determines if a save or expand operation is in progress or not.
     * 
     * @return (boolean) true if yes, false if not
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus storedStatus = readStatus(context);
        return storedStatus == PlaylistStatus.SAVING
            || storedStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Sets the currently-loaded playlist.
     * 
     * @param playlist  (Playlist) The currently-loaded playlist that is to be set
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Saves a playlist to a file in local storage.
     *
     * @param newPlaylist      (Playlist) The playlist to save
     * @param customPlaylistFilename (String) The filename to which it is to be saved
     */
    private void savePlaylist(Playlist newPlaylist, String customPlaylistFilename)
    {
        // A null or empty filename and a null playlist are rejected before any file work.
        if (newPlaylist == null || customPlaylistFilename == null
            || "".equals(customPlaylistFilename)) {
            // There was an error saving the playlist
            updateStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError sends the status field, so the status must be updated first.
            broadcastError(customPlaylistFilename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // Replacing the loader field lets CANCEL and onDestroy reach the save.
        loader = new Playlist.PlaylistLoader(newPlaylist);
        if (loader != null) {
            try {
                loader.save(this, customPlaylistFilename);
                updateStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, customPlaylistFilename);
                broadcaster.sendBroadcast(intent);
                // Returning here skips the error reporting below, which only an IOException
                // reaches.
                return;
            }
            catch (IOException io) {
                io.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(customPlaylistFilename, null);
    }

    /**
     * Updates the current status and saves it to the Shared Preferences
     *
     * @param status (PlaylistStatus) The current status to set
     */
    private void updateStatus(PlaylistStatus status)
    {
        // The field is set first, so the in-memory status changes even when preferences are
        // unavailable.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(SP_KEY_STATUS, status.name());
        // commit() writes synchronously, so the stored status is current before any broadcast that
        // follows.
        editor.commit();
    }

    /**
     * Broadcasts an error that has occurred.
     *
     * @param filename   (String) The filename (if any) associated with the error
     * @param playlistId (String) The playlistId (if any) associated with the error
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status at the moment of the error tells receivers which operation failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Called when the service is first created.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast depends on this; onCreate runs before any onHandleIntent call.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is destroyed.  Stops any loading or expanding
     * that is still running.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING) {
            // A save that is in progress is left to finish.
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    // Cancels the loader by setting its state directly.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Called when a command is received by the service to perform one of its background tasks.
     * If more than one command is received at the same time, they are handled in FIFO order.
     *
     * @param intent (Intent) The intent that contains information about the command.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is validated and is overwritten on every
            // outcome below.
            updateStatus(PlaylistStatus.LOADING);
            // First load the playlist
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Get the maximum acceptable age for the playlist file (based on last modified timestamp).  
            // The default is to only reload the playlist if it's more than 24 hours old.
            final long MILLISECS_PER_DAY = 24L * 60L * 60L * 1000L;
            // The one-day default applies only to intents without this extra; createLoadIntent
            // always sends 0.
            final long maxAgeInMilli = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
            if (filename == null || "".equals(filename)) {
                // There was an error loading the specified playlist
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeInMilli);
            // If loading was cancelled, report the cancellation.
            if (cancelled || (loader != null && loader.isCancelled())
                || (expander != null && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist != null) {
                // The playlist has been loaded.  Broadcast that fact.
                if (playlist != null) {
                    // Broadcast that the playlist was successfully loaded
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before broadcasting, so receivers calling getCurrentPlaylist() see the
                    // new playlist.
                    currentPlaylist = playlist;

                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                }
            }
            else {
                // Broadcast that the playlist has not been loaded
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so receivers
                // can tell why nothing was loaded.
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(notLoadedIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            // Expand the current playlist, using string-array resources as input.
            updateStatus(PlaylistStatus.EXPANDING);
            Playlist oldPlaylist = currentPlaylist;
            if (oldPlaylist == null) {
                // There is no playlist to expand
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = oldPlaylist.id;
            // A missing resource extra defaults to 0, which getStringArray cannot resolve, so all
            // four must be supplied.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                false);
            // An empty filename turns saving off. A null filename keeps the flag, and savePlaylist
            // then reports ERROR_SAVING.
            if ("".equals(filename)) {
                saveAfterExpanding = false;
            }
            Playlist newPlaylist = null;
            // The cancel flag is checked only once here. Later cancellation is seen through the
            // expander.
            if (cancelled) {
                // Cancellation has occurred.  Don't try to expand the cancelled playlist.
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            }
            else {
                if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Playlist is present.  Expand it using its stored defaults.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Set the default values before expanding the playlist
                            expander.path = oldPlaylist.folder;
                            expander.expandMode = oldPlaylist.expandMode;
                            expander.shuffleMode = oldPlaylist.shuffleMode;
                            expander.repeatMode = oldPlaylist.repeatMode;
                            // Now expand the playlist using the stored default values that were just set.
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }
            // A cancelled expander takes priority over any result.
            if (expander != null && expander.isCancelled()) {
                // User cancelled the playlist expansion operation.
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else {
                if (newPlaylist != null) {
                    // The playlist has been expanded.
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the playlist as it was before expansion.
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    if (newPlaylist != null) {
                        // Broadcast that the playlist was successfully expanded
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before broadcasting, so receivers see the expanded playlist through
                        // getCurrentPlaylist().
                        currentPlaylist = newPlaylist;

                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers get EXPANDED first,
                    // then SAVED or an error.
                    if (saveAfterExpanding) {
                        // Save the expanded playlist to local storage.
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else {
                    // There was an error expanding the playlist
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Save the playlist that is currently in memory.
            updateStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null current playlist ends with ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do here; onStartCommand handles the CANCEL action.
        }
    }

    /**
     * Called when a start command is received for the service.  A CANCEL
     * command stops any running load or expansion and stops the service.
     *
     * @param intent  (Intent) The intent that contains information about the command.
     * @param flags   (int) Flags passed to Android OS for the start request.
     * @param startId (int) A unique identifier for the start request.
     * @return (int) A code indicating how the service is to behave if it gets stopped.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect at once
        // instead of waiting behind the running command.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service after flagging cancellation; onDestroy then cancels whatever
                // is still running.
                this.stopSelf();
            }
        }
        // The super call queues the intent for onHandleIntent. CANCEL also arrives there, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
