/*
 * Presents a list of audio tracks with transport controls, a seek bar and shuffle and repeat
 * toggles, and carries out playback through a bound AudioService while downloads go through a
 * bound AudioCacheService. The playlist is either built at once from four resource arrays or, when
 * expandable, loaded, expanded and saved by Audio297304_PlaylistManager through service intents
 * whose results come back as local broadcasts to PlaylistManagerReceiver. onStart binds both
 * services and registers the receivers, and onStop saves, unbinds and unregisters. When the
 * playback connection arrives, the activity's playlist and the service's are reconciled. Shuffle
 * and repeat modes persist in shared preferences.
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
 * The activity is its own View.OnClickListener for the transport and mode buttons, and the
 * adapter's item-click and context-menu listener, so taps on rows arrive in onItemClick and
 * long-press menus are built in onCreateContextMenu with the row's adapter index.
 */
public class Audio297304 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Managed dialog ids for showDialog: INFO_PROGRESS is shown first and its onPrepareDialog
     * starts the background fetch, and the fetch result replaces it with INFO_DIALOG, whose fields
     * onPrepareDialog fills from the trackInfo strings.
     */
    private final static int INFO_DIALOG = 2;
    private final static int INFO_PROGRESS = 3;

    /**
     * These values travel both as the permission request code and as pendingPermissionCode;
     * requestStorageForSound and onRequestPermissionsResult map 1, 2 and 3 to the ringtone,
     * notification and alarm sound types respectively.
     */
    private final static int PERMISSION_REQUEST_RINGTONE = 1;
    private final static int PERMISSION_REQUEST_NOTIFICATION = 2;
    private final static int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound request once the grant is known.
     */
    private final static int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids; onContextItemSelected switches on the group while the item id
     * carries the row's adapter index. onCreateContextMenu adds entries for the ringtone,
     * notification, alarm, share and info groups; the other groups are handled whenever a menu
     * item carries them.
     */
    private final static int AUDIO_CONTEXT_MENU_RINGTONE = 1;
    private final static int AUDIO_CONTEXT_MENU_NOTIFICATION = 2;
    private final static int AUDIO_CONTEXT_MENU_ALARM = 3;
    private final static int AUDIO_CONTEXT_MENU_SHARE = 4;
    private final static int AUDIO_CONTEXT_MENU_INFO = 6;
    private final static int AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private final static int AUDIO_CONTEXT_MENU_DOWNLOAD = 12;
    private final static int AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private final static int AUDIO_CONTEXT_MENU_PLAY = 14;
    private final static int AUDIO_CONTEXT_MENU_OPEN = 15;
    private final static int AUDIO_CONTEXT_MENU_PAUSE = 16;
    private final static int AUDIO_CONTEXT_MENU_STOP = 17;
    private final static int AUDIO_CONTEXT_MENU_RESTART = 18;
    private final static int AUDIO_CONTEXT_MENU_DELETE_DOWNLOAD = 19;

    /**
     * Every action, extra and broadcast name below starts with this package string, and the
     * receivers' intent filters in onStart are built from the same prefixes, so a broadcast
     * reaches them only when its action matches the concatenated text exactly.
     */
    private static final String APP_PACKAGE = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo";
    private static final String EXTRA_PREFIX = APP_PACKAGE + ".extra.";
    private static final String MANAGER_ACTION_PREFIX = APP_PACKAGE + ".Audio297304.PlaylistManager.action.";
    private static final String MANAGER_BROADCAST_PREFIX = APP_PACKAGE + ".Audio297304.PlaylistManager.broadcast.";
    private static final String MANAGER_EXTRA_PREFIX = APP_PACKAGE + ".PlaylistManager.extra.";
    private static final String AUDIO_BROADCAST_PREFIX = APP_PACKAGE + ".broadcast.";
    private static final String RINGTONE_PREFIX = APP_PACKAGE + ".SetRingtoneService.";
    private static final String CACHE_ACTION_PREFIX = APP_PACKAGE + ".AudioCache.action.";

    /**
     * -1 marks the accent value as unset; onCreate fills it from AppInfo.getAppNameId, and it is
     * passed to AppInfo.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;
    /**
     * Set in onToolbarSwatchReady and painted as the background of the music controls bar.
     */
    int toolbarColor;
    /**
     * A sound request waiting on a dialog, the permission prompt or the write-settings screen
     * keeps its code and row here; -1 in both means nothing is pending, and every outcome path
     * resets them to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Shuffle and repeat modes live in this named preferences file via getPrefs, so any code
     * opening the same name sees them, while scroll position and playback state go to the
     * activity's own getPreferences file.
     */
    private static final String SHARED_PREFS_NAME = APP_PACKAGE + ".AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Keys in the activity's private preferences written by savePreferences;
     * refreshPlaylistAdapter reads LIST_INDEX_KEY back to restore the scroll position.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYER_STATE_KEY = "playerState";

    /**
     * PLAYLIST_SLUG becomes the path of each playlist built by an expander, and PLAYLIST_FILENAME
     * names the file the playlist manager loads from and saves to.
     */
    private static final String PLAYLIST_SLUG = "Audio297304/playlist_779370_245788_297304";
    private static final String PLAYLIST_FILENAME = "Audio297304_playlist.json";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int before widening to long;
     * it is the maximum age passed with load requests from onCreate and onRestart.
     */
    private static final long REFRESH_INTERVAL_MS = 24 * 60 * 60 * 1000;
    /**
     * Value the service reports for a position or duration it cannot give; the UI shows 0:00
     * instead of formatting it.
     */
    private static final int SEEK_POSITION_UNKNOWN = -1;

    private static boolean enabled = true;
    /**
     * Shared across instances; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnection cacheHolder;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * serviceBound becomes true only when the playback connection arrives, while bindRequested is
     * set as soon as bindService is called; onStop unbinds when either is set, so a bind issued
     * but not yet connected is still released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Same pairing for the cache service: cacheBound tracks the live connection and
     * cacheBindRequested the outstanding bind.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested = false;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache records; onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text given to setTitleText, kept even when the view is missing so it can be saved in
     * onSaveInstanceState and compared with the no_track string by the refresh and broadcast code.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * When true, the next service connection or adapter refresh starts track 0 unless an auto-play
     * track is waiting; onCreate clears it and each consumer clears it after acting.
     */
    private boolean refreshPending;
    /**
     * Restored from saved state in onCreate: playlistExpandable decides whether the manager loads
     * and saves the playlist, needRefresh keeps the refresh menu item, and progressPending asks
     * onCreateOptionsMenu to start the spinner once that item exists.
     */
    private boolean playlistExpandable;
    private boolean needRefresh;
    private boolean progressPending;
    /**
     * Options item whose action view is expanded as a progress indicator while an expand request
     * runs, and collapsed by stopRefreshProgress.
     */
    private MenuItem refreshItem;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so repeated messages update a single toast rather than
     * stacking new ones.
     */
    private Toast toast = null;
    /**
     * Starting tint values; applyThemeColors replaces both in onCreate before any indicator is
     * drawn with them.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Flag the blink runnable flips on each tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * background callbacks run on the UI thread, where dialogs can be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Row to start playing taken from the "AutoPlayTrack" intent extra; -1 means none, and it is
     * reset to -1 the first time a connection or adapter refresh considers it.
     */
    private int autoPlayTrack = -1;

    /**
     * Switches for the context-menu entries and for showing the share item as a toolbar icon;
     * onCreateContextMenu and onContextItemSelected both check them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareIconEnabled = true;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * State of the track-info dialog: the view inflated by onCreateDialog, the running fetch task,
     * and the strings onPrepareDialog shows. The strings, scroll offset and showingTrackInfo are
     * saved in onSaveInstanceState and restored in onCreate so the dialog comes back after a
     * configuration change.
     */
    private View trackInfoView;
    private ItemTask infoTask;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null from the info menu choice until a result
     * arrives or the fetch fails or is cancelled, and saved with the instance state so onCreate
     * can tell a fetch was interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * Compared by isNewHtml against an item's uri; volatile so a write on one thread is visible to
     * reads on another.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    // Blinks the current time view while playback is paused.
    private BlinkController titleBlinker = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    // Each tick applies the current flag and then flips it, so starting from false
                    // the first tick hides the time view and the next shows it again, which gives
                    // the blink.
                    if (currentTimeView != null) {
                        if (titleBlinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            }
    );

    /**
     * Connection to the playback service; its callbacks arrive on the main thread, where they
     * reconcile the playlists and refresh the controls.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to LocalBinder and the service object taken from its serviceRef.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();

            serviceBound = true;
            // Controls are refreshed first, with serviceBound already true, so the seek bar and
            // buttons reflect the service before any playlist change.
            refreshPlaybackUi();
            // Resumes the blinking time display when the service sits paused on this same
            // playlist.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                // Initialize the audio service's playlist if we have one but the
                // service doesn't.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's playlist
                // without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance so the current index, order and state shown match what is
                    // playing; a different playlist in the service is left alone.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A requested auto-play track starts only if the service is stopped, or paused on
                // some other playlist; playback in progress, or a pause on this playlist, is not
                // interrupted. For example, with AutoPlayTrack 3 and the service paused on this
                // playlist, nothing starts but the request is still consumed.
                if (autoPlayTrack >= 0) {
                    boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else {
                    // Without an auto-play request, a pending refresh starts the first track.
                    if (refreshPending) {
                        playTrackAt(0);
                        refreshPending = false;
                    }
                }
            }

            // Indicators are drawn from the saved preferences once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same LocalBinder pattern for the cache service, after which the service is pointed
            // at its current data file and loads this activity's own cache file.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFile("Audio297304_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Builds share text of the form "title (album, artist, shoutcast)", leaving out empty parts.
     * For example, title "Intro", album "Live", no artist and shoutcast "Radio" gives "Intro
     * (Live, Radio)". With no title, only the uri is used. A remote item with a title gets its uri
     * appended after a space. A non-empty result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem audioItem) {
        String infoString = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                // The third part of the text is taken from the item's year field.
                String shoutcast = audioItem.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveShoutcast = (shoutcast != null && shoutcast.length() > 0);
                if (haveAlbum
                        || haveArtist
                        || haveShoutcast) {
                    infoString = title + " (";
                    if (haveAlbum) {
                        infoString = infoString + album;
                        if (haveArtist) {
                            infoString = infoString + ", " + artist;
                        }
                        if (haveShoutcast) {
                            infoString = infoString + ", " + shoutcast;
                        }
                    } else {
                        if (haveArtist) {
                            infoString = infoString + artist;
                            if (haveShoutcast) {
                                infoString = infoString + ", " + shoutcast;
                            }
                        } else if (haveShoutcast) {
                            infoString = infoString + shoutcast;
                        }
                    }
                    infoString = infoString + ")";
                } else {
                    infoString = title;
                }
                if (audioItem.isRemote()) {
                    if (infoString.length() > 0) {
                        infoString = infoString + " ";
                    }
                    infoString = infoString + audioItem.uri;
                }
            } else {
                String uriString = audioItem.uri;
                if (uriString != null && uriString.length() > 0) {
                    infoString = audioItem.uri;
                }
            }
        }
        // The empty case returns "" so callers can test the length and substitute their own
        // fallback text.
        return infoString.length() == 0 ? "" : getString(R.string.listening_to, infoString);
    }

    /**
     * Entry point once write-settings is settled: records the pending request, then either asks
     * for storage permission, with an explanation dialog when the platform suggests one, or, when
     * already granted, sets the sound at once and clears the pending values. A prompt's answer
     * returns through onRequestPermissionsResult with the same code.
     */
    private void requestStorageForSound(int permissionCode, int trackIndex) {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;
        // The user has to make sure this permission is granted or we can't set
        // the ringtone.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The platform returns true here when the user has refused this permission before
            // without blocking further prompts, so the reason is shown first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The user accepted the explanation, so ask for the
                                        // WRITE_EXTERNAL_STORAGE permission.
                                        ActivityCompat.requestPermissions(Audio297304.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    // Cancel, or any other button, drops the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog by back or an outside tap also drops it.
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }
        } else {
            // Codes other than the three sound requests do nothing here but still clear the
            // pending values.
            switch (permissionCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME with the given maximum age. The manager
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
     * PlaylistManagerReceiver request a fresh expansion. onCreate passes 0 when a track-info
     * dialog or fetch was interrupted and one day otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent(MANAGER_ACTION_PREFIX + "LOAD",
                null, this, Audio297304_PlaylistManager.class);
        loadIntent.putExtra(MANAGER_EXTRA_PREFIX + "FILENAME",
                PLAYLIST_FILENAME);
        loadIntent.putExtra(MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Called with stream metadata from ContentTaskListener, or with empty metadata from
     * onPrepareDialog. The fetch fields are cleared at once so a later save or cancel does not
     * treat the fetch as running, and the dialog work is posted to the handler so it runs on the
     * main thread.
     */
    void showTrackInfo(final AudioItem audioItem,
                               final StreamMetadata metadata) {
        // Clear task info in case the user cancels.
        trackInfoItem = null;
        infoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown in its place.
                    removeDialog(INFO_PROGRESS);
                    // Construct the text for the dialog.
                    String sepString = System.getProperty("line.separator");
                    String streamInfo = "";
                    // StreamMetadata.empty() is compared by reference, so only that shared empty
                    // instance skips the stream section. A song title is appended after two line
                    // separators: item "Radio" with song "Tune" gives "Radio", a blank line, then
                    // "Tune".
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                                audioItem.title + sepString + sepString + metadata.getSongTitle()
                                : audioItem.title;
                        // Builds the stream section from the status (non-zero means online),
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        streamInfo = getString(metadata.streamStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + sepString +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + sepString +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + sepString +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + sepString +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = streamInfo;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // The scroll position restarts at the top for a freshly fetched dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color; any other mode
     * resets the shuffle drawable and tints it with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's, saves it, and
     * optionally shows a toast; a null or empty toast, as the options menu passes, shows nothing.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // If switching playlist mode to random shuffle the playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reorders the activity's playlist immediately; turning it off
                // only changes the mode flag.
                playlist.shuffle();
            }
        }
        // The service may hold a separate playlist instance or the very same one adopted in
        // onServiceConnected.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Don't reshuffle the service playlist if it already has the
                // same order as the one we're displaying.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so the mode is stored before the toast appears and before
        // getShuffleMode is next read.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF and any unexpected value show the plain repeat drawable in the secondary tint; ONE_TRACK
     * shows the repeat-one drawable and ALL_TRACKS the plain one, both in the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This tint from the theme's colorPrimary is replaced by the next
                    // setColorFilter call, so primaryColor is what remains on screen.
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored name is parsed with valueOf and defaults to OFF when absent; a stored name that
     * is not a constant of the enum makes valueOf throw. The fallbacks below, playlist then
     * service then OFF, are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the repeat mode to service and playlist, redraws the indicator and persists the
     * constant's name; every caller passes an enum constant, which name() needs.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_KEY, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing without a button goes to the cancel listener instead.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok,
                        onClickListener)
                .setNegativeButton(android.R.string.cancel,
                        onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is visible only when playback runs and the service plays this activity's
     * playlist; otherwise the play button shows. When both views exist exactly one is visible, and
     * missing views are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and a file present at the path the
     * service maps that name to.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; onPrepareDialog uses a false
     * result to show empty stream metadata instead of fetching.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used when this app cannot yet write system settings: records the request and, on OK, opens
     * the system page for this package. The answer arrives in onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS, which continues with the storage-permission step.
     */
    private void requestWriteSettings(final int permissionCode, int trackIndex) {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + APP_PACKAGE));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the new playlist to the audio service, keeping the current track
    // and player state when the service already plays the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Called after the playlist field has already been replaced, so this compares the
                // service's playlist with the new one. When they are unequal but the same
                // playlist, the current index is recomputed; a different playlist returns early
                // and the service keeps it.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it points at the item the service
                    // is playing; otherwise that item is looked up in the new playlist, first by
                    // item and then by uri. For example, if the service plays uri X, which sits at
                    // index 5 of the new list, the new current index becomes 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range for the new list, leaves the new
                    // playlist's current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied so the list shows the same playing or paused state
                // as the service.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist, an equal one, or the same one; the new
            // playlist replaces it with startPosition reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Nothing is shown for null or empty text.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Called with -1 from onCreate, which takes the primary color from the toolbar theme's primary
     * text color, and with the swatch color from onToolbarSwatchReady. The secondary color is
     * derived from the toolbar theme and the primary; without a toolbar theme it equals the
     * primary. Play, pause, previous, next, title and time texts get the primary color, the
     * shuffle and repeat indicators the secondary.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // With -1 and no toolbar theme, the previous primaryColor is kept.
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId),
                    primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators are reset to the secondary tint here whatever the current mode, until
        // updateShuffleIndicator or updateRepeatIndicator runs again.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row with an item, not a live
     * stream, and for ringtones a telephony radio. Each failure shows a long toast naming the
     * problem; passing all starts SetRingtoneService with the item, the playlist folder and the
     * sound type, whose outcome is broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int adapterIndex, int type) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(adapterIndex)) {
                    item = playlist.getItem(adapterIndex);
                }
                if (item != null) {
                    // Live streams are refused for every sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need telephony; notification and alarm sounds pass this check
                    // on any device.
                    if (!isCellularAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(RINGTONE_PREFIX + "AUDIO_ITEM", item);
                    intent.putExtra(RINGTONE_PREFIX + "AUDIO_FOLDER", playlist.folder);
                    intent.putExtra(RINGTONE_PREFIX + "RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Marks the row current in the activity's playlist, looks the item up through the adapter, and
     * with a service reference hands the playlist over and sends a play intent for that index. The
     * adapter must already be set on recyclerView. Without a live binding, binding is requested so
     * onServiceConnected refreshes the controls; otherwise they are refreshed at once.
     */
    private void playTrackAt(int adapterIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(adapterIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        item = adapter != null ? adapter.getItem(adapterIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", adapterIndex);
                startService(intent);
                // Clearing the cached title view makes the next setTitleText look it up again.
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * "Audio".toLowerCase() + "_event" yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, and the callers in this class pass only the three RingtoneManager
     * constants.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio297304_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Stores the text even when no title view exists yet, so it survives into onSaveInstanceState.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds a playlist through a PlaylistExpander with the slug, current modes and owner class,
     * and registers it as the manager's current playlist before the intent is sent. The EXPAND
     * intent names the four resource arrays for files, titles, descriptions and track types, plus
     * the file to save to afterwards; the manager answers with PLAYLIST_EXPANDED or ERROR while
     * the refresh spinner runs.
     */
    private void requestPlaylistExpand() {
        Intent expandIntent = new Intent(MANAGER_ACTION_PREFIX + "EXPAND",
                null, getApplicationContext(), Audio297304_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = PLAYLIST_SLUG;
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio297304_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        expandIntent.putExtra(MANAGER_EXTRA_PREFIX + "FILES_RES_ID",
                R.array.Audio297304_track_files);
        expandIntent.putExtra(MANAGER_EXTRA_PREFIX + "TITLES_RES_ID",
                R.array.Audio297304_track_titles);
        expandIntent.putExtra(MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
                R.array.Audio297304_track_descriptions);
        expandIntent.putExtra(MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
                R.array.Audio297304_track_types);
        expandIntent.putExtra(MANAGER_EXTRA_PREFIX + "FILENAME",
                PLAYLIST_FILENAME);
        expandIntent.putExtra(MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        updateRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved list position, 0 when none. With both a playlist and a service, it handles a
     * waiting auto-play track or pending refresh the same way onServiceConnected does; with
     * neither waiting it returns and leaves refreshPending unchanged.
     */
    void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio297304));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingSamePlaylist)) {
                    // If we're playing a different playlist activate the new one.
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                // The refresh case starts from the first track, and refreshPending is cleared
                // below even when the service was busy and nothing started.
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingSamePlaylist)) {
                    // If we're playing a different playlist activate the new one.
                    playTrackAt(0);
                }
            } else {
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * Named private preferences file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Mirrors getRepeatMode: a stored name parsed with valueOf, SEQUENTIAL when absent, and the
     * playlist, service, then SEQUENTIAL fallbacks only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row plus the playlist's state and current index to the
     * activity's private preferences; nothing is written when there is no layout manager.
     */
    void savePreferences() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible, as with an empty list, and
            // is stored as 0 so refreshPlaylistAdapter scrolls to the top.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate used before most control updates: true only with a service, a playlist, and the service
     * holding the same playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 (M) writing system settings needs no separate user grant, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * A phone type of NONE means the device has no telephony radio; a missing TelephonyManager is
     * treated as available.
     */
    private boolean isCellularAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator; with no menu item
     * yet, progressPending asks onCreateOptionsMenu to do it later.
     */
    private void updateRefreshProgress() {
        boolean needProgress = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needProgress = false;
        }
        progressPending = needProgress;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the indicator and clears any deferred request for it.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * The seek bar is looked up each time because onStop clears the cached reference. When the
     * service plays this playlist the bar is enabled, sized and positioned once prepared, the
     * title filled if still empty or "no track", a one-second updater started if playing, and a
     * seek listener attached. Otherwise everything resets to 0:00 and "no track", blinking stops
     * and the list redraws.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    String positionText = "0:00";
                    // -1 from the service shows 0:00 with the bar at 0 rather than formatting the
                    // value.
                    if (seekPosition != SEEK_POSITION_UNKNOWN) {
                        seekBar.setProgress(seekPosition);
                        positionText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    String durationText = "0:00";
                    if (duration != SEEK_POSITION_UNKNOWN) {
                        durationText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(durationText);
                    // Polling starts only while playing; progressRunnable then reschedules itself
                    // each second until playback stops.
                    if (audioService.isPlaying()) {
                        // Start UI updater.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; setProgress calls from this class report
                        // fromUser false and so never loop back into seekTo. The time text follows
                        // the drag even when the service plays another playlist, but only this
                        // playlist is seeked.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No service, or a service on another playlist, shows the idle state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                startTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager saves the playlist it holds as current, so this activity's playlist is
     * registered before the SAVE intent; PLAYLIST_SAVED or ERROR comes back to
     * PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(MANAGER_ACTION_PREFIX + "SAVE",
                null, this, Audio297304_PlaylistManager.class);
        saveIntent.putExtra(MANAGER_EXTRA_PREFIX + "FILENAME",
                PLAYLIST_FILENAME);
        Audio297304_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Starts blinking the current time, used while playback is paused.
     */
    private void startBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stops blinking and leaves the current time visible; it does nothing until the time view has
     * been found.
     */
    void startTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the bar and time text each second from the service's position and reposts itself
     * only while the service is playing, so it stops on its own after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != SEEK_POSITION_UNKNOWN) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(int adapterIndex) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (adapterIndex < 0) {
            return;
        }
        playTrackAt(adapterIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row's adapter index and its group id the action, which
     * onContextItemSelected reads back. Nothing is added for an invalid row, and the info entry
     * needs an item at that row.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, int adapterIndex) {
        if (playlist != null && playlist.isValidIndex(adapterIndex)) {
            AudioItem item = playlist.getItem(adapterIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_CONTEXT_MENU_INFO, adapterIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone option is offered only on devices with telephony.
            if (ringtoneMenuEnabled && isCellularAvailable()) {
                menu.add(AUDIO_CONTEXT_MENU_RINGTONE, adapterIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION, adapterIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(AUDIO_CONTEXT_MENU_ALARM, adapterIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(AUDIO_CONTEXT_MENU_SHARE, adapterIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * After the write-settings screen, a granted permission continues a pending request with the
     * storage-permission step and a refusal drops it; both pending values must be set for the
     * request to continue.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    requestStorageForSound(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Previous and next go to the service when it plays this playlist, or else only move the
     * highlighted row in the activity's own playlist. Shuffle toggles between SEQUENTIAL and
     * SHUFFLE; repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (null != v) {
            int viewId = v.getId();
            // Play hands this playlist to the service and requests its current index, or 0 with no
            // playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackNum = playlist != null ?
                            playlist.getCurrentIndex() : 0;
                    intent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", trackNum);
                    intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop go to the service whichever playlist it holds.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode newShuffleMode = null;
                String newToast = null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    newToast = getString(R.string.audio_shuffle_is_on);
                } else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    newToast = getString(R.string.audio_shuffle_is_off);
                }
                setPlaylistMode(newShuffleMode, newToast);
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode newRepeatMode = null;
                String newToast = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // For example, with repeat OFF a tap sets ONE_TRACK and shows the
                // repeating_current_song string; a mode outside the three returns without change.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        newToast = getString(R.string.repeat_is_off);
                        break;
                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        newToast = getString(R.string.repeating_all_songs);
                        break;
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        newToast = getString(R.string.repeating_current_song);
                        break;
                    default:
                        return;
                }
                setRepeatMode(newRepeatMode, newToast);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row index set in onCreateContextMenu; -1 leaves the choice to the
        // superclass. Once an index is present the method returns true even when the chosen action
        // could not act, except for unknown groups, which also go to the superclass.
        final int adapterIndex = menuItem.getItemId();
        if (adapterIndex != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != AUDIO_CONTEXT_MENU_INFO) {
                Intent intent = null;
                switch (groupId) {
                    // Setting a sound is a two-step grant: write-settings first where the platform
                    // requires it, then storage permission, each resumed from its callback through
                    // the pending values.
                    case AUDIO_CONTEXT_MENU_RINGTONE:
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStorageForSound(PERMISSION_REQUEST_RINGTONE, adapterIndex);
                            } else {
                                requestWriteSettings(PERMISSION_REQUEST_RINGTONE, adapterIndex);
                            }
                            return true;
                        }
                        break;
                    case AUDIO_CONTEXT_MENU_NOTIFICATION:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStorageForSound(PERMISSION_REQUEST_NOTIFICATION, adapterIndex);
                            } else {
                                requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, adapterIndex);
                            }
                            return true;
                        }
                        break;
                    case AUDIO_CONTEXT_MENU_ALARM:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStorageForSound(PERMISSION_REQUEST_ALARM, adapterIndex);
                            } else {
                                requestWriteSettings(PERMISSION_REQUEST_ALARM, adapterIndex);
                            }
                            return true;
                        }
                        break;
                    // Share text comes from describeItem, falling back to listening_to with the
                    // app name; the send intent is started only when one was built.
                    case AUDIO_CONTEXT_MENU_SHARE:
                        if (shareMenuEnabled) {
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(adapterIndex);
                                if (item != null) {
                                    String infoString = describeItem(item);
                                    if (infoString.length() == 0) {
                                        infoString = getString(R.string.listening_to,
                                                AppInfo.getAppName(this, accentColor));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, infoString);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    // Only remote, non-live items can be downloaded here. The play request is
                    // wrapped in a PendingIntent and handed to the cache service as the download's
                    // autoplay intent; it carries the track index, playlist id, manager action
                    // prefix, optional title and a nested PendingIntent for loading the saved
                    // playlist.
                    case AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(adapterIndex);
                            if (audioItem != null && audioItem.isRemote() &&
                                    !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from IdGenerator;
                                // PendingIntents whose intents match and share a request code
                                // resolve to the same token, so distinct codes keep these requests
                                // from replacing one another.
                                int requestCode = IdGenerator.nextId();
                                Playlist currPlaylist = playlist;
                                String title = audioItem.title;
                                // The intent names AudioService directly, so it does not rely on a
                                // bound service reference.
                                Intent playIntent = new Intent(APP_PACKAGE + ".audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", adapterIndex);
                                playIntent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
                                if (currPlaylist != null) {
                                    playIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID",
                                            currPlaylist.id);
                                }
                                playIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX",
                                        Audio297304_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra(EXTRA_PREFIX + "TITLE", title);
                                }

                                // A PendingIntent for loading PLAYLIST_FILENAME rides along inside
                                // the play intent.
                                Intent loadIntent = Audio297304_PlaylistManager.createLoadIntent(this,
                                        PLAYLIST_FILENAME);
                                playIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                IdGenerator.nextId(),
                                                loadIntent, 0));

                                PendingIntent pendingIntent =
                                        PendingIntent.getService(this, requestCode,
                                                playIntent, 0);
                                if (pendingIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                // With the cache service bound the download is queued directly;
                                // otherwise the service is started with a DOWNLOAD intent carrying
                                // the same autoplay request.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(
                                            audioItem.uri, false,
                                            true, pendingIntent);
                                } else {
                                    Intent autoplayIntent = new Intent(CACHE_ACTION_PREFIX + "DOWNLOAD",
                                            null,
                                            getApplicationContext(), AudioCacheService.class);
                                    autoplayIntent.putExtra(EXTRA_PREFIX + "FROM_URI", audioItem.uri);
                                    autoplayIntent.putExtra(EXTRA_PREFIX + "AUTOPLAY", true);
                                    autoplayIntent.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", pendingIntent);
                                    startService(autoplayIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                        break;
                    // A plain download without autoplay, through the bound service or a DOWNLOAD
                    // intent.
                    case AUDIO_CONTEXT_MENU_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(adapterIndex);
                            if (audioItem != null && audioItem.isRemote() &&
                                    !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                    return true;
                                }
                                Intent downloadIntent = new Intent(CACHE_ACTION_PREFIX + "DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_PREFIX + "FROM_URI", audioItem.uri);
                                downloadIntent.putExtra(EXTRA_PREFIX + "AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; without it the choice is consumed
                    // with no effect.
                    case AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(adapterIndex);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;
                    case AUDIO_CONTEXT_MENU_PLAY:
                    case AUDIO_CONTEXT_MENU_OPEN:
                        playTrackAt(adapterIndex);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    // Pause and stop act only when the row is the current track of this playlist
                    // in the service.
                    case AUDIO_CONTEXT_MENU_PAUSE:
                        if (audioService != null && playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(adapterIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                        break;
                    case AUDIO_CONTEXT_MENU_STOP:
                        if (audioService != null && playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(adapterIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                        break;
                    // Restarting the current track seeks to 0 and clears its saved cache progress;
                    // for any other row only the cache progress is cleared, which needs the cache
                    // service. The list then redraws.
                    case AUDIO_CONTEXT_MENU_RESTART:
                        if (audioService != null && playlist != null) {
                            boolean doNotify = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterIndex)) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getItemUri(adapterIndex), 0);
                                }
                                doNotify = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(adapterIndex), 0);
                                doNotify = true;
                            }
                            if (doNotify) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    case AUDIO_CONTEXT_MENU_DELETE_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(adapterIndex);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent(CACHE_ACTION_PREFIX + "DELETE",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra(EXTRA_PREFIX + "FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
            } else if (playlist != null) {
                // The info entry records the item and shows the progress dialog; onPrepareDialog
                // then starts the fetch.
                AudioItem item = playlist.getItem(adapterIndex);
                if (item != null) {
                    trackInfoItem = item;
                    showDialog(INFO_PROGRESS);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up views and listeners, restores track-info state, then chooses how the playlist
     * arrives: if the manager is not loading, an expandable playlist is requested from it and a
     * fixed one is built directly from the four resource arrays; if it is loading, the result
     * arrives later as a broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio297304_activity_title);

        boolean stopScroll = false;

        // With NO_ID the inflated root keeps the id from its own layout, which
        // onToolbarSwatchReady looks up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflaterView = stub.inflate();
            if (inflaterView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView is used without null checks here, in playTrackAt and in the receivers, so
        // the layout must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameId(this);
        }

        // Keys must match the ones written in onSaveInstanceState, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a fetch was running when the state was saved.
            stopScroll = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;

        if (!Audio297304_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio297304_track_types, R.array.Audio297304_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long refreshInterval = REFRESH_INTERVAL_MS;
                // An interrupted info dialog or fetch passes 0 as the maximum age instead of one
                // day.
                if (showingTrackInfo || stopScroll) {
                    refreshInterval = 0;
                }
                loadPlaylist(refreshInterval);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_SLUG;
                Playlist.PlaylistExpander trackExpander = expander.withResources(this,
                        R.array.Audio297304_track_files, R.array.Audio297304_track_titles,
                        R.array.Audio297304_track_descriptions, R.array.Audio297304_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = this.getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start both flags are computed from the resources; after a restore
                // they keep their saved values.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio297304_track_types,
                        R.array.Audio297304_track_files);
            }
            // An expansion already running shows the spinner.
            if (Audio297304_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * INFO_DIALOG's view is kept in trackInfoView for onPrepareDialog to fill; OK or cancel clear
     * showingTrackInfo so the dialog is not restored later. The progress dialog's cancel aborts a
     * running fetch and removes the dialog so a fresh one is created next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case INFO_PROGRESS:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(INFO_PROGRESS);
                        }
                    }
                });
                return pd;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share item is forced onto the toolbar with an icon or removed, and the refresh item kept
     * only while needRefresh is set; a spinner deferred while the menu did not exist starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareIconEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops references before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh stores the scroll position and re-expands from resources. The shuffle items leave
     * everythingHandled false, so the superclass is still asked and its answer returned; repeat
     * items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean everythingHandled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePreferences();
                requestPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                everythingHandled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                everythingHandled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    everythingHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    everythingHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    everythingHandled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                everythingHandled = true;
                break;
            // With a prepared service, the text is its now-playing text plus the uri of a remote
            // current item; otherwise describeItem of the playlist's current item; if nothing
            // results, listening_to with the app name.
            case R.id.share:
                String infoString = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        infoString = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (infoString.length() > 0) {
                                infoString = infoString + " ";
                            }
                            infoString = infoString + currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        infoString = describeItem(playlist.getCurrentItem());
                    }
                }
                if (infoString.length() == 0) {
                    infoString = getString(R.string.listening_to,
                            AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, infoString);
                startActivity(intent);
                everythingHandled = true;
                break;
        }
        if (!everythingHandled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scroll position and playback state are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * INFO_DIALOG is filled from the trackInfo strings. INFO_PROGRESS starts the fetch for
     * trackInfoItem: HtmlInfoTask for live streams whose uri differs from lastBadHtml,
     * AssetInfoTask for bundled assets, and RemoteInfoTask for other uris.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title string.
                    String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(trackTitle);
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View headerLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description each show heading, rule and text
                // together when non-empty, and hide all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (headerLine != null) {
                        headerLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (headerLine != null) {
                        headerLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                headerLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (headerLine != null) {
                        headerLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (headerLine != null) {
                        headerLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                headerLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (headerLine != null) {
                        headerLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (headerLine != null) {
                        headerLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                headerLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (headerLine != null) {
                        headerLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (headerLine != null) {
                        headerLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                headerLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (headerLine != null) {
                        headerLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied in a post, after the new text has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (headerLine != null) {
                        headerLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == INFO_PROGRESS) {
            // Runs as the progress dialog is shown; results return through listeners that post the
            // info dialog.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        HtmlInfoTask.FetchListener streamListener = new Audio297304$16(this, audioItem);
                        HtmlInfoTask htmlTask = new HtmlInfoTask(streamListener);
                        infoTask = htmlTask;
                        htmlTask.execute(new String[]{audioItem.uri});
                    } else {
                        // A live stream whose uri equals lastBadHtml shows its dialog without
                        // stream details.
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    TrackInfoCallback fileListener = new Audio297304$17(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                        infoTask = assetTask;
                        try {
                            String infoString = audioItem.uri;
                            // Assets are opened relative to the playlist folder when it is
                            // non-empty: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            if (playlist.folder != null && !"".equals(playlist.folder)) {
                                infoString = playlist.folder + "/" + infoString;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(infoString)});
                        } catch (IOException ex) {
                            // A missing asset ends the fetch, and the dialog swap is posted so it
                            // runs after the current showDialog has finished.
                            ex.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(INFO_PROGRESS);
                                        new AlertDialog.Builder(Audio297304.this)
                                                .setMessage(getString(R.string.file_not_found, audioItem.title))
                                                .create()
                                                .show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(fileListener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so the progress dialog is swapped for
                // an error message.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(INFO_PROGRESS);
                            new AlertDialog.Builder(Audio297304.this)
                                    .setMessage(R.string.error_metadata_retriever)
                                    .create()
                                    .show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The system reports only the request code, so the row comes from pendingTrackIndex; the
     * pending values are cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int permissionCode, String[] permissions,
                                           int[] grantResults) {
        switch (permissionCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted try to set the ringtone.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted try to set the notification sound.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted try to set the alarm sound.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(permissionCode, permissions, grantResults);
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from the stopped state, an expandable playlist is refreshed according to the
     * manager's stored status: EXPANDED re-expands, SAVED reloads with the one-day age limit, and
     * other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resetAds();
            PlaylistStatus status = Audio297304_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(REFRESH_INTERVAL_MS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The live scroll offset is read only while the info dialog shows; otherwise the last stored
     * value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services once per start, guarded by bindRequested, and registers the three
     * receivers with LocalBroadcastManager, so only broadcasts sent through the local manager in
     * this process reach them. The closing refresh shows the idle state until onServiceConnected
     * refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The playback bind uses a START action intent with player type 0.
            Intent startIntent = new Intent(APP_PACKAGE + ".audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBindRequested = true;
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(AUDIO_BROADCAST_PREFIX + "STATE_CHANGED");
            intentFilter.addAction(AUDIO_BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(AUDIO_BROADCAST_PREFIX + "POSITION_CHANGED");
            intentFilter.addAction(AUDIO_BROADCAST_PREFIX + "TRACK_CHANGED");
            intentFilter.addAction(AUDIO_BROADCAST_PREFIX + "ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(RINGTONE_PREFIX + "RINGTONE_SET");
            intentFilter.addAction(RINGTONE_PREFIX + "ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED");
            intentFilter.addAction(MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
            intentFilter.addAction(MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED");
            intentFilter.addAction(MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
            intentFilter.addAction(MANAGER_BROADCAST_PREFIX + "ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * unbinds services according to the request flags, unregisters receivers, and drops cached
     * views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio297304_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding on either flag covers a bind still waiting for its connection.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The title and seek bar are looked up again by the setters and refreshPlaybackUi after
        // the next start.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * -1 means no navigation color, so the control bar keeps its background; the status bar color
     * then drives applyThemeColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int navigationIconColor, int statusBarColor) {
        if (navigationIconColor != -1) {
            toolbarColor = navigationIconColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Receives the stream metadata requested for a live stream entry.
    private final class ContentTaskListener implements HtmlInfoTask.FetchListener {
        private final AudioItem audioItem;

        ContentTaskListener(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        @Override
        public void onMetadataFetched(StreamMetadata metadata) {
            showTrackInfo(audioItem, metadata);
        }
    }

    // Receives the tag information requested for a file entry.
    private final class FileTaskListener {
        private final AudioItem audioItem;

        FileTaskListener(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        /**
         * The fetch fields are cleared at once and the dialog swap is posted to the handler so it
         * runs on the main thread whatever thread reports the tags.
         */
        public void onTrackInfoReady(final String title, final String album,
                                     final String artist, final String year) {
            trackInfoItem = null;
            infoTask = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(INFO_PROGRESS);
                        trackInfoTitle = title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        // Files have no stream section, so it is blanked and hidden.
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Updates the controls from playback broadcasts, ignoring all of them while the service plays
     * some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ((AUDIO_BROADCAST_PREFIX + "STATE_CHANGED").equals(action)) {
                String stateName = intent.getStringExtra(EXTRA_PREFIX + "STATE");
                intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Playing: full refresh and a steady time. Paused: play button and blinking.
                    // Preparing: new title, pause button, zero position. Stopped: reset bar, play
                    // button, and a blank title unless it already reads "no track".
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn so their per-track state follows the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ((AUDIO_BROADCAST_PREFIX + "POSITION_CHANGED").equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra(EXTRA_PREFIX + "SEEK_POSITION", 0);
                    String positionText = TimeFormatter.format(position);
                    seekBar.setProgress(position);
                    setCurrentTimeText(positionText);
                }
            } else if ((AUDIO_BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String text = intent.getStringExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT");
                // Empty text becomes "no track"; other text arriving while the service is stopped
                // is blanked unless the title already reads "no track".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() ==
                            AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            } else if ((AUDIO_BROADCAST_PREFIX + "TRACK_CHANGED").equals(action)) {
            } else if ((AUDIO_BROADCAST_PREFIX + "ERROR").equals(action)) {
                String errorMessage = intent.getStringExtra(EXTRA_PREFIX + "ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((RINGTONE_PREFIX + "RINGTONE_SET").equals(action)) {
            } else if ((RINGTONE_PREFIX + "ERROR").equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's current playlist with the stored modes, sync it to
     * the service and redraw; LOADED also saves it and refreshes the controls, and EXPANDED stops
     * the spinner. NOT_LOADED starts an expansion, and ERROR stops the spinner only for expansion
     * failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED").equals(action) ) {
                // If we had a service from a previous activity and its playlist is
                // not null, compare it to the one we loaded.  If they are not the same
                // create a fresh playlist for the audio service.
                boolean updateServicePlaylist = audioService != null &&
                        ((audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // updateServicePlaylist was evaluated against the previous playlist, before the
                // field is replaced below.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio297304_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves the activity's playlist unchanged.
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ((MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED").equals(action)) {
                requestPlaylistExpand();
            } else if ((MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED").equals(action)) {
                // If we had a service from a previous activity and its playlist is
                // not null, compare it to the one we loaded.  If they are not the same
                // create a fresh playlist for the audio service.
                boolean updateServicePlaylist = audioService != null &&
                        ((audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio297304_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if ((MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED").equals(action)) {
            } else if ((MANAGER_BROADCAST_PREFIX + "ERROR").equals(action)) {
                String statusString = intent.getStringExtra(MANAGER_EXTRA_PREFIX + "STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name outside the enum.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Walks the playlist in the background reconciling cache records with files on disk and with
     * playback; activity must be assigned before execute because doInBackground reads it directly.
     * The result says whether rows changed, and onPostExecute redraws the list on the main thread
     * unless cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio297304 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean needRefresh = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching disabled no file counts as cached, so every downloaded flag seen is
                // cleared.
                boolean storageReady = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For a playlist other than the service's, AudioItem.empty() is the item each
                    // entry is compared with.
                    AudioItem currentItem = playingCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    needRefresh = false;
                    // Cancellation is checked before each item, so a cancel from onStop ends the
                    // walk at the next row.
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (activity.audioCacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded flag without its file is cleared; a DOWNLOADED
                                // state without the flag sets the flag when the file exists and
                                // resets the state to NONE when it does not. Example: cache on,
                                // file missing, flag true gives setItemDownloaded(uri, false) and
                                // a redraw.
                                if (cacheItem.downloaded) {
                                    boolean wasCached = storageReady
                                            && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!wasCached) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        needRefresh = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean wasCached = storageReady
                                                && activity.isCachedFileAvailable(cacheItem.fileName);
                                        if (wasCached) {
                                            activity.audioCacheService.setItemDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemState(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        needRefresh = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With automatic download on, queued remote non-live items are
                                // downloaded; PLAYING or STREAMING marks on anything but the
                                // service's current item of this playlist become STOPPED.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!playingCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemState(uri,
                                                CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; other service states leave it unchanged.
                            if (playingCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri,
                                            CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run.
                    int trackCount = activity.playlist.size();
                    needRefresh = false;
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean wasCached = storageReady
                                            && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!wasCached) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        needRefresh = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean wasCached = storageReady
                                                && activity.isCachedFileAvailable(cacheItem.fileName);
                                        if (wasCached) {
                                            activity.audioCacheService.setItemDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemState(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        needRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(needRefresh);
        }

        @Override
        protected final void onPostExecute(Boolean needRefresh) {
            // Redraws only when not cancelled, something changed and the list still exists.
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
