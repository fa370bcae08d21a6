/*
 * An Android screen that lists a fixed set of audio tracks, plays them through a bound
 * AudioService and tracks download and cache state through a bound AudioCacheService. In onCreate
 * the playlist is either built at once from resource arrays or requested from the
 * Audio297302_PlaylistManager service, whose LOAD, EXPAND and SAVE results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers three
 * receivers; onStop saves, unbinds and unregisters them. When the player connection arrives, the
 * activity and the service agree on one Playlist object, and AudioServiceReceiver then keeps the
 * seek bar, times, title and play/pause buttons in step. Taps, context menu items and options
 * items become intents to the services, and the ringtone actions first pass through the
 * write-settings and storage permission steps.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Music player activity
 */
public class Audio297302
extends AndromoActivity
implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	/*
	 * Keys for the saved instance state
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
	private static final String KEY_READING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Despite the heading, this key and the next two go into the activity's own SharedPreferences
	 * in savePlaybackState, not into the instance state Bundle; setupAdapter reads this one back
	 * to restore the list scroll position.
	 */
	private static final String KEY_TRACK_LIST_INDEX = "listIndex";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	/**
	 * Carries startProgressWhenReady across recreation, while the next two keys carry needRefresh
	 * and playlistExpandable; the key strings do not match the fields they hold, so go by the put
	 * and get calls.
	 */
	private static final String KEY_ACTION_ON_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_ACTION_ON_READY = "NeedRefreshAction";
	private static final String KEY_NEED_PLAYLIST_REFRESH = "PlaylistIsExpandable";
	private static final String KEY_TRACK_INFORMATION_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFORMATION_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFORMATION_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFORMATION_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFORMATION_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFORMATION_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFORMATION_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_STATUS_TEXT = "StatusText";

	/**
	 * Both modes are stored as enum name() strings in the PREFS_NAME file and parsed with valueOf,
	 * so renaming a ShuffleMode or RepeatMode constant makes a stored value unreadable.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFS_NAME = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioActivity";

	/**
	 * Read once in onCreate into autoPlayTrack, with -1 meaning no track was asked for.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Used as the expander path for both the resource-built playlist in onCreate and the one sent
	 * for expansion in expandPlaylist.
	 */
	private static final String PLAYLIST_ID = "Audio297302/playlist_779370_245788_297302";
	/**
	 * The same file name goes with every load, expand and save request and into the reload intent
	 * built for download-and-play, so all of them refer to one stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio297302_playlist.json";
	/**
	 * When the cache service connects, DEFAULT_CACHE_FILENAME is set as its current file and
	 * MUSIC_CACHE_FILENAME is then loaded, in that order.
	 */
	private static final String DEFAULT_CACHE_FILENAME = "audio_cache.dat";
	private static final String MUSIC_CACHE_FILENAME = "Audio297302_cache.dat";

	/*
	 * Playlist manager actions and extras
	 */
	private static final String ACTION_PLAYLIST_LOAD = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297302.PlaylistManager.action.LOAD";
	/**
	 * The three action strings are sent to the playlist manager with startService; the broadcast
	 * actions below are what onStart registers PlaylistManagerReceiver for.
	 */
	private static final String ACTION_PLAYLIST_EXPAND = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297302.PlaylistManager.action.EXPAND";
	private static final String ACTION_PLAYLIST_SAVE = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297302.PlaylistManager.action.SAVE";
	private static final String ACTION_PLAYLIST_LOADED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297302.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297302.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297302.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_ERROR = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297302.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_PLAYLIST_FILENAME = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_STATUS = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.STATUS";

	/*
	 * Ringtone service actions and extras
	 */
	private static final String ACTION_RINGTONE_SET = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.RINGTONE_SET";
	/**
	 * Registered for SetRingtoneReceiver in onStart; the three extras below are filled in by
	 * setRingtone.
	 */
	private static final String ACTION_RINGTONE_ERROR = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.ERROR";
	private static final String EXTRA_AUDIO_ITEM = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.RINGTONE_TYPE";

	/*
	 * Audio and cache service actions and extras
	 */
	private static final String ACTION_AUDIO_PLAY = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.audio.action.PLAY";
	/**
	 * Used as the action of the bind intent in onStart; ACTION_AUDIO_PLAY is used only in the
	 * pending play intent built for download-and-play.
	 */
	private static final String ACTION_AUDIO_START = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.audio.action.START";
	private static final String ACTION_CACHE_DOWNLOAD = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.DOWNLOAD";
	private static final String ACTION_CACHE_DELETE = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.DELETE";
	/**
	 * These five broadcast actions form the filter of audioReceiver and are dispatched in
	 * AudioServiceReceiver.onReceive.
	 */
	private static final String ACTION_STATE_CHANGED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.STATE_CHANGED";
	private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String ACTION_POSITION_CHANGED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.POSITION_CHANGED";
	private static final String ACTION_TRACK_CHANGED = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.TRACK_CHANGED";
	private static final String ACTION_ERROR = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.ERROR";
	private static final String EXTRA_TRACK_INDEX = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_FROM_URI = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_STATE = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.ERROR_MESSAGE";

	private static final int PLAYER_TYPE_AUDIO = 0;

	/**
	 * Delay in milliseconds between runs of progressUpdater while a track is playing.
	 */
	private static final int PROGRESS_REFRESH = 1000;

	/**
	 * Legacy managed dialog ids: showDialog creates them through onCreateDialog and fills them in
	 * onPrepareDialog each time they are shown.
	 */
	private static final int DIALOG_ID_TRACK_INFO = 2;
	private static final int DIALOG_ID_GET_TRACK_INFO = 3;

	/*
	 * Context menu groups
	 */
	private static final int CM_RINGTONE_GROUP = 1;
	private static final int CM_NOTIFICATION_GROUP = 2;
	private static final int CM_ALARM_GROUP = 3;
	private static final int CM_SHARE_GROUP = 4;
	private static final int CM_TRACKINFO_GROUP = 6;
	private static final int CM_DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int CM_DOWNLOAD_GROUP = 12;
	private static final int CM_CANCEL_DOWNLOAD_GROUP = 13;
	private static final int CM_PLAY_GROUP = 14;
	private static final int CM_RESUME_GROUP = 15;
	private static final int CM_PAUSE_GROUP = 16;
	private static final int CM_STOP_GROUP = 17;
	private static final int CM_RESTART_GROUP = 18;
	private static final int CM_DELETE_GROUP = 19;

	/**
	 * Receiver for broadcast intents from the audio player service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignores all broadcasts while the service plays some other playlist or is not yet
			// connected, so another screen's playback does not move this screen's seek bar or
			// title.
			if (!isPlaylistActive())
				return;

			if (ACTION_STATE_CHANGED.equals(action))
			{
				String playerStateName = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_AUDIO);

				// Enum.valueOf throws if the extra is missing or names no PlaybackState constant.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateName);
				switch (playerState)
				{
					// A new track is loading: take its title from the service, show the pause
					// button and rewind the progress display to zero.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");
						break;
					} // Preparing

					// Clears the title unless it already shows the no-track text, so a stopped
					// player shows an empty line rather than the last track name.
					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					} // Stopped

					// updatePlayerUi sets the seek bar maximum from the duration and posts
					// progressUpdater, which keeps the position moving.
					case Playing:
					{
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					} // Playing

					// Blinking the current time marks the pause; every other state calls
					// stopBlinking, which makes the time visible again.
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();

						break;
					}

					default:
						break;
				}

				// Every state change redraws the list so the rows are bound again with the new
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if (ACTION_POSITION_CHANGED.equals(action))
			{
				// Update the seek bar
				if (seekBar != null)
				{
					// The same value drives the seek bar and the formatted time, so it is in the
					// units of the maximum that updatePlayerUi takes from getDuration(); a missing
					// extra shows as zero.
					int seek = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);

					seekBar.setProgress(seek);
					setCurrentTime(TimeFormatter.format(seek));
				}
			}
			else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action))
			{
				String nowPlaying = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				// Empty text is replaced with the no-track string; non-empty text is blanked while
				// the service is stopped and the title shows something else, matching the Stopped
				// case above.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}

				setTrackTitle(nowPlaying);
			}
			else if (ACTION_TRACK_CHANGED.equals(action))
			{
			}
			else if (ACTION_ERROR.equals(action))
			{
				// Only a non-null message replaces the title; a bare error broadcast leaves the
				// display as it is.
				String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Keeps the cache states of the playlist items in sync with the cached files
	 * and the playback state.
	 */
	final class CacheSyncTask
	extends AsyncTask<Object, Void, Boolean>
	{
		/**
		 * doInBackground reads everything through this reference and dereferences it at once, so
		 * it has to be assigned before execute is called.
		 */
		Audio297302 activity;

		/**
		 * Returns false without a cache service or for a null or empty name; otherwise checks
		 * whether the file exists at the path the cache service maps the name to.
		 */
		private boolean isCachedFile(String filename)
		{
			if (activity.cacheService == null || filename == null || filename.length() <= 0)
				return false;

			String cachedPath = activity.cacheService.getCachedFilePath(filename);
			File cachedFile = new File(cachedPath);

			return cachedFile.exists();
		}


		@Override
		protected Boolean doInBackground(Object[] params)
		{
			boolean changed = false; // Did we change anything?

			// With nothing to reconcile the task returns false, and onPostExecute then leaves the
			// list alone.
			if (activity.playlist == null || activity.cacheService == null)
			{
				return Boolean.valueOf(changed);
			}

			// Both settings are read once per run, so a change made while the task runs takes
			// effect on the next run.
			boolean keepCached = CacheSettings.isCacheEnabled();
			boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
			if (activity.audioService != null)
			{
				// Keep the cache in sync
				boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int count = activity.playlist.size();
				for (int index = 0; index < count; ++index)
				{
					if (isCancelled())
						break;

					AudioItem item = activity.playlist.getItem(index);
					if (item != null)
					{
						String mediaUri = item.uri;
						boolean isCurrent = item.matches(currentItem);

						// Only items the cache service already knows about are reconciled; unknown
						// URIs are skipped.
						if (activity.cacheService.isItemAvailable(mediaUri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(mediaUri);
							// A pinned item stays pinned only while caching is enabled and its
							// file still exists; with caching disabled the flag is cleared even if
							// the file is on disk.
							if (cacheItem.downloaded)
							{
								// If the file is pinned, but no longer in the cache, remove it from
								// the cache.
								boolean inCache = keepCached;
								if (inCache)
									inCache = isCachedFile(cacheItem.fileName);

								if (!inCache)
								{
									activity.cacheService.setItemDownloaded(mediaUri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean inCache = keepCached;
								if (inCache)
									inCache = isCachedFile(cacheItem.fileName);

								if (inCache)
									activity.cacheService.setItemDownloaded(mediaUri, true);
								else
									activity.cacheService.setItemState(mediaUri, CacheItem.CacheState.NONE);

								changed = true;
							}

							// Update the cache state based on the playback state.
							CacheItem.CacheState cacheState = cacheItem.state;

							// Queued items start downloading only when auto-download is on, and
							// never for local files or live streams.
							if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED)
							{
								// Start downloading queued remote items
								if (item.isRemote() && !item.type.isLiveStream())
									activity.cacheService.downloadFile(item.uri);
							}
							else if (cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING)
							{
								// If the track is playing but is no longer the current track or
								// the playlist is not the current playlist, mark the file as stopped
								if (!playlistPlaying || !isCurrent)
								{
									activity.cacheService.setItemState(mediaUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The current row takes its state from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused, and no change otherwise; changed is
						// set whenever a state is written, even an identical one, so the list
						// redraws on every run during playback.
						if (playlistPlaying)
						{
							if (isCurrent)
							{
								// If the track is the current track, update the cache state based on
								// the playback state.
								CacheItem.CacheState newState = null;
								if (activity.audioService.isPlaying())
								{
									newState = (activity.audioService.isStreaming()) ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else if (activity.audioService.isPaused())
								{
									newState = CacheItem.CacheState.PAUSED;
								}

								if (newState != null)
								{
									activity.cacheService.setItemState(mediaUri, newState);
									changed = true;
								}
							}
						}
					}
				}
			}
			else
			{
				// Keep the cache in sync
				int count = activity.playlist.size();
				for (int index = 0; index < count; ++index)
				{
					if (isCancelled())
						break;

					AudioItem item = activity.playlist.getItem(index);
					if (item != null)
					{
						String mediaUri = item.uri;

						if (activity.cacheService.isItemAvailable(mediaUri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(mediaUri);
							if (cacheItem.downloaded)
							{
								// If the file is pinned, but no longer in the cache, remove it from
								// the cache.
								boolean inCache = keepCached;
								if (inCache)
									inCache = isCachedFile(cacheItem.fileName);

								if (!inCache)
								{
									activity.cacheService.setItemDownloaded(mediaUri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean inCache = keepCached;
								if (inCache)
									inCache = isCachedFile(cacheItem.fileName);

								if (inCache)
									activity.cacheService.setItemDownloaded(mediaUri, true);
								else
									activity.cacheService.setItemState(mediaUri, CacheItem.CacheState.NONE);

								changed = true;
							}
						}
					}
				}
			}

			return Boolean.valueOf(changed);
		}


		@Override
		protected void onCancelled()
		{
		}


		/**
		 * result is never null, because doInBackground always returns Boolean.valueOf; the list
		 * redraws only for a run that finished uncancelled and changed something.
		 */
		@Override
		protected void onPostExecute(Boolean result)
		{
			if (!isCancelled() && result.booleanValue())
			{
				RecyclerView.Adapter adapter;
				if (activity.recyclerView != null && (adapter = activity.recyclerView.getAdapter()) != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/*
	 * Variables for app state
	 */
	AudioItem pendingItem;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop so no run outlives the started state.
	 */
	private CacheSyncTask cacheTask;

	protected LinearLayoutManager layoutManager;

	/**
	 * serviceStarting is set before bindService, so onStop unbinds even when the connection
	 * callback has not arrived yet, and the pair keeps onStart from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * Set when the dialog is shown and cleared by its OK button or by cancelling it;
	 * onPrepareDialog fills the dialog only while this is true, and it survives recreation through
	 * the instance state.
	 */
	boolean showingTrackInfo;					// true if track info dialog is showing

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * consults it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Decides whether the playlist goes through the playlist manager (load, expand, save, refresh
	 * on restart) or is built directly from resource arrays.
	 */
	private boolean playlistExpandable;						// true if the playlist is based on a subfolder (is expandable)

	/**
	 * When true, the next player connection or setupAdapter plays track 0; it is cleared once used
	 * and reset to false in onCreate.
	 */
	private boolean resumePlayback;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;						// true if onRetainCustomNonConfigurationInstance() has been called

	/*
	 *  Variables for the context menu and the tool bar
	 */
	private boolean ringtoneMenuEnabled = true;	// true if the set ringtone action is enabled
	private boolean notificationMenuEnabled = true;	// true if the set notification action is enabled
	private boolean alarmMenuEnabled = true;				// true if the set alarm action is enabled
	private boolean shareMenuEnabled = true;				// true if the share item action is enabled
	private boolean shareActionEnabled = true; 				// true if the share item icon should be shown in the toolbar

	/**
	 * The last text given to setTrackTitle, kept even when the view is missing; it is saved in the
	 * instance state and compared with the no-track string to decide whether a title may be
	 * replaced.
	 */
	private String statusText;

	/**
	 * onCreateOptionsMenu keeps the refresh item only while this is true.
	 */
	private boolean needRefresh;						// true if we need the refresh icon

	/* Variables for adapting / updating the UI */
	private boolean blinkVisible = false;
	/**
	 * Created with the no-argument constructor while the activity is built, so posted runnables
	 * run on the main thread and may touch views and dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Stays -1 when no display is available in onCreate.
	 */
	private int rotation = -1;

	/**
	 * Set when the player connection arrives and dropped in onDestroy; every use checks for null,
	 * because taps and broadcasts can come before the connection does.
	 */
	private AudioService audioService;
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service is reached through the binder's serviceRef; the checks below allow get()
			// to return null.
			audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
			serviceBound = true;

			// Refreshes the controls before the playlists are reconciled, so the seek bar and
			// title show the service's state at once.
			updatePlayerUi();

			if (audioService != null && isPlaylistActive())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
						blinker.start();
				}
			}

			// Check if the service has a different playlist
			if (playlist != null && audioService != null)
			{
				Playlist apl = audioService.getPlaylist();
				if (apl == null || apl.size() == 0)
				{
					// service has no current playlist, so give it ours
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSamePlaylist(apl))
				{
					// Use the service's copy of the playlist
					playlist = apl;

					audioService.startPosition = 0;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(apl);
				}

				// Because && binds tighter than ||, the track plays when the service is stopped,
				// or paused on another playlist. Example: service playing track 3 of this playlist
				// with autoPlayTrack 5 plays nothing, and autoPlayTrack is still reset to -1 so a
				// later reconnect does not start it.
				if (autoPlayTrack >= 0)
				{
					boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !active)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					resumePlayback = false;
				}
				else if (resumePlayback)
				{
					playTrack(0);
					resumePlayback = false;
				}
			}

			// Icons are set from the saved modes, not from the service, so the persisted choice
			// wins on every connect.
			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheStarting;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
			cacheBound = true;

			// The cache file names are set again on every connect, current file first and then the
			// music cache load.
			cacheService.setCurrentFile(DEFAULT_CACHE_FILENAME);
			cacheService.loadCacheFile(MUSIC_CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Also drops serviceHolder, which is never set elsewhere in this class.
			serviceHolder = null;
		}
	};

	/*
	 * Runnable that controls blinking of the current time when paused
	 */
	private BlinkController blinker = new BlinkController(
		new Runnable()
		{
			@Override
			public void run()
			{
				// Each tick flips the current time between visible and invisible; stopBlinking
				// makes it visible again when the blinking ends.
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(blinkVisible ?
							View.VISIBLE : View.INVISIBLE);

					blinkVisible = !blinkVisible;
				}
			}
		});


	// Posts a runnable every second that fetches the song progress from the
	// audio player service.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reposts itself only while the service is playing, so a pause or stop ends the loop
			// without explicit removal; updatePlayerUi starts it again.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means the service has none, and the time text falls back to
					// 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// If we're playing then post another delayed runnable to update the
					// progress again in 1 second.
					if (audioService.isPlaying())
						seekBar.postDelayed(Audio297302.this.progressUpdater, PROGRESS_REFRESH);
				}
			}
		}
	};

	@Override
	public void onItemClick(int position)
	{
		// If there's no track for this item, return
		if (position < 0)
			return;

		// playTrack does nothing until the audio service is connected, so a tap made before the
		// connection is lost.
		playTrack(position);

		buildEventKey();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Create the context menu
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				menu.add(CM_TRACKINFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry appears only on devices with telephony, matching the check
			// setRingtone makes again before starting the service.
			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(CM_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationMenuEnabled)
				menu.add(CM_NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmMenuEnabled)
				menu.add(CM_ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareMenuEnabled)
				menu.add(CM_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Describe an item for sharing or setting
	 *
	 * @param item The item to describe
	 *
	 * @return A string describing the item
	 */
	private String describeItem(AudioItem item)
	{
		// Example: title "Song", artist "A", album "B" gives "Song (A, B)", and a remote item then
		// gets " " and its URI appended. With no title the raw URI is used and nothing else is
		// added; an empty result is returned as is, not wrapped in the listening_to string.
		String s = "";
		if (item != null)
		{
			String title = item.title;

			if (title == null || title.length() <= 0)
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					title = item.uri;
				else
					title = "";
			}
			else
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean gotArtist = artist != null && artist.length() > 0;
				boolean gotAlbum = album != null && album.length() > 0;
				boolean gotYear = year != null && year.length() > 0;

				if (gotArtist || gotAlbum || gotYear)
				{
					title += " (";

					if (gotArtist)
					{
						title += artist;
						if (gotAlbum)
						{
							title += ", " + album;
							if (gotYear)
								title += ", " + year;
						}
						else if (gotYear)
							title += ", " + year;
					}
					else if (gotAlbum)
					{
						title += album;
						if (gotYear)
							title += ", " + year;
					}
					else
						title += year;

					title += ")";
				}

				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";

					title += item.uri;
				}
			}

			s = title;
		}

		if (s.length() > 0)
			s = getString(R.string.listening_to, s);

		return s;
	}

	/**
	 * Request storage read/write permission before setting the ringtone
	 *
	 * @param requestCode The type of ringtone to set
	 * @param position The position of the song to set as the ringtone
	 */
	private void requestStorageAndSet(int requestCode, int position)
	{
		// The pending code and position let the asynchronous paths (rationale dialog, permission
		// callback) finish the same request later; every finishing path resets both to -1.
		pendingPermissionCode = requestCode;
		pendingTrackPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.

				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Uses pendingPermissionCode as the request code, so
									// onRequestPermissionsResult can tell which sound type was
									// asked for.
									ActivityCompat.requestPermissions(Audio297302.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionCode = -1;
									pendingTrackPosition = -1;
									break;

								default:
									pendingPermissionCode = -1;
									pendingTrackPosition = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionCode = -1;
							pendingTrackPosition = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);

				// pendingPermissionCode will be reset in the
				// onRequestPermissionsResult() callback.
			}
		}
		else
		{
			// Permission already granted: map the request code to a RingtoneManager type and set
			// it now; unknown codes do nothing.
			switch (requestCode)
			{
				case CM_RINGTONE_REQUEST:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case CM_NOTIFICATION_REQUEST:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case CM_ALARM_REQUEST:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingPermissionCode = -1;
			pendingTrackPosition = -1;
		}
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// The playlist manager reuses the stored file only if it is younger than maxAgeMillis; its
		// answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
		// PlaylistManagerReceiver handles.
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD,
				null, this, Audio297302_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		startService(intent);
	}

	/**
	 * Sets the track info (if present) from the Shoutcast meta data
	 *
	 * @param item The current audio item
	 * @param metadata The Shoutcast meta data
	 */
	private void setTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		String shoutcast;

		// Metadata counts only when non-null and not the very object StreamMetadata.empty()
		// returns, since the comparison is by reference.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String lineSep = System.getProperty("line.separator");
			// The title becomes the item title, two blank-line separators and the stream's song
			// title; with no song title just the item title is used.
			if (metadata.getSongTitle().length() > 0)
				trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
			else
				trackInfoTitle = item.title;

			// Five lines of listener and bitrate figures, each built from a formatted string
			// resource; streamStatus 0 reads as offline and any other value as online.
			shoutcast =
				getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
					lineSep +
					getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
					lineSep +
					getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
					lineSep +
					getString(R.string.metadata_max_listeners, metadata.maxListeners) +
					lineSep +
					getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always cleared, so onPrepareDialog hides those sections for
		// every item shown through here.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}


	/**
	 * Dismisses the current progress dialog if there is one, and takes appropriate
	 * actions to display an item's track information in a dialog to the user.
	 *
	 * @param item The item whose track info will be displayed
	 * @param metadata Shoutcast metadata for the item, or StreamMetadata.empty() if none
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		final AudioItem _infoItem = item;
		final StreamMetadata _infoMetadata = metadata;

		// Clearing the task and the pending item first means cancelling the progress dialog
		// afterwards no longer finds a task to cancel.
		infoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			// Posting to the main-thread handler lets fetch callbacks call this from any thread;
			// the progress dialog is removed before the info dialog is shown, and the scroll
			// position restarts at the top.
			handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_ID_GET_TRACK_INFO);
						setTrackInfo(_infoItem, _infoMetadata);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_ID_TRACK_INFO);
						isNewHtml(_infoItem.uri);
					}
				});

		}
	}


	/**
	 * Update the shuffle icon to reflect the current shuffle mode.
	 *
	 * @param shuffleMode The current shuffle mode.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		int color;
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			// SEQUENTIAL and unknown modes show the plain shuffle icon in the tint color; SHUFFLE
			// keeps the current drawable and uses the primary color to mark it as on.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;

				case SHUFFLE:
					color = primaryColor;
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Set the playlist mode, which will set the playlist mode in the playlist
	 * as well as update the UI to reflect the current shuffle mode.
	 *
	 * @param newMode The new playlist mode
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newMode, String msg)
	{
		// The local playlist is reshuffled on every switch to SHUFFLE, and the service's copy only
		// when its order differs from ours, so two views of one playlist keep the same order.
		if (playlist != null)
		{
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist apl = (audioService != null) ? audioService.getPlaylist() : null;
		if (apl != null)
		{
			apl.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Only shuffle the service's playlist if it isn't already in the same order as ours
				if (playlist != null)
				{
					if (!apl.hasSameOrder(playlist))
						apl.shuffle();
				}
				else
					apl.shuffle();
			}
		}

		updateShuffleIcon(newMode);

		// commit() writes synchronously, so the next getPlaylistMode call already reads the new
		// mode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, newMode.name());
				editor.commit();
			}
		}

		// Menu selections pass null and so change the mode without a toast; the shuffle button
		// passes a message.
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}


	/**
	 * Set the image icon depending on what the current repeat mode is.
	 *
	 * @param repeatMode The new repeat mode.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		int color;
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			// OFF shows the repeat icon in the tint color, ONE_TRACK the repeat-one icon and
			// ALL_TRACKS the repeat icon, both in the primary color; the final color filter
			// overrides anything set inside the switch.
			switch (repeatMode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Set the repeat mode, which will set the repeat mode in the playlist
	 * as well as update the UI to reflect the current repeat mode.
	 *
	 * @param newMode The new repeat mode
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String msg)
	{
		// The service is told first, then our playlist, then the icon and the stored preference,
		// so all four agree once the method returns.
		if (audioService != null)
			audioService.setRepeatMode(newMode);

		if (playlist != null)
			playlist.repeatMode = newMode;

		updateRepeatIcon(newMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, newMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}


	/**
	 * Shows a confirmation dialog
	 *
	 * @param message The message to confirm
	 * @param okListener DialogInterface.OnClickListener to handle when ok or cancel is pressed
	 * @param cancelListener DialogInterface.OnCancelListener to handle when the dialog is cancelled
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder =
			new android.support.v7.app.AlertDialog.Builder(this);
		// The same listener serves OK and Cancel, so callers switch on which; back or an outside
		// tap goes to cancelListener instead.
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}


	/**
	 * Updates the Play and Pause icons according to the current player state
	 *
	 * @param playing true if the player is playing music
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Exactly one of the two buttons is visible: pause only while playing and the service
		// holds this playlist, play in every other case. Both views are looked up lazily because
		// onStop does not clear them.
		boolean playMode = (playing && isPlaylistActive());

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			if (playMode)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (playMode)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}


	private boolean isNewHtml(String html)
	{
		// True for any non-null value that differs from lastBadHtml; while lastBadHtml is null,
		// every non-null value counts as new.
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Ask for permission to write to settings
	 *
	 * @param requestCode The type of ringtone to set
	 * @param position The position of the item to set as the ringtone
	 */
	private void requestWriteSettings(int requestCode, final int position)
	{
		pendingPermissionCode = requestCode;
		pendingTrackPosition = position;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system screen that grants write-settings access for this
							// app's package; onActivityResult receives CM_CHANGE_SETTINGS_REQUEST
							// and continues with the storage step.
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo"));
							startActivityForResult(intent, CM_CHANGE_SETTINGS_REQUEST);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionCode = -1;
							pendingTrackPosition = -1;
							break;

						default:
							pendingPermissionCode = -1;
							pendingTrackPosition = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionCode = -1;
					pendingTrackPosition = -1;
				}
			});
	}


	private void applyPlaylist(Playlist playlist)
	{
		if (audioService != null && playlist != null)
		{
			Playlist cap = audioService.getPlaylist();
			if (cap != null)
			{
				Playlist.prepare();
				// When the service's playlist differs from this activity's, the new one is synced
				// only if it is the same playlist; otherwise the method returns without handing
				// anything over.
				if (!cap.isEqualTo(this.playlist))
				{
					if (!cap.isSamePlaylist(playlist))
						return;

					int cpi = cap.getCurrentIndex();
					// The service's index is trusted only if its item is the one actually playing;
					// otherwise the item is searched for, first as an item and then by URI.
					// Example: stale index 4, playing item found at 2 in the new list, so index 2
					// is set.
					if (cpi == -1 || !AudioItem.areSame(cap.getItem(cpi), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							cpi = playlist.indexOf(item);
							if (cpi == -1)
								cpi = playlist.indexOfUri(item.uri);
						}
						else
							cpi = -1;
					}

					if (playlist.isValidIndex(cpi))
						playlist.setCurrentIndex(cpi);
				}

				// The new playlist takes the service's playback state, and is then handed to the
				// service to play from the start position.
				playlist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}


	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// One Toast is reused and its text replaced, so quick successive messages update a
			// single toast.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}


	/**
	 * Set all the control icons and texts according to the foreground color.
	 */
	private void applyThemeColors(int primary)
	{
		// If the primary color wasn't given, take it from the toolbar theme.
		if (primary == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(
				this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				Context themedContext = ThemeUtils.createThemedContext(
					this, toolbarTheme);
				primary = ThemeUtils.getPrimaryTextColor(themedContext);
				primaryColor = primary;
			}
		}
		else
		{
			primaryColor = primary;
		}

		// The tint starts equal to the primary color and becomes the theme's secondary text color
		// when a toolbar theme exists, so shuffle and repeat look dimmer than the transport
		// buttons.
		tintColor = primaryColor;

		// If we can get a toolbar theme attribute, use it to derive the tint color.
		int toolbarTheme = ThemeUtils.resolveResourceId(
			this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			Context themedContext = ThemeUtils.createThemedContext(
				this, toolbarTheme);
			tintColor = ThemeUtils.getSecondaryTextColor(themedContext, primaryColor);
		}

		// Main screen
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(primaryColor);

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	}


	/**
	 * Set the ringtone for an item in playlist
	 *
	 * @param index The index of the item whose bytes will be copied to the ringtone
	 * @param type The type of ringtone
	 */
	private void setRingtone(int index, int type)
	{
		// Checks run in order: external storage mounted, a playlist, a valid index, not a live
		// stream, and telephony for the ringtone type; each failure shows its own toast. The
		// service's outcome comes back as a broadcast to SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Playlist pl = playlist;
			if (pl != null)
			{
				AudioItem item = pl.isValidIndex(index) ? pl.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(EXTRA_AUDIO_ITEM, item);
						intent.putExtra(EXTRA_AUDIO_FOLDER, pl.folder);
						intent.putExtra(EXTRA_RINGTONE_TYPE, type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this,R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private TextView totalTimeView;

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Play a specific track
	 *
	 * @param index The zero-based index of the track to play
	 */
	private void playTrack(int index)
	{
		// The current index moves even when nothing can be played, so the list highlight can
		// change while the service is unconnected.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoStart(false);

				// The service gets our playlist and a play intent for the index; trackTitleView is
				// dropped so the next setTrackTitle looks the view up again.
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX, index);

				startService(intent);

				trackTitleView = null;

				// If the binding has been lost, the same play intent is used to bind again;
				// otherwise the controls are refreshed at once.
				if (!serviceBound)
				{
					serviceStarting = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				}
				else
					updatePlayerUi();
			}
		}
	}


	private TextView currentTimeView;

	/**
	 * stopBlinking works only once this view has been found, so the first setCurrentTime call also
	 * makes blinking stoppable.
	 */
	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}


	/**
	 * Resets the seek bar and the current time to the start of the track.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}


	private static String buildEventKey()
	{
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Gets the ringtone type as a string
	 *
	 * @param type The type of ringtone, one of:
	 *  RingtoneManager.TYPE_RINGTONE,
	 *  RingtoneManager.TYPE_NOTIFICATION, or
	 *  RingtoneManager.TYPE_ALARM
	 *
	 *  @return The name of the ringtone type
	 */
	private String getRingtoneTypeName(int type)
	{
		int stringId;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;

			default:
				// Only the three RingtoneManager types are accepted; setRingtone is reached only
				// with those three.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(stringId);
	}


	/**
	 * Sets the text in the "now playing" view.
	 *
	 * @param text The text to display
	 */
	private void setTrackTitle(String text)
	{
		// statusText is updated even when the view cannot be found, so the instance state still
		// keeps the latest text.
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Expand the current playlist
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(ACTION_PLAYLIST_EXPAND,
				null, getApplicationContext(), Audio297302_PlaylistManager.class);
		// The expander carries no tracks, only identity, modes and owner; it is published through
		// the manager's static current playlist before the service starts, and the resource array
		// ids tell the manager what to expand.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_ID;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();

		expander.ownerClassName = getClass().getName();
		Audio297302_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio297302_track_files);
		intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio297302_track_titles);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio297302_track_descriptions);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio297302_track_types);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);

		// Progress is hidden again when an EXPANDED or ERROR_EXPANDING broadcast arrives, or in
		// onStop.
		showRefreshProgress();
	}

	/**
	 * Sets up the list adapter for the playlist and starts any pending playback.
	 */
	void setupAdapter()
	{
		if (recyclerView == null)
			return;

		// The adapter is created once and later only given the new playlist, so the list keeps its
		// layout manager and scroll state.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio297302));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore the list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// Restores the first fully visible row stored by savePlaybackState, 0 if none was stored.
		if (prefs != null)
		{
			int index = prefs.getInt(KEY_TRACK_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if (playlist != null && audioService != null)
		{
			// The same rule as in the player connection: play when the service is stopped, or
			// paused on another playlist, then clear the request.
			if (autoPlayTrack >= 0)
			{
				boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !active)
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else
			{
				if (!resumePlayback)
					return;

				boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !active)
					playTrack(0);
			}

			resumePlayback = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Gets the saved repeat mode, falling back to the playlist's or the service's
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode;
		// valueOf returns a constant or throws, so mode is null only when getPrefs returned null;
		// only then are the playlist, the service and finally OFF consulted.
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		else
			mode = null;

		if (mode == null)
		{
			if (playlist != null)
				return playlist.repeatMode;

			if (audioService != null)
				return audioService.getRepeatMode();

			mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Gets the saved shuffle mode, falling back to the playlist's or the service's
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode;
		// As in getRepeatMode, the fallbacks apply only without preferences, and the stored
		// default is SEQUENTIAL.
		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		else
			mode = null;

		if (mode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;

			if (audioService != null)
				return audioService.getShuffleMode();

			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * @return true if the audio service is using this activity's playlist
	 */
	private boolean isPlaylistActive()
	{
		// Requires both a connected service and a playlist; the receivers, the buttons and the
		// seek bar all gate on this.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio297302_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		// If false, the app window won't get recolored when the toolbar color is determined
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady(int headerColor, int bodyColor)
	{
		// -1 means no header color was found; the controls bar then keeps its layout background,
		// and bodyColor still goes to applyThemeColors, where -1 means derive it from the theme.
		if (headerColor != -1)
		{
			toolbarColor = headerColor;

			LinearLayout playControlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (playControlsView != null)
			{
				playControlsView.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(bodyColor);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the settings screen: with access granted and a request pending, continue
		// to the storage permission step; otherwise drop the request.
		if (requestCode == CM_CHANGE_SETTINGS_REQUEST)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionCode != -1 && pendingTrackPosition != -1)
					requestStorageAndSet(pendingPermissionCode, pendingTrackPosition);
			}
			else
			{
				pendingPermissionCode = -1;
				pendingTrackPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	/**
	 * OnClickListener interface implementation
	 *
	 * Handle clicks for the player buttons
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				// Play hands our playlist to the service and plays its current index, or 0 without
				// a playlist; nothing happens before the service connects.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
					intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_AUDIO);
					startService(intent);

					buildEventKey();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist it steps tracks itself; otherwise only the
				// local current index moves and the list redraws, with no playback started.
				if (isPlaylistActive())
					startService(new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlaylistActive())
					startService(new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The button toggles between the two shuffle modes and persists the choice through
				// setPlaylistMode.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			}
			else if (id == R.id.indicator_repeat)
			{
				// Each tap moves the mode one step along OFF, ONE_TRACK, ALL_TRACKS and back to
				// OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Handles the context menu items of the track list
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemId = menuItem.getItemId();
		// An item id of -1 carries no track position, so the event goes to the base class.
		if (itemId == -1)
			return super.onContextItemSelected(menuItem);

		int groupId = menuItem.getGroupId();
		if (groupId == CM_TRACKINFO_GROUP)
		{
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(itemId);
				if (item != null)
				{
					item.type.isLiveStream();
					// The track info fetch starts in onPrepareDialog, which reads pendingItem when
					// the progress dialog is shown.
					pendingItem = item;
					showDialog(DIALOG_ID_GET_TRACK_INFO);
				}
			}

			return true;
		}

		switch (groupId)
		{
			case CM_RINGTONE_GROUP:
				if (ringtoneMenuEnabled)
				{
					// Write-settings access is obtained first, then storage permission, and only
					// then is the sound set.
					if (canWriteSettings())
						requestStorageAndSet(CM_RINGTONE_REQUEST, itemId);
					else
						requestWriteSettings(CM_RINGTONE_REQUEST, itemId);
					return true;
				}
				break;

			case CM_NOTIFICATION_GROUP:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						requestStorageAndSet(CM_NOTIFICATION_REQUEST, itemId);
					else
						requestWriteSettings(CM_NOTIFICATION_REQUEST, itemId);
					return true;
				}
				break;

			case CM_ALARM_GROUP:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						requestStorageAndSet(CM_ALARM_REQUEST, itemId);
					else
						requestWriteSettings(CM_ALARM_REQUEST, itemId);
					return true;
				}
				break;

			case CM_SHARE_GROUP:
				if (shareMenuEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null)
						{
							String message = describeItem(item);
							// An item that yields no description is shared as the listening_to
							// string with the app name.
							if (message.length() == 0)
								message = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
				break;

			case CM_DOWNLOAD_AND_PLAY_GROUP:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isRemote() && !item.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from IdGenerator.nextId().
						// PendingIntents that differ only in extras are treated as the same one,
						// so a shared code would let the play intent of one track replace
						// another's.
						int requestCode = IdGenerator.nextId();
						Playlist pl = playlist;
						String title = item.title;

						// Intent that plays the item once it has been downloaded
						Intent playIntent = new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
						// The play intent names the track, playlist id, manager action prefix and
						// title, and carries a PendingIntent that reloads the stored playlist
						// file; the cache service receives it with the download and fires it
						// afterwards.
						playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_AUDIO);
						if (pl != null)
							playIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio297302_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra(EXTRA_TITLE, title);

						Intent loadIntent = Audio297302_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlay != null)
						{
							// With the cache service bound the download is queued directly;
							// otherwise an intent carries the URI, the autoplay flag and the
							// pending play intent.
							if (cacheService != null)
							{
								cacheService.enqueueDownload(item.uri, false, true, pendingPlay);
							}
							else
							{
								Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD,
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra(EXTRA_FROM_URI, item.uri);
								downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
								downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingPlay);
								startService(downloadIntent);
							}

							buildEventKey();
							getActivityTitleForAnalytics();
							return true;
						}

						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;

			case CM_DOWNLOAD_GROUP:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					// Local files and live streams cannot be downloaded, so they fall through to
					// the final return.
					if (item != null && item.isRemote() && !item.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.downloadFile(item.uri);
							return true;
						}

						Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD,
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra(EXTRA_FROM_URI, item.uri);
						downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
						startService(downloadIntent);
						return true;
					}
				}
				break;

			case CM_CANCEL_DOWNLOAD_GROUP:
				if (playlist != null && cacheService != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null)
					{
						cacheService.cancelDownload(item.uri);
						return true;
					}
				}
				break;

			case CM_PLAY_GROUP:
			case CM_RESUME_GROUP:
				playTrack(itemId);

				buildEventKey();
				getActivityTitleForAnalytics();
				return true;

			case CM_PAUSE_GROUP:
				// Pause and stop act only on the row that is the current track of the active
				// playlist; any other row breaks out of the switch and still reaches the final
				// return true.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;

			case CM_STOP_GROUP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;

			case CM_RESTART_GROUP:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					// For the playing row the player seeks to zero and the stored progress is
					// reset; for any other row only the stored progress is reset, so it starts
					// from the beginning next time.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			case CM_DELETE_GROUP:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null)
					{
						// Deletion goes through the bound cache service when possible, otherwise
						// through an ACTION_CACHE_DELETE intent.
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(item.uri);
							return true;
						}

						Intent deleteIntent = new Intent(ACTION_CACHE_DELETE,
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra(EXTRA_FROM_URI, item.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		// Any group that breaks out of the switch still reports the event as handled.
		return true;
	}

	/**
	 * OnCreate override
	 *
	 * @param savedInstanceState Bundle passed in from system
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The broadcast manager is obtained first because onStart and onStop use it for all three
		// receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Change the title
		setToolbarTitle(R.string.Audio297302_activity_title);

		// Set up the audio controller view
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the id from their own layout; if inflation
			// yields nothing, the stub is hidden.
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Hook up click listeners
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button;
		if ((button = (ImageButton) findViewById(R.id.prev)) != null)
			button.setOnClickListener(this);
		if ((button = (ImageButton) findViewById(R.id.next)) != null)
			button.setOnClickListener(this);
		if ((button = (ImageButton) findViewById(R.id.indicator_shuffle)) != null)
			button.setOnClickListener(this);
		if ((button = (ImageButton) findViewById(R.id.indicator_repeat)) != null)
			button.setOnClickListener(this);

		// This is the layout for the main contents of the activity
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1)
		{
			themeIndex = AppInfo.getAppNameId(this);
		}

		boolean updatePlaylistList = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);

			pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_READING_TRACK_INFO);
			// A saved pendingItem means a track info read was under way; it forces the playlist
			// reload below to ignore the file's age.
			updatePlaylistList = (pendingItem != null);

			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFORMATION_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFORMATION_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFORMATION_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFORMATION_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFORMATION_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFORMATION_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFORMATION_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(KEY_ACTION_ON_READY);
			needRefresh = savedInstanceState.getBoolean(KEY_NEED_ACTION_ON_READY);
			playlistExpandable = savedInstanceState.getBoolean(KEY_NEED_PLAYLIST_REFRESH);
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);

			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		resumePlayback = false;

		// If the playlist manager is idle, an expandable playlist is loaded through it while a
		// fixed one is built here and shown at once; if the manager is busy, its result arrives
		// through PlaylistManagerReceiver.
		if (!Audio297302_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio297302_track_types,
					R.array.Audio297302_track_files);

			// If track info is being shown or read, reload the playlist regardless of its age;
			// otherwise only reload it if it is older than a day.
			if (playlistExpandable)
			{
				needRefresh = true;
				// 86,400,000 ms is 24 × 60 × 60 × 1000, one day.
				loadPlaylist((!showingTrackInfo && !updatePlaylistList) ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_ID;
				Playlist.PlaylistExpander resourceExpander = expander
					.withResources(this,
						R.array.Audio297302_track_files,
						R.array.Audio297302_track_titles,
						R.array.Audio297302_track_descriptions,
						R.array.Audio297302_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				setupAdapter();
			}
		}
		else
		{
			// Without saved state the flags are recomputed; with saved state they were restored
			// from the Bundle above.
			if (savedInstanceState == null)
			{
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio297302_track_types,
						R.array.Audio297302_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio297302_PlaylistManager.isExpanding(this))
				showRefreshProgress();
			// else, we'll get the result via PlaylistManagerReceiver when loading is done
		}

		// Volume keys now change the music stream even while nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		//
		// This is the activity content ad
		//
		final LinearLayout adLayoutView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayoutView);

		// Get the rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 makes applyThemeColors take its colors from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}


	/**
	 * onCreateDialog() override
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_ID_TRACK_INFO:
			{
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int id)
									{
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}

			case DIALOG_ID_GET_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							// Cancelling the progress dialog stops a running fetch and forgets the
							// pending item; removeDialog makes the next request build a fresh
							// dialog.
							if (infoTask != null)
							{
								infoTask.cancel(true);
								infoTask = null;
								pendingItem = null;
								removeDialog(DIALOG_ID_GET_TRACK_INFO);
							}
						}
					});

				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// An enabled share item is shown as an action with the share icon; a disabled one is
		// removed from the menu entirely.
		if (shareActionEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(
								R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// Remove the item completely
			menu.removeItem(R.id.share);
		}

		// Also hide the refresh button, if not needed
		if (!needRefresh)
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		else
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshProgress();
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		final LinearLayout adLayoutView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayoutView);
	}

	/**
	 * onDestroy() override
	 */
	@Override
	protected void onDestroy()
	{
		// Only the fetch task and references are dropped here; unbinding and unregistering already
		// happened in onStop.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * onOptionsItemSelected override
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handledOption = false;

		int itemId = menuItem.getItemId();
		switch (itemId)
		{
			case R.id.refresh:
				// The list position is stored before the playlist is expanded again.
				savePlaybackState();
				expandPlaylist();

				buildEventKey();
				getActivityTitleForAnalytics();

				handledOption = true;
				break;

			case R.id.share:
			{
				String message = "";

				// A prepared service supplies the now-playing text, plus the URI for remote items;
				// otherwise the playlist's current item is described; with neither, the app name
				// is shared.
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, title);
					}

					AudioItem item = audioService.getCurrentItem();
					if (item != null)
					{
						String uri = item.uri;
						boolean shareable = item.isRemote();
						if (shareable)
						{
							if (message.length() > 0)
								message += " ";

							message += uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					message = describeItem(playlist.getCurrentItem());

				if (message.length() == 0)
					message = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));

				// Create a share intent
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);

				startActivity(shareIntent);

				handledOption = true;
			}
			break;

			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
				}

				handledOption = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handledOption = true;
				break;

			case R.id.shuffle_mode_off:
			{
				// The shuffle entries leave handledOption false, so the base class also sees them.
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			break;

			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;

			case R.id.repeat_mode_off:
				// The repeat entries act only when a playlist exists; otherwise they go to the
				// base class.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handledOption = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handledOption = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handledOption = true;
				}
				break;

			default:
				break;
		}

		if (!handledOption)
			handledOption = super.onOptionsItemSelected(menuItem);

		return handledOption;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved only while the manager is neither saving nor expanding.
		if (playlistExpandable && !Audio297302_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both the bound and the pending case are unbound, so a connection still on its way is
		// dropped too.
		if (serviceBound || serviceStarting)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound || cacheStarting)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarting = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The view references are dropped so they are looked up again after a restart.
		trackTitleView = null;

		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The stored player type is read on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Both services are bound under the one guard, so a cache binding is started only together
		// with a player binding.
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;

			Intent intent = new Intent(ACTION_AUDIO_START,
						null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_AUDIO);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
			cacheStarting = true;
		}

		if (audioReceiver == null)
		{
			// Start getting notifications about audio service updates
			IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
			filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(ACTION_POSITION_CHANGED);
			filter.addAction(ACTION_TRACK_CHANGED);
			filter.addAction(ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			// Start getting notifications about ringtone updates
			IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
			filter.addAction(ACTION_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			// Start getting notifications about playlist manager updates
			IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
			filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
			filter.addAction(ACTION_PLAYLIST_SAVED);
			filter.addAction(ACTION_PLAYLIST_EXPANDED);
			filter.addAction(ACTION_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// The service is usually not connected yet, so this first shows the idle state; the
		// connection callback refreshes the controls again.
		updatePlayerUi();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position and playback state are stored whenever the activity leaves the
		// foreground.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each optional section shows its heading, divider and text only when its value is
		// non-empty; the title falls back to a no-title string.
		if (id == DIALOG_ID_TRACK_INFO)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
						tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							final ScrollView scrollView =
									(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is restored in a posted runnable, after the dialog
								// has been laid out.
								scrollView.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
							}
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_ID_GET_TRACK_INFO)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// For a live stream, get the Shoutcast metadata of the stream
				if (item.type.isLiveStream())
				{
					boolean newHtml = isNewHtml(item.uri);
					if (newHtml)
					{
						pendingItem = item;

						HtmlInfoTask.FetchListener listener = new Audio297302$16(this, item);

						HtmlInfoTask task = new HtmlInfoTask(listener);
						// Storing the task lets a cancel of the progress dialog, or onDestroy,
						// stop it.
						infoTask = task;
						task.execute(item.uri);
						return;
					}

					showTrackInfo(item, StreamMetadata.empty());
					return;
				}

				pendingItem = item;

				TrackInfoCallback listener = new Audio297302$17(this, item);

				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;

					try
					{
						String uri = item.uri;
						String assetFolder = playlist.folder;
						// A non-empty playlist folder prefixes the asset path, for example folder
						// "music" and uri "a.mp3" open "music/a.mp3".
						if (assetFolder != null && !"".equals(assetFolder))
							uri = assetFolder + "/" + uri;

						AssetFileDescriptor afd = getAssets().openFd(uri);
						task.execute(afd);
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the request is dropped and the dialog is
						// closed with an error toast on the main thread.
						e.printStackTrace();

						infoTask = null;
						pendingItem = null;

						if (handler != null)
						{
							handler.post(
								new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_ID_GET_TRACK_INFO);
										Toast.makeText(Audio297302.this,
											R.string.error_getting_track_info,
											Toast.LENGTH_SHORT).show();
									}
								});
						}

						return;
					}
				}
				else
				{
					RemoteInfoTask task = new RemoteInfoTask(listener);
					infoTask = task;
					task.execute(item.uri);
				}
			}
			else
			{
				// Without a pending item, for example after the fetch was cancelled, the progress
				// dialog closes with an error.
				if (handler != null)
				{
					handler.post(
						new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_ID_GET_TRACK_INFO);
								Toast.makeText(Audio297302.this,
									R.string.error_getting_track_info,
									Toast.LENGTH_SHORT).show();
							}
						});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The checked shuffle and repeat entries are chosen from the stored modes each time the
		// menu opens.
		MenuItem mitem = menu.findItem(R.id.shuffle_mode);
		if (mitem != null)
		{
			SubMenu submenu = mitem.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				mitem = submenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (mitem != null)
					mitem.setChecked(true);
			}
		}

		mitem = menu.findItem(R.id.repeat_mode);
		if (mitem != null)
		{
			SubMenu submenu = mitem.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int modeId;
				switch (repeatMode)
				{
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;

					default:
					case OFF:
						modeId = R.id.repeat_mode_off;
						break;
				}

				mitem = submenu.findItem(modeId);
				if (mitem != null)
					mitem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		// A grant sets the sound for the stored position; a denial does nothing.
		switch (requestCode)
		{
			case CM_RINGTONE_REQUEST:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case CM_NOTIFICATION_REQUEST:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case CM_ALARM_REQUEST:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(
						requestCode, permissions, grantResults);
				break;
		}

		// Pending values are cleared after every result, including codes handed to the base class.
		pendingPermissionCode = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * onRestart() override
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Refresh playlist
		if (playlistExpandable)
		{
			AdManager.resetAds();

			PlaylistStatus status = Audio297302_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * onSaveInstanceState() override
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// pendingItem is stored only while a read is in progress, so on restore its presence alone
		// marks an unfinished read.
		if (pendingItem != null)
			savedInstanceState.putParcelable(KEY_READING_TRACK_INFO, pendingItem);

		savedInstanceState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
		savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll position is written only while the dialog is showing; otherwise the key is
		// absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt(KEY_TRACK_INFORMATION_SCROLL_Y, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(KEY_TRACK_INFORMATION_TITLE, trackInfoTitle);
		savedInstanceState.putString(KEY_TRACK_INFORMATION_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(KEY_TRACK_INFORMATION_ARTIST, trackInfoArtist);
		savedInstanceState.putString(KEY_TRACK_INFORMATION_YEAR, trackInfoYear);
		savedInstanceState.putString(KEY_TRACK_INFORMATION_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(KEY_TRACK_INFORMATION_DESCRIPTION, trackInfoDescription);

		savedInstanceState.putBoolean(KEY_ACTION_ON_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(KEY_NEED_ACTION_ON_READY, needRefresh);
		savedInstanceState.putBoolean(KEY_NEED_PLAYLIST_REFRESH, playlistExpandable);

		savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private boolean canWriteSettings()
	{
		boolean result;

		// Settings.System.canWrite exists from API 23; below that, write-settings access needs no
		// runtime grant.
		if (Build.VERSION.SDK_INT >= 23)
			result = Settings.System.canWrite(this);
		else
			result = true; // No such permission before Marshmallow

		return result;
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as telephony available; only PHONE_TYPE_NONE reports
		// none.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Show that the playlist is actively being refreshed.  If the refresh item isn't
	 * available yet, it is shown once the options menu is created.
	 */
	private void showRefreshProgress()
	{
		boolean startLater;
		// Without the menu item yet, the flag asks onCreateOptionsMenu to start the progress once
		// the item exists.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startLater = false;
		}
		else
		{
			startLater = true;
		}

		startProgressWhenReady = startLater;
	}

	/**
	 * Stop showing that the playlist is actively being refreshed.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		startProgressWhenReady = false;
	}


	/**
	 * Updates the UI to reflect the audio service status
	 */
	private void updatePlayerUi()
	{
		// The seek bar is looked up on every call because onStop clears the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlaylistActive())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when the view was not yet looked up or the status
					// is empty or the no-track text, so an error message stays visible.
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int pos = audioService.getPosition();
					String text;
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						text = TimeFormatter.format(pos);
					}
					else
					{
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTime(text);

					pos = audioService.getDuration();
					text = (pos != -1) ? TimeFormatter.format(pos) : "0:00";
					setTotalTime(text);

					if (audioService.isPlaying())
					{
						// Check progress every second
						seekBar.postDelayed(progressUpdater, PROGRESS_REFRESH);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Only drags by the user seek, and only while the service plays this playlist;
				// programmatic setProgress calls arrive with fromUser false.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							if (fromUser && audioService != null)
							{
								if (isPlaylistActive())
									audioService.seekTo(progress);

								setCurrentTime(TimeFormatter.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Without an active playlist the controls show an idle, disabled state and the
				// list redraws.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				// Stop the blinking
				stopBlinking();

				// Update the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Save the current playlist
	 */
	private void savePlaylist()
	{
		android.content.Intent intent =
				new android.content.Intent(ACTION_PLAYLIST_SAVE,
						null, this, Audio297302_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		// The playlist is published through the manager's static current playlist before the save
		// request is sent.
		Audio297302_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	/**
	 * Stops the blinking, if it's active.
	 */
	void stopBlinking()
	{
		// Visibility is forced back on because the blink can stop while the time is hidden.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Broadcast receiver for receiving messages from the ringtone service
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!ACTION_RINGTONE_SET.equals(action))
			{
				ACTION_RINGTONE_ERROR.equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (ACTION_PLAYLIST_LOADED.equals(action))
			{
				// Check whether the audio service is using our playlist
				boolean playing = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist pl = Audio297302_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					// The manager's playlist is adopted with the stored modes, synced from the
					// service, shown, and saved back.
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Copy the state back from the audio service
					applyPlaylist(playlist);

					setupAdapter();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());

					// Save it to a file
					savePlaylist();

					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerUi();

					if (audioService != null && isPlaylistActive())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
								blinker.start();
						}
					}
				}
			}
			else if (ACTION_PLAYLIST_NOT_LOADED.equals(action))
			{
				// Expand the playlist if it couldn't be loaded
				expandPlaylist();
			}
			else if (ACTION_PLAYLIST_EXPANDED.equals(action))
			{
				// Check whether the audio service is using our playlist
				boolean playing = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist pl = Audio297302_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Copy the state back from the audio service
					applyPlaylist(playlist);

					setupAdapter();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());

					// Unlike LOADED, no save is requested here, because expandPlaylist asked the
					// manager to save after expanding.
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshProgress();
			}
			else if (ACTION_PLAYLIST_SAVED.equals(action))
			{
			}
			else if (ACTION_PLAYLIST_ERROR.equals(action))
			{
				String service_action = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
				if (service_action != null)
				{
					// valueOf throws for a status name with no matching constant; only an
					// expansion error ends the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(service_action);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	void savePlaybackState()
	{
		// Save the first visible track number so we can restore the list position
		if (layoutManager != null)
		{
			// The first fully visible row is stored, or 0 when none is, in the activity's own
			// preferences that setupAdapter reads.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(KEY_TRACK_LIST_INDEX, index);

					if (playlist != null)
					{
						editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}


	ItemTask infoTask;
	/**
	 * volatile, so a read here always sees the latest value written by any thread.
	 */
	volatile String lastBadHtml;

	/* * * *
	 * Misc.
	 * * * */
	private Toast toast = null;

	protected RecyclerView recyclerView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Playlist playlist;

	/*
	 * Track to play automatically when started
	 */
	private int autoPlayTrack = -1;


	/*
	 * Variables for track info popup
	 */
	int trackInfoScrollY;												// saved track info scroll position
	/**
	 * Inflated with the track info dialog; null until that dialog is first created.
	 */
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/*
	 * Variables for managing the theme
	 */
	int themeIndex = -1;								// index of the current application theme
	/**
	 * Used until applyThemeColors sets colors from the theme or the toolbar swatch.
	 */
	private int primaryColor = -536870913;			// the primary color
	private int tintColor = -536870913;		// the icon tint color

	/*
	 * Variables for media player service
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/*
	 * Variables for runtime permissions (Marshmallow or newer)
	 */
	private static final int CM_RINGTONE_REQUEST = 1;
	private static final int CM_NOTIFICATION_REQUEST = 2;
	private static final int CM_ALARM_REQUEST = 3;
	/**
	 * Used for startActivityForResult, apart from the permission request codes 1 to 3.
	 */
	private static final int CM_CHANGE_SETTINGS_REQUEST = 50;
	/**
	 * -1 means no ringtone request is pending; the permission and settings callbacks reset both
	 * fields.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackPosition = -1;

	/* * * *
	 * Action bar menu items.
	 * * * */
	private MenuItem refreshMenuItem;

	/**
	 * Indicates that we want to show "in progress" status, but we haven't yet
	 * been able to do so because the refresh item isn't available until the
	 * options menu is created.
	 */
	private boolean startProgressWhenReady;

	private CacheConnection serviceHolder;

	@Override
	protected void setContentView()
	{
		// The layout must hold every view looked up by id in onCreate, including the RecyclerView
		// used without a null check.
		setContentView(R.layout.audio_main);
	}
}
