/*
 * Shows one playlist of audio tracks, drives a bound playback service and a bound cache service,
 * and keeps its controls in step with local broadcasts from them. onCreate builds the playlist
 * from resource arrays, or asks a playlist manager service to load or expand it; the manager then
 * answers with broadcasts that replace the playlist field. onStart binds the services and
 * registers the receivers, and onStop saves, unbinds and unregisters them. The screen's playlist
 * and the service's playlist are reconciled whenever either changes, and isSamePlaylist decides
 * whether the controls reflect what the service is playing. Shuffle and repeat modes are stored in
 * shared preferences and reapplied to each new playlist, while context menu groups drive track
 * info dialogs, ringtone setting behind permission steps, sharing and caching.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import java.util.concurrent.TimeUnit;

/**
 * Handles the control buttons through onClick, and the adapter's row clicks and context menus
 * through the two PlaylistAdapter interfaces; refreshPlaylistAdapter passes this activity to the
 * adapter in both listener roles.
 */
public class Audio351051 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the "material"
	 * parent can be reached from here.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean defaultFlag = true;

	/**
	 * Receives the playback service's local broadcasts between onStart and onStop. Each action is
	 * dropped unless the service's playlist is the same as this screen's, so playback of another
	 * playlist does not move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context,
							   Intent intent )
		{
			String action = intent.getAction();

			// If the current playlist is not the one that was handled by the service,
			// ignore the broadcast.
			if ( !isCurrentPlaylistPlaying() )
			{
				return;
			}

			// The STATE extra carries a PlaybackState name; valueOf throws
			// IllegalArgumentException for an unknown name and NullPointerException when the extra
			// is missing.
			if ( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.STATE_CHANGED".equals( action ) )
			{
				String stateString = intent.getStringExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.STATE" );
				intent.getIntExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE", 0 );

				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf( stateString );

				switch ( playbackState )
				{
					// Paused shows the play button and starts blinking the current time, so the
					// frozen position is visibly not advancing.
					case Paused:
					{
						updatePlayButtons( false );
						if ( blinker != null )
						{
							blinker.start();
						}
					}
					break;

					// updatePlayerUi sets the seek bar range from the service's duration and
					// restarts the once-a-second progress loop before the buttons switch to pause.
					case Playing:
					{
						updatePlayerUi();

						updatePlayButtons( true );
						stopBlinking();
					}
					break;

					// Preparing resets the bar and time to zero because the new track has no
					// position yet, and shows the title the service already has for it.
					case Preparing:
					{
						// Get the track title from the service.
						if ( audioService != null )
						{
							String trackTitle = audioService.getNowPlayingText();
							setTrackTitle( trackTitle );
						}

						updatePlayButtons( true );
						stopBlinking();

						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );
					}
					break;

					// onStop clears the seekBar field, so it is looked up again here; the title is
					// blanked only when it holds a real track name, leaving the no_track text in
					// place.
					case Stopped:
					{
						if ( seekBar == null )
						{
							seekBar = findViewById( R.id.seekbar );
						}
						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );

						updatePlayButtons( false );
						stopBlinking();

						if ( currentTrackTitle != null && !currentTrackTitle.equals( getString( R.string.no_track ) ) )
						{
							setTrackTitle( "" );
						}
					}
					break;

					default:
					{
					}
					break;
				}

				// Every state change redraws all rows, so rows that show the current track pick up
				// the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// Only the position is applied here; the bar's maximum stays what updatePlayerUi
				// set from the duration, and a missing extra moves the bar to the start.
				if ( seekBar != null )
				{
					int newPosition = intent.getIntExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( newPosition );
					setCurrentTime( TimeFormatter.format( newPosition ) );
				}
			}
			else if ( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				String nowPlayingText = intent.getStringExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.NOW_PLAYING_TEXT" );
				// Empty or missing text shows no_track. When the service is stopped and the screen
				// still shows a real title, the title is blanked instead, matching what the
				// Stopped case does.
				if ( nowPlayingText == null || nowPlayingText.length() == 0 )
				{
					nowPlayingText = getString( R.string.no_track );
				}
				else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && currentTrackTitle != null && !currentTrackTitle.equals( getString( R.string.no_track ) ) )
				{
					nowPlayingText = "";
				}

				setTrackTitle( nowPlayingText );
			}
			else if ( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			else if ( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.ERROR".equals( action ) )
			{
				// The error text replaces the track title; a broadcast without a message leaves
				// the title unchanged.
				String error = intent.getStringExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.ERROR_MESSAGE" );
				if ( error != null )
				{
					setTrackTitle( error );
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context,
							   Intent intent )
		{
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED both take the playlist the
	 * manager left in its static slot, give it the current repeat and shuffle modes and hand it to
	 * the service; NOT_LOADED falls back to an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context,
							   Intent intent )
		{
			String action = intent.getAction();

			if ( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio351051.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				boolean rebind;
				Playlist newPlaylist;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;

				// Computed before the playlist field is replaced, because it compares the
				// service's list with the old one; it is also true when the service has no
				// playlist yet.
				rebind = ( audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) ) );

				// Read from preferences first, so the new playlist takes the modes the user last
				// chose, whatever values it arrived with.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				newPlaylist = Audio351051_PlaylistManager.getLoadedPlaylist();
				if ( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// replacePlaylistOnService carries the service's current track over when the
					// lists match; the rebind step below then sets the playlist again and resets
					// the start position.
					replacePlaylistOnService( playlist );
					refreshPlaylistAdapter();

					updateShuffleIcon( getShuffleMode() );
					updateRepeatIcon( getRepeatMode() );

					// Only the load path writes the list back here; the expand request carries
					// SAVE_AFTER_EXPANDING, so the manager handles that save itself.
					savePlaylistFile();

					if ( rebind )
					{
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}

					updatePlayerUi();

					// If the player was paused, start the blinker.
					if ( audioService != null && isCurrentPlaylistPlaying() )
					{
						if ( audioService.getState() == AudioService.PlaybackState.Paused )
						{
							if ( blinker != null )
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio351051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// No playlist could be loaded, so it is built by expansion instead; expandPlaylist
				// also starts the refresh animation.
				expandPlaylist();
			}
			else if ( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio351051.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				boolean rebind;
				Playlist newPlaylist;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;

				rebind = ( audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) ) );

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				newPlaylist = Audio351051_PlaylistManager.getLoadedPlaylist();
				if ( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					replacePlaylistOnService( playlist );
					refreshPlaylistAdapter();

					updateShuffleIcon( getShuffleMode() );
					updateRepeatIcon( getRepeatMode() );

					if ( rebind )
					{
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}
				}

				// The animation stops even when the manager left no playlist in its slot, so the
				// refresh action does not spin forever.
				stopRefreshAnimation();
			}
			else if ( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio351051.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if ( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio351051.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				PlaylistStatus status;
				String statusString;

				// The STATUS extra names a PlaylistStatus, and valueOf throws for an unknown name.
				// Only ERROR_EXPANDING needs work, because only an expansion starts the refresh
				// animation.
				statusString = intent.getStringExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.STATUS" );
				if ( statusString != null )
				{
					status = PlaylistStatus.valueOf( statusString );
					switch ( status )
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
						}
						break;

						case ERROR_LOADING:
						case ERROR_SAVING:
						{
						}
						break;

						default:
						{
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Registered for the ringtone service's success and error broadcasts; both are received and
	 * ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context,
							   Intent intent )
		{
			String action = intent.getAction();

			if ( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if ( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}
	}


	/**
	 * Background task to sync the cache state of the playlist items.
	 *
	 *************************************************************************/

	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The screen whose playlist and services are read; with no activity set the task changes
		 * nothing and reports no change.
		 */
		Audio351051 activity;

		/**
		 * Walks the activity's playlist and brings each item's cache record in line with the files
		 * on disk and with the playback service. It returns whether any record changed so
		 * onPostExecute can redraw, and the loops stop early once onStop cancels the task.
		 */
		@Override
		protected final Object doInBackground( Object[] params )
		{
			Boolean bChanged = false;

			if ( activity != null && activity.playlist != null && activity.audioCacheService != null )
			{
				// When caching is off no file check is made, so fileExists stays false and every
				// record marked downloaded is cleared.
				boolean saveCache = CacheSettings.isCacheEnabled();
				boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

				if ( activity.audioService != null )
				{
					AudioItem currentItem;
					int i;
					int itemCount;
					boolean playlistsMatch;

					// When the service plays another playlist an empty item is used, so no row
					// counts as the current one and only disk checks apply.
					playlistsMatch = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
					if ( playlistsMatch )
					{
						currentItem = activity.audioService.getCurrentItem();
					}
					else
					{
						currentItem = AudioItem.empty();
					}

					itemCount = activity.playlist.size();
					for ( i = 0; i < itemCount && !isCancelled(); i++ )
					{
						AudioItem itemInList = activity.playlist.getItem( i );
						if ( itemInList != null )
						{
							String filename = itemInList.uri;
							boolean isCurrentItem = itemInList.matches( currentItem );

							if ( activity.audioCacheService.isItemAvailable( filename ) )
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem( filename );

								// The downloaded flag is trusted only if the file is still at its
								// cached path; otherwise the flag is cleared and the change is
								// counted.
								if ( cacheItem.downloaded )
								{
									boolean fileExists = false;

									// If we're saving the cache, check the filesystem. The SD may have been removed while we weren't
									// in the foreground.
									if ( saveCache )
									{
										fileExists = ( activity.audioCacheService != null && cacheItem != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File( activity.audioCacheService.getCachedFilePath( cacheItem.fileName ) ).exists() );
									}

									// If we didn't find the file, clear all the cached info.
									if ( !fileExists )
									{
										activity.audioCacheService.setItemDownloaded( filename, false );
										bChanged = true;
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									// Check if the downloaded file still exists on disk.
									boolean fileExists = false;

									// If we're saving the cache, check the filesystem. The SD may have been removed while we weren't
									// in the foreground.
									if ( saveCache )
									{
										fileExists = ( activity.audioCacheService != null && cacheItem != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File( activity.audioCacheService.getCachedFilePath( cacheItem.fileName ) ).exists() );
									}

									// An item whose state says DOWNLOADED without the flag is
									// repaired either way: the flag is set when the file exists,
									// otherwise the state goes back to NONE, and both outcomes
									// count as a change.
									if ( fileExists )
									{
										activity.audioCacheService.setItemDownloaded( filename, true );
									}
									else
									{
										// If we didn't find the file, clear all the cached info.
										activity.audioCacheService.setItemState( filename, CacheItem.CacheState.NONE );
									}

									bChanged = true;
								}

								if ( resumeQueued && cacheItem.state == CacheItem.CacheState.QUEUED )
								{
									// Re-cache all audio files that are still in the Queued state.
									if ( itemInList.isRemote() && !itemInList.type.isLiveStream() )
									{
										// Re-queues only remote items that are not live streams,
										// and only when auto download is enabled.
										activity.audioCacheService.downloadFile( itemInList.uri );
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.PLAYING || cacheItem.state == CacheItem.CacheState.STREAMING )
								{
									// An item marked as playing or streaming that is not the service's current
									// track is set to Stopped.
									if ( !( isCurrentItem && playlistsMatch ) )
									{
										// A PLAYING or STREAMING mark left on any row other than
										// the service's current track becomes STOPPED.
										activity.audioCacheService.setItemState( filename, CacheItem.CacheState.STOPPED );
										bChanged = true;
									}
								}
							}

							// Runs even when the item has no cache record; if the service is
							// neither playing nor paused the row's state is left as it is.
							if ( playlistsMatch && isCurrentItem )
							{
								// The current track's state needs to match what the audio service is doing.
								if ( activity.audioService.isPlaying() )
								{
									if ( activity.audioService.isStreaming() )
									{
										activity.audioCacheService.setItemState( filename, CacheItem.CacheState.STREAMING );
									}
									else
									{
										activity.audioCacheService.setItemState( filename, CacheItem.CacheState.PLAYING );
									}

									bChanged = true;
								}
								else if ( activity.audioService.isPaused() )
								{
									activity.audioCacheService.setItemState( filename, CacheItem.CacheState.PAUSED );

									bChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound playback service only the disk checks run, and playing or
					// paused marks are left untouched.
					int i;
					int itemCount;

					itemCount = activity.playlist.size();
					for ( i = 0; i < itemCount && !isCancelled(); i++ )
					{
						AudioItem itemInList = activity.playlist.getItem( i );
						if ( itemInList != null )
						{
							String filename = itemInList.uri;

							if ( activity.audioCacheService.isItemAvailable( filename ) )
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem( filename );

								if ( cacheItem.downloaded )
								{
									boolean fileExists = false;

									// If we're saving the cache, check the filesystem. The SD may have been removed while we weren't
									// in the foreground.
									if ( saveCache )
									{
										fileExists = ( activity.audioCacheService != null && cacheItem != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File( activity.audioCacheService.getCachedFilePath( cacheItem.fileName ) ).exists() );
									}

									// If we didn't find the file, clear all the cached info.
									if ( !fileExists )
									{
										activity.audioCacheService.setItemDownloaded( filename, false );
										bChanged = true;
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									// Check if the downloaded file still exists on disk.
									boolean fileExists = false;

									// If we're saving the cache, check the filesystem. The SD may have been removed while we weren't
									// in the foreground.
									if ( saveCache )
									{
										fileExists = ( activity.audioCacheService != null && cacheItem != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File( activity.audioCacheService.getCachedFilePath( cacheItem.fileName ) ).exists() );
									}

									if ( fileExists )
									{
										activity.audioCacheService.setItemDownloaded( filename, true );
									}
									else
									{
										// If we didn't find the file, clear all the cached info.
										activity.audioCacheService.setItemState( filename, CacheItem.CacheState.NONE );
									}

									bChanged = true;
								}
							}
						}
					}
				}
			}
			else if ( activity.playlist != null )
			{
				AudioCacheService service = activity.audioCacheService;
			}

			// Boxed so the generic AsyncTask can pass it to onPostExecute, which unboxes it.
			return new Boolean( bChanged );
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute( Object result )
		{
			Boolean bChanged = ( Boolean ) result;

			// A cancelled task leaves the views alone, since onStop may already have run.
			if ( !isCancelled() )
			{
				// If the cache info changed, redraw the list.
				if ( bChanged && activity != null && activity.recyclerView != null )
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * True when the track resources contain entries the playlist manager must expand; the playlist
	 * then arrives by broadcast and is saved on stop.
	 */
	private boolean playlistExpandable;
	/**
	 * The screen's copy of the playlist; it is replaced by the service's instance when both hold
	 * the same tracks, so the adapter and the service share one object.
	 */
	private Playlist playlist;

	/**
	 * When true, track 0 is played once both the service and the playlist are ready; onCreate sets
	 * it to false.
	 */
	private boolean playFirstTrack;
	/**
	 * Remembers a refresh animation request made before the menu existed; onCreateOptionsMenu
	 * replays it once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheConnection cacheConnection;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int lastRotation = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Name resource id from AppInfo, looked up in onCreate; the share paths use it to build a
	 * fallback text.
	 */
	int appCode = -1;
	/**
	 * ARGB tint for the play controls and time texts; applyToolbarTheme replaces it.
	 */
	private int accentColor = 0xdfffffff;
	private int iconColor = 0xdfffffff;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and the value is
	 * consumed the first time the service and playlist are both ready.
	 */
	private int autoPlayTrack = -1;
	/**
	 * pendingType holds the context menu group (1, 2 or 3) and pendingIndex the track index while
	 * a permission step is in progress; both go back to -1 when the flow ends or is declined.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Content and scroll offset of the track info dialog, saved in onSaveInstanceState and read
	 * back in onCreate so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private Toast toast = null;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private int toolbarColor;

	private MenuItem refreshItem;

	// Whether the activity is being re-created for a config change (rotate, etc.)
	private boolean retainedForConfig;

	/**
	 * bindRequested is set as soon as bindService is called, before any connection arrives, so
	 * onStart does not bind twice and onStop still unbinds when the connection never came.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private TextView titleView;
	/**
	 * Last text given to setTrackTitle; compared with no_track to decide whether a service title
	 * may replace it.
	 */
	private String currentTrackTitle;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private View trackInfoView;

	/**
	 * Flags for which context menu entries are offered and acted on.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	boolean showingTrackInfo;

	private boolean showAlarmOption = true;

	/**
	 * Item whose info is being fetched; a non-null value is saved across recreation so the fetch
	 * runs again.
	 */
	AudioItem trackInfoItem;
	ItemTask metadataTask;
	/**
	 * volatile so a write made on another thread is seen by the UI thread; compared by
	 * isNewContent.
	 */
	volatile String lastBadHtml;
	private boolean showShareOption = true;

	private boolean showShareMenu = true;
	/**
	 * Flipped on each blinker tick to alternate the time text's visibility.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so it posts to the thread that created the activity.
	 */
	private final Handler handler = new Handler();

	// Controls blinking the current time text when paused.
	private BlinkController blinker = new BlinkController( new Runnable()
	{
		@Override
		public void run()
		{
			// With blinkOn starting false the first tick hides the time and sets blinkOn true, so
			// the next tick shows it again.
			if ( currentTimeView != null )
			{
				currentTimeView.setVisibility( blinkOn ? View.VISIBLE : View.INVISIBLE );
				blinkOn = !blinkOn;
			}
		}
	} );

	// Controls updating the seek bar position and current time display.
	private Runnable progressUpdater = new Runnable()
	{
		// Reads the service's position into the bar and time text; a position of -1 shows 0:00.
		// The loop reposts itself only while the service is playing, so a pause ends it.
		@Override
		public void run()
		{
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					int position = audioService.getPosition();
					if ( position != -1 )
					{
						seekBar.setProgress( position );
						setCurrentTime( TimeFormatter.format( position ) );
					}
					else
					{
						seekBar.setProgress( position );
						setCurrentTime( "0:00" );
					}

					if ( audioService.isPlaying() )
					{
						// Check progress again in 1 second.
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				}
			}
		}
	};

	/**
	 * Takes the service from the binder, refreshes the controls, reconciles the service's playlist
	 * with this screen's, and then serves any pending auto-play request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName className,
										IBinder service )
		{
			// We've bound to the service, cast the IBinder and get the service instance
			LocalBinder binder = ( LocalBinder ) service;
			audioService = ( AudioService ) binder.serviceRef.get();
			serviceBound = true;

			updatePlayerUi();

			// If the player was paused, start the blinker.
			if ( audioService != null && isCurrentPlaylistPlaying() )
			{
				if ( audioService.getState() == AudioService.PlaybackState.Paused )
				{
					if ( blinker != null )
					{
						blinker.start();
					}
				}
			}

			if ( playlist != null && audioService != null )
			{
				// If the service just started, start it with this playlist. If it has
				// been started previously and plays the same tracks, use its playlist.
				Playlist nowPlaying = audioService.getPlaylist();
				// An empty or missing playlist in the service gets this one, with auto start off
				// so binding alone does not start playback.
				if ( nowPlaying == null || nowPlaying.size() == 0 )
				{
					// The service was just started. Replace the default playlist it created
					// with this one.
					audioService.setPlaylist( playlist );
					audioService.startPosition = 0;

					audioService.setAutoStart( false );
				}
				else if ( playlist.isSamePlaylist( nowPlaying ) )
				{
					// If the service is currently playing this playlist
					// and the items under the same URIs are the same,
					// replace the activity's playlist with the service's playlist.
					playlist = nowPlaying;

					audioService.startPosition = 0;

					audioService.setAutoStart( false );

					// The new playlist's items may match the old ones, but the AudioItems will be different
					// instances. So the adapter must be told to use the new values.
					PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.setPlaylist( nowPlaying );
					}
				}

				// Plays the requested track only if the service is stopped, or paused on a
				// different playlist, so a track already playing or paused from this list is not
				// restarted; the request is consumed either way.
				if ( autoPlayTrack >= 0 )
				{
					boolean sameList = playlist.isSamePlaylist( audioService.getPlaylist() );
					if ( audioService.isStopped() || ( audioService.isPaused() && !sameList ) )
					{
						playTrack( autoPlayTrack );
					}
					autoPlayTrack = -1;

					playFirstTrack = false;
				}
				else if ( playFirstTrack )
				{
					playTrack( 0 );
					playFirstTrack = false;
				}
			}

			updateShuffleIcon( getShuffleMode() );
			updateRepeatIcon( getRepeatMode() );
		}

		@Override
		public void onServiceDisconnected( ComponentName className )
		{
			serviceBound = false;
		}
	};

	/**
	 * Configures the cache service with its file names right after binding, before this screen
	 * reads or writes any record.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName className,
										IBinder service )
		{
			// We've bound to the service, cast the IBinder and get the service instance
			LocalBinder binder = ( LocalBinder ) service;
			audioCacheService = ( AudioCacheService ) binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile( "audio_cache.dat" );
			audioCacheService.loadCacheFile( "Audio351051_cache.dat" );
		}

		@Override
		public void onServiceDisconnected( ComponentName className )
		{
			// Only the bound flag and the connection field are cleared here; audioCacheService
			// keeps its last reference.
			cacheBound = false;
			cacheConnection = null;
		}
	};

	/**
	 * Builds the share text. Example: title "Song", artist "A", mcDj "B" gives "Song (A, B)", and
	 * a remote item adds a space and its URI. With no title the URI is used. The result is
	 * passed through the listening_to format, unless s is empty.
	 */
	private String getNowPlayingText( AudioItem item )
	{
		String s = "";

		if ( item != null )
		{
			String title = item.title;
			if ( title != null && title.length() > 0 )
			{
				// Got a title. Use it.
				String author = item.album;
				String artist = item.artist;
				String mcDj = item.year;

				// album is read into author and year into mcDj; each part counts only when
				// non-empty. Example: title "Song", album empty, artist "A", year empty gives
				// "Song (A)".
				boolean hasAuthor = ( author != null && author.length() > 0 );
				boolean hasArtist = ( artist != null && artist.length() > 0 );
				boolean hasMcDj = ( mcDj != null && mcDj.length() > 0 );

				// If any of the metadata fields are not empty, add them
				// to the output.
				if ( hasAuthor || hasArtist || hasMcDj )
				{
					s = title;

					// If any metadata is not empty, paren-bracket
					// the list of items.
					s += " (";

					if ( hasAuthor )
					{
						s += author;

						if ( hasArtist )
						{
							s += ", ";
							s += artist;
						}

						if ( hasMcDj )
						{
							s += ", ";
							s += mcDj;
						}
					}
					else if ( hasArtist )
					{
						s += artist;

						if ( hasMcDj )
						{
							s += ", ";
							s += mcDj;
						}
					}
					else if ( hasMcDj )
					{
						s += mcDj;
					}

					s = s + ")";

					// Example: a remote item "Song" with no metadata becomes "Song" followed by a
					// space and its URI.
					if ( item.isRemote() )
					{
						// s already holds at least the title here, so the space is added before
						// the URI.
						if ( s.length() > 0 )
						{
							s += " ";
						}

						s += item.uri;
					}
				}
				else
				{
					s = title;

					if ( item.isRemote() )
					{
						if ( s.length() > 0 )
						{
							s += " ";
						}

						s += item.uri;
					}
				}
			}
			else if ( item.uri != null && item.uri.length() > 0 )
			{
				// Has no title. Use the URI as the title.
				s = item.uri;
			}
		}

		// An item with neither title nor URI yields an empty string, and the share path then falls
		// back to the app name.
		return s.length() == 0 ? "" : getString( R.string.listening_to, s );
	}

	/**
	 * Stores the request in pendingType and pendingIndex, then either acts now or asks for
	 * WRITE_EXTERNAL_STORAGE with the menu group as the request code, so
	 * onRequestPermissionsResult can map the answer back to the same sound type.
	 */
	private void setAsSoundWithStoragePermission( int type,
												  int trackIndex )
	{
		pendingType = type;
		pendingIndex = trackIndex;

		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			// Should we show an explanation?
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				// The explanation dialog's OK asks for the permission; its cancel button or
				// dismissal drops the pending request.
				showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick( DialogInterface dialog,
											   int which )
					{
						switch ( which )
						{
							case Dialog.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions( Audio351051.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType );
							}
							break;

							default:
							{
								pendingType = -1;
								pendingIndex = -1;
							}
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel( DialogInterface dialog )
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				} );
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type );
			}
		}
		else
		{
			// Permission has already been granted. The context menu group is
			// mapped to the ringtone type (1 ringtone, 2 notification, 4 alarm).

			switch ( type )
			{
				// Example: group 3 from the alarm menu entry becomes type 4, the value setAsSound
				// and getRingtoneTypeName expect for alarms.
				case 1:
				{
					setAsSound( trackIndex, 1 );
				}
				break;

				case 2:
				{
					setAsSound( trackIndex, 2 );
				}
				break;

				case 3:
				{
					setAsSound( trackIndex, 4 );
				}
				break;

				default:
				{
				}
				break;
			}

			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent color; SEQUENTIAL resets the
	 * drawable and uses the icon color; any other value resets and returns early.
	 */
	private void updateShuffleIcon( Playlist.ShuffleMode mode )
	{
		ImageButton shuffle = findViewById( R.id.indicator_shuffle );
		if ( shuffle != null )
		{
			int color;

			switch ( mode )
			{
				case SHUFFLE:
				{
					color = accentColor;
				}
				break;

				case SEQUENTIAL:
				{
					shuffle.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					color = iconColor;
				}
				break;

				default:
				{
					shuffle.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffle.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
					return;
				}
			}

			shuffle.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's. When the screen's list was
	 * just shuffled and the service's list already has the same order, as when both are one
	 * instance, it is not shuffled a second time. The mode is stored under PLAYLIST_MODE, where
	 * getShuffleMode reads it.
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode,
								 String msg )
	{
		if ( playlist != null )
		{
			playlist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE )
			{
				playlist.shuffle();
			}
		}

		Playlist nowPlaying = null;
		if ( audioService != null )
		{
			nowPlaying = audioService.getPlaylist();
		}

		if ( nowPlaying != null )
		{
			nowPlaying.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE )
			{
				if ( playlist != null )
				{
					if ( !nowPlaying.hasSameOrder( playlist ) )
					{
						nowPlaying.shuffle();
					}
				}
				else
				{
					nowPlaying.shuffle();
				}
			}
		}

		updateShuffleIcon( mode );

		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", mode.name() );
				// commit writes synchronously, so getShuffleMode in the same click already reads
				// the new value.
				editor.commit();
			}
		}

		if ( msg != null && msg.length() > 0 )
		{
			showToast( msg );
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK use the accent color, OFF the icon color; ONE_TRACK switches to the
	 * repeat-one drawable.
	 */
	private void updateRepeatIcon( Playlist.RepeatMode mode )
	{
		ImageView repeat = findViewById( R.id.indicator_repeat );
		if ( repeat != null )
		{
			int color;

			switch ( mode )
			{
				case ALL_TRACKS:
				{
					repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeat.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
					color = accentColor;
				}
				break;

				case ONE_TRACK:
				{
					repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					color = accentColor;
				}
				break;

				case OFF:
				{
					repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					color = iconColor;
				}
				break;

				default:
				{
					repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeat.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
					return;
				}
			}

			repeat.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; separate from getPreferences,
	 * which holds the list scroll index.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioActivity", Context.MODE_PRIVATE );
	}

	/**
	 * The service gets the mode first so playback follows it at once; it is then copied to the
	 * playlist, shown on the icon and stored under REPEAT_MODE.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode,
								String msg )
	{
		if ( audioService != null )
		{
			audioService.setRepeatMode( mode );
		}

		if ( playlist != null )
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon( mode );

		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", mode.name() );

				editor.commit();
			}
		}

		if ( msg != null && msg.length() > 0 )
		{
			showToast( msg );
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; cancelling
	 * the dialog goes to the cancel listener.
	 */
	private void showConfirmDialog( String strMessage,
									DialogInterface.OnClickListener onClickListener,
									DialogInterface.OnCancelListener onCancelListener )
	{
		android.support.v7.app.AlertDialog.Builder alertDlg = new android.support.v7.app.AlertDialog.Builder( this )
				.setMessage( strMessage )
				.setPositiveButton( android.R.string.ok, onClickListener )
				.setNegativeButton( android.R.string.cancel, onClickListener )
				.setOnCancelListener( onCancelListener );
		alertDlg.create().show();
	}

	/**
	 * Exactly one of play and pause is shown. Passing true still shows play when the service is
	 * playing a different playlist, since isCurrentPlaylistPlaying is then false.
	 */
	private void updatePlayButtons( boolean playing )
	{
		boolean playingCurrentPlaylist = false;

		if ( playing )
		{
			playingCurrentPlaylist = isCurrentPlaylistPlaying();
		}

		if ( playButton == null )
		{
			playButton = findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			if ( playingCurrentPlaylist )
			{
				// Playing a audio in the current playlist. Hide the play button.
				playButton.setVisibility( View.GONE );
			}
			else
			{
				playButton.setVisibility( View.VISIBLE );
			}
		}

		if ( pauseButton == null )
		{
			pauseButton = findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			if ( playingCurrentPlaylist )
			{
				pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	// Checks to see if the item differs from the last one whose info could not be read.
	private boolean isNewContent( String filename )
	{
		boolean isNew = false;
		if ( filename != null )
		{
			// Example: with lastBadHtml equal to the stream's URI this returns false, so the info
			// dialog skips the server read; a null filename also returns false.
			if ( lastBadHtml == null || !filename.equals( lastBadHtml ) )
			{
				isNew = true;
			}
		}

		return isNew;
	}

	/**
	 * Records the request and, after confirmation, opens the system write settings screen with
	 * request code 50; onActivityResult then continues into the storage permission step.
	 */
	private void setAsSoundWithSettingsPermission( int type,
												   int trackIndex )
	{
		pendingType = type;
		pendingIndex = trackIndex;

		showConfirmDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick( DialogInterface dialog,
									   int which )
			{
				switch ( which )
				{
					case Dialog.BUTTON_POSITIVE:
					{
						Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse( "package:com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo" ) );
						startActivityForResult( intent, 50 );
					}
					break;

					default:
					{
						pendingType = -1;
						pendingIndex = -1;
					}
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel( DialogInterface dialog )
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		} );
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private void showToast( String msg )
	{

		if ( msg != null && msg.length() > 0 )
		{
			if ( toast == null )
			{
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( toast != null )
			{
				// NOTE: Just reuse the toast to avoid multiple highlights in button bar.
				toast.setText( msg );
				toast.show();
			}
		}
	}

	/**
	 * -1 means no swatch color: the accent then comes from the toolbar theme's primary text color,
	 * or keeps its previous value when there is no theme. The icon color starts as the accent and
	 * becomes the theme's secondary text color for it when a theme exists. onCreate passes -1;
	 * onToolbarSwatchReady passes the swatch color.
	 */
	private void applyToolbarTheme( int color )
	{
		if ( color == -1 )
		{
			// No swatch color. Compute the accent color from the toolbar theme, if there is one.
			int toolbarThemeId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
			if ( toolbarThemeId != 0 )
			{
				color = ThemeUtils.getPrimaryTextColor( ThemeUtils.createThemedContext( this, toolbarThemeId ) );
				accentColor = color;
			}
		}
		else
		{
			accentColor = color;
		}

		iconColor = accentColor;

		int toolbarThemeId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
		if ( toolbarThemeId != 0 )
		{
			// There is a theme. Get the colorPrimary we need to compute the icon color.
			int toolbarColor;
			toolbarColor = ThemeUtils.resolveColor( ThemeUtils.createThemedContext( this, toolbarThemeId ), R.attr.colorPrimary );
			iconColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.createThemedContext( this, toolbarThemeId ), accentColor );
		}

		// Update the colors.
		ImageView playIcon = findViewById( R.id.play );
		if ( playIcon != null )
		{
			playIcon.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView pauseIcon = findViewById( R.id.pause );
		if ( pauseIcon != null )
		{
			pauseIcon.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}

		TextView stationTitle = findViewById( R.id.track_title );
		if ( stationTitle != null )
		{
			stationTitle.setTextColor( accentColor );
		}

		TextView currentTime = findViewById( R.id.time_current );
		if ( currentTime != null )
		{
			currentTime.setTextColor( accentColor );
		}

		ImageView prevIcon = findViewById( R.id.prev );
		if ( prevIcon != null )
		{
			prevIcon.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView nextIcon = findViewById( R.id.next );
		if ( nextIcon != null )
		{
			nextIcon.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView shuffleIcon = findViewById( R.id.indicator_shuffle );
		if ( shuffleIcon != null )
		{
			shuffleIcon.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView repeatIcon = findViewById( R.id.indicator_repeat );
		if ( repeatIcon != null )
		{
			repeatIcon.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
		}

		TextView totalTime = findViewById( R.id.time_total );
		if ( totalTime != null )
		{
			totalTime.setTextColor( accentColor );
		}
	}

	/**
	 * type is the sound type 1, 2 or 4. The checks run in order: storage mounted, playlist
	 * present, index valid, not a live stream, and a phone radio for ringtones. The item is then
	 * handed to SetRingtoneService, whose broadcasts reach SetRingtoneReceiver.
	 */
	private void setAsSound( int trackIndex,
							 int type )
	{
		if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
		{
			if ( playlist != null )
			{
				AudioItem item = null;

				if ( playlist.isValidIndex( trackIndex ) )
				{
					item = playlist.getItem( trackIndex );
				}

				if ( item != null )
				{
					if ( item.type.isLiveStream() )
					{
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show();
					}
					else
					{
						if ( !hasPhoneService() && type == 1 )
						{
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						}
						else
						{
							Intent serviceIntent = new Intent( this, SetRingtoneService.class );
							serviceIntent.putExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.AUDIO_ITEM", item );
							serviceIntent.putExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
							serviceIntent.putExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.RINGTONE_TYPE", type );
							startService( serviceIntent );
						}
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else
		{
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show();
		}
	}

	private void setTotalTime( String formattedTime )
	{
		if ( totalTimeView == null )
		{
			totalTimeView = findViewById( R.id.time_total );
		}

		if ( totalTimeView != null )
		{
			totalTimeView.setText( formattedTime );
		}
	}

	/**
	 * Sets the playlist's current index, then reads the item through the adapter, so recyclerView
	 * must already exist. The service is started with the play action and TRACK_INDEX; if not yet
	 * bound it is bound so playerConnection refreshes the controls, otherwise they are refreshed
	 * now.
	 */
	private void playTrack( int index )
	{
		if ( playlist != null )
		{
			playlist.setCurrentIndex( index );
		}

		PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
		AudioItem item = null;
		if ( adapter != null )
		{
			item = adapter.getItem( index );
		}
		if ( ( item != null ) && ( audioService != null ) )
		{
			audioService.setPlaylist( playlist );
			audioService.startPosition = 0;
			audioService.setAutoStart( false );

			// Create an intent for the service that will start the player.
			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );

			intent.putExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TRACK_INDEX", index );

			// Start the service that will play the audio.
			startService( intent );

			// Dropped so the next setTrackTitle looks the view up again.
			titleView = null;

			if ( !serviceBound )
			{
				bindRequested = true;
				bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
			}
			else
			{
				updatePlayerUi();
			}
		}
	}

	private void setCurrentTime( String formattedTime )
	{
		if ( currentTimeView == null )
		{
			currentTimeView = findViewById( R.id.time_current );
		}

		if ( currentTimeView != null )
		{
			currentTimeView.setText( formattedTime );
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Takes the sound type (1, 2 or 4), not the menu group, so passing group 3 throws.
	 */
	private String getRingtoneTypeName( int type )
	{
		String typeName = "";

		switch ( type )
		{
			case 1:
			{
				typeName = getString( R.string.ringtone );
			}
			break;

			case 2:
			{
				typeName = getString( R.string.notification_sound );
			}
			break;

			case 4:
			{
				typeName = getString( R.string.alarm_sound );
			}
			break;

			default:
			{
				throw new IllegalArgumentException( "Invalid type: " + type );
			}
		}

		return typeName;
	}

	/**
	 * The text is stored even when the view cannot be found, so onSaveInstanceState still keeps
	 * it.
	 */
	private void setTrackTitle( String title )
	{
		currentTrackTitle = title;

		if ( titleView == null )
		{
			titleView =  findViewById( R.id.track_title );
		}

		if ( titleView != null )
		{
			titleView.setText( title );
		}
	}

	/**
	 * Seeds the manager's static slot with a playlist built from the expander, carrying the
	 * current modes, and passes the resource array ids, file name and save flag in the intent. The
	 * result comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		// Create the intent.
		Intent intent = new Intent( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio351051.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio351051_PlaylistManager.class );

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.path = "Audio351051/playlist_779370_245788_351051";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();

		Audio351051_PlaylistManager.setLoadedPlaylist( expander.build() );

		intent.putExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio351051_track_files );
		intent.putExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio351051_track_titles );
		intent.putExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio351051_track_descriptions );
		intent.putExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio351051_track_types );
		intent.putExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME", "Audio351051_playlist.json" );
		intent.putExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

		startService( intent );

		startRefreshAnimation();
	}

	/**
	 * maxAge is in milliseconds; onCreate passes 0 when track info is being restored and one day
	 * otherwise. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile( long maxAge )
	{
		Intent intent = new Intent( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio351051.PlaylistManager.action.LOAD", null, this, Audio351051_PlaylistManager.class );
		intent.putExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME", "Audio351051_playlist.json" );
		intent.putExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );

		startService( intent );
	}

	/**
	 * Builds the adapter the first time and afterwards only swaps its playlist. It then restores
	 * the scroll index saved by savePlayerState and serves a pending auto-play request; unlike
	 * playerConnection, playFirstTrack here also waits for a stopped service or one paused on
	 * another list.
	 */
	void refreshPlaylistAdapter()
	{
		if ( recyclerView == null )
		{
			return;
		}

		if ( recyclerView.getAdapter() == null )
		{
			PlaylistAdapter adapter = new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio351051 );
			recyclerView.setAdapter( adapter );
		}
		else
		{
			PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setPlaylist( playlist );
			}
		}


		// After refreshing the list, fix the scroll position.
		SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			int listIndex = prefs.getInt( "listIndex", 0 );

			if ( layoutManager != null )
			{
				layoutManager.scrollToPosition( listIndex );
			}
		}

		if ( playlist != null && audioService != null )
		{
			if ( autoPlayTrack >= 0 )
			{
				boolean sameList = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() || ( audioService.isPaused() && !sameList ) )
				{
					playTrack( autoPlayTrack );
				}

				autoPlayTrack = -1;
				playFirstTrack = false;
			}
			else if ( playFirstTrack )
			{
				boolean sameList = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() || ( audioService.isPaused() && !sameList ) )
				{
					playTrack( 0 );
				}

				playFirstTrack = false;
			}
		}
	}

	/**
	 * The preference default is OFF, so the fallbacks below apply only when no preferences object
	 * is returned; valueOf throws on an unknown stored name.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			String repeatString = prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );

			repeatMode = Playlist.RepeatMode.valueOf( repeatString );
		}

		if ( repeatMode == null )
		{
			if ( playlist != null )
			{
				repeatMode = playlist.repeatMode;
			}
			else if ( audioService != null )
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default stored value.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			String shuffleString = prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );

			shuffleMode = Playlist.ShuffleMode.valueOf( shuffleString );
		}

		if ( shuffleMode == null )
		{
			if ( playlist != null )
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if ( audioService != null )
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, in the activity's own preferences so
	 * refreshPlaylistAdapter can scroll back to it; the playlist's state and index are stored
	 * beside it.
	 */
	void savePlayerState()
	{
		if ( layoutManager == null )
		{
			return;
		}

		// First store the scroll position.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if ( listIndex == RecyclerView.NO_POSITION )
		{
			// No top item. Just save 0 so the list will return to the top.
			listIndex = 0;
		}

		// Store the state to preferences.
		SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putInt( "listIndex", listIndex );

				if ( playlist != null )
				{
					editor.putString( "playerState", playlist.playbackState.name() );
					editor.putInt( "currentTrack", playlist.getCurrentIndex() );
				}

				editor.commit();
			}
		}
	}

	// Early API levels don't need this.
	private boolean canWriteSettings()
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			return Settings.System.canWrite( this );
		}
		else
		{
			return true;
		}
	}

	/**
	 * True whenever the service holds a playlist that isSamePlaylist with this one, whatever its
	 * playback state, so a stopped service on this list still counts.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		boolean playing = false;

		if ( audioService != null )
		{
			if ( playlist != null )
			{
				if ( playlist.isSamePlaylist( audioService.getPlaylist() ) )
				{
					playing = true;
				}
			}
		}

		return playing;
	}

	/**
	 * Assumes a phone radio when no TelephonyManager is returned; PHONE_TYPE_NONE means none.
	 */
	private boolean hasPhoneService()
	{
		boolean hasService = true;

		TelephonyManager phoneMgr = ( TelephonyManager ) getSystemService( TELEPHONY_SERVICE );
		if ( phoneMgr != null )
		{
			int phoneType = phoneMgr.getPhoneType();
			hasService = ( phoneType != TelephonyManager.PHONE_TYPE_NONE );
		}

		return hasService;
	}

	private void startRefreshAnimation()
	{
		boolean startProgressNow = true;

		// If the activity has been recreated, the menu items will not exist.
		// This method gets called again from onCreateOptionsMenu.
		if ( refreshItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
			startProgressNow = false;
		}
		// True only when the menu item did not exist yet, so onCreateOptionsMenu starts the
		// animation later.
		startProgressWhenReady = startProgressNow;
	}

	private void stopRefreshAnimation()
	{
		if ( refreshItem != null )
		{
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again each time, since onStop clears it. If the service is missing or
	 * plays another list, the controls are reset and the method returns; otherwise range,
	 * position, title and times come from the service, and a new seek listener is installed.
	 */
	private void updatePlayerUi()
	{
		seekBar = findViewById( R.id.seekbar );
		if ( seekBar != null )
		{
			if ( audioService == null || !isCurrentPlaylistPlaying() )
			{
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );

				updatePlayButtons( false );

				setCurrentTime( "0:00" );
				setTotalTime( "0:00" );
				setTrackTitle( getString( R.string.no_track ) );

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}

				return;
			}

			seekBar.setEnabled( true );

			if ( audioService.isPrepared() )
			{
				seekBar.setMax( audioService.getDuration() );

				// A title already set by a broadcast is kept; only a missing or no_track title
				// takes the service's now-playing text.
				if ( titleView == null || currentTrackTitle == null || currentTrackTitle.equals( getString( R.string.no_track ) ) )
				{
					// Set the station title.
					String stationTitle = audioService.getNowPlayingText();
					setTrackTitle( stationTitle );
				}

				int position = audioService.getPosition();
				String formattedPosition;
				if ( position != -1 )
				{
					seekBar.setProgress( position );
					formattedPosition = TimeFormatter.format( position );
				}
				else
				{
					seekBar.setProgress( 0 );
					formattedPosition = "0:00";
				}
				setCurrentTime( formattedPosition );

				int duration = audioService.getDuration();
				String formattedDuration;
				if ( duration != -1 )
				{
					formattedDuration = TimeFormatter.format( duration );
				}
				else
				{
					formattedDuration = "0:00";
				}
				setTotalTime( formattedDuration );

				if ( audioService.isPlaying() )
				{
					// Check progress again in 1 second.
					seekBar.postDelayed( progressUpdater, 1000 );
				}
			}
			else
			{
				seekBar.setProgress( 0 );
			}

			seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged( SeekBar seekBar,
											   int progress,
											   boolean fromUser )
				{
					// A user drag seeks only when the service plays this list, but the time text
					// follows the thumb in both cases.
					if ( fromUser )
					{
						if ( audioService != null )
						{
							if ( isCurrentPlaylistPlaying() )
							{
								audioService.seekTo( progress );
							}

							String formattedPosition = TimeFormatter.format( progress );
							setCurrentTime( formattedPosition );
						}
					}
				}

				@Override
				public void onStartTrackingTouch( SeekBar seekBar )
				{
					// Nothing to do.
				}

				@Override
				public void onStopTrackingTouch( SeekBar seekBar )
				{
					// Nothing to do.
				}
			} );

			updatePlayButtons( audioService.isPlaying() );
		}
	}

	/**
	 * Hands a new playlist to the service while keeping the service's current track. If the
	 * service's list is not this screen's list and not the same playlist as the new one, the
	 * service is left alone. Example: old index 2 holds item X, but the service plays Y, found at
	 * 4 in the new list, so the new list's current index becomes 4.
	 */
	private void replacePlaylistOnService( Playlist newPlaylist )
	{
		if ( audioService == null || newPlaylist == null )
		{
			return;
		}

		Playlist oldPlaylist = audioService.getPlaylist();
		if ( oldPlaylist != null )
		{
			Playlist.prepare();

			if ( !oldPlaylist.isEqualTo( playlist ) )
			{
				if ( !oldPlaylist.isSamePlaylist( newPlaylist ) )
				{
					// Playing a different playlist.
					return;
				}

				// Carry the service's current track over to the new playlist.
				int trackIndex = oldPlaylist.getCurrentIndex();
				if ( trackIndex == -1 || !AudioItem.areSame( oldPlaylist.getItem( trackIndex ), audioService.getCurrentItem() ) )
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null )
					{
						trackIndex = newPlaylist.indexOf( currentItem );
						if ( trackIndex == -1 )
						{
							// Falls back to matching by URI when the item itself is not found, as
							// when the new list holds different instances for the same tracks.
							trackIndex = newPlaylist.indexOfUri( currentItem.uri );
						}
					}
					else
					{
						trackIndex = -1;
					}
				}

				if ( newPlaylist.isValidIndex( trackIndex ) )
				{
					newPlaylist.setCurrentIndex( trackIndex );
				}
			}

			// Copied whenever the service had a playlist, so the new list reports the service's
			// playing, paused or stopped state.
			newPlaylist.playbackState = audioService.getState();
		}

		audioService.setPlaylist( newPlaylist );
		audioService.startPosition = 0;
	}

	/**
	 * Puts this screen's playlist in the manager's static slot before starting SAVE, since the
	 * intent carries only the file name.
	 */
	private void savePlaylistFile()
	{
		// Create the intent.
		Intent intent = new Intent( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio351051.PlaylistManager.action.SAVE", null, this, Audio351051_PlaylistManager.class );
		intent.putExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME", "Audio351051_playlist.json" );

		Audio351051_PlaylistManager.setLoadedPlaylist( playlist );

		startService( intent );
	}

	/**
	 * Does nothing until the time view has been looked up; the view is made visible because the
	 * blinker may have stopped in its hidden phase.
	 */
	void stopBlinking()
	{
		if ( blinker != null )
		{
			if ( currentTimeView != null )
			{
				blinker.stop();

				// Make it always visible in case the view is only invisible the moment.
				currentTimeView.setVisibility( View.VISIBLE );
			}
		}
	}

	// Fills the track info fields for a stream from its metadata.
	private void setTrackInfo( AudioItem item,
							   StreamMetadata metadata )
	{
		String shoutcast;

		if ( metadata != null && metadata != StreamMetadata.empty() )
		{
			String lineSeparator = System.getProperty( "line.separator" );

			if ( metadata.getSongTitle().length() > 0 )
			{
				// Example: title "Radio" with song "Tune" becomes "Radio", a blank line, then
				// "Tune".
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			shoutcast = getString( metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline )
					+ lineSeparator
					+ getString( R.string.metadata_current_listeners, Integer.valueOf( metadata.currentListeners ), Integer.valueOf( metadata.uniqueListeners ) )
					+ lineSeparator
					+ getString( R.string.metadata_peak_listeners, Integer.valueOf( metadata.peakListeners ) )
					+ lineSeparator
					+ getString( R.string.metadata_max_listeners, Integer.valueOf( metadata.maxListeners ) )
					+ lineSeparator
					+ getString( R.string.metadata_bitrate, Integer.valueOf( metadata.bitrate ) );
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		// Artist, album and year are blanked for streams, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state, then posts to the handler: the progress dialog is removed, the
	 * fields are filled, the scroll reset and the info dialog shown.
	 */
	void showTrackInfo( final AudioItem item,
								final StreamMetadata metadata )
	{
		metadataTask = null;
		trackInfoItem = null;

		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog( 3 );
					setTrackInfo( item, metadata );
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( 2 );
					isNewContent( item.uri );
				}
			} );
		}
	}

	// .........................................................................
	// Event handlers

	@Override
	public final void onItemClick( int position )
	{
		// Negative positions are ignored.
		if ( position < 0 )
		{
			return;
		}

		playTrack( position );

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu( ContextMenu menu,
											   int position )
	{
		// Each entry uses the track position as its item id and its action as the group id: 6
		// info, 1 ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected reads both
		// back.
		if ( playlist != null && playlist.isValidIndex( position ) )
		{
			AudioItem item = playlist.getItem( position );
			if ( item != null )
			{
				menu.setHeaderTitle( item.title );
				menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
			}
			else
			{
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			// The ringtone entry also needs a phone radio.
			if ( showRingtoneOption && hasPhoneService() )
			{
				menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
			}

			if ( showNotificationOption )
			{
				menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
			}

			if ( showAlarmOption )
			{
				menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
			}

			if ( showShareOption )
			{
				menu.add( 4, position, 0, R.string.audio_context_menu_share );
			}
		}
	}

	@Override
	public void onClick( View v )
	{
		if ( v != null )
		{
			int id = v.getId();

			// Play hands this screen's playlist to the service and starts its current index, even
			// when the service was playing another list.
			if ( id == R.id.play )
			{
				if ( audioService != null )
				{
					audioService.setPlaylist( playlist );
					audioService.startPosition = 0;

					// Create an intent for the service that will start the player.
					Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );

					// With no playlist the service is asked for track 0.
					int trackIndex = ( playlist != null ) ? playlist.getCurrentIndex() : 0;
					intent.putExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TRACK_INDEX", trackIndex );
					intent.putExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE", 0 );

					startService( intent );

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if ( id == R.id.pause )
			{
				if ( audioService != null )
				{
					// Create an intent for the service that will pause the player.
					Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );

					startService( intent );
				}
			}
			else if ( id == R.id.stop )
			{
				if ( audioService != null )
				{
					// Create an intent for the service that will stop the player.
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );

					startService( intent );
				}
			}
			else if ( id == R.id.prev )
			{
				// When the service plays another list, prev and next only move this playlist's
				// index and redraw the list, without starting playback.
				if ( isCurrentPlaylistPlaying() )
				{
					// Create an intent for the service that will play the previous track.
					Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );

					startService( intent );
				}
				else
				{
					// No track is playing. Adjust the index in the playlist.
					if ( playlist != null )
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			}
			else if ( id == R.id.next )
			{
				if ( isCurrentPlaylistPlaying() )
				{
					// Create an intent for the service that will play the next track.
					Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );

					startService( intent );
				}
				else
				{
					// No track is playing. Adjust the index in the playlist.
					if ( playlist != null )
					{
						playlist.next( Playlist.AdvanceReason.MANUAL );
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			}
			else if ( id == R.id.indicator_shuffle )
			{
				if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
				{
					setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				}
				else
				{
					setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				}
			}
			else if ( id == R.id.indicator_repeat )
			{
				// Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				Playlist.RepeatMode nextMode;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch ( repeatMode )
				{
					case OFF:
					{
						nextMode = Playlist.RepeatMode.ONE_TRACK;
						String msg = getString( R.string.repeating_current_song );
						setRepeatMode( nextMode, msg );
					}
					break;

					case ONE_TRACK:
					{
						nextMode = Playlist.RepeatMode.ALL_TRACKS;
						String msg = getString( R.string.repeating_all_songs );
						setRepeatMode( nextMode, msg );
					}
					break;

					case ALL_TRACKS:
					{
						nextMode = Playlist.RepeatMode.OFF;
						String msg = getString( R.string.repeat_is_off );
						setRepeatMode( nextMode, msg );
						break;
					}

					default:
					{
					}
					break;
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio351051_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult( int requestCode,
									 int resultCode,
									 Intent data )
	{
		// Returned from the write settings screen.
		if ( requestCode == 50 )
		{
			if ( canWriteSettings() )
			{
				if ( pendingType != -1 && pendingIndex != -1 )
				{
					setAsSoundWithStoragePermission( pendingType, pendingIndex );
				}
			}
			else
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The item id is the track position and the group id the action. Groups 1 to 4 and 6 come from
	 * onCreateContextMenu; groups 11 to 19 are handled here as well.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		int trackIndex;

		// The item ID is the index of the track within the playlist.
		trackIndex = item.getItemId();

		if ( trackIndex == -1 )
		{
			return super.onContextItemSelected( item );
		}

		int groupId = item.getGroupId();

		if ( groupId == 6 )
		{
			// Track info.
			if ( playlist != null )
			{
				AudioItem selectedItem = playlist.getItem( trackIndex );
				if ( selectedItem != null )
				{
					// The request is kept in trackInfoItem, and onPrepareDialog for dialog 3
					// starts the fetch.
					selectedItem.type.isLiveStream();
					trackInfoItem = selectedItem;
					showDialog( 3 );
				}
			}
		}
		else
		{
			switch ( groupId )
			{
				// Set as ringtone.
				case 1:
				{
					// Without the settings write right, the flow goes through the system settings
					// screen first and resumes in onActivityResult.
					if ( showRingtoneOption )
					{
						if ( canWriteSettings() )
						{
							setAsSoundWithStoragePermission( 1, trackIndex );
						}
						else
						{
							setAsSoundWithSettingsPermission( 1, trackIndex );
						}
					}
				}
				break;

				// Set as notification sound.
				case 2:
				{
					if ( showNotificationOption )
					{
						if ( canWriteSettings() )
						{
							setAsSoundWithStoragePermission( 2, trackIndex );
						}
						else
						{
							setAsSoundWithSettingsPermission( 2, trackIndex );
						}
					}
				}
				break;

				// Set as alarm sound.
				case 3:
				{
					if ( showAlarmOption )
					{
						if ( canWriteSettings() )
						{
							setAsSoundWithStoragePermission( 3, trackIndex );
						}
						else
						{
							setAsSoundWithSettingsPermission( 3, trackIndex );
						}
					}
				}
				break;

				// Share.
				case 4:
				{
					if ( showShareOption )
					{
						Intent target = null;
						if ( playlist != null )
						{
							AudioItem selectedTrack = playlist.getItem( trackIndex );
							if ( selectedTrack != null )
							{
								String shareText = getNowPlayingText( selectedTrack );
								// An empty share text means the item had neither title nor URI, so
								// the app name is used instead.
								if ( shareText.length() == 0 )
								{
									String title = AppInfo.getAppName( this, appCode );
									shareText = getString( R.string.listening_to, title );
								}
								target = new Intent( Intent.ACTION_SEND );
								target.setType( "text/plain" );
								target.putExtra( Intent.EXTRA_TEXT, shareText );
							}
							else
							{
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
							}
						}
						else
						{
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}

						if ( target != null )
						{
							startActivity( target );
						}
					}
				}
				break;

				// Cache the track and play it when it's ready.
				case 11:
				{
					if ( playlist != null )
					{
						AudioItem selectedTrack = playlist.getItem( trackIndex );
						if ( selectedTrack != null && selectedTrack.isRemote() && !selectedTrack.type.isLiveStream() )
						{
							PendingIntent autoplay;

							// Each PendingIntent gets its own id from IdGenerator, so one request
							// does not replace another that has the same intent.
							int requestCode = IdGenerator.nextId();

							String title;
							Playlist autoplayList = playlist;
							title = selectedTrack.title;

							Intent intent = new Intent( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.audio.action.PLAY", null, this, AudioService.class );
							intent.putExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TRACK_INDEX", trackIndex );
							intent.putExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE", 0 );

							if ( autoplayList != null )
							{
								intent.putExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYLIST_ID", autoplayList.id );
							}

							intent.putExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYLIST_MANAGER_PREFIX", Audio351051_PlaylistManager.getActionPrefix() );

							if ( title != null && !title.isEmpty() )
							{
								intent.putExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TITLE", title );
							}

							// Included so the play request can reload this screen's saved playlist
							// file if it needs to.
							Intent loadIntent = Audio351051_PlaylistManager.createLoadIntent( this, "Audio351051_playlist.json" );

							intent.putExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.nextId(), loadIntent, 0 ) );

							autoplay = PendingIntent.getService( this, requestCode, intent, 0 );
							if ( autoplay != null )
							{
								// The cache service plays the track through autoplay once the
								// download is done; when it is not bound the request goes by
								// intent to the started service.
								if ( audioCacheService != null )
								{
									// Caching service is bound. Use it.
									audioCacheService.enqueueDownload( selectedTrack.uri, false, true, autoplay );
								}
								else
								{
									// Service not yet running. Start it.
									Intent cacheIntent;
									cacheIntent = new Intent( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
									cacheIntent.putExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.FROM_URI", selectedTrack.uri );
									cacheIntent.putExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.AUTOPLAY", true );
									cacheIntent.putExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.AUTOPLAY_INTENT", autoplay );
									startService( cacheIntent );
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
							}
						}
					}
				}
				break;

				// Cache the track.
				case 12:
				{
					if ( playlist != null )
					{
						AudioItem selectedTrack = playlist.getItem( trackIndex );
						if ( selectedTrack != null && selectedTrack.isRemote() && !selectedTrack.type.isLiveStream() )
						{
							if ( audioCacheService != null )
							{
								audioCacheService.downloadFile( selectedTrack.uri );
							}
							else
							{
								Intent cacheIntent;
								cacheIntent = new Intent( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								cacheIntent.putExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.FROM_URI", selectedTrack.uri );
								cacheIntent.putExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.AUTOPLAY", false );
								startService( cacheIntent );
							}
						}
					}
				}
				break;

				// Cancel caching the track.
				case 13:
				{
					if ( playlist != null && audioCacheService != null )
					{
						AudioItem selectedTrack = playlist.getItem( trackIndex );
						if ( selectedTrack != null )
						{
							audioCacheService.cancelDownload( selectedTrack.uri );
						}
					}
				}
				break;

				// Play the track.
				case 14:
				case 15:
				{
					playTrack( trackIndex );

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

				// Pause the track.
				case 16:
				{
					if ( audioService != null && playlist != null )
					{
						boolean sameList = playlist.isSamePlaylist( audioService.getPlaylist() );
						sameList = ( sameList && playlist.isCurrentIndex( trackIndex ) );

						// Acts only when the service plays this list and the row is its current
						// track.
						if ( sameList )
						{
							audioService.startPosition = 0;
							audioService.setAutoStart( false );

							// Create an intent for the service that will pause the player.
							Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );

							startService( intent );
						}
					}
				}
				break;

				// Stop the track.
				case 17:
				{
					if ( audioService != null && playlist != null )
					{
						boolean sameList = playlist.isSamePlaylist( audioService.getPlaylist() );
						sameList = ( sameList && playlist.isCurrentIndex( trackIndex ) );

						if ( sameList )
						{
							audioService.startPosition = 0;
							audioService.setAutoStart( false );

							// Create an intent for the service that will stop the player.
							Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );

							startService( intent );
						}
					}
				}
				break;

				// Rewind the track to the beginning.
				case 18:
				{
					if ( audioService != null && playlist != null )
					{
						boolean rewound = false;

						// For the track the service is on, playback seeks to the start and the
						// saved progress is cleared; for any other row only the saved progress is
						// cleared, which needs the cache service.
						if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ) )
						{
							audioService.startPosition = 0;
							audioService.setAutoStart( false );
							audioService.seekTo( 0 );

							if ( audioCacheService != null )
							{
								audioCacheService.setItemProgress( playlist.getItemUri( trackIndex ), 0 );
							}

							rewound = true;
						}
						else if ( audioCacheService != null )
						{
							audioCacheService.setItemProgress( playlist.getItemUri( trackIndex ), 0 );
							rewound = true;
						}

						if ( rewound )
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if ( adapter != null )
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

				// Delete the track from the cache.
				case 19:
				{
					if ( playlist != null )
					{
						AudioItem selectedTrack = playlist.getItem( trackIndex );
						if ( selectedTrack != null )
						{
							if ( audioCacheService != null )
							{
								audioCacheService.deleteCachedFile( selectedTrack.uri );
							}
							else
							{
								Intent intent;
								intent = new Intent( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.FROM_URI", selectedTrack.uri );
								startService( intent );
							}
						}
					}
				}
				break;

				default:
				{
					return super.onContextItemSelected( item );
				}
			}
		}

		return true;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		boolean needRestore;

		super.onCreate( savedInstanceState );

		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio351051_activity_title );

		ViewStub musicControls = findViewById( R.id.music_controls );
		if ( musicControls != null )
		{
			// Inflate the music controls into the ViewStub.
			musicControls.setLayoutResource( R.layout.music_controls );
			// NO_ID keeps the inflated layout's own id, so findViewById below finds the buttons
			// inside it.
			musicControls.setInflatedId( View.NO_ID );
			View v = musicControls.inflate();
			if ( v == null )
			{
				musicControls.setVisibility( View.GONE );
			}
		}

		if ( playButton == null )
		{
			playButton = findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			playButton.setOnClickListener( this );
		}

		if ( pauseButton == null )
		{
			pauseButton = findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}

		ImageButton prev = findViewById( R.id.prev );
		if ( prev != null )
		{
			prev.setOnClickListener( this );
		}
		ImageButton next = findViewById( R.id.next );
		if ( next != null )
		{
			next.setOnClickListener( this );
		}

		ImageButton shuffleIndicator = findViewById( R.id.indicator_shuffle );
		if ( shuffleIndicator != null )
		{
			shuffleIndicator.setOnClickListener( this );
		}

		ImageButton repeatIndicator = findViewById( R.id.indicator_repeat );
		if ( repeatIndicator != null )
		{
			repeatIndicator.setOnClickListener( this );
		}

		recyclerView =  findViewById( R.id.recycler );

		// Improve performance if item content does not change the size of the RecyclerView.
		recyclerView.setHasFixedSize( true );

		// Use a linear layout manager.
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if ( appCode == -1 )
		{
			appCode = AppInfo.getAppNameId( this );
		}

		needRestore = false;
		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

			// A saved item means a track info fetch was in progress, so the saved playlist is then
			// reloaded without any age limit.
			trackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( trackInfoItem != null )
			{
				needRestore = true;
			}

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			currentTrackTitle = savedInstanceState.getString( "StatusText" );
			if ( currentTrackTitle != null )
			{
				setTrackTitle( currentTrackTitle );
			}

			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		Intent intent = getIntent();
		if ( intent != null )
		{
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );

			intent.getBooleanExtra( "fromNotification", false );
		}

		playFirstTrack = false;

		// When the manager is idle, an expandable list is loaded from its saved file and a plain
		// one is built here at once.
		if ( !Audio351051_PlaylistManager.isLoading( this ) )
		{
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio351051_track_types, R.array.Audio351051_track_files );
			if ( playlistExpandable )
			{
				needRefreshAction = true;

				long maxAge;
				// Example: restoring a track info dialog gives maxAge 0; otherwise a saved file up
				// to one day old is used.
				if ( showingTrackInfo || needRestore )
				{
					maxAge = 0;
				}
				else
				{
					// Reload the cached one if it's less than 1 day old.
					maxAge = TimeUnit.DAYS.toMillis( 1 );
				}
				loadPlaylistFile( maxAge );
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.path = "Audio351051/playlist_779370_245788_351051";

				expander = expander.withResources( this, R.array.Audio351051_track_files, R.array.Audio351051_track_titles, R.array.Audio351051_track_descriptions, R.array.Audio351051_track_types );
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// The manager is still busy, so its result arrives by broadcast; only the flags are
			// set, and the refresh animation resumes if an expansion is running.
			if ( savedInstanceState == null )
			{
				playlistExpandable = Playlist.isExpandable( this, R.array.Audio351051_track_types, R.array.Audio351051_track_files );
				needRefreshAction = playlistExpandable;
			}

			if ( Audio351051_PlaylistManager.isExpanding( this ) )
			{
				startRefreshAnimation();
			}
		}

		// Allow the media volume to be adjusted even when the music playback is not focused.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		LinearLayout adView = findViewById( R.id.contentAdLayout );
		AdManager.loadContentAd( this, adView );

		WindowManager wm = ( WindowManager ) getSystemService( Context.WINDOW_SERVICE );
		Display display = wm.getDefaultDisplay();
		if ( display != null )
		{
			lastRotation = display.getRotation();
		}
		applyToolbarTheme( -1 );
	}

	/**
	 * Dialog 3 is a progress dialog whose cancel stops the running info task; dialog 2 is the info
	 * view, kept in trackInfoView so onPrepareDialog can fill it.
	 */
	@Override
	protected Dialog onCreateDialog( int dialogId )
	{
		Dialog dialog;

		switch ( dialogId )
		{
			// Progress while getting the track info.
			case 3:
			{
				final ProgressDialog gettingInfoDlg = new ProgressDialog( this );

				gettingInfoDlg.setMessage( getString( R.string.getting_track_info ) );
				gettingInfoDlg.setIndeterminate( true );
				gettingInfoDlg.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface d )
							{
								if ( metadataTask != null )
								{
									metadataTask.cancel( true );
									metadataTask = null;

									trackInfoItem = null;
									removeDialog( 3 );
								}
							}
						}
				);

				dialog = gettingInfoDlg;
			}
			break;

			// Track info.
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from( this );
				trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

				android.support.v7.app.AlertDialog.Builder trackInfoDlg = new android.support.v7.app.AlertDialog.Builder( this );

				trackInfoDlg.setTitle( R.string.track_info_dialog_title );
				trackInfoDlg.setView( trackInfoView );

				trackInfoDlg.setPositiveButton( android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface d,
												 int w )
							{
								showingTrackInfo = false;
							}
						} );

				trackInfoDlg.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface d )
					{
						showingTrackInfo = false;
					}
				} );

				dialog = trackInfoDlg.create();
			}
			break;

			default:
			{
				dialog = super.onCreateDialog( dialogId );
			}
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// The refresh item is kept only when needRefreshAction is set, and a request saved in
		// startProgressWhenReady is replayed now that the item exists.
		boolean result;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );
		if ( showShareMenu )
		{
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

				if ( shareItem != null )
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		if ( needRefreshAction )
		{
			refreshItem = menu.findItem( R.id.refresh );
			if ( startProgressWhenReady )
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}

		result = super.onCreateOptionsMenu( inflater, menu, false );
		return result;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adView = findViewById( R.id.contentAdLayout );
		AdManager.loadContentAd( this, adView );
	}

	/**
	 * Cancels any info fetch and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if ( metadataTask != null )
		{
			metadataTask.cancel( true );
			metadataTask = null;
		}
		trackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	// Called when an item in the options menu is selected.
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean bHandled = true;

		switch ( item.getItemId() )
		{
			case R.id.goto_current_track:
			{
				// Not implemented.
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
			}
			break;

			case R.id.refresh:
			{
				// Save the player state in the prefs before refreshing.
				savePlayerState();

				// Reload the playlist.
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

			case R.id.share:
			{
				Intent target;
				String msg = "";

				// With a prepared service the service's title and the current item's URI are
				// shared; otherwise the playlist's current item; the app name is the last
				// fallback.
				if ( audioService != null && audioService.isPrepared() )
				{
					String title = audioService.getNowPlayingText();
					if ( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) )
					{
						msg = getString( R.string.listening_to, title );
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null && currentItem.isRemote() )
					{
						if ( msg.length() > 0 )
						{
							msg += " ";
						}
						msg += currentItem.uri;
					}
				}
				else if ( playlist != null )
				{
					if ( playlist.getCurrentIndex() != -1 )
					{
						// Use the current track.
						AudioItem currentItem = playlist.getCurrentItem();
						msg = getNowPlayingText( currentItem );
					}
				}

				if ( msg.length() == 0 )
				{
					String title = AppInfo.getAppName( this, appCode );
					msg = getString( R.string.listening_to, title );
				}

				target = new Intent( Intent.ACTION_SEND );
				target.setType( "text/plain" );
				target.putExtra( Intent.EXTRA_TEXT, msg );

				startActivity( target );
			}
			break;

			case R.id.shuffle_mode_off:
			{
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				bHandled = false;
			}
			break;

			case R.id.shuffle_mode_on:
			{
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				bHandled = false;
			}
			break;

			case R.id.repeat_mode_off:
			{
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
				}
				else
				{
					bHandled = false;
				}
			}
			break;

			case R.id.repeat_mode_single:
			{
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				}
				else
				{
					bHandled = false;
				}
			}
			break;

			case R.id.repeat_mode_all:
			{
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				}
				else
				{
					bHandled = false;
				}
			}
			break;

			case R.id.stop:
			{
				if ( audioService != null )
				{
					// Create an intent for the service that will stop the player.
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
			}
			break;

			default:
			{
				bHandled = false;
			}
			break;
		}

		if ( bHandled == false )
		{
			if ( super.onOptionsItemSelected( item ) )
			{
				bHandled = true;
			}
		}

		return bHandled;
	}

	/**
	 * Saves the scroll position and player state, and clears the configuration flag that
	 * onRetainCustomNonConfigurationInstance sets.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlayerState();

		retainedForConfig = false;
	}

	@Override
	protected void onPrepareDialog( int dialogId,
									Dialog dialog )
	{
		super.onPrepareDialog( dialogId, dialog );

		switch ( dialogId )
		{
			// Track info.
			case 2:
			{
				// Each section is shown only when its text is non-empty; the scroll offset is
				// applied in a post so it runs after the new text is laid out.
				if ( showingTrackInfo )
				{
					if ( trackInfoView != null )
					{
						// Title
						TextView titleText = ( TextView ) trackInfoView.findViewById( R.id.title_text );
						if ( titleText != null )
						{
							if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
							{
								titleText.setText( trackInfoTitle );
							}
							else
							{
								titleText.setText( getString( R.string.track_has_no_title ) );
							}
						}

						// Artist
						View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
						View artistLine = trackInfoView.findViewById( R.id.artist_line );
						TextView artistText = ( TextView ) trackInfoView.findViewById( R.id.artist_text );
						if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
						{
							if ( artistHeading != null )
							{
								artistHeading.setVisibility( View.VISIBLE );
							}

							if ( artistLine != null )
							{
								artistLine.setVisibility( View.VISIBLE );
							}

							if ( artistText != null )
							{
								artistText.setText( trackInfoArtist );
								artistText.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( artistHeading != null )
							{
								artistHeading.setVisibility( View.GONE );
							}
							if ( artistLine != null )
							{
								artistLine.setVisibility( View.GONE );
							}
							if ( artistText != null )
							{
								artistText.setVisibility( View.GONE );
							}
						}

						// Album
						View albumHeading = trackInfoView.findViewById( R.id.album_heading );
						View albumLine = trackInfoView.findViewById( R.id.album_line );
						TextView albumText = ( TextView ) trackInfoView.findViewById( R.id.album_text );
						if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
						{
							if ( albumHeading != null )
							{
								albumHeading.setVisibility( View.VISIBLE );
							}

							if ( albumLine != null )
							{
								albumLine.setVisibility( View.VISIBLE );
							}

							if ( albumText != null )
							{
								albumText.setText( trackInfoAlbum );
								albumText.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( albumHeading != null )
							{
								albumHeading.setVisibility( View.GONE );
							}
							if ( albumLine != null )
							{
								albumLine.setVisibility( View.GONE );
							}
							if ( albumText != null )
							{
								albumText.setVisibility( View.GONE );
							}
						}

						// Year
						View yearHeading = trackInfoView.findViewById( R.id.year_heading );
						View yearLine = trackInfoView.findViewById( R.id.year_line );
						TextView yearText = ( TextView ) trackInfoView.findViewById( R.id.year_text );
						if ( trackInfoYear != null && trackInfoYear.length() > 0 )
						{
							if ( yearHeading != null )
							{
								yearHeading.setVisibility( View.VISIBLE );
							}

							if ( yearLine != null )
							{
								yearLine.setVisibility( View.VISIBLE );
							}

							if ( yearText != null )
							{
								yearText.setText( trackInfoYear );
								yearText.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( yearHeading != null )
							{
								yearHeading.setVisibility( View.GONE );
							}
							if ( yearLine != null )
							{
								yearLine.setVisibility( View.GONE );
							}
							if ( yearText != null )
							{
								yearText.setVisibility( View.GONE );
							}
						}

						// Shoutcast metadata
						View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
						View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
						TextView shoutcastText = ( TextView ) trackInfoView.findViewById( R.id.shoutcast_text );
						if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
						{
							if ( shoutcastHeading != null )
							{
								shoutcastHeading.setVisibility( View.VISIBLE );
							}

							if ( shoutcastLine != null )
							{
								shoutcastLine.setVisibility( View.VISIBLE );
							}

							if ( shoutcastText != null )
							{
								shoutcastText.setText( trackInfoShoutcast );
								shoutcastText.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( shoutcastHeading != null )
							{
								shoutcastHeading.setVisibility( View.GONE );
							}
							if ( shoutcastLine != null )
							{
								shoutcastLine.setVisibility( View.GONE );
							}
							if ( shoutcastText != null )
							{
								shoutcastText.setVisibility( View.GONE );
							}
						}

						// Description
						View descHeading = trackInfoView.findViewById( R.id.description_heading );
						View descLine = trackInfoView.findViewById( R.id.description_line );
						TextView descText = ( TextView ) trackInfoView.findViewById( R.id.description_text );
						if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
						{
							if ( descHeading != null )
							{
								descHeading.setVisibility( View.VISIBLE );
							}

							if ( descLine != null )
							{
								descLine.setVisibility( View.VISIBLE );
							}

							if ( descText != null )
							{
								descText.setText( trackInfoDescription );
								descText.setVisibility( View.VISIBLE );

								final ScrollView scroll = ( ScrollView ) trackInfoView.findViewById( R.id.scrollview );
								if ( scroll != null )
								{
									scroll.post( new Runnable()
									{
										@Override
										public void run()
										{
											scroll.scrollTo( 0, trackInfoScrollY );
										}
									} );
								}
							}
						}
						else
						{
							if ( descHeading != null )
							{
								descHeading.setVisibility( View.GONE );
							}
							if ( descLine != null )
							{
								descLine.setVisibility( View.GONE );
							}
							if ( descText != null )
							{
								descText.setVisibility( View.GONE );
							}
						}
					}
				}
			}
			break;

			// Getting the track info.
			case 3:
			{
				// Starts the fetch for dialog 3: HTML status for live streams whose URI is not the
				// last failure, file tags for assets, and remote tags otherwise; each result
				// reaches showTrackInfo.
				final AudioItem selectedItem = trackInfoItem;

				if ( selectedItem != null )
				{
					if ( selectedItem.type.isLiveStream() )
					{
						// It's a live stream. Read its metadata from the server.
						if ( isNewContent( selectedItem.uri ) )
						{
							trackInfoItem = selectedItem;

							// The helper remembers a stream uri that has no status page in lastBadHtml,
							// so it isn't read again.
							HtmlInfoTask task = new HtmlInfoTask( new Audio351051$16( this, selectedItem ) );

							metadataTask = task;

							// Start the background task.
							task.execute( selectedItem.uri );
						}
						else
						{
							showTrackInfo( selectedItem, StreamMetadata.empty() );
						}
					}
					else
					{
						// Not a live stream. Read the tags from the file.
						trackInfoItem = selectedItem;

						TrackInfoCallback listener = new Audio351051$17( this, selectedItem );

						if ( selectedItem.isAsset() )
						{
							final AssetInfoTask task = new AssetInfoTask( listener );
							metadataTask = task;

							try
							{
								String uri;

								uri = selectedItem.uri;

								String assetPath = playlist.folder;
								if ( assetPath != null && !"".equals( assetPath ) )
								{
									// Example: folder "music" and uri "a.mp3" open the asset
									// "music/a.mp3".
									String target = assetPath + "/" + uri;
									uri = target;
								}

								// Start the background task.
								task.execute( getAssets().openFd( uri ) );
							}
							catch ( IOException e )
							{
								// On failure the task reference is dropped, and the info dialog shows
								// the item's own title and description through the handler.
								e.printStackTrace();

								metadataTask = null;
								trackInfoItem = null;

								if ( handler != null )
								{
									handler.post( new Audio351051$18( this, selectedItem ) );
								}
							}
						}
						else
						{
							final RemoteInfoTask task = new RemoteInfoTask( listener );
							metadataTask = task;

							// Start the background task.
							task.execute( selectedItem.uri );
						}
					}
				}
				else
				{
					// With no item to fetch, a posted callback closes the progress dialog.
					if ( handler != null )
					{
						handler.post( new Audio351051$19( this ) );
					}
				}
			}
			break;
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes before the menu is
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		// Set the correct shuffle mode.
		MenuItem shuffleModeItem = menu.findItem( R.id.shuffle_mode );
		if ( shuffleModeItem != null )
		{
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if ( subMenu != null )
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = subMenu.findItem( itemId );
				if ( modeItem != null )
				{
					modeItem.setChecked( true );
				}
			}
		}

		// Set the correct repeat mode.
		MenuItem repeatModeItem = menu.findItem( R.id.repeat_mode );
		if ( repeatModeItem != null )
		{
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if ( subMenu != null )
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int itemId = R.id.repeat_mode_off;
				switch ( repeatMode )
				{
					case OFF:
					{
						itemId = R.id.repeat_mode_off;
					}
					break;

					case ONE_TRACK:
					{
						itemId = R.id.repeat_mode_single;
					}
					break;

					case ALL_TRACKS:
					{
						itemId = R.id.repeat_mode_all;
					}
					break;
				}

				MenuItem modeItem = subMenu.findItem( itemId );
				if ( modeItem != null )
				{
					modeItem.setChecked( true );
				}
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * The request code is the menu group, so group 3 maps to sound type 4; the pending request is
	 * cleared after any result.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode,
											String[] permissions,
											int[] grantResults )
	{
		// The request code is the context menu group; it is mapped to the ringtone type.
		switch ( requestCode )
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					// Permission is granted.
					setAsSound( pendingIndex, 1 );
				}
			}
			break;

			case 2:
			{
				// If request is cancelled, the result arrays are empty
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					// Permission is granted.
					setAsSound( pendingIndex, 2 );
				}
			}
			break;

			case 3:
			{
				// If request is cancelled, the result arrays are empty
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					// Permission is granted.
					setAsSound( pendingIndex, 4 );
				}
			}
			break;

			default:
			{
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			}
			break;
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * An expanded list is expanded again, and a saved one reloaded if it is less than a day old;
	 * no load runs for other statuses.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if ( playlistExpandable )
		{
			AdManager.resetAds();
			PlaylistStatus status = Audio351051_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
				// Reload the saved playlist if it's less than 1 day old.
				long maxAge = TimeUnit.DAYS.toMillis( 1 );
				loadPlaylistFile( maxAge );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Set here and cleared in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedForConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here are the ones onCreate reads back; the scroll offset is taken from the
	 * dialog only while it is showing.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		if ( trackInfoItem != null )
		{
			outState.putParcelable( "GettingTrackInfo", trackInfoItem );
		}
		outState.putString( "LastBad7Html", lastBadHtml );

		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scroll = trackInfoView.findViewById( R.id.scrollview );
			if ( scroll != null )
			{
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}

		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );

		outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

		outState.putString( "StatusText", currentTrackTitle );
	}

	/**
	 * Binds the playback and cache services once per start cycle, registers the three receivers,
	 * and refreshes the controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );
		if ( !serviceBound && !bindRequested )
		{
			bindRequested = true;

			// Binding with the START action and BIND_AUTO_CREATE creates the service if needed;
			// playerConnection then reconciles playlists.
			Intent intent = new Intent( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE", 0 );
			bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
			bindService( new Intent( this, AudioCacheService.class ), cacheServiceConnection, Context.BIND_AUTO_CREATE );
		}

		if ( audioServiceReceiver == null )
		{
			IntentFilter serviceFilter = new IntentFilter( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.STATE_CHANGED" );
			serviceFilter.addAction( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			serviceFilter.addAction( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.POSITION_CHANGED" );
			serviceFilter.addAction( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.TRACK_CHANGED" );
			serviceFilter.addAction( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.ERROR" );
			serviceFilter.addCategory( Intent.CATEGORY_DEFAULT );

			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
			{
				localBroadcastManager.registerReceiver( audioServiceReceiver, serviceFilter );
			}
		}

		if ( setRingtoneReceiver == null )
		{
			IntentFilter serviceFilter = new IntentFilter( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.RINGTONE_SET" );
			serviceFilter.addAction( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.ERROR" );
			serviceFilter.addCategory( Intent.CATEGORY_DEFAULT );

			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
			{
				localBroadcastManager.registerReceiver( setRingtoneReceiver, serviceFilter );
			}
		}

		if ( playlistManagerReceiver == null )
		{
			IntentFilter serviceFilter = new IntentFilter( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio351051.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			serviceFilter.addAction( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio351051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			serviceFilter.addAction( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio351051.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			serviceFilter.addAction( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio351051.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			serviceFilter.addAction( "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio351051.PlaylistManager.broadcast.ERROR" );
			serviceFilter.addCategory( Intent.CATEGORY_DEFAULT );

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
			{
				localBroadcastManager.registerReceiver( playlistManagerReceiver, serviceFilter );
			}
		}

		updatePlayerUi();
	}

	/**
	 * Saves an expandable playlist unless a save is running, cancels the cache sync, unbinds the
	 * services and unregisters the receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if ( playlistExpandable && !Audio351051_PlaylistManager.isSaving( this ) )
		{
			savePlaylistFile();
		}

		if ( cacheSyncTask != null )
		{
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// Captured before the flag is reset, because the cache service was bound together with the
		// player and needs unbinding even when its connection never arrived.
		boolean pendingBind = bindRequested;
		if ( serviceBound || bindRequested )
		{
			unbindService( playerConnection );
			serviceBound = false;
			bindRequested = false;
		}

		if ( cacheBound || pendingBind )
		{
			unbindService( cacheServiceConnection );
			cacheBound = false;
		}

		if ( audioServiceReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if ( setRingtoneReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}

		if ( playlistManagerReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		// Cleared so the next start looks these views up again.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A vibrant color of -1 leaves the controls' background as it is; the swatch color still goes
	 * to applyToolbarTheme.
	 */
	@Override
	protected void onToolbarSwatchReady( int vibrantColor,
										 int swatchModeColor )
	{
		if ( vibrantColor != -1 )
		{
			toolbarColor = vibrantColor;

			// Set the swatch color on the music controls.
			LinearLayout titleBar = findViewById( R.id.music_controls );
			if ( titleBar != null )
			{
				titleBar.setBackgroundColor( toolbarColor );
			}
		}

		applyToolbarTheme( swatchModeColor );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// The layout must contain the views looked up in onCreate, including the recycler used
		// without a null check.
		setContentView( R.layout.audio_main );
	}
}
