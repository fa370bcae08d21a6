/*
 * Runs playlist work (loading from a file, expanding from string-array resources, and saving) one
 * intent at a time on the IntentService worker thread, and reports each outcome through local
 * broadcasts. Each step records a PlaylistStatus both in a field and in private SharedPreferences,
 * so the static readStatus helpers can answer from other components without binding to the
 * service. The loaded or expanded playlist is held in a static field that EXPAND and SAVE read, so
 * a LOAD or setCurrentPlaylist must come before them. CANCEL is intercepted in onStartCommand on
 * the main thread and flags the loader or expander the worker is running.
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

public class Audio333230_PlaylistManager extends IntentService{
	/**
	 * Mirrors the last status set here; broadcast extras report it, and onDestroy reads it so that
	 * a save in progress is not cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//CANCEL - finish loading/saving/expanding as soon as state allows
	private volatile boolean cancelled;
	
	/**
	 * Loader of the current load or save; each loadPlaylist and savePlaylist call replaces it, and
	 * onStartCommand and onDestroy reach it from the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
    /**
     * Expander from the last EXPAND; if it reports cancelled, a later LOAD's outcome also becomes
     * CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistExpander expander;
	
	//BROADCAST INTENTS - for final results
	private LocalBroadcastManager broadcaster;

	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty; shared by the static accessors and the EXPAND and SAVE branches.
	 */
	private static Playlist currentPlaylist;
	
	/* Constructor */
	public Audio333230_PlaylistManager() {
		super("Audio333230_PlaylistManager");
	}

	
	/* Static methods - utility methods for users of the service */
	static private final String ACTION_PREFIX =
		"com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio333230.PlaylistManager.";

	// Extras use a prefix without the "Audio333230." part
	static private final String EXTRA_PREFIX =
		"com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.";

	/**
	 * Status is kept under the key STATUS in this preference file; setStatus writes it and
	 * readStatus reads it.
	 */
	static private final String PREFERENCES_NAME =
		"com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio333230.PlaylistManager";

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Sets max age 0, which loadPlaylist treats as no age limit, so a stored playlist is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent playlistManagerIntent = new Intent(ACTION_PREFIX + "action.LOAD", null,
				context, Audio333230_PlaylistManager.class);
		playlistManagerIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		playlistManagerIntent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
		return playlistManagerIntent;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns UNKNOWN when the preference file has no STATUS entry yet, for example before any
	 * intent has been handled.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE); //get
		if ((sp != null) && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	
	/* Service lifecycle */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A load is cancelled only when the status is not SAVING, because during a save the loader
	 * field holds the saving loader; a running expansion is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
        // Do not cancel a saving operation.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) &&
		        (loader.isPending() ||
		         loader.isRunning())) {
				// cancel LOADING OR UPDATING
		        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) &&
		    (expander.isPending() || 
		     expander.isRunning())) {
		    	// cancel expanding
		        expander.cancel();
		}
 
		super.onDestroy();
	}
	
	
	/* Service Broadcast Intents - ACTION_PREFIX.broadcast.xxx */
	private void broadcastError(String filename, String playlistId) {
		// Error broadcast shared by all three actions; receivers tell the cause from the STATUS
		// extra, which carries the status set just before the call, and filename and playlist id
		// are added only when non-null.
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}    	
		broadcaster.sendBroadcast(intent);
	}
	
	
	/* Service Async Intents - ACTION_PREFIX.action.xxx */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {

		    final String action = intent.getAction();
		    
		    if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
		    	// Status becomes LOADING before the filename is checked, so a missing filename
		    	// still passes through LOADING to ERROR_LOADING.
		    	setStatus(PlaylistStatus.LOADING);		    	
	            final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// With no max-age extra, playlists older than 86,400,000 ms (24 hours) are
				// rejected as STALE; createLoadIntent sends 0 instead.
				final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
						86400000L);

	            if ((filename != null) && !"".equals(filename)) {
		            Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
					// Cancellation is checked before the result, so a playlist returned by a
					// cancelled load is dropped and CANCELLED_LOADING is broadcast.
					if (cancelled || 
							((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled()) ) {
			        	setStatus(PlaylistStatus.CANCELLED_LOADING);
			        	broadcastError(filename, null);
			        } else if (playlist != null) {
			        	// SUCCEEDED
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio333230_PlaylistManager.setCurrentPlaylist(playlist);
			            loadedIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
			            loadedIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(loadedIntent); 
					} else {
	        			// A null playlist without cancellation comes from loadPlaylist paths such
	        			// as STALE, NOT_FOUND or ERROR_LOADING; the status extra tells which.
	        			Intent failedIntent = new Intent();
	        			failedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
	        			failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			failedIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
	        			failedIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
	        			broadcaster.sendBroadcast(failedIntent);
					}
		        } else {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(filename, null);
		        }
		    	
		    } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	// Expansion works from the playlist left by an earlier LOAD or EXPAND; with none,
		    	// ERROR_EXPANDING is broadcast with no ids.
		    	final Playlist playlist = currentPlaylist;
		    	if (playlist != null) {
		    		final String playlistId = playlist.id;
		            // All four array resource ids must be supplied; each defaults to 0, and the
		            // four arrays are passed together to expand.
		            final int filesResID =
	    					intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID",
	    					0); 
	                final int titlesResID =
	                		intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID",
	                		0); 
	                final int descriptionsResID =
	                		intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
	                		0); 
	                final int trackTypesResID =
	                		intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
	                		0); 

	                final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"); 

			    	boolean saveAfterExpanding = false;
		    		// An empty filename turns off saving after expansion; a null filename does
		    		// not, and savePlaylist then reports ERROR_SAVING.
		    		if (!"".equals(filename)) {
		    			saveAfterExpanding = intent.getBooleanExtra(
		    					EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
		    		}

			    	Playlist expandedPlaylist = null;
			    	// A CANCEL that arrived before this intent ran stops the expansion before any
			    	// resources are read.
			    	if (cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlist.id);	
		        		return;
			    	} else {
			    		Resources res = getResources();
		    			if (res != null) {
		    				expander = new Playlist.PlaylistExpander(
	    						playlist.id, playlist.name);
			    			if (expander != null) {
		                        String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								expander.path =
										playlist.folder;
								expander.expandMode =
										playlist.expandMode;
								expander.shuffleMode =
										playlist.shuffleMode;
								expander.repeatMode =
										playlist.repeatMode;
			            		expandedPlaylist = expander
			            				.expand(files, titles, descriptions, trackTypes)
			        					.build();
			    			}
		    			}
			    	}
			    	// A cancel from the main thread during expand is detected here after expand
			    	// returns and overrides any result it built.
			    	if ((expander != null) && expander.isCancelled()) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlistId);	
			    	} else {
				    	if (expandedPlaylist != null) {
				    		// The static playlist is replaced by the expanded one before the
				    		// broadcast, so receivers of PLAYLIST_EXPANDED can fetch it with
				    		// getCurrentPlaylist.
				    		setStatus(PlaylistStatus.EXPANDED);
				    		AudioService.onPlaylistExpanded(playlist);
				    		if (expandedPlaylist != null) {
				        		Intent expandedIntent = new Intent();
				        		expandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
				        		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio333230_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
								expandedIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID",
										expandedPlaylist.id);
								broadcaster.sendBroadcast(expandedIntent);
				    		}
				    		// Saving runs on this same worker thread, so the status moves from
				    		// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
				    		if (saveAfterExpanding) {
				    			savePlaylist(expandedPlaylist, filename);
				    		}
				    	} else {
				    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			        		broadcastError(null, playlistId);		    		
				    	}
			    	}
		    	} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
		    	}
			    		
		    } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
		    	setStatus(PlaylistStatus.SAVING);
	            final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
	    		// Saves whatever playlist is current; a null playlist or an empty filename ends in
	    		// ERROR_SAVING.
	    		savePlaylist(currentPlaylist, filename);
		    }
		    // CANCEL is handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while a long
	 * load or expand is still running on the worker thread. The CANCEL intent is still handed to
	 * the superclass and queued, where onHandleIntent matches no action.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
		    final String action = intent.getAction();
		    
		    //CANCEL - finish loading/saving/expanding as soon as state allows
		    if ((ACTION_PREFIX + "action.CANCEL").equals(action))
		    {
		    	cancelled = true;

		    	if (loader != null) {
		    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
		    	if (expander != null) {
		    		expander.cancel();
		    	}
	    		
				// stopSelf ends the service, and onDestroy then repeats the cancellation for any
				// loader or expander still running.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
	
	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file
	 * passes the age check; other paths return null after setting a status, except a cancelled
	 * loader that did not fail, which leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {

		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader currentLoader = loader;
		if (currentLoader != null) {
			
			try {
				// Age is measured from when loading began, not from when it finished.
				long loadingStartTime = System.currentTimeMillis();

				loader.load(this, filename);
				if (!(loader.isCancelled() ||
					  loader.isFailed())) {
					// Reject playlists older than maxAgeInMillisecs, or with a timestamp in the future
					long ageInMilliseconds = loadingStartTime - loader.lastModified;
					// Example with maxAge 1,000: lastModified 9,000 and start 10,500 give age
					// 1,500, which is STALE; lastModified 11,000 gives age -500, also STALE; a
					// maxAge of 0 skips both checks.
					if ((maxAgeInMillisecs > 0) &&
						((ageInMilliseconds < 0) ||
								(ageInMilliseconds >
								maxAgeInMillisecs))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					loadedPlaylist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is told of the new playlist before the caller broadcasts
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(loadedPlaylist);

				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException fe) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return loadedPlaylist;
	}
	
	/**
	 * commit writes synchronously, so readStatus sees the new status by the time the following
	 * broadcast goes out.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		// Store the status in SharedPreferences, replacing the previous value if it exists. 
		final SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE); //get
		if (sp != null) {
			final SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", newStatus.name());
				spe.commit();
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {

	if ((playlist != null) && (filename != null) && !("".equals(filename))) {

		setStatus(PlaylistStatus.SAVING);

		// Saving reuses the loader field, so while the status is SAVING, onDestroy does not cancel
		// it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// notify listeners that the playlist was saved
			Intent savedIntent = new Intent();
			savedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    savedIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
			broadcaster.sendBroadcast(savedIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	} else {
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
}
