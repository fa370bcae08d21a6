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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio297298_PlaylistManager extends IntentService {

    /**
     * The trailing dot lets names be appended directly, and PREFS_NAME strips it off again.
     */
    private static final String ACTION_PREFIX = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297298.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Extras use a prefix of their own, without the "Audio297298." part.
    private static final String EXTRA_PREFIX = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.";

    /**
     * Action and broadcast names use ACTION_PREFIX while extras use EXTRA_PREFIX, so senders and
     * receivers must use these exact constants.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Example: "...PlaylistManager." becomes the preferences file name "...PlaylistManager"
     * without the final dot.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_NAME_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the IntentService worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    private static Playlist currentPlaylist;

    /**
     * Creates an Intent to load a playlist, regardless of its age.
     *
     * @param context context from which the Intent will be created.
     * @param filename name of file from which the playlist will be loaded.
     * @return the load Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {

        // A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
        // the age limit is above zero.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio297298_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Reads the persisted status, so callers need no running service. A missing key gives UNKNOWN,
     * and a stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_NAME_STATUS)) {
                String statusName = prefs.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name());
                ret = PlaylistStatus.valueOf(statusName);
            }
        }

        return ret;

    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand may end with a
     * save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Static, so it is shared across service instances in the process and survives onDestroy.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio297298_PlaylistManager() {
        super("Audio297298_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    /**
     * Cancel is handled here rather than in onHandleIntent, because queued intents run one at a
     * time and a queued cancel would only run after the current job ends.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Signal data store to cancel.
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // Signal expander to cancel.
                if (expander != null) {
                    expander.cancel();
                }

                // Stop the service.
                stopSelf();
            }
        }

        // The cancel intent is still queued, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A save in progress is left to finish, but the expander is always signalled.
     */
    @Override
    public void onDestroy() {

        // Unless we're saving, signal the data store to cancel if still running.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Signal expander to cancel if still running.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Check whether invoked with null
        if (intent == null) return;

        // Carry out action indicated by action.
        String action = intent.getAction();

        // Load a playlist,
        if (ACTION_LOAD.equals(action)) {

            // Persisted first, so readStatus reports LOADING while the synchronous load runs.
            setStatus(PlaylistStatus.LOADING);

            // Get filename to load.
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Optional max age, one day by default.
            long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            Playlist playlist = null;

            // Null or empty filename?
            if (filename == null || "".equals(filename)) {
                // A missing extra and an empty string both end here.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load the playlist.
            playlist = loadPlaylist(filename, maxAgeMillisec);

            // Don't broadcast if cancelled.
            if (cancelled) {
                // Checked after the load returns, because cancel can only arrive through
                // onStartCommand while the load blocks this thread.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // No playlist loaded?
            if (playlistStore == null || !playlistStore.isRunning()) {
                if (expander == null || !expander.isCancelled()) {
                    if (playlist == null) {
                        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Broadcast a message to let anyone know the playlist is loaded.
            if (playlist != null) {

                final Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before sending, so receivers calling getCurrentPlaylist see the new
                // playlist.
                setCurrentPlaylist(playlist);
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                if (playlist != null) {
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                }

                broadcastManager.sendBroadcast(loadedIntent);
            }
        }

        // Expand a playlist,
        else if (ACTION_EXPAND.equals(action)) {

            // Expands the static current playlist, so a load or setCurrentPlaylist must come
            // first.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist expanded = null;
            Playlist playlist = getCurrentPlaylist();
            if(playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;

            // Resource id of the files parameter.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

            // Resource id of the titles parameter.
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

            // Resource id of the descriptions parameter.
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

            // Resource id of the types parameter.
            int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            // Filename to save to before finally exiting.
            //
            // Optional.
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Save before exiting?
            //
            // Defaults to false.
            boolean save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // An empty name turns off saving. A null name is passed on, and savePlaylist then
            // reports ERROR_SAVING.
            if ("".equals(filename)) {
                save = false;
            }

            // Nothing gets expanded if cancelled.
            Resources resources = null;

            // A cancel that came before this point ends the job here.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }

            // Retrieve resources so that we can expand.
            else if (playlist != null) {
                resources = getResources();
            }
            // Problem? then we skip to the end
            else {
                resources = null;
            }

            // Got the resources ?
            if (resources != null) {

                // We've got resources, expand, assuming this hasn't been cancelled.
                // Create expander object.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                // We got an expander object?
                if (expander != null) {

                    // All four ids must name string-array resources. A missing extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist.
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] types = resources.getStringArray(typesResId);

                    // The expander takes its folder, expand, shuffle and repeat modes from the
                    // playlist being expanded.
                    expander.path = playlist.folder;
                    expander.expandMode = playlist.expandMode;
                    expander.shuffleMode = playlist.shuffleMode;
                    expander.repeatMode = playlist.repeatMode;

                    // Expand.
                    expanded = expander.expand(
                            files,
                            titles,
                            descriptions,
                            types).build();
                }
            }

            // Don't broadcast if cancelled.
            if (expander != null && expander.isCancelled()) {
                // Checked before the null result, so a cancelled expansion reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Error expanding?
            if (expanded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);

            }

            // Expanded OK!
            else {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the playlist as it was before expansion. The expanded one
                // replaces currentPlaylist below.
                AudioService.onPlaylistExpanded(playlist);

                // Send broadcast to let any interested party know.
                if (expanded != null) {
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    this.setCurrentPlaylist(expanded);
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }

                // Save?
                if (save) {
                    // Runs after the broadcast. savePlaylist moves the status to SAVING and then
                    // SAVED or ERROR_SAVING, so EXPANDED does not stay persisted.
                    savePlaylist(expanded, filename);

                }
            }
        }

        // Save a playlist,
        else if (ACTION_SAVE.equals(action) ) {
            // A null current playlist or a missing filename ends in ERROR_SAVING and an error
            // broadcast.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getCurrentPlaylist(),
                    intent.getStringExtra(EXTRA_FILENAME));
        }

        // Cancel request? Already handled in onStartCommand.
        else if (ACTION_CANCEL.equals(action)) {
        }

        return;
    }

    /**
     * Returns a playlist only on the FRESH path. Stale, missing, unreadable or failed loads give
     * null with the status set; a loader cancelled during load gives null and leaves it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {

        Playlist playlist = null;

        // Kept in a field so onStartCommand and onDestroy can mark it CANCELLED.
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            long now;
            long fileAge;

            try {
                // Taken before load, so the load time does not add to the file age.
                now = System.currentTimeMillis();

                // Load the playlist file.
                playlistStore.load(this, filename);

                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    if (!playlistStore.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                fileAge = now - playlistStore.lastModified;

                // Stale?
                if (maxAgeInMilliSecs > 0L && (fileAge < 0L || fileAge > maxAgeInMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);

                } else {

                    // Build playlist.
                    playlist = playlistStore.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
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

    private void savePlaylist(Playlist playlist, String filename) {

        // Check parameters.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Create a playlist store object.
        setStatus(PlaylistStatus.SAVING);
        // Replacing the field means onDestroy sees this saving store while status is SAVING and
        // leaves it alone.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }

        try {
            // Use it to save playlist synchronously.
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Let anyone know that playlist was saved.
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds broadcasts, and commit() writes synchronously so readStatus sees the new
     * value at once.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        // Save the status.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_NAME_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status as last set, so callers set the status before calling. Extras are added
     * only for non-null arguments.
     */
    private void broadcastError(String filename, String playlistId) {

        // Specify the action to which to send the broadcast.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);

    }

}
