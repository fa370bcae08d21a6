/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, chosen by the intent's action string. Each step writes a PlaylistStatus both to a
 * volatile field and to SharedPreferences, so the static readers can answer from any context even
 * when no instance is running. Results go out as local broadcasts, and a loaded or expanded
 * playlist is kept in a static field shared by every instance. CANCEL is handled in onStartCommand
 * on the main thread, which sets flags and task states that the worker checks after each long
 * step.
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

public class Audio297299_PlaylistManager extends IntentService {
	/**
	 * Mirror of the persisted status; broadcastError and onDestroy read it, so setStatus must keep
	 * it in step with the stored value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; once set it stays true for this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields rather than locals so onStartCommand and onDestroy can mark the running
	 * loader or expander cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader ioTask;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only after a successful load or expand, and read by SAVE and EXPAND; being static, it
	 * outlives the service instance that set it.
	 */
	private static Playlist currentPlaylist;

	public Audio297299_PlaylistManager() {
		super("Audio297299_PlaylistManager");
	}

	/**
	 * Action and broadcast names share the prefix returned by getActionPrefix, while the EXTRA_
	 * names use a different prefix and do not match it.
	 */
	private static final String EXPAND = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297299.PlaylistManager.action.EXPAND";
	private static final String LOAD = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297299.PlaylistManager.action.LOAD";
	private static final String SAVE = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297299.PlaylistManager.action.SAVE";
	private static final String CANCEL = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297299.PlaylistManager.action.CANCEL";
	private static final String PLAYLIST_LOADED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297299.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297299.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297299.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_NOT_LOADED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297299.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Answers from the persisted status, so a stale value from a stopped service still counts.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean flag = false;
		PlaylistStatus playliststatus = readStatus(contextWrapper);
		if (playliststatus == PlaylistStatus.SAVING || 
				playliststatus == PlaylistStatus.EXPANDING)
			flag = true;
		return flag;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean flag = false;
		PlaylistStatus playliststatus = readStatus(contextWrapper);
		if (playliststatus == PlaylistStatus.LOADING || 
				playliststatus == PlaylistStatus.EXPANDING)
			flag = true;
		return flag;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent that lacks this
	 * extra gets a nonzero default instead.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				LOAD,
				null,
				context,
				Audio297299_PlaylistManager.class);
		intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra(
				"com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297299.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; a stored name that matches no constant would
	 * make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedpreferences = contextWrapper.getSharedPreferences(
				"com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297299.PlaylistManager", MODE_PRIVATE);
		if (sharedpreferences != null
				&& sharedpreferences.contains("STATUS"))
			playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString(
					"STATUS", playliststatus.name()));
		return playliststatus;
	}

	/**
	 * Returns null on cancel, failure, a stale file or an I/O error. Every null return except
	 * cancel also records why in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		ioTask = new Playlist.PlaylistLoader();
		if (ioTask != null) {
			try {
				long lastModifiedAge;
				// The time is taken before the load, so the time spent loading counts toward the
				// file's age.
				long startMillis = System.currentTimeMillis();
				ioTask.load(this, filename);
				if (ioTask.isCancelled())
					return playlist;
				if (ioTask.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Example: start at 10,000 and lastModified at 4,000 gives an age of 6,000, which
				// fails a max age of 5,000 and yields STALE.
				lastModifiedAge = startMillis - ioTask.lastModified;
				// a positive max age rejects files older than it (or dated in the future)
				if (maxAgeMillis > 0L && (lastModifiedAge < 0L || lastModifiedAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// Reached only after the cancel, failure and age checks pass, so a stale file is
				// never parsed.
				playlist = ioTask.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before onHandleIntent stores it in
				// currentPlaylist and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException filenotfoundexception) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioexception) {
				ioexception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING
	 * followed by an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			ioTask = new Playlist.PlaylistLoader(playlist);
			if (ioTask != null) {
				try {
					ioTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED);
					intent.addCategory("android.intent.category.DEFAULT");
					intent.putExtra(
							"com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(intent);
					// Returning here skips the shared error path below.
					return;
				} catch (IOException ioexception) {
					ioexception.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so once this returns, readStatus called from another
	 * component sees the new value.
	 */
	private void setStatus(PlaylistStatus playliststatus) {
		status = playliststatus;
		SharedPreferences sharedpreferences = getSharedPreferences(
				"com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297299.PlaylistManager", MODE_PRIVATE);
		if (sharedpreferences != null) {
			android.content.SharedPreferences.Editor editor = sharedpreferences
					.edit();
			if (editor != null) {
				editor.putString("STATUS", playliststatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure or cancellation
	 * happened; the filename and id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(
				EXTRA_STATUS,
				status.name());
		if (filename != null)
			intent.putExtra(
					EXTRA_FILENAME,
					filename);
		if (playlistId != null)
			intent.putExtra(
					EXTRA_PLAYLIST_ID,
					playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService calls onCreate before any intent is handled, so broadcastManager is ready
		// for every path in onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so destroying the service does not mark a running
		// save as cancelled.
		if (status != PlaylistStatus.SAVING
				&& ioTask != null
				&& (ioTask.isRunning() || ioTask.isPending()))
			ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so an empty name moves from
				// LOADING straight to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, because loadPlaylist returns null
					// on cancel without setting a status; this branch supplies CANCELLED_LOADING.
					if (cancelled
							|| (ioTask != null && ioTask.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(
								filename,
								null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(PLAYLIST_LOADED);
							loadedIntent.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = playlist;
							loadedIntent.putExtra(
									"com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME",
									filename);
							loadedIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// The status set inside loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
						// is sent, so receivers learn why the load returned null.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory("android.intent.category.DEFAULT");
						notLoadedIntent.putExtra(
								EXTRA_STATUS,
								status.name());
						notLoadedIntent.putExtra(
								"com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME",
								filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (EXPAND.equals(action)) {
				String playlistId = null;
				// EXPAND works on currentPlaylist; with none loaded it goes straight to
				// ERROR_EXPANDING with a null id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist clonedPlaylist = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFileName = intent
							.getStringExtra(EXTRA_FILENAME);
					// Saving after the expand needs both the flag and a filename other than the
					// empty string.
					boolean saveAfterExpanding = !"".equals(saveFileName)
							&& intent
							.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false);
					// A cancel that arrived before this point stops the expand before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descriptionsResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);
								// The expander takes the folder and the expand, shuffle and repeat
								// modes from the current playlist, so the built copy keeps them.
								Playlist.PlaylistExpander playlistexpander = expander;
								playlistexpander.path = currentPlaylist.folder;
								playlistexpander.expandMode = currentPlaylist.expandMode;
								playlistexpander.shuffleMode = currentPlaylist.shuffleMode;
								playlistexpander.repeatMode = currentPlaylist.repeatMode;
								Playlist.PlaylistExpander builder = expander.expand(files, titles,
										descriptions, trackTypes);
								// The build yields a new playlist; currentPlaylist is left
								// unchanged until the success branch below.
								clonedPlaylist = builder.build();
							}
						}
					}
					// Cancellation takes priority over a playlist that was built anyway.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (clonedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist from before the expand, because
						// currentPlaylist is replaced only afterward.
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (clonedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED);
							expandedIntent.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = clonedPlaylist;
							expandedIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									clonedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving runs on the same worker thread after the broadcast, so the status
						// goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(clonedPlaylist, saveFileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// When no playlist has been loaded, currentPlaylist is null and savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(
						currentPlaylist,
						intent
								.getStringExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME"));
			} else if (CANCEL.equals(action))
				; // cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL.equals(action)) {
				cancelled = true;
				if (ioTask != null)
					ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service also runs onDestroy, which cancels any expander that is
				// still active.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, where onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
