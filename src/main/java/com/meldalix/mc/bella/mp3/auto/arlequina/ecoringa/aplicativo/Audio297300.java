/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback by sending start intents to AudioService, which it also binds to
 * read state. onStart binds AudioService and AudioCacheService and registers local receivers for
 * player state, ringtone results and playlist-manager results; onStop saves, unbinds and
 * unregisters them. The playlist is either built at once from resource arrays or, when expandable,
 * loaded, expanded and saved by Audio297300_PlaylistManager, whose broadcasts swap in a new
 * playlist and push it to the service. Shuffle and repeat modes live in shared preferences, and
 * row menus set ringtones behind permission prompts, share text or show track info.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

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
 * Acts as its own click, item-click and context-menu listener: onCreate wires the control buttons
 * to onClick, and refreshList passes this activity into the PlaylistAdapter constructor so the
 * adapter can call back onItemClick and onCreateContextMenu(ContextMenu, int).
 */
public class Audio297300 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound turns true only once the cache connection arrives, while cacheBindRequested turns
     * true as soon as bindService is called; onStop unbinds when either is set, so a bind still
     * pending at stop time is released too.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested = false;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcaster;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Track-info dialog state: showTrackInfo fills these strings, onPrepareDialog copies them into
     * dialog 2's views, and onSaveInstanceState and onCreate carry them across recreation so a
     * recreated dialog shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched for dialog 3; non-null means a lookup is pending, so it
     * is saved as "GettingTrackInfo" and makes onCreate load the playlist with a maximum age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup (HTML, asset or remote task) started by onPrepareDialog(3); the
     * progress dialog's cancel and onDestroy cancel it with interruption allowed.
     */
    ItemTask itemTask;
    /**
     * A live-stream uri that isNewMetadataUrl treats as already known; when a stream's uri equals
     * it, dialog 3 skips the HTML lookup and shows empty metadata. It is kept across recreation
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources call for the PlaylistManager: then the playlist is loaded,
     * expanded and saved through that service instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * startRefresh sets this when the refresh menu item does not exist yet; onCreateOptionsMenu
     * then calls startRefresh again once the item is found, so a refresh started in onCreate still
     * shows its progress.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes it when false.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheConnection cacheConnection;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate looks up the app-name id; the share actions use it to fall back to the app
     * name.
     */
    int appInfoId = -1;
    /**
     * A ringtone request parked while a permission prompt is open: pendingType is 1 ringtone, 2
     * notification or 3 alarm and doubles as the permission request code, pendingTrack is the
     * playlist index. Both are -1 when nothing waits, and every dialog outcome or permission
     * result resets them.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint colors for the controls; applyColor replaces both, deriving them from the toolbar theme
     * or the swatch color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true only while audioConnection is connected; bindRequested marks a
     * bindService call not yet undone, so onStart binds at most once and onStop unbinds even
     * before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped by each blinker tick; it records whether the next tick shows or hides the
     * elapsed-time label.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected and refreshList first finds both a playlist and a service acts on it and
     * resets it, so it fires once.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService binding. On connect it stores the service, refreshes the controls,
     * then reconciles the service's playlist with this one and handles any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through serviceRef; the null checks below allow for
            // get() returning null.
            Audio297300.this.audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            Audio297300.this.serviceBound = true;
            // Runs before the playlist is reconciled so the seek bar, times and buttons reflect
            // whatever the service already has.
            Audio297300.this.refreshPlayback();
            // If the service is paused on this playlist, the elapsed label resumes blinking, as it
            // would after a Paused broadcast.
            if (Audio297300.this.audioService != null && Audio297300.this.isPlayingPlaylist() && Audio297300.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio297300.this.blinker != null) {
                Audio297300.this.blinker.start();
            }
            // Without a playlist (still loading) or a service only the mode icons are refreshed;
            // PlaylistManagerReceiver pushes the playlist later.
            if (Audio297300.this.playlist == null || Audio297300.this.audioService == null) {
                Audio297300.this.updateShuffleIcon(Audio297300.this.getShuffleMode());
                Audio297300.this.updateRepeatIcon(Audio297300.this.getRepeatMode());
                return;
            }
            Playlist serviceList = Audio297300.this.audioService.getPlaylist();
            // An empty service gets this playlist from position 0 with auto-start off, so binding
            // alone never starts sound.
            if (serviceList == null || serviceList.size() == 0) {
                Audio297300.this.audioService.setPlaylist(Audio297300.this.playlist);
                Audio297300.this.audioService.startPosition = 0;
                Audio297300.this.audioService.setAutoStart(false);
            } else if (Audio297300.this.playlist.isSamePlaylist(serviceList)) {
                Audio297300.this.playlist = serviceList;
                Audio297300.this.audioService.startPosition = 0;
                Audio297300.this.audioService.setAutoStart(false);
                PlaylistAdapter adapter = (PlaylistAdapter) Audio297300.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(serviceList);
                }
            }
            // Auto-play starts the requested track only if the service is stopped, or paused on
            // another playlist; a playing service, or one paused on this list, is left alone. For
            // example, autoPlayTrack 3 with the service paused elsewhere calls playTrack(3). The
            // request is dropped either way.
            if (Audio297300.this.autoPlayTrack >= 0) {
                boolean samePlaylist = Audio297300.this.playlist.isSamePlaylist(Audio297300.this.audioService.getPlaylist());
                if (Audio297300.this.audioService.isStopped() || (Audio297300.this.audioService.isPaused() && !samePlaylist)) {
                    Audio297300.this.playTrack(Audio297300.this.autoPlayTrack);
                }
                Audio297300.this.autoPlayTrack = -1;
                Audio297300.this.autoPlayFirst = false;
            } else if (Audio297300.this.autoPlayFirst) {
                // Unlike refreshList, this branch plays track 0 without checking the service
                // state.
                Audio297300.this.playTrack(0);
                Audio297300.this.autoPlayFirst = false;
            }
            // Icons are refreshed last so they read the modes after any playlist swap.
            Audio297300.this.updateShuffleIcon(Audio297300.this.getShuffleMode());
            Audio297300.this.updateRepeatIcon(Audio297300.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; bindRequested stays set, so onStop still calls unbindService
            // for this connection.
            Audio297300.this.serviceBound = false;
        }
    };
    /**
     * On connect, points the cache service at the shared "audio_cache.dat" and loads this
     * activity's own cache file; onStop unbinds it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio297300.this.cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            Audio297300.this.cacheBound = true;
            Audio297300.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio297300.this.cacheService.loadCacheFile("Audio297300_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio297300.this.cacheBound = false;
            Audio297300.this.cacheConnection = null;
        }
    };
    // Toggles the elapsed time label to make it blink while paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick toggles the label, so successive ticks alternate visible and hidden;
            // resetBlink stops the blinker and forces the label visible.
            TextView elapsedView = Audio297300.this.timeCurrentView;
            if (elapsedView != null) {
                if (Audio297300.this.blinkVisible) {
                    elapsedView.setVisibility(View.VISIBLE);
                } else {
                    elapsedView.setVisibility(View.INVISIBLE);
                }
                Audio297300.this.blinkVisible = !Audio297300.this.blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and elapsed label from the service once, then reposts itself every 1000
     * ms while the service reports playing. Once playback pauses or stops it stops reposting, and
     * refreshPlayback schedules it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio297300.this.audioService != null) {
                if (Audio297300.this.seekBar != null) {
                    int currentPosition = Audio297300.this.audioService.getPosition();
                    // -1 from getPosition means no position; the label then reads 0:00.
                    if (currentPosition != -1) {
                        Audio297300.this.seekBar.setProgress(currentPosition);
                        Audio297300.this.setTimeCurrent(TimeFormatter.format(currentPosition));
                    } else {
                        Audio297300.this.seekBar.setProgress(currentPosition);
                        Audio297300.this.setTimeCurrent("0:00");
                    }
                    if (Audio297300.this.audioService.isPlaying()) {
                        Audio297300.this.seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the text for sharing an item. For example, a title "Song", artist "B" and year "Y"
     * with no album gives "Song (B, Y)". All three parts give "Song (A, B, Y)". A non-empty result
     * is passed through R.string.listening_to, and an empty one is returned as is.
     */
    private String getListeningText(AudioItem audioItem) {
        String listeningText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are added only when at least one of album, artist or year is present; a
                // bare title stays as "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        // No album and no artist leaves the year alone: title "Song" and year "Y"
                        // give "Song (Y)".
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items get their uri appended after a space, as in "Song (B, Y)" followed
                // by the uri, so the shared text points at the source.
                if (audioItem.isRemote()) {
                    listeningText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    listeningText = title;
                }
            } else {
                // Without a title, the uri is used as the text. With neither, an empty string is
                // returned.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    listeningText = audioItem.uri;
                }
            }
        }
        // Callers test for the empty result: the share paths then fall back to a listening text
        // built from the app name.
        return listeningText.length() == 0 ? "" : getString(R.string.listening_to, listeningText);
    }

    /**
     * Counts a device as having a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as a phone. It hides the ringtone menu entry and blocks
     * TYPE_RINGTONE in setRingtone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below API 23 writing system settings needs no runtime grant; from 23 on,
     * Settings.System.canWrite decides. Ringtone actions go through requestWriteSettings first
     * when this is false.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Sets a ringtone, notification or alarm sound for trackIndex once storage write permission is
     * held. Without it the request is parked in pendingType and pendingTrack and a permission
     * prompt is raised with requestType as the request code, so onRequestPermissionsResult
     * finishes the job. When the platform wants a rationale, a confirm dialog comes first.
     */
    private void requestRingtone(int requestType, int trackIndex) {
        this.pendingType = requestType;
        this.pendingTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // OK asks for the permission using the parked pendingType as request code; Cancel
                // or any other button forgets the request.
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio297300.this.pendingType = -1;
                                Audio297300.this.pendingTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio297300.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio297300.this.pendingType);
                                return;
                            default:
                                Audio297300.this.pendingType = -1;
                                Audio297300.this.pendingTrack = -1;
                                return;
                        }
                    }
                };
                // Dismissing the dialog without a button also forgets the parked request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio297300.this.pendingType = -1;
                        Audio297300.this.pendingTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), confirmListener, cancelListener);
                return;
            }
            // No rationale needed: ask directly; the pending fields stay set for
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // Permission already held: 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and
        // TYPE_ALARM; any other type does nothing, and the pending fields are cleared either way.
        switch (requestType) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingType = -1;
        this.pendingTrack = -1;
    }

    /**
     * Parks the request, then asks the user to open the system write-settings screen for this
     * package. That screen is started for result with request code 50, and onActivityResult
     * rechecks canWriteSettings before resuming through requestRingtone.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        this.pendingType = requestType;
        this.pendingTrack = trackIndex;
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio297300.this.pendingType = -1;
                        Audio297300.this.pendingTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intentWriteSettings = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intentWriteSettings.setData(Uri.parse("package:com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo"));
                        Audio297300.this.startActivityForResult(intentWriteSettings, 50);
                        return;
                    default:
                        Audio297300.this.pendingType = -1;
                        Audio297300.this.pendingTrack = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio297300.this.pendingType = -1;
                Audio297300.this.pendingTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), confirmListener, cancelListener);
    }

    /**
     * Static bridge into the private showTrackInfo, for code that holds only an activity
     * reference.
     */
    static void postTrackInfo(Audio297300 activity, AudioItem audioItem, StreamMetadata streamMetadata) {
        activity.showTrackInfo(audioItem, streamMetadata);
    }

    /**
     * The file-info helpers' steps around dialog 2. The finished request is forgotten, as in
     * showTrackInfo, so onSaveInstanceState no longer saves "GettingTrackInfo".
     */
    static void onTrackInfoRequestFinished(Audio297300 activity) {
        activity.itemTask = null;
        activity.trackInfoItem = null;
    }

    // onPrepareDialog fills the views from the fields; the scroll position restarts at the top.
    static void updateTrackInfoViews(Audio297300 activity) {
        activity.trackInfoScrollY = 0;
    }

    // Dialog 2 is built by onCreateDialog and filled by onPrepareDialog, so nothing is left to prepare.
    static void prepareTrackInfoDialog(Audio297300 activity) {
    }

    /**
     * Clears the lookup state at once so onSaveInstanceState stops saving "GettingTrackInfo", then
     * posts the dialog work to the handler, which was created along with the activity. There it
     * removes progress dialog 3, fills the trackInfo fields and shows dialog 2; onPrepareDialog
     * then copies the fields into the views.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        this.itemTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog(3)
                    // builds a fresh one and runs onPrepareDialog again.
                    Audio297300.this.removeDialog(3);
                    String shoutcastText;
                    // Compared by reference with the shared empty instance, which marks a stream
                    // with no metadata.
                    if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (streamMetadata.getSongTitle().length() > 0) {
                            // A stream's current song goes under the item title after a blank
                            // line: item "Radio" and song "Tune" give "Radio", two line
                            // separators, then "Tune".
                            Audio297300.this.trackInfoTitle = audioItem.title + lineSep + lineSep + streamMetadata.getSongTitle();
                        } else {
                            Audio297300.this.trackInfoTitle = audioItem.title;
                        }
                        // Five lines: online or offline by a non-zero streamStatus, current and
                        // unique listeners, peak, maximum, and bitrate, each through its own
                        // string resource.
                        shoutcastText = Audio297300.this.getString(streamMetadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + Audio297300.this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamMetadata.currentListeners), Integer.valueOf(streamMetadata.uniqueListeners)) + lineSep + Audio297300.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamMetadata.peakListeners)) + lineSep + Audio297300.this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamMetadata.maxListeners)) + lineSep + Audio297300.this.getString(R.string.metadata_bitrate, Integer.valueOf(streamMetadata.bitrate));
                    } else {
                        Audio297300.this.trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }
                    Audio297300.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections;
                    // only title, stream text and description can show.
                    Audio297300.this.trackInfoArtist = "";
                    Audio297300.this.trackInfoAlbum = "";
                    Audio297300.this.trackInfoYear = "";
                    Audio297300.this.trackInfoDescription = audioItem.description;
                    // A new info dialog always opens scrolled to the top.
                    Audio297300.this.trackInfoScrollY = 0;
                    Audio297300.this.showingTrackInfo = true;
                    Audio297300.this.showDialog(2);
                    Audio297300.this.isNewMetadataUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * dismissing by back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * False for a null url or for the uri stored in lastBadHtml; onPrepareDialog uses it to pick
     * between the HTML lookup and empty metadata.
     */
    private boolean isNewMetadataUrl(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * A single Toast is made lazily and reused, so a new message replaces the last one's text;
     * null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Puts the current playlist into the list: the first call creates the PlaylistAdapter with the
     * row layout, later calls swap its playlist. It then scrolls to the index saved by
     * saveListState and, when both playlist and service exist, handles a pending auto-play.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio297300);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to 0, the top, when nothing was saved.
            int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Same rule as in onServiceConnected: play only when stopped, or paused on another
                // playlist.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayFirst) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // No pending auto-play: return without touching autoPlayFirst.
                return;
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist, passing maxAgeMillis as
     * the maximum-age extra. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and PlaylistManagerReceiver expands on NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent load = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297300.PlaylistManager.action.LOAD", null, this, Audio297300_PlaylistManager.class);
        load.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME", "Audio297300_playlist.json");
        load.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(load);
    }

    /**
     * Rebuilds the playlist from resources through the PlaylistManager service. A bare playlist
     * carrying the current modes and this class as owner is handed over through the manager's
     * static current playlist, then the EXPAND intent names the four track resource arrays and
     * asks for a save afterwards. The refresh progress runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent load = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297300.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio297300_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio297300/playlist_779370_245788_297300";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio297300_PlaylistManager.setCurrentPlaylist(expander.build());
        load.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio297300_track_files);
        load.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio297300_track_titles);
        load.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio297300_track_descriptions);
        load.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio297300_track_types);
        load.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME", "Audio297300_playlist.json");
        load.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(load);
        startRefresh();
    }

    /**
     * The three label setters look their view up lazily and cache it; onStop and playTrack drop
     * the cache so the next call finds the view again.
     */
    private void setTimeCurrent(String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    private void setTimeTotal(String time) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(time);
        }
    }

    /**
     * statusText keeps the last title shown; it is saved across recreation and compared with
     * R.string.no_track to decide whether the title may be replaced.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Resets progress to 0 and the elapsed label to 0:00, leaving the total and the title alone.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service holds this
     * playlist, play otherwise, so playback of another playlist shows play here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playingThisList = false;
        if (isPlaying && isPlayingPlaylist()) {
            playingThisList = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingThisList) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingThisList) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service is bound and holds the same playlist as this activity, playing or not;
     * receivers and controls use it to ignore playback of other lists.
     */
    private boolean isPlayingPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle drawable and use the inactive tint; SHUFFLE
     * keeps the drawable and takes the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the local playlist and the service's. The local one is
     * shuffled first; the service's list is shuffled only when its order differs from the local
     * one, so a service sharing the local playlist is not reshuffled a second time. The mode is
     * then stored under "PLAYLIST_MODE" and announced by toast when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS take the active
     * tint, OFF and unknown modes the inactive one. The final setColorFilter decides the tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color = this.inactiveColor;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service, the local playlist and the icon, stores it under
     * "REPEAT_MODE", and toasts when text is given. Either target may be absent; the preference is
     * still written.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Modes are kept in this named file, so they are shared by any activity that opens the same
     * name. The list scroll index goes to this activity's own getPreferences(MODE_PRIVATE).
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stored preference first, defaulting to SEQUENTIAL; valueOf throws IllegalArgumentException
     * on an unknown stored name. Since valueOf never returns null, the playlist and service
     * fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same lookup as getShuffleMode for "REPEAT_MODE", defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row as "listIndex" (0 when the layout manager reports -1
     * because no row is fully visible), plus the playlist's playback state name and current index.
     * Runs in onPause and before a refresh, and only once the layout manager exists.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. If the menu is not built
     * yet, it only sets startProgressWhenReady so onCreateOptionsMenu can repeat the call.
     */
    private void startRefresh() {
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        this.startProgressWhenReady = pending;
    }

    /**
     * Collapses the progress view if present and forgets any deferred start, so a later menu build
     * does not restart it.
     */
    private void stopRefresh() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Picks an active and an inactive control color, then tints play, pause, prev, next and the
     * time and title labels active and the shuffle and repeat indicators inactive. A color of -1
     * means the toolbar theme's primary text color; with no toolbar theme the previous activeColor
     * is kept. The inactive color starts equal to the active one and becomes the theme's secondary
     * text color when a theme exists.
     */
    private void applyColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Asks SetRingtoneService to install the item at trackIndex as a ringtone, notification or
     * alarm sound. Checks run in order, each with its own long toast: external storage mounted, a
     * playlist, a valid index and non-null item, not a live stream, and a phone when the type is
     * TYPE_RINGTONE. The service gets the item, the playlist folder and the type; its result comes
     * back as a RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem trackItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    trackItem = this.playlist.getItem(trackIndex);
                } else {
                    trackItem = null;
                }
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.AUDIO_ITEM", trackItem);
                    ringtoneIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    ringtoneIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Makes index i current, hands the whole playlist to the service from position 0 with
     * auto-start off, and starts the service's play action with the index. Nothing is sent when
     * the adapter has no item at i or the service is missing.
     */
    private void playTrack(int i) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(i) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoStart(false);
            Intent intentPlay = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intentPlay.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TRACK_INDEX", i);
            startService(intentPlay);
            // Dropping the cached title view makes refreshPlayback take the service's now-playing
            // text for the new track.
            this.trackTitleView = null;
            // If the service is not yet bound, refreshing is left to onServiceConnected.
            // bindRequested stops onStart from binding a second time.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intentPlay, this.audioConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlayback();
        }
    }

    /**
     * Brings the controls in line with the service. When the service holds this playlist the seek
     * bar is enabled, and if the track is prepared its max, progress, times and title come from
     * the service and progressRunnable is scheduled while playing. Otherwise everything resets to
     * 0:00 with the no-track title, and the list is redrawn.
     */
    private void refreshPlayback() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when the view is not cached yet, no status is
                    // known, or it still shows no_track, so text set by a broadcast is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int currentPosition = this.audioService.getPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        setTimeCurrent(TimeFormatter.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int total = this.audioService.getDuration();
                    if (total != -1) {
                        setTimeTotal(TimeFormatter.format(total));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    // Not prepared: progress goes to 0, while times and title keep their values.
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on each refresh. Only user drags act: they seek the
                // service when it still holds this playlist and always update the elapsed label.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio297300.this.audioService != null) {
                            if (Audio297300.this.isPlayingPlaylist()) {
                                Audio297300.this.audioService.seekTo(progress);
                            }
                            Audio297300.this.setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the playlist to the manager through its static current playlist, then starts the SAVE
     * action for the JSON file; PlaylistManagerReceiver takes no action on PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297300.PlaylistManager.action.SAVE", null, this, Audio297300_PlaylistManager.class);
        save.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME", "Audio297300_playlist.json");
        Audio297300_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(save);
    }

    // Brings the service's playlist in line with a newly loaded one, keeping the current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist already equals the old local one, only the playback
                // state is copied. If it is a different playlist from the new one, the service is
                // left untouched. Otherwise the current track is looked up in the new list.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the item there is the one it reports as
                    // current; otherwise the current item is searched in the new list, by item and
                    // then by uri. For example, a current item at index 4 that sits at index 2
                    // after reloading makes index 2 current; not found gives -1 and the index is
                    // left alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state keeps the list's play and pause display in step with the
                // service.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // The service ends on the new playlist from position 0, including when it held none.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Stops blinking and leaves the elapsed label visible; does nothing until the label view has
     * been looked up.
     */
    private void resetBlink() {
        TextView elaspedView;
        if (this.blinker != null && (elaspedView = this.timeCurrentView) != null) {
            this.blinker.stop();
            elaspedView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored; otherwise the row's
     * track plays.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. The group id names the action (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the item id carries the row position, which onContextItemSelected reads
     * back. The info entry needs a non-null item; the ringtone entry also needs a phone.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem trackItem = this.playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio297300_activity_title);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase();
        return eventName + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen from requestWriteSettings. If the grant now holds and a
     * request is parked, requestRingtone continues it, possibly asking for storage permission
     * next; if not, the request is forgotten.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingTrack != -1) {
                    requestRingtone(this.pendingType, this.pendingTrack);
                }
            } else {
                this.pendingType = -1;
                this.pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands this playlist to the service and sends its play action
     * for the playlist's current index, 0 without a playlist; pause and stop send their actions.
     * Each of these is a no-op without a service.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intentPlay = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intentPlay.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intentPlay.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE", 0);
                    startService(intentPlay);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
                return;
            }
            if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
                return;
            }
            if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
                return;
            }
            if (id == R.id.prev) {
                // Prev and next go through the service only when it holds this playlist; otherwise
                // just the local cursor moves and the list is redrawn, without starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each with a toast.
            if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            }
            if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Dispatches a row menu action using the group id as the action and the item id as the row
     * index. An item id of -1 and unknown groups go to super. A known group that does nothing
     * (disabled feature, missing playlist or item) still falls through to return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean updated = false;
                switch (groupId) {
                    // Groups 1 to 3 go straight to requestRingtone when system settings may be
                    // written, or first through requestWriteSettings, which resumes them after the
                    // settings screen.
                    case 1:
                        if (this.ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestRingtone(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (canWriteSettings()) {
                                requestRingtone(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (canWriteSettings()) {
                                requestRingtone(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem trackItem = this.playlist.getItem(itemId);
                                if (trackItem != null) {
                                    String listeningText = getListeningText(trackItem);
                                    // An item with neither title nor uri shares the listening text
                                    // built from the app name instead.
                                    String stringToShare = listeningText.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appInfoId)) : listeningText;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", stringToShare);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    // Group 11 downloads a remote non-live track and plays it afterwards: a play
                    // PendingIntent carries the index, playlist id, manager prefix, optional title
                    // and a PendingIntent that reloads this playlist's JSON, and goes to the bound
                    // cache service or, when unbound, into a DOWNLOAD intent.
                    case 11:
                        if (this.playlist != null) {
                            AudioItem trackItem = this.playlist.getItem(itemId);
                            if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                                // Fresh request codes keep each PendingIntent distinct; with equal
                                // intents and codes getService would return the same one.
                                int requestCode = IdGenerator.nextId();
                                Playlist currentPlaylist = this.playlist;
                                String title = trackItem.title;
                                Intent playIntent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYLIST_MANAGER_PREFIX", Audio297300_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio297300_PlaylistManager.createLoadIntent(this, "Audio297300_playlist.json");
                                playIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (playPendingIntent != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.enqueueDownload(trackItem.uri, false, true, playPendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.FROM_URI", trackItem.uri);
                                        downloadIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                // A null PendingIntent ends in an error toast but still counts as
                                // handled.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    // Group 12 only downloads a remote non-live track, through the bound cache
                    // service or a DOWNLOAD intent with AUTOPLAY false.
                    case 12:
                        if (this.playlist != null) {
                            AudioItem trackItem = this.playlist.getItem(itemId);
                            if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.downloadFile(trackItem.uri);
                                    return true;
                                }
                                Intent downloadIntent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break;
                    // Group 13 cancels the row's download and needs the bound cache service.
                    case 13:
                        if (this.playlist != null && this.cacheService != null) {
                            AudioItem trackItem = this.playlist.getItem(itemId);
                            if (trackItem != null) {
                                this.cacheService.cancelDownload(trackItem.uri);
                                return true;
                            }
                        }
                        break;
                    // Groups 14 and 15 play the row; 16 pauses and 17 stops, but only when the row
                    // is the current track of this playlist in the service.
                    case 14:
                    case 15:
                        playTrack(itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    case 16:
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoStart(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoStart(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break;
                    // Group 18 restarts a track: the current track of this playlist seeks to 0 and
                    // its cached progress is reset; any other row only has its cached progress
                    // reset, which needs the cache service. The list is redrawn when something
                    // changed.
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoStart(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                }
                                updated = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                updated = true;
                            }
                            if (updated) {
                                RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
                                if (listAdapter != null) {
                                    listAdapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    // Group 19 deletes the row's cached file, through the bound service or a
                    // DELETE intent.
                    case 19:
                        if (this.playlist != null) {
                            AudioItem trackItem = this.playlist.getItem(itemId);
                            if (trackItem != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteCachedFile(trackItem.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.FROM_URI", trackItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                // Info: the item is parked in trackInfoItem and progress dialog 3 is shown;
                // onPrepareDialog(3) starts the lookup that ends in dialog 2.
                AudioItem trackItem = this.playlist.getItem(itemId);
                if (trackItem != null) {
                    trackItem.type.isLiveStream();
                    this.trackInfoItem = trackItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up views and listeners, restores the track-info and refresh state, reads the auto-play
     * extra, then gets a playlist. Services are bound later, in onStart, so auto-play usually
     * waits for onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcaster = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio297300_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            // inflate() returns the inflated view; a null view hides the stub.
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Item changes do not resize the RecyclerView itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appInfoId == -1) {
            this.appInfoId = AppInfo.getAppNameId(this);
        }
        boolean hasRestoredTrackInfoState = false;
        // Restores what onSaveInstanceState wrote; a saved "GettingTrackInfo" item marks a lookup
        // that was still running.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                hasRestoredTrackInfoState = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intentArgs = getIntent();
        if (intentArgs != null) {
            // -1 when the extra is absent, which leaves auto-play off.
            this.autoPlayTrack = intentArgs.getIntExtra("AutoPlayTrack", -1);
            intentArgs.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // When the manager is already loading, no second load starts: a fresh start only computes
        // whether the list is expandable, and a recreation keeps the restored flags. An expansion
        // in progress shows the refresh progress. The playlist arrives later through
        // PlaylistManagerReceiver.
        if (Audio297300_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio297300_track_types, R.array.Audio297300_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio297300_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio297300_track_types, R.array.Audio297300_track_files);
            // An expandable playlist is loaded from its saved file with a maximum age of 0 when a
            // track-info dialog is showing or pending, else 86400000 ms, one day.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist((this.showingTrackInfo || hasRestoredTrackInfoState) ? 0 : 86400000L);
            } else {
                // A non-expandable playlist is built here from the four track resource arrays with
                // the stored modes and shown right away.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio297300/playlist_779370_245788_297300";
                Playlist.PlaylistExpander trackExpander = playlistExpander.withResources(this, R.array.Audio297300_track_files, R.array.Audio297300_track_titles, R.array.Audio297300_track_descriptions, R.array.Audio297300_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                this.playlist = trackExpander.build();
                refreshList();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // getSystemService("window") returns the WindowManager; the current rotation is kept in
        // lastRotation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 tints from the toolbar theme; onToolbarSwatchReady reapplies with the swatch colors.
        applyColor(-1);
    }

    /**
     * Dialog 2 shows track info in an inflated view kept in trackInfoView, which onPrepareDialog
     * fills and onSaveInstanceState reads the scroll from; OK and cancel clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio297300.this.showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio297300.this.showingTrackInfo = false;
                    }
                };
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, confirmListener).setOnCancelListener(cancelListener).create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task, forgets the item and removes the dialog, so
                        // the next request rebuilds it. With no task the dialog is only dismissed.
                        if (Audio297300.this.itemTask != null) {
                            Audio297300.this.itemTask.cancel(true);
                            Audio297300.this.itemTask = null;
                            Audio297300.this.trackInfoItem = null;
                            Audio297300.this.removeDialog(3);
                        }
                    }
                };
                progress.setOnCancelListener(progressCancelListener);
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Cancels any lookup and drops the item and the service reference before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {
        if (this.itemTask != null) {
            this.itemTask.cancel(true);
            this.itemTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Share is forced into the action bar with its icon when enabled, or removed. The refresh item
     * is kept only when needRefreshAction is set, and a refresh deferred by startRefresh is
     * started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefresh();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the options menu. Repeat items count as handled only with a playlist; refresh saves
     * the list position and re-expands; stop sends the service's stop action; unhandled items go
     * to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        } else if (id == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        } else if (id == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        } else if (id == R.id.refresh) {
            saveListState();
            expandPlaylist();
            handled = true;
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.share) {
            // Share text comes from the prepared service (now-playing text plus the uri of a
            // remote item), else from the playlist's current item, else from the app name.
            handled = true;
            String stringToShare = "";
            if (this.audioService != null && this.audioService.isPrepared()) {
                String nowPlaying = this.audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    stringToShare = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem trackInfo = this.audioService.getCurrentItem();
                if (trackInfo != null && trackInfo.isRemote()) {
                    if (stringToShare.length() > 0) {
                        stringToShare = stringToShare + " ";
                    }
                    stringToShare = stringToShare + trackInfo.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = this.playlist.getCurrentItem();
                stringToShare = getListeningText(currentItem);
            }
            if (stringToShare.length() == 0) {
                stringToShare = getString(R.string.listening_to, AppInfo.getAppName(this, this.appInfoId));
            }
            Intent intentShare = new Intent("android.intent.action.SEND");
            intentShare.setType("text/plain");
            intentShare.putExtra("android.intent.extra.TEXT", stringToShare);
            startActivity(intentShare);
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                handled = true;
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            } else {
                handled = true;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position and player state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        this.retainingInstance = false;
    }

    /**
     * Fills a managed dialog each time it shows. For dialog 2 each section (artist, album, year,
     * stream text, description) is shown with its heading and line only when its text is
     * non-empty, and a missing title shows track_has_no_title. For dialog 3 it starts the lookup
     * that fits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String titleText = this.trackInfoTitle;
                    if (titleText == null || titleText.length() <= 0) {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(titleText);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Scrolling is posted so it runs after the description is laid out;
                    // trackInfoScrollY restores the offset kept across recreation.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio297300.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Live streams use the HTML lookup on their uri unless that uri is in lastBadHtml, in
            // which case empty metadata is shown at once. Assets are read through a file
            // descriptor and other items through RemoteInfoTask; each task is kept in itemTask so
            // it can be cancelled.
            AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewMetadataUrl(item.uri)) {
                        this.trackInfoItem = item;
                        Audio297300$16 streamListener = new Audio297300$16(this, item);
                        HtmlInfoTask htmlTask = new HtmlInfoTask(streamListener);
                        this.itemTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.trackInfoItem = item;
                Audio297300$17 fileListener = new Audio297300$17(this, item);
                if (item.isAsset()) {
                    AssetInfoTask infoTask = new AssetInfoTask(fileListener);
                    this.itemTask = infoTask;
                    try {
                        String filename = item.uri;
                        String folder = this.playlist.folder;
                        // Assets sit under the playlist folder: folder "music" and uri "a.mp3"
                        // give "music/a.mp3"; a null or empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        // If the asset cannot be opened, the lookup state is cleared before
                        // anything is posted.
                        ex.printStackTrace();
                        this.itemTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio297300$18(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(fileListener);
                this.itemTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Audio297300$19(this));
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * opens; unknown repeat modes check Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMenuItem = shuffleModeSubMenu.findItem(id);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatMenuItem = repeatModeSubMenu.findItem(id);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pendingType values from requestRingtone and choose the sound
     * type. A denied or empty result does nothing, and the parked request is cleared in every
     * case, other codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrack, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingType = -1;
        this.pendingTrack = -1;
    }

    /**
     * When coming back to an expandable playlist, the manager's saved status decides: EXPANDED
     * expands again, SAVED reloads with a one-day maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resetAds();
            PlaylistStatus status = Audio297300_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate reads back. The dialog's scroll offset is read live from its
     * ScrollView only while dialog 2 is showing; otherwise no "TrackInfoScrollY" is written and
     * onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View infoScrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (infoScrollView != null) {
                this.trackInfoScrollY = infoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with a START intent and the cache service, once per start thanks to
     * bindRequested, registers each of the three local receivers not yet registered, then
     * refreshes the controls from whatever service is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intentStart = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.audio.action.START", null, this, AudioService.class);
            intentStart.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE", 0);
            bindService(intentStart, this.audioConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
            this.cacheBindRequested = true;
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.STATE_CHANGED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.POSITION_CHANGED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.TRACK_CHANGED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcaster.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcaster.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297300.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297300.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297300.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcaster.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        refreshPlayback();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * cache sync, unbinds both services when bound or requested, unregisters the receivers and
     * drops cached views, so onStart can set everything up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio297300_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound || this.cacheBindRequested) {
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefresh();
    }

    /**
     * A background of -1 leaves the controls bar color unchanged; the text color always goes to
     * applyColor, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the PlaylistManager's results. LOADED and EXPANDED replace the local playlist with
     * the manager's, keep the stored modes, sync it to the service and redraw; NOT_LOADED falls
     * back to expanding; an ERROR with status ERROR_EXPANDING stops the refresh progress; SAVED
     * takes no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean syncPlaylist = true;
            if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297300.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the swap, against the old playlist: the service is re-pointed
                // below only if it exists and holds nothing or the list being replaced, so
                // playback of another list is not taken over and a missing service is never
                // dereferenced.
                if (Audio297300.this.audioService == null || (Audio297300.this.audioService.getPlaylist() != null && !Audio297300.this.audioService.getPlaylist().isSamePlaylist(Audio297300.this.playlist))) {
                    syncPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio297300.this.getRepeatMode();
                Playlist.ShuffleMode mode = Audio297300.this.getShuffleMode();
                Playlist p = Audio297300_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    Audio297300.this.playlist = p;
                    Audio297300.this.playlist.repeatMode = repeatMode;
                    Audio297300.this.playlist.shuffleMode = mode;
                    Audio297300.this.syncServicePlaylist(Audio297300.this.playlist);
                    Audio297300.this.refreshList();
                    Audio297300.this.updateShuffleIcon(Audio297300.this.getShuffleMode());
                    Audio297300.this.updateRepeatIcon(Audio297300.this.getRepeatMode());
                    // A freshly loaded playlist is saved straight back through the manager.
                    Audio297300.this.savePlaylist();
                    if (syncPlaylist) {
                        Audio297300.this.audioService.setPlaylist(Audio297300.this.playlist);
                        Audio297300.this.audioService.startPosition = 0;
                    }
                    Audio297300.this.refreshPlayback();
                    if (Audio297300.this.audioService != null && Audio297300.this.isPlayingPlaylist() && Audio297300.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio297300.this.blinker != null) {
                        Audio297300.this.blinker.start();
                    }
                }
            } else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio297300.this.expandPlaylist();
            } else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297300.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio297300.this.audioService == null || (Audio297300.this.audioService.getPlaylist() != null && !Audio297300.this.audioService.getPlaylist().isSamePlaylist(Audio297300.this.playlist))) {
                    syncPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio297300.this.getRepeatMode();
                Playlist.ShuffleMode mode = Audio297300.this.getShuffleMode();
                Playlist p = Audio297300_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    Audio297300.this.playlist = p;
                    Audio297300.this.playlist.repeatMode = repeatMode;
                    Audio297300.this.playlist.shuffleMode = mode;
                    Audio297300.this.syncServicePlaylist(Audio297300.this.playlist);
                    Audio297300.this.refreshList();
                    Audio297300.this.updateShuffleIcon(Audio297300.this.getShuffleMode());
                    Audio297300.this.updateRepeatIcon(Audio297300.this.getRepeatMode());
                    if (syncPlaylist) {
                        Audio297300.this.audioService.setPlaylist(Audio297300.this.playlist);
                        Audio297300.this.audioService.startPosition = 0;
                    }
                }
                // Progress stops after an expansion even when the manager had no playlist.
                Audio297300.this.stopRefresh();
            } else if (!"com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297300.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297300.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sstatus = intent.getStringExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.STATUS");
                if (sstatus != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(sstatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio297300.this.stopRefresh();
                            return;
                        default:
                            return;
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
     * Mirrors AudioService broadcasts into the controls, but only while the service holds this
     * playlist; broadcasts about other playlists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio297300.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.STATE_CHANGED".equals(action)) {
                String sstate = intent.getStringExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.STATE");
                intent.getIntExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on any other
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sstate);
                // Preparing shows the new title, the pause button and a zeroed position; Stopped
                // resets the bar and clears the title unless it reads no_track; Playing refreshes
                // everything and restarts the progress loop; Paused shows play and blinks the
                // elapsed label. Every state change redraws the list.
                switch (state) {
                    case Preparing:
                        if (Audio297300.this.audioService != null) {
                            Audio297300.this.setTrackTitle(Audio297300.this.audioService.getNowPlayingText());
                        }
                        Audio297300.this.updatePlayButtons(true);
                        Audio297300.this.resetBlink();
                        if (Audio297300.this.seekBar != null) {
                            Audio297300.this.seekBar.setProgress(0);
                        }
                        Audio297300.this.setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        Audio297300.this.resetSeekBar();
                        Audio297300.this.updatePlayButtons(false);
                        Audio297300.this.resetBlink();
                        if (Audio297300.this.statusText != null && !Audio297300.this.statusText.equals(Audio297300.this.getString(R.string.no_track))) {
                            Audio297300.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio297300.this.refreshPlayback();
                        Audio297300.this.updatePlayButtons(true);
                        Audio297300.this.resetBlink();
                        break;
                    case Paused:
                        Audio297300.this.updatePlayButtons(false);
                        if (Audio297300.this.blinker != null) {
                            Audio297300.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter listAdapter = Audio297300.this.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio297300.this.seekBar != null) {
                    int position = intent.getIntExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.SEEK_POSITION", 0);
                    Audio297300.this.seekBar.setProgress(position);
                    Audio297300.this.setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text turns into no_track; text arriving while the service is stopped
                // blanks a title that is shown.
                String playingText = intent.getStringExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.NOW_PLAYING_TEXT");
                if (playingText == null || playingText.length() == 0) {
                    playingText = Audio297300.this.getString(R.string.no_track);
                } else if (Audio297300.this.audioService != null && Audio297300.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio297300.this.statusText != null && !Audio297300.this.statusText.equals(Audio297300.this.getString(R.string.no_track))) {
                    playingText = "";
                }
                Audio297300.this.setTrackTitle(playingText);
            } else if (!"com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.TRACK_CHANGED".equals(action) && "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.ERROR".equals(action)) {
                // ERROR shows the service's message in the title; TRACK_CHANGED leads to no
                // action.
                String message = intent.getStringExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio297300.this.setTrackTitle(message);
                }
            }
        }
    }

    // Reconciles the cache state of each playlist item with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * owner must be set before execute, since doInBackground and onPostExecute read the
         * activity's playlist and services through it.
         */
        Audio297300 owner;

        /**
         * Walks every playlist item that has a cache entry. A downloaded flag is cleared when
         * caching is off or the file is gone; a DOWNLOADED state without the flag is confirmed
         * when the file exists or reset to NONE. With a service, queued items restart downloads
         * when auto-download is on, stale PLAYING or STREAMING marks become STOPPED, and the
         * current item's state follows the player. Returns whether anything changed.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (this.owner.playlist != null && this.owner.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    boolean isPlaylistPlaying = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // When the service holds another playlist, items are matched against
                    // AudioItem.empty(), and the current-item update below also requires
                    // isPlaylistPlaying.
                    AudioItem currentItem = isPlaylistPlaying ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    // The loop checks isCancelled on each item so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = this.owner.playlist.getItem(i);
                        if (trackItem != null) {
                            String key = trackItem.uri;
                            boolean isCurrentItem = trackItem.matches(currentItem);
                            if (this.owner.cacheService.isItemAvailable(key)) {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(key);
                                if (cacheItem.downloaded) {
                                    if (!cacheEnabled || this.owner.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(this.owner.cacheService.getCachedFilePath(cacheItem.fileName)).exists()) {
                                        this.owner.cacheService.setItemDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!cacheEnabled || this.owner.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(this.owner.cacheService.getCachedFilePath(cacheItem.fileName)).exists()) {
                                        this.owner.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    } else {
                                        this.owner.cacheService.setItemDownloaded(key, true);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                                        this.owner.cacheService.downloadFile(trackItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylistPlaying || !isCurrentItem) {
                                        this.owner.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Playing maps to STREAMING or PLAYING and paused to PAUSED; a stopped
                            // service leaves the stored state as it is.
                            if (isPlaylistPlaying && isCurrentItem) {
                                CacheItem.CacheState visibleState = null;
                                if (!this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isPaused()) {
                                        visibleState = CacheItem.CacheState.PAUSED;
                                    }
                                } else if (this.owner.audioService.isStreaming()) {
                                    visibleState = CacheItem.CacheState.STREAMING;
                                } else {
                                    visibleState = CacheItem.CacheState.PLAYING;
                                }
                                if (visibleState != null) {
                                    this.owner.cacheService.setItemState(key, visibleState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; queued and playing states stay
                    // as they are.
                    int count = this.owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem resourceItem = this.owner.playlist.getItem(i);
                        if (resourceItem != null) {
                            String key = resourceItem.uri;
                            if (this.owner.cacheService.isItemAvailable(key)) {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(key);
                                if (cacheItem.downloaded) {
                                    if (!cacheEnabled || this.owner.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(this.owner.cacheService.getCachedFilePath(cacheItem.fileName)).exists()) {
                                        this.owner.cacheService.setItemDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!cacheEnabled || this.owner.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(this.owner.cacheService.getCachedFilePath(cacheItem.fileName)).exists()) {
                                        this.owner.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    } else {
                                        this.owner.cacheService.setItemDownloaded(key, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Redraws only for an uncancelled run that changed something, and only while the list
            // view exists.
            if (!isCancelled() && result.booleanValue() && this.owner.recyclerView != null) {
                RecyclerView.Adapter listAdapter = this.owner.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
