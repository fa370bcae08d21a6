/*
 * Runs playlist loading, expansion from string-array resources, and saving on an IntentService
 * worker thread, one intent at a time, chosen by the intent's action. Each step records its
 * progress with setStatus, which updates a volatile field and also commits it to
 * SharedPreferences, so static helpers such as readStatus can report it without a service
 * instance. Results go out as local broadcasts carrying FILENAME, PLAYLIST_ID or STATUS extras.
 * The playlist being worked on lives in a static field: a load or expansion replaces it, and
 * expand and save read it, so a load must set it before either can work. Cancel intents are acted
 * on in onStartCommand before they are queued.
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

public class Audio297305_PlaylistManager extends IntentService {
	/**
	 * Actions are built from the preferences name plus a dot, so LOAD_ACTION ends in
	 * "PlaylistManager.action.LOAD"; the extras keys below are literal strings and don't use this
	 * prefix.
	 */
	public static String getActionPrefix() {
		return getPreferencesName() + ".";
	}
	
	/**
	 * Static, so it is shared by every instance and by the static getters, and it stays set after
	 * the service is destroyed for as long as the process lives.
	 */
	static private Playlist currentPlaylist;
	
	/**
	 * Names the SharedPreferences file that holds the "STATUS" key; setStatus writes it and
	 * readStatus reads it, so both must use this same name.
	 */
	static private String getPreferencesName() {
		return ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297305.PlaylistManager");
	}
			
    /**
     * Volatile because onHandleIntent assigns them on the worker thread while onStartCommand and
     * onDestroy read them on the main thread to cancel; each keeps the latest loader or expander
     * and is never reset to null here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Broadcast actions go through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    public static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR = getActionPrefix() + "broadcast.ERROR";

    public static final String STATUS = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.STATUS";
    public static final String FILENAME = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME";
    public static final String PLAYLIST_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Age limit for a loaded file; 0 turns the staleness check off, and an intent without this
     * extra gets 24 hours.
     */
    private static final String MAX_AGE_MILLISECS = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String SAVE_AFTER_EXPANDING = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String FILES_RES_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILES_RES_ID";
    static final String TITLES_RES_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";
    public static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";
    static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
    static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";
    						
    /**
     * Holds the last status passed to setStatus; broadcastError and the NOT_LOADED broadcast copy
     * its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent and never cleared, so every later load or expand handled by this
     * same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate, which runs before any intent is handled, so the broadcast helpers can rely
     * on it.
     */
    private LocalBroadcastManager localBroadcastManager;
    
	public Audio297305_PlaylistManager() {		
		// The name passed to IntentService names its worker thread.
		super("Audio297305_PlaylistManager");
	}
	
	/**
	 * Builds an explicit intent for this service; MAX_AGE 0 makes loadPlaylist accept the file
	 * however old it is, whereas an intent lacking the extra would get the 24-hour default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(LOAD_ACTION, null/*uri*/, context, Audio297305_PlaylistManager.class);
        loadIntent.putExtra(FILENAME, filename);
        loadIntent.putExtra(MAX_AGE_MILLISECS, 0L);
        
        return (loadIntent);
	}
	
    /**
     * Returns null when the load is cancelled, fails, is stale, the file is missing, or an
     * IOException occurs. On cancel the status is not changed here; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
    	Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // now is taken before load, so the time spent loading doesn't count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()) {
                    // Done. User cancelled.
                } else {
                    if (loader.isFailed()) {
                        // Done.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    } else {
                        // Example: with maxAgeInMillis 86,400,000 (24 h), a file modified 25 h ago
                        // gives age 90,000,000, which is STALE; a lastModified later than now
                        // gives a negative age, also STALE. With maxAgeInMillis 0 neither test
                        // applies.
                        long age = now - loader.lastModified;
                        if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
                        	setStatus(PlaylistStatus.STALE);
                            // Nothing to do. Done.
                        } else {
                        	playlist = loader.readPlaylist(this);
                        	setStatus(PlaylistStatus.FRESH);
                            // AudioService hears of the playlist here, before onHandleIntent makes
                            // it current and broadcasts PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
            	// A missing file gets its own status so NOT_LOADED receivers can tell it apart
            	// from a read error.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return (playlist);
    }
	
    /**
     * Static so callers without a service instance can query progress; it reads the committed
     * preference, not the instance field, and returns UNKNOWN when nothing is stored. The stored
     * string goes through Enum.valueOf, which throws IllegalArgumentException for a name that is
     * not a PlaylistStatus constant; setStatus only stores name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(getPreferencesName(), MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
    
    /**
     * EXPANDING is included here and in isSavingOrExpanding, because an expansion with
     * SAVE_AFTER_EXPANDING goes on to save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
    	return (currentPlaylist);
    }
    
    static void setCurrentPlaylist(Playlist initialPlaylist) {
    	currentPlaylist = initialPlaylist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // error starts true, so a null playlist or a null or empty filename skips the save and
        // falls through to ERROR_SAVING plus an ERROR broadcast; it is cleared once the inputs
        // pass and set again if save throws IOException.
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            error = false;
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // PLAYLIST_SAVED is sent only after save returns and SAVED has been committed.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        if (error) {
        	// broadcastError reads the status field, so ERROR_SAVING must be set first; a null
        	// filename just leaves FILENAME out of the broadcast.
        	setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null/*playlistId*/);
        }
    }

    /**
     * The field is updated before the preferences, so broadcastError sees the new value even
     * without an editor; commit() writes synchronously on the calling thread, so a readStatus
     * right after sees it too.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(getPreferencesName(), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name()).commit();
            }
        }
    }

    /**
     * Every ERROR broadcast carries STATUS, and carries FILENAME or PLAYLIST_ID only when
     * non-null; callers must set the status first, because its current name is what gets sent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If saving a playlist, we must let it proceed to completion
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // LOADING is committed before any check, so isLoadingOrExpanding reports it for
                // the whole attempt, including the empty-filename case that ends in ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // 24 × 60 × 60000 = 86,400,000 ms; this default applies only when the extra is
                // absent, since createLoadIntent always sets 0.
                final long maxAgeInMillis = intent.getLongExtra(MAX_AGE_MILLISECS, (long)(24 /*hrs/day*/ * 60 /*mins/hr*/ * 60000 /*millisecs/min*/));
                if (filename != null && !"".equals(filename)) {
                	Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                    // A cancel can show up through the flag, the loader, or an expander left from
                    // an earlier expansion; any of them turns this load into CANCELLED_LOADING
                    // with an ERROR broadcast, even when loadPlaylist returned a playlist.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist == null) {
                            // STATUS carries whatever loadPlaylist left, such as NOT_FOUND, STALE
                            // or ERROR_LOADING, so receivers can tell why the load failed.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(STATUS, status.name());
                            broadcastIntent.putExtra(FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
	                        	if (playlist != null) {
	                        	// Playlist load completed without errors
	                            Intent broadcastIntent = new Intent();
	                            broadcastIntent.setAction(PLAYLIST_LOADED);
	                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                            // The loaded playlist becomes the static current playlist before
	                            // the broadcast, so a receiver that calls getCurrentPlaylist sees
	                            // it.
	                            setCurrentPlaylist(playlist);
	                            broadcastIntent.putExtra(FILENAME, filename);
	                            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
	                            localBroadcastManager.sendBroadcast(broadcastIntent);
	                        }
	                            
                        }
						return;
                    } else {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null/*playlistId*/);
                    }
                } else {
					// A null or empty filename skips loading altogether.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null/*playlistId*/);
	                }
            } else if (EXPAND_ACTION.equals(action)) {
            	// EXPANDING is committed even when there is no current playlist; that case ends at
            	// ERROR_EXPANDING.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    Playlist playlist = null;
                    boolean saveAfterExpanding = false;
                    // All four array ids must be supplied: the default 0 is not a valid resource
                    // id, so getStringArray would throw Resources.NotFoundException.
                    int filesResourceId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // A null filename passes this test, so SAVE_AFTER_EXPANDING is still read;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel received before expansion starts ends here, without building an
                    // expander.
                    if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, currentPlaylist.id);
                    	return;
                    } else {
	                    if (currentPlaylist != null) {
	                        Resources resources = this.getResources();
	                        if (resources != null) {
	                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
	                            if (expander != null) {
	                                String[] playlistTracks = resources.getStringArray(filesResourceId);
	                                String[] playlistTitles = resources.getStringArray(titlesResourceId);
	                                String[] playlistDescriptions = resources.getStringArray(descriptionsResourceId);
	                                String[] playlistTrackTypes = resources.getStringArray(trackTypesResourceId);
	                                // The new playlist keeps the current one's folder and its
	                                // expand, shuffle and repeat modes.
	                                expander.path = currentPlaylist.folder;
	                                expander.expandMode = currentPlaylist.expandMode;
	                                expander.shuffleMode = currentPlaylist.shuffleMode;
	                                expander.repeatMode = currentPlaylist.repeatMode;
	                                Playlist newPlaylist = expander.expand(playlistTracks, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
	                                // If the user cancels while expanding, the expander may still return a playlist.
	                                playlist = newPlaylist;
	                            }
	                        }
	                    }                    
                    }

                    // An expander cancellation takes precedence over a returned playlist, so any
                    // playlist it returned is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the playlist captured before expansion, because
                        // setCurrentPlaylist below has not run yet.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving comes after the broadcast, moving the status from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) savePlaylist(playlist, filename);
                    } else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistId);
                    }
                } else {
                	// With no current playlist, the ERROR broadcast carries only STATUS.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
            	// SAVING is set here so it is visible even when savePlaylist rejects its inputs
            	// and goes straight to ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = getCurrentPlaylist();
            	String filename = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // We were already cancelled on intake by onStartCommand(...)
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
     * can reach a loader or expander already busy in onHandleIntent. stopSelf() then ends the
     * service, and onDestroy repeats the cancellation. The cancel intent is still passed on and
     * queued, and its onHandleIntent branch does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
