/*
 * Shows a playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback through a bound AudioService and caching through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Audio348443_PlaylistManager, whose results come back as local broadcasts that replace `playlist`
 * and hand it to the audio service. Playback state flows back the same way: AudioServiceReceiver
 * updates the seek bar, times, title and button visibility, but only while the service is playing
 * this activity's playlist. onStart binds both services and registers the receivers, and onStop
 * saves the playlist, cancels background work, unbinds and unregisters, so the receivers only act
 * while the activity is started. Setting a ringtone, notification or alarm sound is a chain
 * through the write-settings screen and the storage permission, with the chosen operation carried
 * across the asynchronous steps in pendingType and pendingPosition.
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
import android.support.v7.app.AlertDialog;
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
 * Activity for the Audio 348443
 */
public class Audio348443 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /** Context menu group for the ringtone item. Also used as the permission request code. */
    private static final int GROUP_RINGTONE = 1;

    /** Context menu group for the notification sound item. Also used as the permission request code. */
    private static final int GROUP_NOTIFICATION = 2;

    /** Context menu group for the alarm sound item. Also used as the permission request code. */
    private static final int GROUP_ALARM = 3;

    /** Context menu group for the share item. */
    private static final int GROUP_SHARE = 4;

    /** Context menu group for the track info item. */
    private static final int GROUP_TRACK_INFO = 6;

    /** Context menu group for caching an item and playing it once it is cached. */
    private static final int GROUP_PLAY_WHEN_CACHED = 11;

    /** Context menu group for caching an item. */
    private static final int GROUP_CACHE_ITEM = 12;

    /** Context menu group for cancelling the caching of an item. */
    private static final int GROUP_CANCEL_CACHE_ITEM = 13;

    /** Context menu group for playing an item again. */
    private static final int GROUP_REFRESH_ITEM = 14;

    /** Context menu group for playing an item now. */
    private static final int GROUP_PLAY_ITEM_NOW = 15;

    /** Context menu group for pausing the playing item. */
    private static final int GROUP_PAUSE_ITEM = 16;

    /** Context menu group for stopping the playing item. */
    private static final int GROUP_STOP_ITEM = 17;

    /** Context menu group for returning an item to its start. */
    private static final int GROUP_RESET_ITEM_POSITION = 18;

    /** Context menu group for deleting a cached item. */
    private static final int GROUP_DELETE_CACHE_ITEM = 19;

    /** Dialog id for the track info dialog. */
    private static final int DIALOG_TRACK_INFO = 2;

    /** Dialog id for the progress dialog shown while getting track info. */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /** Request code for the write settings screen. */
    private static final int REQUEST_CODE_TO_SET_WRITE = 50;

    private static boolean enabled = true;

    /**
     * One checker is shared by every instance of this activity, and isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The track info fields are filled by showTrackInfo, written to the saved state in
     * onSaveInstanceState, read back in onCreate, and rendered by onPrepareDialog, where a null or
     * empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * A non-null trackInfoItem means track info is being fetched for that item. It is saved as a
     * parcelable so that onCreate can tell a fetch was under way and skip the playlist age check
     * when the activity is recreated.
     */
    AudioItem trackInfoItem;

    /**
     * Marked volatile because it can be written and read on different threads. isNewHtml compares
     * an item's uri against it to decide whether a live stream's status page should be fetched
     * again.
     */
    volatile String lastBadHtml;

    /**
     * layoutManager is also used by savePosition and refreshList to save and restore the first
     * visible row across restarts.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * These views are looked up lazily by the setter helpers; onStop clears trackTitleView and
     * seekBar so they are found again after the activity restarts.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Exactly one of these two buttons is shown at a time; updatePlayPauseButtons switches them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * bindRequested is set as soon as bindService is called and serviceBound only once the
     * connection callback runs. onStop unbinds when either is set, so a bind still pending is
     * released too, and onStart skips binding while either is set, which prevents a second bind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Null until the connection callback runs and again after onDestroy; nearly every caller
     * checks it for null before use.
     */
    private AudioService audioService;
    /**
     * Connection for the player service; the callback does most of the work of matching the
     * activity's playlist with the one the service already holds.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is expected to be this app's LocalBinder, and the service instance is
            // read through its serviceRef.
            LocalBinder binder = (LocalBinder) service;
            // If the binder's reference no longer holds the service, audioService ends up null and
            // the null checks below skip the playlist work.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The controls are refreshed first so the seek bar, times and title reflect the
            // service before the playlist is reconciled.
            updatePlaybackUi();

            // blink the time while paused
            if (audioService != null && isCurrentPlaylist())
            {
                AudioService.PlaybackState state = audioService.getState();

                if (state == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null) blinker.start();
                }
            }

            // Three cases: the service has no list, so it is given this activity's list; the
            // service holds another version of the same list, so the activity adopts the service's
            // object and both share one current index and state; or the service plays a different
            // list, which is left untouched.
            if (playlist != null && audioService != null)
            {
                Playlist playlistService = audioService.getPlaylist();

                if (playlistService == null || playlistService.size() == 0)
                {
                    // update the audio service's playlist to start with the current playlist
                    audioService.setPlaylist(playlist);
                    // Start position 0 with auto start off, so handing over the list here does not
                    // by itself pick a start point.
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                else
                {
                    // Use the audio service's playlist if it represents the same list as the current one
                    if (playlist.isSamePlaylist(playlistService))
                    {
                        // From here on the activity and the service share one Playlist object, so
                        // index changes made by either are seen by both.
                        playlist = playlistService;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        // Refresh the activity playlist using the audio service's playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter can still be null if refreshList has not run yet; it will
                        // pick up the playlist when it does.
                        if (adapter != null)
                        {
                            adapter.setPlaylist(playlistService);
                        }
                    }
                }

                // if the user wanted to automatically play a track, do that now
                if (autoPlayTrack >= 0)
                {
                    boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    // A track plays only if the service is stopped, or paused on another list. For
                    // example, if the user paused a track of this same list, sameTrack is true and
                    // the paused track is left alone.
                    if (audioService.isStopped() || (audioService.isPaused() && !sameTrack)) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The indicators are redrawn from the modes kept in the shared preferences, not from
            // the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference, so later null checks
            // still pass after a disconnect.
            serviceBound = false;
        }
    };

    /** If true, a Share menu item will appear in the Action Bar (if supported). */
    private boolean shareInActionBar = true;

    /** If true, we are currently showing the dialog in response to the user asking for track info. */
    boolean showingTrackInfo;

    /**
     * The task that is getting the track info.
     */
    ItemTask itemTask;

    /**
     * The background color for the toolbar swatch.
     */
    private int swatchColor;

    /**
     * The color to use for the play, pause, previous and next buttons.
     */
    private int activeColor = 0xdfffffff;

    /**
     * The color to use for the indicator buttons when they are turned off.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * Broadcast receiver for receiving messages from the audio player service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart and unregistered in onStop, so it only runs while the activity is
         * started.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored so that they do not overwrite the
            // controls of the list shown here.
            if (!isCurrentPlaylist())
            {
                // Nothing to do if not the current playlist
                return;
            }

            if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.STATE");
                // The player type extra is read, and its value is not used.
                intent.getIntExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant; a null or unknown name makes
                // Enum.valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                // A new track is being prepared, so the title, buttons, blinking and time are
                // reset before any position arrives.
                case Preparing:
                    // make sure the detail is using the correct title
                    if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                    // make sure the play & pause button visibility is correct
                    updatePlayPauseButtons(true);
                    // stop blinking and show the time
                    startTitleBlink();
                    // initialize the seek bar
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                // The seek bar reference may have been cleared, so it is looked up again before
                // being reset to the start.
                case Stopped:
                    // initialize the seek bar
                    if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null) seekBar.setProgress(0);
                    // initialize the time text
                    setCurrentTimeText("0:00");
                    // make sure the play & pause button visibility is correct
                    updatePlayPauseButtons(false);
                    // stop blinking and show the time
                    startTitleBlink();
                    // clear the track title unless it shows the "no track" text
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                    break;

                // Playing goes through updatePlaybackUi, which also sets the duration and restarts
                // the position updates every 1000 ms.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    startTitleBlink();
                    break;

                // While paused the current time blinks; it stops blinking on the next Preparing,
                // Stopped or Playing state.
                case Paused:
                    // make sure the play/pause button visibility is correct
                    updatePlayPauseButtons(false);
                    // blink the time while paused
                    if (blinker != null) blinker.start();
                    break;

                default:
                    break;
                }

                // Update the "currently playing" indicator
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redrawing every row lets the adapter move its "currently playing" indicator to
                // the new state.
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek position uses the same units as the duration that updatePlaybackUi sets
                // as the seek bar maximum, and the same value is formatted for the time text.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.NOW_PLAYING_TEXT");
                // A null or empty now-playing text shows the no_track string instead of an empty
                // title.
                if (text == null || text.length() == 0)
                {
                    setTrackTitle(getString(R.string.no_track));
                }
                else
                {
                    // check for the case where the player stopped and there's already a message displayed
                    if (audioService == null || audioService.getState() != AudioService.PlaybackState.Stopped || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(text);
                    }
                    else
                    {
                        setTrackTitle("");
                    }
                }
            }
            else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.TRACK_CHANGED".equals(action))
            {
                // not currently used here
            }
            else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.ERROR".equals(action))
            {
                // look for a message
                String message = intent.getStringExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.ERROR_MESSAGE");
                // An error broadcast without a message leaves the current title as it is.
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /** The broadcast manager. */
    private LocalBroadcastManager broadcastManager;

    /** The broadcast receiver. */
    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Currently not used by the activity
        }
    }

    /** Set Ringtone broadcast receiver. */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart for the two ringtone service actions; both branches leave the
         * activity unchanged.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // not yet used
            }
            else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.ERROR".equals(action))
            {
                // not yet used
            }
        }
    }

    /** The broadcast receiver. */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** The playlist manager receiver. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Receiver class to receive messages from the PlaylistManagerService.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Receives the results of the load, expand and save requests that this activity sends to
         * the playlist manager service.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio348443.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before `playlist` is replaced: true when the service has no list or
                // holds the old version of this list, false when it is playing some other list.
                boolean needsUpdated = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read from the preferences before the swap and applied to the new
                // list, so a loaded file cannot override the user's current shuffle and repeat
                // choice.
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();

                // The loaded playlist is taken from the manager's static current playlist, not
                // from the intent extras; if there is none, the broadcast changes nothing.
                final Playlist playlistLoaded = Audio348443_PlaylistManager.getCurrentPlaylist();
                if (playlistLoaded != null)
                {
                    playlist = playlistLoaded;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // associate the playing item of the audio service with an item in the new playlist
                    syncServicePlaylist(playlist);

                    // update the RecyclerView
                    refreshList();

                    // update the current UI
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Cache the expanded playlist so we don't need to expand it if the activity recreates
                    savePlaylist();

                    // tell the audio service to use the new playlist
                    if (needsUpdated)
                    {
                        // needsUpdated can only be true when audioService was non-null, so the
                        // call here cannot meet a null service.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The blink handling matches the one in the service connection callback, so a
                    // paused track keeps blinking after a reload.
                    updatePlaybackUi();

                    // blink the time if paused
                    if (audioService != null && isCurrentPlaylist())
                    {
                        AudioService.PlaybackState state = audioService.getState();

                        if (state == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            }
            else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio348443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // try to expand the playlist
                expandPlaylist();
            }
            else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio348443.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, except that no save is sent from here (the expand
                // request already asks the manager to save) and the paused blink is not restarted.
                boolean needsUpdated = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();

                final Playlist playlistExpanded = Audio348443_PlaylistManager.getCurrentPlaylist();
                if (playlistExpanded != null)
                {
                    playlist = playlistExpanded;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // associate the playing item of the audio service with an item in the new playlist
                    syncServicePlaylist(playlist);

                    // update the RecyclerView
                    refreshList();

                    // update the current UI
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // tell the audio service to use the new playlist
                    if (needsUpdated)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is stopped even when no playlist was delivered, so a failed
                // expansion does not leave it running.
                stopRefreshSpinner();
            }
            else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio348443.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do
            }
            else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio348443.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a PlaylistStatus constant; an unknown name makes
                // valueOf throw.
                final String statusMessage = intent.getStringExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.STATUS");
                if (statusMessage != null)
                {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                    switch (status)
                    {
                    // Only expansion errors stop the spinner, since expandPlaylist is the only
                    // request that starts it.
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;

                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * The activity's current playlist. After the service connects it may be the very same object
     * as the service's list, so changes to one show in the other.
     */
    private Playlist playlist;

    /** The current text for the "currently playing" text*/
    private String statusText;
    private TextView trackTitleView;

    /** If true, then the playlist is expandable. */
    private boolean playlistExpandable;

    /** If true, then the we need to start the progress indicator when the actions are ready. */
    private boolean progressRunning;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item and holds on to it for the spinner;
     * otherwise the item is removed.
     */
    private boolean needRefresh;
    /**
     * Null until the options menu is created, and null again when the refresh item is removed,
     * which is why starting the spinner can be deferred through progressRunning.
     */
    private MenuItem refreshMenuItem;

    /** If set, starts playing the indicated track when the playlist is refreshed. */
    private int autoPlayTrack = -1;
    /**
     * Set to false in onCreate; while false, refreshList returns before its autoplay branch.
     */
    private boolean refreshPending;

    private boolean retainingInstance;
    /**
     * Looked up from AppInfo on first creation; used to put the app name into share text when no
     * track text is available.
     */
    int appId = -1;

    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The cache connection handle.
     */
    private CacheConnection cacheConnection;

    /**
     * These follow the same bound and requested pattern as the player service fields, and onStop
     * unbinds the cache service when either is set.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // On connect, the cache service is given the current file name and then loads this
            // activity's own cache file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFile("Audio348443_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // A disconnect clears the flag and the cache connection, but audioCacheService keeps
            // its reference, so calls made through it afterwards are not blocked by the null
            // checks.
            cacheConnection = null;
        }
    };

    /**
     * The task used to check the items in the playlist against the audio cache list
     */
    private PlaylistCacheTask playlistCacheTask;

    /**
     * The sound operation that is pending until a permission has been granted.
     */
    private int pendingType = -1;
    /**
     * Playlist index of the item whose sound is pending, or -1; set and cleared together with
     * pendingType.
     */
    private int pendingPosition = -1;

    /**
     * Current visibility state of the blinking time text.
     */
    private boolean titleBlinkOn = false;

    /** Controller for making the current time blink. */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            TextView timeText = currentTimeView;

            if (timeText != null)
            {
                timeText.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Stops the blinking and makes sure the current time is visible.
     */
    void startTitleBlink()
    {
        // Both the blinker and the time view must exist; otherwise the blinking is not stopped
        // here and the view keeps its current visibility.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The handler we use for updating the ui from a thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    /** The ANALYTICS_ACTIVITY_TYPE is the activity type for analytics. */
    private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";

    /**
     * Order matters: the controls are inflated and wired before saved state is restored, and the
     * playlist is decided last so refreshList finds the recycler and layout manager in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio348443_activity_title);

        // include the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is swapped for the music controls layout. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout instead of taking the stub's.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            // If inflating gives no view, the stub is hidden so it takes no space.
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // init the play and pause buttons
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        // init the prev and next buttons
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        // init the indicator buttons
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The recycler view is required here; there is no null check before it is configured.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appId starts at -1, so the lookup happens on the first creation of the instance.
        if (appId == -1)
        {
            appId = AppInfo.getAppNameId(this);
        }

        boolean hasTrackInfoItem = false;

        // The keys read here must match the ones written in onSaveInstanceState, or the values
        // silently come back as defaults.
        if (savedInstanceState != null)
        {
            // check if we're showing track info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // hasTrackInfoItem is true when the info dialog was showing or a fetch was under way;
            // it later turns off the playlist age check.
            hasTrackInfoItem = showingTrackInfo;

            // restore any error html
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // check if we're finding track info
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) hasTrackInfoItem = true;

            // get the cached track info values
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Defaults to 0, the top of the dialog, when no scroll position was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // restore the status text
            statusText = savedInstanceState.getString("StatusText");
            // Set through setTrackTitle so that the view shows the restored text as well as the
            // field holding it.
            if (statusText != null) setTrackTitle(statusText);

            // look for an indicator for the progress wheel running
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // look for an indicator that the refresh action is needed
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            // look for the playlistExpandable indicator in the saved state
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check for an autoplay indicator
        final Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no autoplay request; a track index here is played once the playlist and the
            // service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // The notification flag is read, and its value is not used.
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // What we do depends on what the playlist manager determines we should be doing...
        if (!Audio348443_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio348443_track_types, R.array.Audio348443_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // The maximum age is 86400000 ms, which is 24 hours. While track info is showing
                // or being fetched, the age is 0, which turns the age check off.
                loadPlaylist(!showingTrackInfo && !hasTrackInfoItem ? 86400000L : 0L);
            }
            else
            {
                // The playlist is not expandable, so build it directly
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The non-expandable list is built at once from the resource arrays, with the
                // shuffle and repeat modes taken from the preferences, so it is ready before
                // refreshList runs.
                expander.path = "Audio348443/playlist_779370_245788_348443";
                final Playlist.PlaylistExpander trackExpander =
                        expander.withResources(this, R.array.Audio348443_track_files, R.array.Audio348443_track_titles, R.array.Audio348443_track_descriptions, R.array.Audio348443_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                // The list is built synchronously, so no broadcast is needed and the recycler can
                // be filled right away.
                playlist = trackExpander.build();

                refreshList();
            }
        }
        else
        {
            // On a fresh start the expandability is computed; after a recreation the restored
            // values of needRefresh and playlistExpandable are kept.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio348443_track_types, R.array.Audio348443_track_files);
            }

            // check if we're already expanding
            if (Audio348443_PlaylistManager.isExpanding(this))
            {
                // Start the refresh spinner in case it isn't already showing
                startRefreshSpinner();
            }
        }

        // set the media volume control so that the volume can always be changed
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into its layout here and again in onDelayedAdLoad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // note the current rotation
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation is recorded at creation time.
        if (display != null) lastRotation = display.getRotation();

        // -1 means no swatch color yet, so the default colors from the toolbar theme are applied
        // until onToolbarSwatchReady supplies one.
        applyColors(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio348443_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions mean nothing is selected and are ignored; otherwise the clicked row is
     * played.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0) return; // nothing being selected

        // Play the selected track
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Gets the event name.
     *
     * @return The event name.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Dispatches on the clicked view's id; a null view is ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;

        final int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands this activity's list to the service even when the service was playing
            // another list, then asks it to play the current index. If the playlist is null, index
            // 0 is sent.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                // Pause and stop only send the service's own actions; the UI follows through the
                // state broadcasts.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this list it moves to the previous track itself; otherwise
            // only the local index moves and the rows are redrawn, with no playback. Without a
            // playlist an error toast is shown.
            if (isCurrentPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            // Next follows the same three cases as previous, with a manual advance on the local
            // list.
            if (isCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and a toast shows the new
            // state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For example, a click while
            // in ONE_TRACK sets ALL_TRACKS and shows the repeating-all message.
            switch (getRepeatMode())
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

    /**
     * Makes sure the missing permission is requested and then sets the sound.
     */
    private void requestSound(int type, final int position)
    {
        pendingType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // If needed, display a dialog explaining why we need the permission before requesting it.
            boolean explainDialogNeeded = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (explainDialogNeeded)
            {
                showConfirm(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Only the positive button asks for the permission; the negative
                                // button, and any other value, drops the pending operation.
                                switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Audio348443.this,  // activity
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},   // permissions array
                                            pendingType);      // request id
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingPosition = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            }
            else
            {
                // Request the permission directly
                ActivityCompat.requestPermissions(
                        this,  // activity
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},   // permissions array
                        type);             // request id
            }
            return;
        }

        // Permission already granted, do the operation
        switch (type)
        {
        case GROUP_RINGTONE: setSound(position, RingtoneManager.TYPE_RINGTONE); break;
        case GROUP_NOTIFICATION: type = RingtoneManager.TYPE_NOTIFICATION; setSound(position, type); break;
        case GROUP_ALARM: type = RingtoneManager.TYPE_ALARM; setSound(position, type); break;
        default: break;
        }

        // The pending values are cleared once the operation has been attempted, so a later
        // permission result cannot repeat it.
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Called by ActivityCompat.requestPermissions() to notify us that the user has responded.
     *
     * @param requestCode  The request code that specifies what was requested.
     * @param permissions  The permissions requested by the call.
     * @param grantResults The responses for the requested permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the sound group passed by requestSound. Each case sets the sound
        // only when the first result is a grant, and uses pendingPosition, which requestSound
        // stored. Unknown codes go to the superclass.
        switch (requestCode)
        {
        case GROUP_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case GROUP_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case GROUP_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending values are cleared after every answer, grant or denial, for the three sound
        // codes as well as for any other code.
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens once per start; the flags stay set until onStop unbinds, so a second
        // onStart before then does not bind again.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent intent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the player service if it is not already running; the intent
            // carries the start action and player type 0.
            bindService(intent, playerServiceConnection, BIND_AUTO_CREATE);
            // The cache service is bound together with the player, and its requested flag is set
            // so that onStop unbinds it even if the connection never completes.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
            cacheBindRequested = true;
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so every start registers exactly one of each.
        if (audioServiceReceiver == null)
        {
            // Create a filter for listening for messages from the audio service
            IntentFilter filter = new IntentFilter("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.STATE_CHANGED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.POSITION_CHANGED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.TRACK_CHANGED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the broadcast receiver with the broadcast manager
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            // Create a filter for listening for messages from the set ringtone service
            IntentFilter filter = new IntentFilter("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the broadcast receiver with the broadcast manager
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            // Create a filter for listening for messages from the playlist manager and register the broadcast receiver
            final IntentFilter filter = new IntentFilter("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio348443.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio348443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio348443.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio348443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio348443.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // If audioService is still null, this shows the disabled no-track state; the connection
        // callback runs it again once the service is bound.
        updatePlaybackUi();
    }

    @Override
    protected void onPause()
    {
        // The visible list position is saved whenever the activity leaves the foreground, so
        // refreshList can restore it later.
        super.onPause();

        // save the list position
        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved when stopping, unless the manager is already saving or
        // expanding, which avoids two writes of the same file at once.
        if (playlistExpandable && !Audio348443_PlaylistManager.isSavingOrExpanding(this))
        {
            // save the playlist if we're not already in the process of saving
            savePlaylist();
        }

        // close the playlist caching task
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Unbinding happens before the receivers are removed; both steps are needed so nothing
        // from the services reaches a stopped activity.
        if (serviceBound || bindRequested)
        {
            unbindService(playerServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these forces fresh lookups after a restart. With seekBar null, the next
        // progress tick stops reposting itself.
        trackTitleView = null;
        seekBar = null;

        // stop the refresh spinner if it's running
        stopRefreshSpinner();
    }

    /**
     * Start the refresh spinner, or remember to start it once the menu item is ready.
     */
    private void startRefreshSpinner()
    {
        // If the menu is not ready yet, progressRunning records the request and
        // onCreateOptionsMenu starts the spinner once the refresh item exists.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
        else
        {
            progressRunning = true;
        }
    }

    /**
     * Stop the refresh spinner and remember that the progress state is currently stopped.
     */
    private void stopRefreshSpinner()
    {
        // progressRunning is cleared even when there is no menu item, so a deferred start is
        // cancelled as well.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /** The view of the track info dialog. */
    private View trackInfoView;

    /** Y position within the scroll view. This needs to be saved and restored if it changes. */
    int trackInfoScrollY;

    /**
     * Show the track info for the given item.
     *
     * @param item           The item to display track info for.
     * @param streamMetadata The stream metadata for the track or null if none is available.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata streamMetadata)
    {
        // The fetch is finished once this runs, so the task and item are cleared first; the dialog
        // work is posted to the handler so it runs on its thread even when a task callback calls
        // this method.
        itemTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String description;

                    // Stream metadata is used only when it is present and not the shared empty
                    // instance. For example, title "Radio" with song "Tune" gives "Radio", a blank
                    // line, then "Tune"; with an empty song title only "Radio" is used.
                    if (streamMetadata != null && streamMetadata != StreamMetadata.empty())
                    {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = streamMetadata.getSongTitle().length() > 0 ? item.title + separator + separator + streamMetadata.getSongTitle() : item.title;
                        // The description has five lines: online or offline status (any non-zero
                        // streamStatus counts as online), current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        description =
                                getString(streamMetadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                                        + getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) + separator
                                        + getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + separator
                                        + getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + separator
                                        + getString(R.string.metadata_bitrate, streamMetadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        description = "";
                    }

                    // update with the shoutcast metadata
                    trackInfoShoutcast = description;
                    // Artist, album and year are set to empty strings, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // start the track info at the top
                    trackInfoScrollY = 0;

                    // show the track info dialog
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog only fills
                    // the view while it is true.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Update the playback controls based on the current playback state.
     */
    private void updatePlaybackUi()
    {
        // init the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is looked up on every call, so this works after onStop has cleared the
        // cached reference.
        if (seekBar != null)
        {
            // The controls are enabled only while the service plays this activity's playlist;
            // otherwise everything resets to the no-track state.
            if (audioService != null && isCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                // is a track loaded?
                if (audioService.isPrepared())
                {
                    // The maximum is the track duration, so seek positions and the time text share
                    // one unit.
                    seekBar.setMax(audioService.getDuration());
                    // The service's text only replaces the title when there is no title view yet,
                    // no text, or the no_track text, so a message already shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();

                    // initialize the time text
                    String timeTxt = "0:00";
                    // A position of -1 means no position is known, so the bar and the time text
                    // start at 0 and "0:00".
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        timeTxt = TimeFormatter.format(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeTxt);

                    // set the total time text
                    int totalTime = audioService.getDuration();
                    timeTxt = "0:00";
                    // A duration of -1 leaves the total time at "0:00".
                    if (totalTime != -1)
                    {
                        timeTxt = TimeFormatter.format(totalTime);
                    }
                    setTotalTimeText(timeTxt);

                    // use a repeating task to update the position
                    if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // set up the seek bar change listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isCurrentPlaylist()) audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // The buttons follow the service's playing flag, which updatePlayPauseButtons also
                // combines with the current-playlist check.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Update the set of play and pause button based on playing.
     *
     * @param isPlaying True if playing, false if not.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Playing only counts for this activity when the service plays its list. For example, with
        // isPlaying true but another list in the service, the play button is shown and pause
        // hidden.
        isPlaying &= isCurrentPlaylist();

        // make sure the play and pause buttons are initialized and then show the appropriate one
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Update the track title view with a new string value.
     *
     * @param value The new value.
     */
    private void setTrackTitle(String value)
    {
        // The field is set even if the view cannot be found, so saved state and later no_track
        // comparisons still see the text.
        statusText = value;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(value);
        }
    }

    /**
     * Update the current time view.
     *
     * @param value The new value.
     */
    private void setCurrentTimeText(String value)
    {
        // The time views are found once and cached; a missing view makes these calls do nothing.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(value);
        }
    }

    /**
     * Update the total time view.
     *
     * @param value The new value.
     */
    private void setTotalTimeText(String value)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(value);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemId)
    {
        // The playlist index is the menu item id and the group picks the action. Invalid indices
        // get no menu; an index with no item gets a generic header and no track info entry.
        if (playlist != null && playlist.isValidIndex(itemId))
        {
            final AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_TRACK_INFO, itemId, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone; hasPhone treats a missing telephony service
            // as having one.
            if (ringtoneEnabled && hasPhone()) menu.add(GROUP_RINGTONE, itemId, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled) menu.add(GROUP_NOTIFICATION, itemId, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled) menu.add(GROUP_ALARM, itemId, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled) menu.add(GROUP_SHARE, itemId, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An item id of -1 has no playlist index, so it goes to the superclass.
        final int itemId = item.getItemId();
        if (itemId != -1)
        {
            switch (item.getGroupId())
            {
            case GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // Only the item is stored before the progress dialog is shown; the actual
                        // fetch starts in onPrepareDialog for that dialog.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case GROUP_PLAY_WHEN_CACHED:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    // Only remote items that are not live streams can be cached.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // intents that differ only in their extras would otherwise match an
                        // existing PendingIntent and reuse it.
                        final int pendingIntentRequestCode = IdGenerator.nextId();

                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;

                        // Create an intent for the audio service to play the item once it is cached.
                        final Intent autoPlayIntent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TRACK_INDEX", itemId);
                        autoPlayIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) autoPlayIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYLIST_ID", currentPlaylist.id);
                        autoPlayIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYLIST_MANAGER_PREFIX", Audio348443_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            autoPlayIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TITLE", title);
                        }

                        // Create an intent for reloading the playlist from the playlist manager service.
                        final Intent loadPlaylistIntent = Audio348443_PlaylistManager.createLoadIntent(this, "Audio348443_playlist.json");
                        autoPlayIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));

                        final PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentRequestCode, autoPlayIntent, 0);

                        // Without a PendingIntent nothing is queued and an error toast is shown.
                        if (pendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // A bound cache service is called directly; otherwise the cache
                            // service is started with the DOWNLOAD action and the same autoplay
                            // PendingIntent.
                            if (audioCacheService != null)
                            {
                                // enqueue the request
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                // Start the download service in case it's not already running
                                final Intent startIntent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(startIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

            case GROUP_CACHE_ITEM:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    // Plain caching follows the same rules as play-when-cached, with autoplay off
                    // when the service has to be started.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            // enqueue the request
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else
                        {
                            // Start the download service in case it's not already running
                            Intent intent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;

            case GROUP_CANCEL_CACHE_ITEM:
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case GROUP_DELETE_CACHE_ITEM:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        // Deleting works with or without a bound service; when not bound, the
                        // service is started with the DELETE action.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            // Start the download service in case it's not already running
                            Intent intent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                    }
                }
                break;

            case GROUP_RINGTONE:
                // Setting a sound is a two-step chain: write-settings access first, through
                // requestWriteSettings and onActivityResult, then the storage permission in
                // requestSound.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSound(GROUP_RINGTONE, itemId);
                    }
                    else
                    {
                        requestWriteSettings(GROUP_RINGTONE, itemId);
                    }
                }
                break;

            case GROUP_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSound(GROUP_NOTIFICATION, itemId);
                    }
                    else
                    {
                        requestWriteSettings(GROUP_NOTIFICATION, itemId);
                    }
                }
                break;

            case GROUP_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSound(GROUP_ALARM, itemId);
                    }
                    else
                    {
                        requestWriteSettings(GROUP_ALARM, itemId);
                    }
                }
                break;

            case GROUP_SHARE:
                if (shareEnabled)
                {
                    // Either sendIntent or errorResourceId ends up set; the share chooser or an
                    // error toast follows.
                    Intent sendIntent = null;
                    int errorResourceId = 0;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String message = getNowPlayingText(audioItem);
                            // When the item gives no text, the share message names the app
                            // instead.
                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            errorResourceId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        errorResourceId = R.string.error_no_playlist;
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                    else
                    {
                        Toast.makeText(this, errorResourceId, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case GROUP_REFRESH_ITEM:
            case GROUP_PLAY_ITEM_NOW:
                // Refresh and play-now both restart the item from the playlist through playTrack.
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case GROUP_PAUSE_ITEM:
                // Pause and stop only act when the item is the current index of the list the
                // service is playing; any other row does nothing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case GROUP_STOP_ITEM:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case GROUP_RESET_ITEM_POSITION:
                boolean resetIt = false;
                // For the playing item, playback seeks to 0 and the cached progress resets; for
                // any other item only the cached progress resets, and only when the cache service
                // is bound. resetIt triggers the row redraw only if something was reset.
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        resetIt = true;
                    }
                    else
                    {
                        // not the playing item but still update the cache file
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            resetIt = true;
                        }
                    }

                    // update the recycler view so it can update the current position
                    if (resetIt)
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            default:
                // Unknown groups go to the superclass; every handled group returns true.
                return super.onContextItemSelected(item);
            }

            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // see if we need to refresh the playlist
        if (playlistExpandable)
        {
            AdManager.resetAds();
            PlaylistStatus playlistStatus = Audio348443_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Back from the write-settings screen: if writing is now allowed and a sound is still
        // pending, the chain goes on to the storage permission step; otherwise the pending
        // operation is dropped.
        if (requestCode == REQUEST_CODE_TO_SET_WRITE)
        {
            // The user came back from the write settings screen. Continue the pending operation if it is now allowed.
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingPosition != -1)
                {
                    requestSound(pendingType, pendingPosition);
                }
            }
            else
            {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Every key written here is read back in onCreate; changing a key on one side only loses
        // that value.
        super.onSaveInstanceState(savedInstanceState);

        // save any retained item
        if (trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // save any error html we found
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // if we are showing track info, save its scroll position
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view, so the reopened dialog lands
        // where the user left it.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // save track info values
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // save the progress spinner and refresh action state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);

        // save whether the playlist is expandable
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save the status text
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        // close any current item task
        if (itemTask != null)
        {
            // Cancelling the task and clearing the service reference keeps callbacks from reaching
            // a destroyed activity.
            itemTask.cancel(true);
            itemTask = null;
        }
        trackInfoItem = null;

        // clear the player service so we don't have a reference to the dying activity
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity is recreated with retained state and cleared again in onPause.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // These are managed dialogs: each id is created once and reused, with onPrepareDialog
        // filling it before every show; removeDialog makes the next show create it again.
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            // The inflated view is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Closing the dialog in either way clears showingTrackInfo, so it is
                            // not restored as showing after a recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

        case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // cancel the task getting the track info
                    if (itemTask != null)
                    {
                        itemTask.cancel(true);
                        itemTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return progressDialog;
        }

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Sections are only filled while showingTrackInfo is true; each section's heading,
            // line and text are shown together or hidden together.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or null title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                // album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                // year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                // shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                // description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the scroll position once the dialog is laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so that it runs after the dialog has laid out its
                        // text; scrolling earlier could be limited by the old content height.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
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
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Every preparation of this dialog starts a new fetch for trackInfoItem; without an
            // item the dialog is removed instead.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                // For a live stream, a uri that is not the last bad one gets a status page fetch;
                // otherwise the info is shown at once with empty metadata.
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        trackInfoItem = item;
                        // The helper also records a uri that has no status page in lastBadHtml.
                        final HtmlInfoTask.FetchListener listener = new Audio348443$16(this, item);
                        HtmlInfoTask task = new HtmlInfoTask(listener);
                        itemTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                trackInfoItem = item;
                final TrackInfoCallback listener = new Audio348443$17(this, item);

                // Bundled assets are read through an asset file descriptor; any other item is
                // fetched as remote info.
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    itemTask = task;
                    try
                    {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // The asset path puts the playlist folder in front of the uri when the
                        // folder is not empty. For example, folder "music" and uri "a.mp3" give
                        // "music/a.mp3"; an empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the fetch state is cleared and the info
                        // dialog shows what the item itself holds.
                        e.printStackTrace();
                        itemTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // show what is known about the item
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteInfoTask task = new RemoteInfoTask(listener);
                itemTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // if there's a share action, set its options
        if (shareInActionBar)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when a refresh is possible; a spinner request made before
        // the menu existed is honoured here.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean complete;

        switch (item.getItemId())
        {
        // This item only shows the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            complete = true;
            break;

        case R.id.refresh:
            // make sure the current list position is saved
            savePosition();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            complete = true;
            break;

        // Each repeat mode item needs a playlist; without one it falls through to the superclass.
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                complete = true;
            }
            else
            {
                complete = false;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                complete = true;
            }
            else
            {
                complete = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                complete = true;
            }
            else
            {
                complete = false;
            }
            break;

        case R.id.share: {
            // create a string for sharing from the current track
            String message = "";
            // A prepared service supplies the share text. For example, now-playing "Song" with a
            // remote current item gives the listening_to text for "Song", a space, then the item's
            // uri.
            if (audioService != null && audioService.isPrepared())
            {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                {
                    message = getString(R.string.listening_to, trackTitle);
                }

                AudioItem audioItemService = audioService.getCurrentItem();
                if (audioItemService != null && audioItemService.isRemote())
                {
                    if (message.length() > 0) message += " ";
                    message += audioItemService.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                message = getNowPlayingText(playlist.getCurrentItem());
            }
            // Any empty result falls back to the app name.
            if (message.length() == 0)
            {
                message = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(sendIntent);
            complete = true;
            break;
        }

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // The shuffle items return false after setting the mode, so the superclass also sees
            // them.
            complete = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            complete = false;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            complete = true;
            break;

        default:
            complete = false;
            break;
        }

        if (!complete)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu opens, the submenu items matching the stored shuffle and repeat modes
        // are checked.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null)
        {
            SubMenu submenu = shuffle.getSubMenu();
            if (submenu != null)
            {
                MenuItem subItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) subItem.setChecked(true);
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null)
        {
            SubMenu submenu = repeat.getSubMenu();
            if (submenu != null)
            {
                int repeatMode = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                default:
                case OFF:
                    break;

                case ALL_TRACKS:
                    repeatMode = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    repeatMode = R.id.repeat_mode_single;
                    break;
                }
                MenuItem subItem = submenu.findItem(repeatMode);
                if (subItem != null) subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Checks whether the given html differs from the last bad html that was found.
     *
     * @param html The HTML contents to check.
     * @return True, if we haven't seen this html before.
     */
    private boolean isNewHtml(String html)
    {
        // True only for a non-null value that differs from lastBadHtml. For example, with
        // lastBadHtml null, "x" gives true, and a null argument gives false.
        if (html != null)
        {
            if (!html.equals(lastBadHtml))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The shared checker decides if the parent can be reached, using the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastColor)
    {
        // use the swatch color as the background of the music controls
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyColors(contrastColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Checks to see if the audio service is playing the current playlist.
     *
     * @return True if this is the current playlist, false if not.
     */
    private boolean isCurrentPlaylist()
    {
        // This is the guard that most playback actions use: the service must exist and hold the
        // same list as the activity.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Checks whether the cached file for the given name exists.
     *
     * @param filename The name of the cached file.
     * @return True if the cached file exists.
     */
    private boolean isCachedFileAvailable(String filename)
    {
        // Requires a bound cache service, a non-empty file name, and the cached file to exist on
        // disk.
        return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getCachedFilePath(filename)).exists();
    }

    /**
     * Show a confirmation dialog with the indicated message, ok and cancel buttons, and the indicated handlers.
     *
     * @param message         The message to display.
     * @param okClickHandler  The button handler.
     * @param onCancelHandler The cancel handler.
     */
    private void showConfirm(String message, DialogInterface.OnClickListener okClickHandler, DialogInterface.OnCancelListener onCancelHandler)
    {
        // The same listener serves both buttons and tells them apart by the `which` value;
        // cancelling with back or outside the dialog goes to the cancel handler.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickHandler)
                .setNegativeButton(android.R.string.cancel, okClickHandler)
                .setOnCancelListener(onCancelHandler)
                .create()
                .show();
    }

    /**
     * The toast that is reused for showing messages.
     */
    private Toast toast = null;

    /**
     * Show a toast using the indicated message. Keep a reference to the toast so we can update it if necessary.
     *
     * @param message The message to show.
     */
    private void showToast(String message)
    {
        // Empty or null messages are ignored. One toast is created and kept, so later messages
        // reuse it with new text.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * These flags gate both the context menu entries and their handling in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * Load the playlist from the file.
     *
     * @param maxAge The maximum age in milliseconds that will be considered non-stale.
     */
    private void loadPlaylist(long maxAge)
    {
        // The manager loads the saved JSON file and answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED. maxAge is the age limit in milliseconds, passed as an extra.
        Intent intent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio348443.PlaylistManager.action.LOAD", null, this, Audio348443_PlaylistManager.class);
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME", "Audio348443_playlist.json");
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Saves the playlist using the playlist manager service.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio348443.PlaylistManager.action.SAVE", null, this, Audio348443_PlaylistManager.class);
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME", "Audio348443_playlist.json");
        // The intent carries only the file name, so the playlist is handed over through the
        // manager's static current playlist before the service starts.
        Audio348443_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Save the current list position and playlist state.
     */
    void savePosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved; NO_POSITION, for example on an empty list, is
            // saved as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) position = 0;

            // These go to the activity's own preferences, separate from getPrefs. refreshList
            // reads listIndex back, and the player state and current track are stored only when a
            // playlist exists.
            final SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                final SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
                if (preferencesEditor != null)
                {
                    preferencesEditor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        preferencesEditor.putString("playerState", playlist.playbackState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * Get the component's preferences
     *
     * @return The shared preferences
     */
    private SharedPreferences getPrefs()
    {
        // A named preferences file holding the REPEAT_MODE and PLAYLIST_MODE values that
        // getRepeatMode and getShuffleMode read.
        return getSharedPreferences("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Play the track at the given position of the current playlist.
     *
     * @param position The position to play.
     */
    private void playTrack(int position)
    {
        // set the position in the current playlist for the item
        if (playlist != null)
        {
            // The index is set even when nothing ends up played, for example when there is no
            // service.
            playlist.setCurrentIndex(position);
        }

        // Get the current audio item
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so the list must already be shown; a missing adapter or
        // item plays nothing.
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;

        if (audioItem != null)
        {
            if (audioService != null)
            {
                // The service gets this activity's list before the play request, so the index in
                // the intent refers to this list.
                audioService.setPlaylist(playlist);

                audioService.startPosition = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TRACK_INDEX", position);
                startService(intent);

                trackTitleView = null;        // reset the cached text view so the title gets updated
                // If the service is not bound yet, it is bound with the same play intent;
                // otherwise the controls are refreshed at once.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * A runnable that takes the seek position from the audio service and updates the seek position indicator
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run()
        {
            // Runs every 1000 ms while the service plays. It stops once playback stops, the
            // service reference is null, or onStop has cleared seekBar.
            if (audioService != null && seekBar != null)
            {
                int seekPosition = audioService.getPosition();

                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    // A position of -1 is passed to the bar as it is, and the time shows "0:00".
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                // keep updating while playing
                if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Refresh the list with the current playlist and restore the saved list position.
     */
    void refreshList()
    {
        // if the recycler view isn't in place, there's nothing to update
        if (recyclerView == null) return;

        // set or update the data source
        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created once, with this activity as its click and context menu
            // listener; later calls only swap the playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio348443));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // restore the saved list position
        final SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            final int listIndex = sharedPreferences.getInt("listIndex", 0);
            // The row saved by savePosition is scrolled into view again; 0 if nothing was saved.
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            // autoPlayTrack uses the same rule as the service connection callback and is cleared
            // either way, so it fires at most once.
            if (autoPlayTrack >= 0)
            {
                // play the requested track if the player is stopped, or paused on another playlist
                boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameTrack))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending refresh there is nothing to play, and the method returns
                // before clearing the flag.
                if (!refreshPending) return;

                boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameTrack))
                {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    private void expandPlaylist()
    {
        // The application context is used for the intent, so the request does not keep a reference
        // to the activity.
        Intent intent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio348443.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio348443_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio348443/playlist_779370_245788_348443";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // A playlist is built from the expander and set as the manager's current playlist before
        // the EXPAND request is started; the request names the resource arrays, the file name and
        // save-after-expanding.
        Audio348443_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio348443_track_files);
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio348443_track_titles);
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio348443_track_descriptions);
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio348443_track_types);
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME", "Audio348443_playlist.json");
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // start the service
        startService(intent);

        // show the refresh spinner while expanding
        startRefreshSpinner();
    }

    /**
     * Associates the item playing in the audio service with an item in the new playlist and hands the new playlist to the audio service.
     *
     * @param newPlaylist The new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // When the service already has a list, the new list's current index is aligned with
            // the item the service is playing before the new list is handed over.
            final Playlist playlistService = audioService.getPlaylist();

            if (playlistService != null)
            {
                Playlist.prepare();
                if (!playlistService.isEqualTo(playlist))
                {
                    // If the service plays a different list, the method returns here, and the
                    // service keeps its own list.
                    if (!playlistService.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service's index is reused when its item is the one being played. For
                    // example, with X at index 3 and X playing, index 3 is set on the new list;
                    // with index -1, X is searched for in the new list, first as an item, then by
                    // uri.
                    int index = playlistService.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(playlistService.getItem(index), audioService.getCurrentItem()))
                    {
                        // try to find the current track in the new playlist
                        final AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1)
                            {
                                // try again using the item's uri instead
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // Indices that are not valid for the new list, including -1 from a failed
                    // search, leave its current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so that its rows show the right
                // indicator.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Update the shuffle indicator for the given mode.
     *
     * @param mode The shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            // SEQUENTIAL and unknown modes use the plain icon with the inactive color; SHUFFLE
            // keeps the current drawable tinted with the active color.
            switch (mode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;

            case SHUFFLE:
                color = activeColor;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Update the repeat indicator for the given mode.
     *
     * @param mode The repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            // ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end with the
            // active color, OFF with the inactive color.
            switch (mode)
            {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the shuffle mode of the playlists, save it and show the optional message.
     *
     * @param mode    The shuffle mode.
     * @param message The message to show, or null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Choosing SHUFFLE reorders the activity's list at once; choosing SEQUENTIAL only changes
        // the mode.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist playlistService = audioService != null ? audioService.getPlaylist() : null;
        if (playlistService != null)
        {
            playlistService.shuffleMode = mode;
            // The service's list is shuffled separately unless hasSameOrder reports it as the
            // activity's own list, so a shared list is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !playlistService.hasSameOrder(playlist)))
            {
                playlistService.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // The mode is stored under PLAYLIST_MODE so that getShuffleMode, and thus new playlists,
        // use it.
        final SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Set the repeat mode of the playlists, save it and show the optional message.
     *
     * @param mode    The repeat mode.
     * @param message The message to show, or null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service and the activity's list each get the mode, and it is stored under
        // REPEAT_MODE.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        final SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Get the repeat mode
     *
     * @return The Repeat Mode
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        final SharedPreferences sharedPreferences = getPrefs();

        Playlist.RepeatMode mode = null;

        if (sharedPreferences != null)
        {
            // The stored name defaults to OFF; a stored name that is not a RepeatMode constant
            // makes valueOf throw. The playlist, then the service, then OFF are used only when no
            // preferences are available.
            final String modeString = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        // if we don't have a mode, then get it from the playlist or player
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Get the shuffle mode
     *
     * @return The Shuffle Mode
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        final SharedPreferences sharedPreferences = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (sharedPreferences != null)
        {
            // Works the same way as getRepeatMode, with SEQUENTIAL as the default name.
            final String modeString = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        // if we don't have a mode, then get it from the playlist or player
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Check if we can write settings. This needs a runtime check from API level 23 on.
     *
     * @return true if the app can currently write settings.
     */
    private boolean canWriteSettings()
    {
        // From API level 23 (M) writing system settings needs a runtime grant; on older versions
        // it is always allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Returns true if the device has a phone.
     *
     * @return True if the device has a phone.
     */
    @SuppressWarnings("ConstantConditions")
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone; only PHONE_TYPE_NONE reports no phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Ask the user to allow writing settings.
     *
     * @param type     The pending sound operation.
     * @param position The index of the item to set the sound for.
     */
    private void requestWriteSettings(final int type, final int position)
    {
        // The pending values are stored before the dialog, because the answer arrives later in
        // onActivityResult with request code 50.
        pendingType = type;
        pendingPosition = position;

        showConfirm(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent setIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The settings screen opens on this app's package, so the user sees
                            // this app's write-settings switch.
                            setIntent.setData(Uri.parse("package:com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo"));
                            startActivityForResult(setIntent, REQUEST_CODE_TO_SET_WRITE);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Apply colors to the controls based on the swatch contrast color
     *
     * @param contrastingColor The color to apply. Use -1 to apply the default active and inactive icon colors.
     */
    private void applyColors(int contrastingColor)
    {
        TextView textView;
        ImageView imageView;

        // -1 takes the active color from the toolbar theme's primary text color; if that theme
        // attribute does not resolve, activeColor keeps its previous value, which starts out as
        // 0xdfffffff.
        if (contrastingColor == -1)
        {
            final int toolbarResId = ThemeUtils.resolveResourceId(Audio348443.this, R.attr.toolbar_theme);
            if (toolbarResId != 0)
            {
                final Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarResId);
                activeColor = ThemeUtils.getPrimaryTextColor(toolbarContext);
            }
        }
        else
        {
            activeColor = contrastingColor;
        }

        // The inactive color starts equal to the active one and becomes the theme's secondary text
        // color for it when the toolbar theme resolves.
        inactiveColor = activeColor;
        final int toolbarResId = ThemeUtils.resolveResourceId(Audio348443.this, R.attr.toolbar_theme);
        if (toolbarResId != 0)
        {
            final Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarResId);
            inactiveColor = ThemeUtils.getSecondaryTextColor(toolbarContext, activeColor);
        }

        // Playback buttons and times use the active color; the shuffle and repeat indicators start
        // with the inactive color until the icon updates recolor them.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * This builds the share text. For example, title "Song", album "A", no composer and artist "B"
     * give "Song (A, B)", and a shareable uri is added after a space. With no title, the uri alone
     * is used. A non-empty result goes through R.string.listening_to.
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        String message = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String albumList = audioItem.album;
                String composerList = audioItem.year;
                String artistList = audioItem.artist;

                boolean haveAlbum = (albumList != null && albumList.length() > 0);
                boolean haveComposer = (composerList != null && composerList.length() > 0);
                boolean haveArtist = (artistList != null && artistList.length() > 0);

                // Album, year and artist are joined with ", " in that order, skipping empty ones.
                // For example, no album, year "1999" and artist "B" give "Song (1999, B)".
                if (haveAlbum || haveComposer || haveArtist)
                {
                    title += " (";

                    if (haveAlbum)
                    {
                        title += albumList;
                        if (haveComposer)
                        {
                            title += ", " + composerList;
                        }
                        if (haveArtist)
                        {
                            title += ", " + artistList;
                        }
                    }
                    else if (haveComposer)
                    {
                        title += composerList;
                        if (haveArtist)
                        {
                            title += ", " + artistList;
                        }
                    }
                    else if (haveArtist)
                    {
                        title += artistList;
                    }

                    title += ")";
                }

                if (audioItem.isRemote())
                {
                    if (title.length() > 0) title += " ";
                    title += audioItem.uri;
                }
                message = title;
            }
            else
            {
                // Without a title, only the uri is used; an item with neither title nor uri gives
                // an empty message.
                if (audioItem.uri != null && audioItem.uri.length() > 0)
                {
                    message = audioItem.uri;
                }
            }
        }

        // An empty message stays empty so that callers can spot it and fall back to the app name.
        return message.length() == 0 ? "" : getString(R.string.listening_to, message);
    }

    /**
     * Set the ringtone or system sound.
     *
     * @param itemId The index of the item to get the sound file from.
     * @param type   The type of sound. May be RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM
     */
    private void setSound(int itemId, int type)
    {
        // check if we have an external storage device
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (item != null)
                {
                    // streams can't be used as sounds
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(Audio348443.this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // A ringtone needs a phone; notification and alarm sounds do not.
                        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio348443.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // start the process of copying and saving the file
                            Intent intent = new Intent(Audio348443.this, SetRingtoneService.class);
                            intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(Audio348443.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio348443.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // external storage is not available
            Toast.makeText(Audio348443.this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get the label for the given type.
     *
     * @param type The type to get the label for.
     * @return The label for the type.
     */
    private String getTypeLabel(int type)
    {
        int messageId;
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE: messageId = R.string.ringtone; break;
        case RingtoneManager.TYPE_NOTIFICATION: messageId = R.string.notification_sound; break;
        case RingtoneManager.TYPE_ALARM: messageId = R.string.alarm_sound; break;

        // Only the three RingtoneManager sound types have labels; any other value throws.
        default: throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(messageId);
    }

    /**
     * Reads the playlist and services through its activity field, which must be set before
     * execute. doInBackground runs off the UI thread, and onPostExecute runs on the UI thread.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Void, Object>
    {
        Audio348443 activity;

        /**
         * Brings the cache state of the playlist items in line with the cached files and the audio service.
         *
         * @param unused Not used.
         * @return Whether any cache state was changed.
         */
        @Override
        protected final Object doInBackground(Object... unused)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean touchedCacheFile = false;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // The two cache settings are read once for the whole pass.
                final boolean wifiOnly = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // get the current audio item
                    final boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item is used so that the
                    // playing item of that list is not matched here.
                    AudioItem audioItemService = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int itemCount = activity.playlist.size();

                    // The loop checks for cancellation on each item, so onStop's cancel ends the
                    // pass early.
                    for (int index = 0; index < itemCount && !isCancelled(); index++)
                    {
                        final AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            final String uri = audioItem.uri;
                            final boolean isItemService = audioItem.matches(audioItemService);
                            if (activity.audioCacheService.isItemAvailable(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded flag is cleared unless wifiOnly is true and the
                                // cached file exists. For example, with wifiOnly false every
                                // downloaded flag is cleared.
                                if (cacheItem.downloaded)
                                {
                                    if (!(wifiOnly && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        touchedCacheFile = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (wifiOnly && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    touchedCacheFile = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued items that are remote and not live
                                // streams start downloading.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isItemService))
                                {
                                    // this item is no longer the one being played
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    touchedCacheFile = true;
                                }
                            }

                            // sync the cache state of the item the audio service is playing
                            if (isCurrentPlaylist && isItemService)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    touchedCacheFile = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    touchedCacheFile = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded flags are reconciled; the play states
                    // are left as they are.
                    final int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); index++)
                    {
                        final AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            final String uri = audioItem.uri;

                            if (activity.audioCacheService.isItemAvailable(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (wifiOnly && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (wifiOnly && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                touchedCacheFile = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The result reports whether any cache entry was changed; onPostExecute uses it to
            // decide on a redraw.
            return new Boolean(touchedCacheFile);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Refreshes the list if any cache state was changed.
         *
         * @param result Whether any cache state was changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            final Boolean touchedCacheFile = (Boolean) result;
            // Rows are redrawn only if the task was not cancelled and some cache state changed.
            if (!isCancelled() && touchedCacheFile && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

}
