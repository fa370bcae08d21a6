/*
 * An IntentService that works through load, expand and save requests for one playlist on its
 * worker thread, one at a time, and reports each outcome as a local broadcast. Cancel requests are
 * handled earlier, in onStartCommand on the main thread, so they can interrupt the work already
 * running. The static lastPlaylist passes results between requests: a load sets it, an expand
 * reads it and replaces it, and a save writes it out. Every status change is stored in the status
 * field and also in SharedPreferences, where readStatus and the isLoading, isSaving and
 * isExpanding helpers read it.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio297296_PlaylistManager extends IntentService {
    /**
     * Intent extras use this "PlaylistManager.extra." prefix. Action and broadcast names use the
     * longer prefix returned by getActionPrefix.
     */
    public static final String EXTENDED_DATA_FILENAME = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME";

    public static final String ACTION_LOAD_PLAYLIST = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297296.PlaylistManager.action.LOAD";
    public static final String BCAST_PLAYLIST_LOADED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297296.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_NOT_LOADED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_EXPAND = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297296.PlaylistManager.action.EXPAND";
    public static final String EXTENDED_DATA_RAW_FILES_RES_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTENDED_DATA_RAW_TITLES_RES_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTENDED_DATA_RAW_DESCS_RES_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTENDED_DATA_RAW_TRACK_TYPES_RES_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTENDED_DATA_SAVE_AFTER_EXPANDING = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BCAST_PLAYLIST_EXPANDED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297296.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_SAVE_PLAYLIST = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297296.PlaylistManager.action.SAVE";
    public static final String BCAST_PLAYLIST_SAVED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297296.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String ACTION_CANCEL = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297296.PlaylistManager.action.CANCEL";

    public static final String BCAST_ERROR = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297296.PlaylistManager.broadcast.ERROR";

    private static final String SHARED_PREFS = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297296.PlaylistManager";
    private static final String STATUS = "STATUS";

    private static final String EXTENDED_DATA_MAX_AGE = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTENDED_DATA_STATUS = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.STATUS";
    public static final String EXTENDED_DATA_PLAYLIST_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * This field is volatile because the worker thread writes it and onDestroy reads it on the
     * main thread. broadcastError and the not-loaded broadcast copy its name into their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * The worker thread assigns this field, while onStartCommand and onDestroy read it on the main
     * thread to mark it CANCELLED. That cross-thread use is why it is volatile.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ACTION_CANCEL sets this flag, and nothing shown clears it. Once set, any load or expand
     * that this instance later handles reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * This field is shared by every instance of the service and by callers of setLastPlaylist and
     * getLastPlaylist. ACTION_EXPAND and ACTION_SAVE_PLAYLIST read it.
     */
    private static Playlist lastPlaylist;
    /**
     * The returned prefix matches every ACTION_ and BCAST_ constant, but not the EXTENDED_DATA_
     * extras.
     */
    public static String getActionPrefix() {
        return "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297296.PlaylistManager.";
    }

    public Audio297296_PlaylistManager() {
        // The string passed to super names the IntentService's worker thread.
        super("Audio297296_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is created here because every result and error broadcast below depends
        // on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // This runs on the main thread as soon as the intent is delivered, before IntentService
        // queues it. A cancel can therefore reach a load or expand that is already running. The
        // cancel intent is still queued by super, and onHandleIntent then ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startid);
    }

    @Override
    public void onDestroy() {
        //if currently saving a playlist, allow the operation to complete before
        //destroying the service
        if (status != PlaylistStatus.SAVING) {
            // While a save is in progress, the loader is left alone so the file can finish
            // writing. Outside a save, a loader that is running or pending is marked cancelled.
            if (playlistStore != null
                    && (playlistStore.isRunning() || playlistStore.isPending())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Unlike the loader, a running or pending expansion is cancelled whatever the status is.
        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();

        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTENDED_DATA_FILENAME);
            // The default maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
            // createLoadIntent passes 0, and a value of 0 or less turns the age check off.
            long maxAgeMillisecs = intent.getLongExtra(EXTENDED_DATA_MAX_AGE, (24 * 60 * 60 * 1000L));
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // This check runs after the load, so a cancellation wins even when a playlist was
            // read. The result is then CANCELLED_LOADING and an error broadcast, not
            // PLAYLIST_LOADED.
            if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent result = new Intent();
                    result.setAction(BCAST_PLAYLIST_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    // lastPlaylist is stored before the broadcast is sent, so receivers can call
                    // getLastPlaylist right away, and a later expand or save works on this
                    // playlist.
                    lastPlaylist = playlist;
                    result.putExtra(EXTENDED_DATA_FILENAME, filename);
                    result.putExtra(EXTENDED_DATA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(result);
                }
            } else {
                //no playlist found
                Intent result = new Intent();
                result.setAction(BCAST_PLAYLIST_NOT_LOADED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                result.putExtra(EXTENDED_DATA_STATUS, status.name());
                result.putExtra(EXTENDED_DATA_FILENAME, filename);
                broadcaster.sendBroadcast(result);
            }

        } else if (ACTION_EXPAND.equals(action)) { //expand the playlist
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist;

            // Expanding depends on an earlier load or a call to setLastPlaylist. Without one, it
            // ends with ERROR_EXPANDING and an error broadcast that carries no filename or id.
            final Playlist oldplaylist = lastPlaylist;
            if (oldplaylist != null) {
                final String playlistid = oldplaylist.id;

                //get resource ids of the string arrays
                final int filesResId = intent.getIntExtra(EXTENDED_DATA_RAW_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTENDED_DATA_RAW_TITLES_RES_ID, 0);
                final int descResId = intent.getIntExtra(EXTENDED_DATA_RAW_DESCS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTENDED_DATA_RAW_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTENDED_DATA_FILENAME);
                // An empty filename turns off saving after the expansion. A null filename passes
                // this test, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !("".equals(filename)) ? intent.getBooleanExtra(EXTENDED_DATA_SAVE_AFTER_EXPANDING, false) : false;
                // A cancel that arrived before this point stops the request before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldplaylist.id);
                    return;
                } else if (oldplaylist != null) {
                    Resources resources = this.getResources();
                    playlist = null;
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(oldplaylist.id, oldplaylist.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] desc = resources.getStringArray(descResId);
                            String[] types = resources.getStringArray(typesResId);

                            // The expander takes the old playlist's folder and modes before the
                            // resource arrays are passed to expand.
                            playlistExpander.path = oldplaylist.folder;
                            playlistExpander.expandMode = oldplaylist.expandMode;
                            playlistExpander.shuffleMode = oldplaylist.shuffleMode;
                            playlistExpander.repeatMode = oldplaylist.repeatMode;
                            playlist = playlistExpander.expand(files, titles, desc, types).build();
                        }
                    }
                } else {
                    playlist = null;
                }

                // A cancellation during expand makes the built result irrelevant. The error then
                // carries the old playlist's id.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistid);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion. The expanded
                    // one is broadcast and stored next.
                    AudioService.onPlaylistExpanded(oldplaylist);

                    if (playlist != null) {
                        Intent result = new Intent();
                        result.setAction(BCAST_PLAYLIST_EXPANDED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces lastPlaylist, so a later
                        // ACTION_SAVE_PLAYLIST writes the expanded version.
                        lastPlaylist = playlist;
                        result.putExtra(EXTENDED_DATA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(result);
                    }

                    // The optional save runs after the EXPANDED broadcast, so receivers get
                    // PLAYLIST_EXPANDED before PLAYLIST_SAVED or a save error.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistid);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // SAVING is set before the save starts, so onDestroy does not cancel the store while
            // it writes. savePlaylist sets it again once its checks pass.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(lastPlaylist, intent.getStringExtra(EXTENDED_DATA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {
            //this action must be handled via onStartCommand which occurs before onHandleIntent.

        }
    }

    /**
     * Returns null when the load is cancelled, fails, finds the file stale, finds no file, or hits
     * an I/O error. Cancellation leaves the status unchanged; loader failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) return playlist;

        try {
            // The time is taken before the load, so the time the load itself takes does not count
            // toward the file's age.
            long currentTime = System.currentTimeMillis();

            playlistStore.load(this, filename);

            if (playlistStore.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            // On cancellation the status stays at LOADING, and onHandleIntent's cancel check then
            // reports CANCELLED_LOADING.
            if (playlistStore.isCancelled() || playlistStore.isFailed()) return playlist;

            long fileAge = currentTime - playlistStore.lastModified;

            // A negative age, meaning a modification time later than now, also counts as stale.
            // Example: with a maximum of 86,400,000 ms and a file modified 25 hours earlier,
            // fileAge is 90,000,000, which is more than the maximum, so the status becomes STALE
            // and the method returns null before readPlaylist is called.
            if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = playlistStore.readPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            playlist = null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            playlist = null;
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, such as a save requested before any load, is reported as ERROR_SAVING,
        // the same as a missing or empty filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The store is replaced with a loader that wraps the playlist, so onDestroy's SAVING check
        // protects this object while it writes.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) return;

        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent msg = new Intent();
            msg.setAction(BCAST_PLAYLIST_SAVED);
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            msg.putExtra(EXTENDED_DATA_FILENAME, filename);
            broadcaster.sendBroadcast(msg);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastError(String filename, String oldplaylistid) {
        Intent msg = new Intent();
        msg.setAction(BCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast carries the current status name, so receivers can tell, for
        // example, CANCELLED_LOADING apart from ERROR_SAVING. The filename and id are added only
        // when they are non-null.
        msg.putExtra(EXTENDED_DATA_STATUS, status.name());
        if (filename != null) {
            msg.putExtra(EXTENDED_DATA_FILENAME, filename);
        }
        if (oldplaylistid != null) {
            msg.putExtra(EXTENDED_DATA_PLAYLIST_ID, oldplaylistid);
        }
        broadcaster.sendBroadcast(msg);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first, so broadcastError, called right after, reads the new status.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit writes synchronously, so readStatus in another component sees the value
                // once this method returns.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(Context parent) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = parent.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                // The stored name goes through valueOf, so it has to match a PlaylistStatus
                // constant. With no stored value, the method returns UNKNOWN.
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, ctx, Audio297296_PlaylistManager.class);
        intent.putExtra(EXTENDED_DATA_FILENAME, filename);
        // A maximum age of 0 turns off the stale check in loadPlaylist, so a file of any age is
        // loaded.
        intent.putExtra(EXTENDED_DATA_MAX_AGE, 0L);

        return intent;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(Context parent) {
        return readStatus(parent) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(Context parent) {
        PlaylistStatus status = readStatus(parent);
        // Expanding counts as loading here, so callers waiting for a load also wait for an expand
        // to finish.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(Context parent) {
        PlaylistStatus status = readStatus(parent);
        // Expanding also counts as saving, since an expand can end with a save when
        // SAVE_AFTER_EXPANDING is set.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
