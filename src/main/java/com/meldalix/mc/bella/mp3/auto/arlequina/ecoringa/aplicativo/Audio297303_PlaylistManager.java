/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in shared preferences, so the static is* helpers can query progress from other
 * components through readStatus. The playlist being worked on lives in a static field: a
 * successful load or expand replaces it, and ACTION_EXPAND and ACTION_SAVE operate on whatever it
 * holds. Cancellation arrives through onStartCommand on the main thread, which flags the running
 * loader or expander while onHandleIntent is still busy.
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

public class Audio297303_PlaylistManager extends IntentService
{
    /**
     * Every ACTION_ and BROADCAST_ string below starts with this prefix, but the EXTRA_ keys do
     * not, so a prefix match picks out only actions and broadcasts.
     */
    private static final String ACTION_PREFIX = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297303.PlaylistManager.";
    public static final String ACTION_LOAD = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297303.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297303.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297303.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297303.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297303.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297303.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297303.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297303.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Max age used when a load intent carries no EXTRA_MAX_AGE_MILLISECS: 86,400,000 ms is 24
     * hours.
     */
    public static final long DEFAULT_MAX_AGE = 86400000L;
    /**
     * Preference file shared by setStatus (writer) and readStatus (reader).
     */
    private static final String SHARED_PREFS_KEY = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297303.PlaylistManager";
    private static final String PREFKEY_STATUS = "STATUS";
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist in the same process.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Passing 0 as the max age makes loadPlaylist skip its staleness test, which only runs when
     * the max age is greater than 0.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio297303_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // we want to bypass the age check
        return intent;
    }

    /**
     * Returns the last status that setStatus committed, possibly from an earlier run of the
     * service, or UNKNOWN when none has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus defaultPlaylistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFKEY_STATUS))
        {
            final String statusStr = prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(statusStr);
        }

        return defaultPlaylistStatus;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code seed the playlist that a later ACTION_EXPAND or ACTION_SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, so they reflect the last step recorded even after
     * the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * The string names the worker thread; the UNKNOWN status is set in memory only and is not
     * written to preferences.
     */
    public Audio297303_PlaylistManager()
    {
        super("Audio297303_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // All broadcasts go through this LocalBroadcastManager, so only receivers registered with
        // it inside this process receive them.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running loader is marked cancelled unless a save is under way, which lets a
        // save finish; an active expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING)
            if (loader != null)
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null)
            if (expander.isPending() || expander.isRunning())
                expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            Playlist playlist;
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is written before the filename is checked, so isLoadingOrExpanding
                // returns true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                // A null or empty filename skips loading and goes straight to the ERROR_LOADING
                // broadcast.
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // If loading was cancelled, report the cancellation instead of the
                    // result, even if loading actually succeeded.
                    if (cancelled || (loader !=null && loader.isCancelled()) || (expander !=null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadIntent = new Intent();
                            broadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so a receiver
                            // calling getCurrentPlaylist sees the new one.
                            setCurrentPlaylist(playlist);
                            broadIntent.putExtra(EXTRA_FILENAME, filename);
                            broadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadIntent);
                        }
                    }
                    else
                    {
                        Intent broadIntent = new Intent();
                        broadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        // A loader that failed without an exception also leaves ERROR_LOADING.
                        broadIntent.putExtra(EXTRA_STATUS, status.name());
                        broadIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expansion needs a current playlist from an earlier load or setCurrentPlaylist;
                // without one the request ends in the ERROR_EXPANDING branch with no filename or
                // id.
                setStatus(PlaylistStatus.EXPANDING);
                playlist = getCurrentPlaylist();
                if (playlist != null)
                {
                    Playlist expandedPlaylist = null;
                    final String playlistId = playlist.id;
                    // All four resource ids must be supplied: the default 0 is not a valid
                    // resource id, and Resources.getStringArray throws NotFoundException for an id
                    // it cannot resolve.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. For example, with the save flag true and
                    // no filename, savePlaylist receives null and reports ERROR_SAVING after the
                    // expansion succeeds.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // If we've been cancelled, report the cancellation instead of expanding.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // The return skips the result handling below, so no expanded broadcast
                        // follows.
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while expand is running.
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                                                     playlist.name);

                            if (expander != null)
                            {
                                String[] tracks = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander takes its folder and play modes from the current
                                // playlist, so the expanded result keeps them.
                                expander.path = playlist.folder;
                                expander.expandMode = playlist.expandMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expandedPlaylist = expander.expand(tracks, titles,
                                                                   descriptions,
                                                                   trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancel during expand reports
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (expander!=null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null)
                        {
                            Intent broadIntent = new Intent();
                            broadIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadIntent);
                        }
                        // Saving starts only after the expanded broadcast and the playlist swap,
                        // moving the status through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again itself; a null current playlist or empty filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                // stopSelf asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the load neither fails nor is cancelled and the file is fresh
     * enough; otherwise it returns null and leaves a status for the caller to report. Example:
     * with a max age of 86,400,000 and a file last modified two days before, millisecsOld is
     * 172,800,000, which exceeds the max age, so the status becomes STALE. A modification time in
     * the future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before load, so the age measures from when the request started
                // rather than after the read.
                long unixTimeMillisecsNow = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load matches neither branch, so the status stays LOADING and the
                // function returns null; onHandleIntent then sees loader.isCancelled and reports
                // the cancellation.
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    long millisecsOld = unixTimeMillisecsNow - loader.lastModified;
                    if (maxAgeMillisecs > 0 &&
                            ((millisecsOld < 0) ||
                                    (millisecsOld > maxAgeMillisecs)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before onHandleIntent broadcasts
                        // it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException ex)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Replaces the loader field with one wrapping the playlist, so onDestroy, which skips the
     * loader while the status is SAVING, leaves the save running. Success broadcasts and returns
     * early. Every other path falls through to ERROR_SAVING and an error broadcast: null playlist,
     * null or empty filename, or an IOException from save.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                    return;
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * The broadcast carries the current status name, so callers set the status first to say what
     * went wrong; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }


    /**
     * commit writes synchronously, so once this returns, readStatus in other components sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(PREFKEY_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }
}
