/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. LOAD reads a saved playlist into the static
 * current playlist. EXPAND builds a full playlist from four string-array resources and replaces
 * the current one. SAVE writes the current playlist out, so EXPAND and SAVE depend on an earlier
 * LOAD or setCurrentPlaylist. Each handler records its progress as a status in SharedPreferences,
 * which the static status checks read from other components. CANCEL is acted on in onStartCommand
 * on the main thread, setting flags that the worker checks once loading or expanding returns.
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

public class Audio297300_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate, so every broadcast below needs onCreate to have run first.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * In-memory copy of the last status; setStatus keeps it and the persisted value in step, and
	 * broadcastError reads it for its STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread. Only
	 * onStartCommand ever sets it and nothing clears it, so once set, every later LOAD or EXPAND
	 * handled by this instance ends cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Volatile because the worker thread replaces the loader while onStartCommand and onDestroy
	 * read it on the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio297300_PlaylistManager()
	{
		super ("Audio297300_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent for this service, carrying the file name.
	 */
	static Intent createLoadIntent(final Context context, final String fileName)
	{
		final Intent intent = new Intent ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297300.PlaylistManager.action.LOAD", null, context, Audio297300_PlaylistManager.class);
		intent.putExtra ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
		// onHandleIntent would default to 86400000 ms, which is 24 hours.
		intent.putExtra ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on any failure and sets STALE, NOT_FOUND or ERROR_LOADING. A cancelled
	 * loader returns null without touching the status, so it stays LOADING. The loop body
	 * always runs exactly once.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis)
	{
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) { while (true) {
			PlaylistStatus errorStatus=null;
			try
			{
				// The time is taken before load runs, so the age is measured from when loading
				// started, not when it finished.
				final long currentTimeMillis = System.currentTimeMillis();
				this.playlistLoader.load(this, fileName);
				if (this.playlistLoader.isCancelled()) break;
				final boolean failed=this.playlistLoader.isFailed();
				playlist = null;
				if (failed) { this.setStatus(PlaylistStatus.ERROR_LOADING); break; }
				// A positive maxAgeMillis rejects saved playlists older than that, or dated in the future
				final long age = currentTimeMillis - this.playlistLoader.lastModified;
				// For example, with maxAgeMillis 86400000 and a file last modified 90000000 ms
				// before loading began, age is 90000000, over the limit, so the result is STALE.
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
				{
					this.setStatus(PlaylistStatus.STALE);
					playlist = null;
					break;
				}
				// FRESH is stored before AudioService is told about the playlist, so the service
				// sees a finished status if it checks.
				playlist = this.playlistLoader.readPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				break;
			}
			catch (FileNotFoundException ex)
			{
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			this.setStatus(errorStatus);
			playlist = null;
			break;
		}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. setStatus writes the value with name(), which
	 * valueOf here reads back into the same constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297300.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains ("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf (sharedPreferences.getString ("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * Common start of this service's action and broadcast strings; the extra keys do not start
	 * with it.
	 */
	public static String getActionPrefix()
	{
		return "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297300.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist)
	{
		Audio297300_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty file name goes straight to ERROR_SAVING with an error
	 * broadcast, and so does an IOException from save. Only a successful save sends PLAYLIST_SAVED
	 * with the file name.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName)
	{
		while (true) {
			if (playlist != null && fileName != null && !"".equals (fileName)) {
				// While the status is SAVING, onDestroy leaves the loader running, so a save is
				// not cancelled when the service stops.
				setStatus (PlaylistStatus.SAVING);
				this.playlistLoader = new Playlist.PlaylistLoader (playlist);
				if (this.playlistLoader == null) {
					break;
				}
				try {
					this.playlistLoader.save (this, fileName);
					this.setStatus (PlaylistStatus.SAVED);
					final Intent intent = new Intent ();
					intent.setAction ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297300.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory ("android.intent.category.DEFAULT");
					intent.putExtra ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME", fileName);
					this.broadcastManager.sendBroadcast (intent);
					return;
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			this.setStatus (PlaylistStatus.ERROR_SAVING);
			this.broadcastError (fileName, null);
			return;
		}
	}

	/**
	 * Uses commit() rather than apply(), so the status is on disk before the next step. Readers in
	 * other components then see it through readStatus at once.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences sharedPreferences = this.getSharedPreferences ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297300.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null)
			{
				edit.putString ("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Sends the current status, so callers must set the failure status first. File name and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297300.PlaylistManager.broadcast.ERROR");
		intent.addCategory ("android.intent.category.DEFAULT");
		intent.putExtra ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null) {
			intent.putExtra ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast (intent);
	}

	static Playlist getCurrentPlaylist() {
		return Audio297300_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus (contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus (contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus (contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance (this);
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled only if it is running or pending and no save is in progress. The
		// expander is cancelled whenever it is running or pending.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		while (true) {
			if (intent == null) {
				break;
			}
			final String action = intent.getAction();
			if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297300.PlaylistManager.action.LOAD".equals (action)) {
				this.setStatus (PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME");
				// Falls back to 86400000 ms, or 24 hours, when the intent lacks the extra;
				// createLoadIntent always sends 0.
				final long maxAgeMillis = intent.getLongExtra ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName == null || "".equals (fileName)) {
					this.setStatus (PlaylistStatus.ERROR_LOADING);
					this.broadcastError (fileName, null);
					break;
				}
				final Playlist playlist = this.loadPlaylist (fileName, maxAgeMillis);
				// Cancellation is checked before the result, so a playlist that loaded just before
				// a cancel is still reported as CANCELLED_LOADING and is not stored.
				if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
					this.setStatus (PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError (fileName, null);
					break;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297300.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory ("android.intent.category.DEFAULT");
						// The loaded playlist becomes the shared current playlist before receivers
						// hear of it, so they can fetch it with getCurrentPlaylist.
						Audio297300_PlaylistManager.currentPlaylist = playlist;
						loadedIntent.putExtra ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME", fileName);
						loadedIntent.putExtra ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcastManager.sendBroadcast (loadedIntent);
						break;
					}
					break;
				}
				else {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory("android.intent.category.DEFAULT");
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING if the loader was cancelled.
					notLoadedIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.STATUS", this.status.name());
					notLoadedIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME", fileName);
					this.broadcastManager.sendBroadcast(notLoadedIntent);
					break;
				}
			}
			else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297300.PlaylistManager.action.EXPAND".equals (action)) {
				// EXPAND works on whatever the current playlist is, so it fails with
				// ERROR_EXPANDING unless a LOAD or setCurrentPlaylist came first.
				this.setStatus (PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					this.setStatus (PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError (null, null);
					break;
				}
				final String playlistId = currentPlaylist.id;
				// All four ids must name string-array resources. A missing extra gives 0, which
				// getStringArray rejects with an exception that nothing here catches.
				final int filesResId = intent.getIntExtra ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String saveFileName = intent.getStringExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				// A null file name passes this test, but savePlaylist then rejects it with
				// ERROR_SAVING.
				if (!"".equals(saveFileName)) {
					saveAfterExpanding = intent.getBooleanExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				Playlist expanded = null;
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, currentPlaylist.id);
					break;
				} else {
					if (currentPlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// The expander takes its id, name, folder and play modes from the
							// current playlist, so the built playlist keeps those settings.
							this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (this.playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
								playlistExpander.path = currentPlaylist.folder;
								playlistExpander.expandMode = currentPlaylist.expandMode;
								playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
								playlistExpander.repeatMode = currentPlaylist.repeatMode;
								// Build the full playlist from the file, title, description and track type resource arrays
								expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// A cancel that arrives during expand wins over a built result.
				if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					break;
				}
				if (expanded != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion. The shared
					// current playlist is replaced by the expanded one only afterwards.
					AudioService.onPlaylistExpanded(currentPlaylist);
					if (expanded != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory("android.intent.category.DEFAULT");
						Audio297300_PlaylistManager.currentPlaylist = expanded;
						expandedIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						this.broadcastManager.sendBroadcast(expandedIntent);
					}
					// The save happens only after the EXPANDED broadcast, so receivers may see
					// EXPANDED before SAVED.
					if (saveAfterExpanding) {
						this.savePlaylist(expanded, saveFileName);
						break;
					}
					break;
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
					break;
				}
			}
			else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297300.PlaylistManager.action.SAVE".equals (action)) {
				this.setStatus (PlaylistStatus.SAVING);
				// Saves whatever is current, which may be null; savePlaylist then reports
				// ERROR_SAVING.
				this.savePlaylist (getCurrentPlaylist(), intent.getStringExtra ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME"));
				break;
			}
			else {
				// Cancelling is handled in onStartCommand
				if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297300.PlaylistManager.action.CANCEL".equals (action)) {
					break;
				}
				break;
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// CANCEL is handled here because onStartCommand runs on the main thread at once, while
		// onHandleIntent queues intents behind the one in progress. Setting the flags here lets a
		// running load or expand see the cancel.
		if (intent != null) if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297300.PlaylistManager.action.CANCEL".equals (intent.getAction()))
		{
			this.cancelled = true;
			if (this.playlistLoader != null) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.playlistExpander != null)
			{
				this.playlistExpander.cancel();
			}
			// Stops the service, so onDestroy follows once the handler returns. super still queues
			// the CANCEL intent, which onHandleIntent ignores.
			this.stopSelf();
		}
		return super.onStartCommand (intent, flags, startId);
	}
}
