/*
 * IntentService that loads, expands and saves one playlist on its worker thread, reporting each
 * outcome through local broadcasts and recording its progress as a PlaylistStatus name in private
 * shared preferences. onHandleIntent dispatches on the intent action: loadPlaylist and
 * savePlaylist drive a Playlist.PlaylistLoader, and the expand branch builds a new playlist from
 * four string-array resources with a Playlist.PlaylistExpander. The loaded or expanded result is
 * kept in the static _playlist, which the expand and save actions read, so a load or
 * setCurrentPlaylist must come first. Cancel requests arrive through onStartCommand on the main
 * thread and reach the worker through volatile fields.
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

public class Audio297304_PlaylistManager extends IntentService
{
	// actions
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";	
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Broadcast actions are sent with LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";	
	 
	// Extras	
	private static final String EXTRA_FILENAME = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID  = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.MAX_AGE_MILLISECS";			
	private static final String EXTRA_STATUS = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.STATUS";
	
	/**
	 * The action prefix minus its trailing dot, used as the preferences file name shared by
	 * setStatus and readStatus.
	 */
	private static final String SHARED_PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Written on the worker thread and read from the main thread in onStartCommand and onDestroy,
	 * hence volatile; savePlaylist also replaces it, so a cancel during a save reaches the saving
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader loader;  // playlist loader
	private volatile Playlist.PlaylistExpander expander;  // playlist expander
	private volatile boolean cancelled;
	/**
	 * Static, so the current playlist outlives this service instance and is reachable through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist _playlist;  // the current playlist
	
	private LocalBroadcastManager broadcastManager;
	
	// status, also kept in shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	

	// factory for creating a load intent
	static Intent createLoadIntent(Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio297304_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero switches off the age check in loadPlaylist, while a load intent lacking this extra
		// gets the 86400000 ms (24 hour) default read in onHandleIntent.
		long defaultMillisecs = 0;  // never
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, defaultMillisecs);		
		return intent;
	}
	
	
	public Audio297304_PlaylistManager()
	{
		super("Audio297304_PlaylistManager");
	}
	
	
	
	// =============
	// Service methods 
	// =============
		
	
	@Override
	public void onCreate()
	{
		super.onCreate();	
		broadcastManager = LocalBroadcastManager.getInstance(this);	
	}
	
	@Override
	public void onDestroy()
	{	
		// While a save is running the loader is not marked cancelled, so the save is left to
		// complete; an expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{	
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{			
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{ 
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: with the default 86400000, a file last modified two days ago is
				// rejected as STALE by loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				// Status is set before broadcastError because the error intent carries the current
				// status name.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Any cancel seen after the load wins, even if a playlist was read, and _playlist
				// is then left unchanged.
				if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}			
				else if (playlist == null)
				{
					// The status extra tells receivers why nothing was loaded: NOT_FOUND, STALE or
					// ERROR_LOADING as set inside loadPlaylist.
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
					// add extras
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);	
				}
				else
				{			
					// playlist not null
					if (playlist != null)
					{
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Published before broadcasting so a receiver calling getCurrentPlaylist
						// sees the new playlist.
						_playlist = playlist;
						// add extras
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);					
					}		
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
						
				// previous playlist will be the current one
				Playlist previousPlaylist = _playlist;
				// Expanding needs a current playlist from an earlier load or setCurrentPlaylist.
				if (previousPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = previousPlaylist.id;
					
				final int expansionFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int expansionTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int expansionDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int expansionTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
								
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so saveAfterExpanding can be true and
				// savePlaylist then reports ERROR_SAVING; an empty filename turns saving off.
				final boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);  //  save immediately after expanding?
					
				Playlist expandedPlaylist = null;
				
				// expand the playlist
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, previousPlaylist.id);
					return;
				}
				else if (previousPlaylist != null)
				{ 
					Resources resources = getResources();
					if (resources != null)
					{	
						// create a PlaylistExpander to expand the playlist
						expander = new Playlist.PlaylistExpander(previousPlaylist.id, previousPlaylist.name);
						if (expander != null)
						{
							// All four ids must name string-array resources; an absent extra reads
							// as 0, which getStringArray cannot resolve.
							String[] files = resources.getStringArray(expansionFilesResId);
							String[] titles = resources.getStringArray(expansionTitlesResId);
							String[] descriptions = resources.getStringArray(expansionDescriptionsResId);
							String[] trackTypes = resources.getStringArray(expansionTrackTypesResId);
							// carry the folder and modes over from the previous playlist
							expander.path = previousPlaylist.folder;
							expander.expandMode = previousPlaylist.expandMode;
							expander.shuffleMode = previousPlaylist.shuffleMode;
							expander.repeatMode = previousPlaylist.repeatMode;
							expandedPlaylist = (expander.expand(files, titles, descriptions, trackTypes)).build();							
						}
					}
				}
				
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{		
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the playlist as it was before expansion; _playlist
						// is replaced only afterwards.
						AudioService.onPlaylistExpanded(previousPlaylist);
						
						if (expandedPlaylist != null)
						{					
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							_playlist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);	
							broadcastManager.sendBroadcast(expandedIntent);					
						}
						
						// should we save the playlist?
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}	
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = _playlist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
				
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so it can stop a load or
			// expansion already running on the worker.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null) 
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The super call queues the intent for onHandleIntent, including cancel intents.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	// =============
	// Helper methods
	// =============	
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);		
		// EXPANDING counts as loading because the expand step builds a new current playlist.
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);	
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);		
		// EXPANDING also counts as saving, since an expand intent may save right after expanding.
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);	
	}
	

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);		
		return (status == PlaylistStatus.EXPANDING);	
	}
	
	static Playlist getCurrentPlaylist()
	{
		return _playlist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		_playlist = playlist;
	}
	
	// get the action prefix string
	public static String getActionPrefix()
	{
		return "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297304.PlaylistManager.";
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist result = null;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		loader = new Playlist.PlaylistLoader();	
		if (loader != null)
		{
			try
			{
				// see where we are in time
				final long now = System.currentTimeMillis();
			
				// The local status variable only feeds the catch paths; the field is changed
				// solely through setStatus.
				loader.load(Audio297304_PlaylistManager.this, filename);
				// A cancelled or failed load returns null; a failed one sets ERROR_LOADING first.
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed())
					return null;
				
				// get age of file
				final long fileAge = now - loader.lastModified;
				// fileAge below zero means a modification time later than now, which is also
				// treated as stale; example: maxAge 3600000 and a file 7200000 ms old gives STALE.
				if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// Only reached for a fresh, uncancelled, successful load; AudioService is told
				// before onHandleIntent publishes the result.
				result = loader.readPlaylist(this);
				status = PlaylistStatus.FRESH;
				setStatus(status);
				AudioService.onPlaylistLoaded(result);
				return result;
			}
			catch (FileNotFoundException e)
			{					
				status = PlaylistStatus.NOT_FOUND;
			}	
			catch (IOException e)
			{					
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Both exceptions end here and return null, so onHandleIntent broadcasts
			// PLAYLIST_NOT_LOADED with this status.
			setStatus(status);
		}
		
		return result;
	}

	private void savePlaylist(Playlist playlist, final String filename)
	{	
		// Null playlist, null filename or empty filename all end as ERROR_SAVING with an error
		// broadcast and no write.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent savedIntent = new Intent();
			savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);	
			savedIntent.putExtra(EXTRA_FILENAME, filename);	
			broadcastManager.sendBroadcast(savedIntent);	
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = null;
		sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS))
		{
			// Works because setStatus stores status.name(); a stored string that is not a constant
			// name makes valueOf throw IllegalArgumentException.
			result =  PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	private void setStatus(PlaylistStatus status)
	{
		// The field is set before persisting so broadcastError, which reads this field, reports
		// the new value.
		this.status = status;
		
		SharedPreferences sharedPreferences = null;
		sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences == null)
			return;

		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor != null)
		{
			editor.putString(PREF_STATUS, status.name());
			// commit writes synchronously, so a readStatus call made after setStatus returns sees
			// this value.
			editor.commit();
		}
	}
	
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
		// add extras
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);					
	}
	
}
