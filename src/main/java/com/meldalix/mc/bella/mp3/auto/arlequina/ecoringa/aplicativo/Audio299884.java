/*
 * Runs an audio playlist screen: it gets a playlist, shows it in a RecyclerView, sends play,
 * pause, skip, shuffle and repeat commands to a bound AudioService, and has downloads done by an
 * AudioCacheService. onStart binds both services and registers three local broadcast receivers,
 * and onStop unbinds and unregisters them. Audio299884_PlaylistManager loads or expands an
 * expandable playlist in a separate service, whose broadcasts hand the result back through its
 * static holder. A non-expandable playlist is built synchronously in onCreate. The track info
 * dialogs and the sound-setting permission chain keep their progress in fields such as
 * gettingTrackInfo, pendingRequestCode and pendingItemIndex, because each spans several callbacks.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity itself is the click listener for the transport buttons and also the adapter's item
 * click and context menu listener, so setupAdapter passes this in all three listener roles.
 */
public class Audio299884 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // ===========================================================
    // Constants
    // ===========================================================

    private static final int GROUP_MENU_RINGTONE = 1;
    /**
     * Group ids for context menu entries. onCreateContextMenu adds each entry with a group id and
     * uses the playlist position as the item id. onContextItemSelected then switches on getGroupId
     * to pick the action, and reads getItemId to get the track.
     */
    private static final int GROUP_MENU_NOTIFICATION_SOUND = 2;
    private static final int GROUP_MENU_ALARM_SOUND = 3;
    private static final int GROUP_MENU_SHARE = 4;
    private static final int GROUP_MENU_TRACK_INFO = 6;
    private static final int GROUP_MENU_PLAY_AND_DOWNLOAD = 11;
    private static final int GROUP_MENU_DOWNLOAD = 12;
    private static final int GROUP_MENU_DELETE_DOWNLOAD = 13;
    private static final int GROUP_MENU_PLAY = 14;
    private static final int GROUP_MENU_PLAY_TRACK = 15;
    private static final int GROUP_MENU_PAUSE_TRACK = 16;
    private static final int GROUP_MENU_STOP_TRACK = 17;
    private static final int GROUP_MENU_RESET_TO_NEW = 18;
    private static final int GROUP_MENU_DELETE_DOWNLOADED_FILE = 19;

    /**
     * Codes for the three sound actions. They serve as the pending action in
     * checkStoragePermission and as the storage permission request code, and
     * onRequestPermissionsResult maps 1, 2 and 3 back to the RingtoneManager ringtone,
     * notification and alarm types.
     */
    private static final int SET_RINGTONE_REQUEST = 1;
    private static final int SET_NOTIFICATION_REQUEST = 2;
    private static final int SET_ALARM_REQUEST = 3;
    /**
     * Result code of the system write settings screen. When onActivityResult sees this value, it
     * resumes the parked sound request or drops it.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    // ===========================================================
    // Member variables
    // ===========================================================

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * True while the track info dialog (id 2) is meant to show. onPrepareDialog fills the dialog
     * only when this is set, and onSaveInstanceState stores the scroll offset only while it is
     * set. The dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown in the track info dialog. All of them are saved and restored across recreation,
     * and onPrepareDialog hides each optional section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view. It is captured in onSaveInstanceState,
     * read back in onCreate with a default of 0, and reapplied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) shows. A non-null value
     * saved across recreation makes onCreate request the playlist load with a maximum age of 0
     * instead of one day.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info task. It is kept so that onDestroy and the progress dialog's cancel handler
     * can cancel it, and it is cleared when a result arrives through setTrackInfoFromItem.
     */
    ItemTask itemTask;
    /**
     * Value that isNewHtml compares against a live stream item's URI. When the two are equal,
     * onPrepareDialog skips HtmlInfoTask and shows the item's own info with empty metadata. The
     * field is volatile and is kept in the saved instance state.
     */
    volatile String lastBad7Html;
    /**
     * Stays -1 until onCreate looks it up. It names the app in the share text when no track
     * description is available.
     */
    int appId = -1;
    /**
     * The sound action and playlist position waiting on a permission. A value of -1 in both means
     * nothing is pending. Both are set before any permission dialog opens and reset to -1 once the
     * action runs, is declined or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Obtained in onCreate, before onStart registers the receivers, and used again in onStop to
     * unregister them.
     */
    private LocalBroadcastManager localBroadcaster;
    /**
     * Cancelled and cleared in onStop.
     */
    private MetadataCacheSyncTask syncTask;
    /**
     * Each receiver is non-null only while it is registered. onStart registers a receiver only
     * when its field is null, and onStop unregisters it and nulls the field, so one start
     * registers each receiver at most once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist the list shows. It may be replaced by the service's instance when that passes
     * isSamePlaylist, or by the playlist the manager delivers after a load or an expansion.
     */
    private Playlist playlist;
    /**
     * Set when the service binding connects and cleared only in onDestroy. Nearly every use checks
     * it for null first.
     */
    private AudioService audioService;
    /**
     * Set when the cache binding connects. While it is null, downloads and deletions go out as
     * explicit intents to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private CacheConnection cacheConnection;
    /**
     * The last text passed to setTrackTitle. It is saved in the instance state and compared with
     * the no_track string to decide whether a title may be overwritten or blanked.
     */
    private String statusText;
    /**
     * Whether the playlist comes from Audio299884_PlaylistManager instead of being built in
     * onCreate. It gates saving in onStop and reloading or re-expanding in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * When true and both the playlist and the service are ready, setupAdapter or the service
     * connection plays track 0 and clears the flag.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when a configuration change retains the instance, and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Records a refresh progress request made before the options menu created refreshItem.
     * onCreateOptionsMenu replays it, and stopRefreshProgress clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists,
     * and the instance state restores it.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item whose action view is expanded to show progress. It is null before the
     * menu exists or when the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Views looked up lazily on first use. onStop and playTrack clear titleView, and onStop clears
     * seekBar, so they are looked up again afterwards.
     */
    private SeekBar seekBar;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;
    /**
     * A single reused toast, so a quick run of mode changes replaces the text on screen instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * The binding flag is set when bindService is requested, and the bound flag when the
     * connection arrives. onStop unbinds if either one is set, then resets both.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Colors for the transport controls: accentColor for buttons and times, tintColor for the
     * shuffle and repeat indicators in their inactive state. Both start from the same default and
     * are recomputed by applyToolbarColors.
     */
    private int tintColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * The same requested-or-connected pair as the cache flags, for the audio service. onStart
     * binds only when both are false.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Switches that decide which context menu entries are added, which context menu choices are
     * acted on, and whether share appears as an action button.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * The visibility the blinker applies on its next tick. It flips after every tick, so the time
     * text alternates between shown and hidden.
     */
    private boolean blinkVisible;
    /**
     * Background color taken from the toolbar swatch and applied to the controls bar.
     */
    private int toolbarColor;
    /**
     * Created with the activity on its creating thread. Task callbacks post dialog work through
     * it, so that work runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate. It stays -1 if no display is returned.
     */
    private int lastRotation = -1;
    /**
     * Track index taken from the AutoPlayTrack intent extra, or -1. setupAdapter or the service
     * connection uses it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    // Toggles the current time text on and off while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up lazily elsewhere, so ticks that come before the first
            // time update do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // ===========================================================
    // Methods
    // ===========================================================

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate wires up the controls, restores the dialog and refresh state, and then either
        // leaves an expandable playlist to Audio299884_PlaylistManager or builds a fixed playlist
        // right away.
        super.onCreate(savedInstanceState);

        // Set when a track info fetch was pending before recreation. It makes the playlist load
        // below use a maximum age of 0.
        boolean waitingForTrackInfo = false;

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio299884_activity_title);

        // The controls layout is inflated into the stub. setInflatedId(NO_ID) keeps the root id
        // defined in the layout instead of overwriting it. If inflation returns nothing, the stub
        // is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons switches
        // their visibility later. Every control here sends its clicks to onClick.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Each click on the shuffle and repeat indicators moves to the next mode in onClick.
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }

        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that its own size does not depend on the
        // adapter's contents, so the frequent notifyDataSetChanged calls in this class do not
        // resize the list view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name id is looked up once per instance.
        if (appId == -1) {
            appId = AppInfo.getAppNameId(this);
        }

        // Saved state is read before the playlist decision below. showingTrackInfo and a restored
        // gettingTrackInfo change the load's maximum age, and the restored flags decide whether
        // the refresh action is shown.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                waitingForTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the status text through setTrackTitle also writes it into the title view
            // if that view exists yet.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is -1 when the extra is absent. A value of 0 or more is played once both
        // the playlist and the service are ready.
        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // Each creation starts with no pending play of track 0.
        pendingAutoPlay = false;

        // While the manager is already loading or expanding, no new request is made, and its
        // broadcast delivers the playlist later. On a fresh start the expandable flag is computed
        // here; after recreation the restored value is kept.
        if (Audio299884_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio299884_track_types,
                        R.array.Audio299884_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // An expansion still in progress gets its refresh progress back. startRefreshProgress
            // defers this through startProgressWhenReady if the options menu does not exist yet.
            if (Audio299884_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            // Otherwise an expandable playlist is requested from the saved file. The maximum age
            // is 0 while track info is showing or pending, and DateUtils.DAY_IN_MILLIS (86,400,000
            // ms) otherwise.
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio299884_track_types,
                    R.array.Audio299884_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                requestPlaylistLoad(showingTrackInfo || waitingForTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable playlist is built here, synchronously, from the resource
                // arrays, and the adapter is attached at once. The path, modes and owner class are
                // the same as in expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio299884.this);
                expander.path = "Audio299884/playlist_779370_245788_299884";
                Playlist.PlaylistExpander resources = expander.withResources(this,
                        R.array.Audio299884_track_files,
                        R.array.Audio299884_track_titles,
                        R.array.Audio299884_track_descriptions,
                        R.array.Audio299884_track_types);
                // The shuffle and repeat modes come from the preferences through getShuffleMode
                // and getRepeatMode, so the built playlist starts in the last saved modes.
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.ownerClassName = getClass().getName();
                // setupAdapter needs the playlist, so it runs after build. In a new instance
                // audioService is still null at this point, which leaves any autoplay to the
                // service connection callback.
                playlist = resources.build();
                setupAdapter();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into its layout here, and onDelayedAdLoad loads it again later.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // An argument of -1 makes applyToolbarColors take the accent from the toolbar theme
        // instead of from a swatch color.
        applyToolbarColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names are read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When an expandable playlist comes back from being stopped, the manager's saved status
        // decides what happens. EXPANDED starts a fresh expansion, SAVED requests a load with a
        // one-day maximum age, and any other status leaves the playlist as it is.
        if (playlistIsExpandable) {
            AdManager.resetAds();
            PlaylistStatus status = Audio299884_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The pending info fetch is cancelled and cleared, and the service reference is dropped,
        // before the base class finishes destruction.
        if (itemTask != null) {
            itemTask.cancel(true);
            itemTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info dialog and dialog 3 the indeterminate progress shown while
        // fetching. Under the managed dialog API each is created here once, and onPrepareDialog
        // runs again on every showDialog.
        Dialog dialog = null;

        switch (id) {
            case 2: {
                // trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach
                // the dialog's child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and cancel clear showingTrackInfo. Afterwards
                                // onSaveInstanceState stops storing the scroll offset and onCreate
                                // no longer forces a maximum age of 0.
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
                break;
            }

            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next showDialog(3) builds a new one. When no task is running,
                        // cancelling changes nothing here.
                        if (itemTask != null) {
                            itemTask.cancel(true);
                            itemTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }

        }

        return dialog;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Each optional section (artist, album, year, shoutcast, description) shows its
                // heading, divider and text only when its value is non-empty. Otherwise all three
                // are set to GONE, so a dialog reused for another track does not keep stale
                // sections.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A null or empty title falls back to the track_has_no_title string.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    // The shoutcast section carries the stream status lines built by
                    // setTrackInfoFromItem. It is empty, and therefore hidden, when that method
                    // got no metadata.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable so that it runs
                            // after the newly set description has been laid out. Scrolling at once
                            // could be clamped to the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {
                // Preparing dialog 3 starts the fetch. Live streams whose URI passes isNewHtml go
                // through HtmlInfoTask, and other live streams show their own info at once with
                // empty metadata. Asset items are read through AssetInfoTask, and all remaining
                // items through RemoteInfoTask.
                AudioItem item = gettingTrackInfo;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            gettingTrackInfo = item;
                            HtmlInfoTask task = new HtmlInfoTask(new Audio299884$16(this, item));
                            itemTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            setTrackInfoFromItem(item, StreamMetadata.empty());
                        }
                    } else {
                        gettingTrackInfo = item;
                        TrackInfoCallback callback = new Audio299884$17(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            itemTask = task;
                            try {
                                String uri = item.uri;
                                String folder = playlist.folder;
                                String path;
                                // Asset paths are relative to the playlist folder when one is set.
                                // For example, folder "music" and uri "a.mp3" open "music/a.mp3",
                                // while a null or empty folder opens "a.mp3" as it is.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + uri;
                                } else {
                                    path = uri;
                                }
                                // openFd throws IOException for a missing asset or one stored
                                // compressed. The catch then clears the task and the pending item
                                // and posts a runnable to the handler.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                itemTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Audio299884$18(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            itemTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, a runnable is posted to the handler and no task
                    // starts.
                    if (handler != null) {
                        handler.post(new Audio299884$19(this));
                    }
                }
                break;
            }

            default: {
            }
        }
    }

    /**
     * Receives a fetch result. It clears the pending task and item at once, then posts the dialog
     * switch to the handler so the view work runs on the handler's thread even when the caller
     * runs on another one.
     */
    @SuppressWarnings("StringBufferReplaceableByString")
    void setTrackInfoFromItem(final AudioItem item, final StreamMetadata metadata) {
        itemTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // creates it again through onCreateDialog.
                    removeDialog(3);

                    StringBuilder description = new StringBuilder();
                    // The platform line separator is used between the stacked titles and between
                    // the status lines.
                    String lineSeparator = System.getProperty("line.separator");

                    // Metadata is used only when it is non-null and is not the very instance
                    // returned by StreamMetadata.empty(); the check compares identity, not
                    // contents.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        // With a song title present, the item title and the song title are joined
                        // by two separators. For example, "Radio" and "Song" give "Radio", a blank
                        // line, then "Song". An empty song title leaves only "Radio".
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
                        // A nonzero streamStatus counts as online. The following lines add
                        // current/unique listeners, peak, max and bitrate, each on its own line.
                        description.append(getString(metadata.streamStatus != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline));
                        description.append(lineSeparator);
                        description.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        description.append(lineSeparator);
                        description.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        description.append(lineSeparator);
                        description.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        description.append(lineSeparator);
                        description.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are set to empty strings so onPrepareDialog hides
                    // those sections. The description comes from the item, and the scroll offset
                    // returns to the top.
                    trackInfoShoutcast = description.toString();
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo has to be true before showDialog(2), because
                    // onPrepareDialog fills the dialog only when it is set.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being carried across a configuration change. onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On return from the write settings screen, a granted permission with a parked request
        // moves on to the storage permission step. A refused permission drops the parked request.
        // A granted permission with nothing parked does nothing.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    checkStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position, the playback state and the current index are written every time the
        // screen leaves the foreground.
        savePositionState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager reports that it is already
        // saving or expanding.
        if (playlistIsExpandable && !Audio299884_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding happens whether the connection finished or is still pending. Both flags are
        // reset so that the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        // Each receiver is unregistered and its field nulled, so the next onStart registers a
        // fresh one.
        if (audioServiceReceiver != null) {
            localBroadcaster.unregisterReceiver(audioServiceReceiver);
        }
        audioServiceReceiver = null;

        if (setRingtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(setRingtoneReceiver);
        }
        setRingtoneReceiver = null;

        if (playlistManagerReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistManagerReceiver);
        }
        playlistManagerReceiver = null;

        // The cached views are dropped so the next refresh looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here has a matching read in onCreate, so the two places have to change
        // together.
        super.onSaveInstanceState(outState);

        // A pending fetch is saved so the recreated screen counts as waiting for track info.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing. Otherwise no offset
        // is written, and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound together when the audio service is neither bound nor binding.
        // The audio intent carries the START action and a player type of 0. The cache binding
        // depends on the audio flags, so cacheBinding is set here as well.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            cacheBinding = true;
        }

        // Each receiver gets its list of actions plus CATEGORY_DEFAULT. Only broadcasts sent
        // through the same LocalBroadcastManager reach them.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.STATE_CHANGED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.POSITION_CHANGED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.TRACK_CHANGED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcaster.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcaster.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio299884.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio299884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio299884.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio299884.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio299884.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcaster.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls are refreshed right away. With no service connected they show the stopped,
        // no-track state, and the connection callback refreshes them again.
        refreshPlaybackUi();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 means there is none. The controls bar then keeps its background, but the
        // text color still goes through applyToolbarColors.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the action bar with the share icon when showShareAction is
        // set, and removed otherwise.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when the refresh action is needed. A progress request made
        // before the menu existed is replayed here through startProgressWhenReady.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu checkmarks follow the saved modes each time the menu is prepared. SEQUENTIAL
        // checks shuffle off and any other mode checks it on. Repeat defaults to the off item for
        // OFF or any unlisted mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String text;
        boolean result = false;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                // The share text prefers the service's now-playing text, skipping the no_track
                // placeholder, and adds the URI for remote items. Without a prepared service it
                // uses the description of the playlist's current item. As a last resort it names
                // the app.
                text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getItemDescription(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.refresh: {
                // Refresh saves the list position first, then starts a new expansion, which also
                // shows the progress indicator.
                savePositionState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // The action string comes from the service instance, and the intent targets
                    // the service's runtime class.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // Shows the no_current_track message; the list is not scrolled.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Shuffle choices from the menu show no toast and are not marked handled, so they also
            // reach the base class.
            case R.id.shuffle_mode_on: {
                text = null;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, text);
                break;
            }

            case R.id.shuffle_mode_off: {
                text = null;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, text);
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat choices are handled only when there is a playlist. Without one, the item
                // falls through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            default: {
            }
        }

        // Items not handled here go to the base class, and its result is returned.
        if (!handled) {
            result = super.onOptionsItemSelected(item);
        } else {
            result = true;
        }

        return result;
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored.
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the list's playlist to the service and starts it at the playlist's
            // current index, or at 0 without a playlist, with a start position of 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next drive the service only when it holds this playlist. Otherwise they
            // move the list's own current index and redraw the rows. Without a playlist they show
            // a toast.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator switches between SEQUENTIAL and SHUFFLE, and a toast names the
            // new mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            switch (getRepeatMode()) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position given in onCreateContextMenu. An id of -1 marks an
        // entry not added there, and it goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Setting a sound needs write settings access first and storage permission second.
            // When both are already granted, checkStoragePermission runs the action at once;
            // otherwise the request and index are parked until the grant comes back.
            case GROUP_MENU_RINGTONE: {
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        checkStoragePermission(SET_RINGTONE_REQUEST, index);
                    } else {
                        setWriteSettingsPermission(SET_RINGTONE_REQUEST, index);
                    }
                }
                break;
            }
            case GROUP_MENU_NOTIFICATION_SOUND: {
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        checkStoragePermission(SET_NOTIFICATION_REQUEST, index);
                    } else {
                        setWriteSettingsPermission(SET_NOTIFICATION_REQUEST, index);
                    }
                }
                break;
            }
            case GROUP_MENU_ALARM_SOUND: {
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        checkStoragePermission(SET_ALARM_REQUEST, index);
                    } else {
                        setWriteSettingsPermission(SET_ALARM_REQUEST, index);
                    }
                }
                break;
            }
            case GROUP_MENU_SHARE: {
                // Sharing a track uses getItemDescription and falls back to the app name when that
                // is empty. A missing item or playlist shows a toast and starts nothing.
                if (showShareMenu) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = getItemDescription(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            case GROUP_MENU_TRACK_INFO: {
                // Track info stores the item and shows the progress dialog. onPrepareDialog for
                // dialog 3 then starts the fetch for gettingTrackInfo.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Both play groups go through playTrack, the same way a plain row click does.
            case GROUP_MENU_PLAY:
            case GROUP_MENU_PLAY_TRACK: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Only remote items that are not live streams can be downloaded. The
            // PendingIntent plays the track once the download finishes.
            case GROUP_MENU_PLAY_AND_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Two fresh request codes from IdGenerator keep the play and load
                        // PendingIntents apart from earlier ones. PendingIntents whose intents
                        // differ only in extras are otherwise matched and shared by request code.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent carries the index, the player type, the playlist id, the
                        // manager prefix and a non-empty title, plus a PendingIntent that reloads
                        // the saved playlist file.
                        Intent target = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.audio.action.PLAY", null,
                                this, AudioService.class);
                        target.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TRACK_INDEX", index);
                        target.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            target.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        target.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYLIST_MANAGER_PREFIX", Audio299884_PlaylistManager.getActionPrefix());
                        if (title != null) {
                            if (!title.isEmpty()) {
                                target.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TITLE", title);
                            }
                        }

                        Intent loadIntent = Audio299884_PlaylistManager.createLoadIntent(this, "Audio299884_playlist.json");
                        target.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent pending = PendingIntent.getService(this, requestCode, target, 0);
                        // A null PendingIntent ends the action with a toast before any download is
                        // queued.
                        if (pending == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        // With the cache service bound, the download is queued on it directly.
                        // Otherwise the same request goes out as a DOWNLOAD intent with autoplay
                        // set and the play PendingIntent attached.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri, false, true, pending);
                        } else {
                            Intent intent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.AUTOPLAY", true);
                            intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.AUTOPLAY_INTENT", pending);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            // A plain download has the same eligibility test and the same intent fallback, but
            // autoplay is off and no PendingIntent is attached.
            case GROUP_MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancelling a download needs the bound cache service; this action has no intent
            // fallback.
            case GROUP_MENU_DELETE_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Deleting a cached file goes to the bound service, or to a DELETE intent when the
            // service is not bound.
            case GROUP_MENU_DELETE_DOWNLOADED_FILE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Resetting to new clears the item's saved progress. When the service holds this
            // playlist and the item is current, playback also seeks to 0 and autostart is turned
            // off. Otherwise only the cache progress is reset. The list redraws when either path
            // ran.
            case GROUP_MENU_RESET_TO_NEW: {
                boolean updateRequired = false;

                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        }
                        updateRequired = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        updateRequired = true;
                    }
                    if (updateRequired) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Pause acts only when the chosen item is the current item of the playlist the service
            // holds; for any other item it does nothing.
            case GROUP_MENU_PAUSE_TRACK: {
                if (audioService != null) {
                    boolean wouldBeCurrent = playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (wouldBeCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // Stop has the same current-item condition as pause and sends the service's stop
            // action.
            case GROUP_MENU_STOP_TRACK: {
                if (audioService != null) {
                    boolean wouldBeCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (wouldBeCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            default: {
                // Unknown groups go to the base class. Every handled group returns true below,
                // even when its conditions left it doing nothing.
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Nothing is added without a playlist or for an invalid position. Every entry uses its
        // group id to name the action and the position as its item id, which onContextItemSelected
        // reads back.
        if (!(playlist != null && playlist.isValidIndex(position))) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only when hasPhoneService is true.
        if (showRingtoneMenu && hasPhoneService()) {
            menu.add(GROUP_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (showNotificationMenu) {
            menu.add(GROUP_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmMenu) {
            menu.add(GROUP_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareMenu) {
            menu.add(GROUP_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // When the base class reports a delayed ad load, the content ad is loaded into its layout
        // again.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll position and then uses up
     * any pending autoplay request once the service is known.
     */
    private void setupAdapter() {
        if (!(recyclerView != null)) {
            return;
        }

        // The first call creates the adapter with this activity as its click, item and context
        // menu listener. Later calls swap the new playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio299884));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The first visible row saved by savePositionState is restored, with 0 as the default.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // An autoplay request starts a track only when the service is stopped, or is paused
            // on a different playlist. It is cleared either way, so it applies once.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * The playlist travels through the manager's static holder, not the intent, so
     * setCurrentPlaylist runs before the save service is started. Only the file name is sent as an
     * extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio299884.PlaylistManager.action.SAVE", null,
                this, Audio299884_PlaylistManager.class);

        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME", "Audio299884_playlist.json");
        Audio299884_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON file, passing maxAgeMillis as the maximum age.
     * onCreate passes 0 while track info is pending or one day otherwise, and onRestart passes one
     * day.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio299884.PlaylistManager.action.LOAD", null,
                this, Audio299884_PlaylistManager.class);
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME", "Audio299884_playlist.json");
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio299884.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio299884_PlaylistManager.class);

        // The skeleton playlist has the same path, modes and id as the one built in onCreate, and
        // is placed in the static holder before the service starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio299884/playlist_779370_245788_299884";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio299884_PlaylistManager.setCurrentPlaylist(expander.build());

        // The resource array ids let the manager fill the skeleton playlist. SAVE_AFTER_EXPANDING
        // asks it to write the result to the same JSON file that load and save use.
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio299884_track_files);
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio299884_track_titles);
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio299884_track_descriptions);
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio299884_track_types);

        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME", "Audio299884_playlist.json");
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The progress starts now and stops on the EXPANDED broadcast or on an ERROR_EXPANDING
        // status.
        startRefreshProgress();
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from the
     * getPreferences file that savePositionState writes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved mode name is read with OFF as its default and converted with valueOf. The
     * fallbacks below run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * The same lookup for the shuffle mode, under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state name and current index. commit writes synchronously, so the values
     * are stored before onPause returns.
     */
    private void savePositionState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the list's playlist, shuffling it for SHUFFLE. The service's playlist is
     * reshuffled only when hasSameOrder reports an order different from the list's, or when the
     * list has no playlist. The icon, the saved preference and the optional toast follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!audioServicePlaylist.hasSameOrder(playlist)) {
                        audioServicePlaylist.shuffle();
                    }
                } else {
                    audioServicePlaylist.shuffle();
                }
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

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sends the repeat mode to the service and to the list's playlist, then updates the icon and
     * the REPEAT_MODE preference. A null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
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

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * One Toast is created on first use and reused afterwards, so a new message replaces the
     * current text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE tints the indicator with accentColor. SEQUENTIAL resets the drawable and tints it
     * with tintColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE: {
                    color = accentColor;
                    break;
                }
                case SEQUENTIAL: {
                    color = tintColor;
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }
                default: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable, while ALL_TRACKS and OFF show the plain repeat
     * drawable. The filter applied last is the mode's color: accentColor for the two active modes,
     * tintColor for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (repeatMode) {
                case ONE_TRACK: {
                    color = accentColor;
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                }
                case ALL_TRACKS: {
                    color = accentColor;
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                }
                case OFF: {
                    color = tintColor;
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }
                default: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * With -1, the accent is the toolbar theme's primary text color, provided the theme attribute
     * resolves; otherwise the given color is used. tintColor starts equal to the accent and
     * becomes the theme's secondary text color derived from it. Both colors are then applied to
     * every transport control.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            accentColor = color;
        }

        tintColor = accentColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * The positive and negative buttons share one listener, which tells them apart by its which
     * argument. Cancelling goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button shows and the play button hides only when the argument is true and the
     * service holds this playlist. In every other case play shows and pause hides.
     */
    private void updatePlayPauseButtons(boolean backgroundRefresh) {
        boolean currentPlaylistIsPlaying = backgroundRefresh && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaylistIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaylistIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null value or one equal to lastBad7Html, and true otherwise. While
     * lastBad7Html is null, every non-null value counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && (!html.equals(lastBad7Html));
    }

    /**
     * Checks whether a file exists at the path the cache service gives for the name. Returns false
     * without a bound cache service or with a null or empty name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    // Builds the share text for a track: title, optional details in parentheses and, for remote tracks, the URI
    private String getItemDescription(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are joined by commas inside parentheses after the title. For example,
                // title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". With
                // no details, the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Remote items get their URI appended after a space.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title, the item's URI is used alone when it is non-empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is wrapped in listening_to, unless text stays empty because there is no
        // title and no URI.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Parks the request, then asks whether to open the system write settings page for this
     * package. The result comes back to onActivityResult under WRITE_SETTINGS_PERMISSION_REQUEST.
     * Declining or cancelling clears the parked request.
     */
    private void setWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        final DialogInterface.OnClickListener settingsListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(message, settingsListener, cancelListener);
    }

    /**
     * Before API 23 (M) no runtime grant exists for this, so the answer is true. From M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Parks the request first so the rationale dialog and onRequestPermissionsResult can finish it
     * later. Without WRITE_EXTERNAL_STORAGE, it either shows a rationale dialog when the system
     * suggests one or requests the permission directly under requestCode. With the permission, it
     * runs the sound action now and clears the parked request.
     */
    private void checkStoragePermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);

                final DialogInterface.OnClickListener settingsListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The rationale path requests the permission under
                                // pendingRequestCode, which was set from requestCode on entry.
                                ActivityCompat.requestPermissions(Audio299884.this, new String[]{
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(message, settingsListener, cancelListener);
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{
                    "android.permission.WRITE_EXTERNAL_STORAGE"
            }, requestCode);
            return;
        }

        // Codes other than the three sound requests do nothing.
        switch (pendingRequestCode) {
            case SET_RINGTONE_REQUEST: {
                setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case SET_NOTIFICATION_REQUEST: {
                setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case SET_ALARM_REQUEST: {
                setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
            }
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code names the sound type. The action runs only when the first result is
        // granted, and it uses pendingItemIndex. The parked state is cleared whatever the outcome,
        // even for codes passed to the base class.
        switch (requestCode) {
            case SET_RINGTONE_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Returns true when the device reports a phone type other than NONE, or when no
     * TelephonyManager is returned. Only a manager reporting PHONE_TYPE_NONE gives false.
     */
    private boolean hasPhoneService() {
        boolean hasService = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            hasService = true;
        } else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasService = true;
        }

        return hasService;
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameResId;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameResId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return getString(nameResId);
    }

    /**
     * Requires mounted external storage, a playlist and a valid index. Live streams are refused
     * with a toast, and so are ringtones on devices without phone service. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setItemAsSound(int index, int soundType) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The binder is a LocalBinder that holds a reference to the service, so the service object is
     * used directly.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed before the playlist adoption below. A service paused on this
            // playlist starts the time blinker.
            refreshPlaybackUi();

            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service already holds a non-empty playlist with this one's id, the list
            // adopts the service's instance, so current index and states are shared with what is
            // playing. If the service holds nothing, it is given the list's playlist instead.
            if (playlist != null && audioService != null) {
                Playlist expanded = audioService.getPlaylist();
                if (expanded != null && expanded.size() != 0) {
                    if (playlist.isSamePlaylist(expanded)) {
                        playlist = expanded;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(expanded);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // As in setupAdapter, the requested track plays only when the service is stopped,
                // or paused on a different playlist.
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The icons are updated from the saved modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is reset; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // On connection, the cache service is given fixed file names through setCurrentFile
            // and loadCacheFile.
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFile("Audio299884_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnection = null;
        }
    };

    /**
     * Selects the index in the list's playlist, then fetches the item through the adapter; with no
     * item or no service nothing starts. The service gets the playlist and a PLAY intent for the
     * index. If the service is not bound, the same intent is used to bind it again; otherwise the
     * controls refresh.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TRACK_INDEX", index);
                startService(intent);

                // titleView is dropped so the next title update looks the view up again.
                titleView = null;

                if (!serviceBound) {
                    serviceBinding = true;

                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    // Hands a freshly loaded or expanded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Carrying the current track over only matters when the service's playlist differs
                // from the list's and still has the new one's id. A service playing some other
                // playlist keeps it, and the method returns without touching the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only when its item matches the service's
                    // current item under AudioItem.areSame. Otherwise the current item is searched
                    // in the new playlist, first as an item and then by URI. A result of -1 leaves
                    // the new playlist's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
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
                // The new playlist takes the service's playback state, so the rows show that state
                // right away.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @SuppressWarnings("UnnecessaryReturnStatement")
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED adopt the playlist from the manager's static holder. NOT_LOADED
            // falls back to an expansion. SAVED does nothing, and ERROR stops the progress only
            // for ERROR_EXPANDING.
            String action = intent.getAction();

            if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio299884.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // updateService is decided before playlist is replaced. It stays true only when
                // the service exists and holds either no playlist or one that passes
                // isSamePlaylist with the current list.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist expanded = Audio299884_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    // The saved preference modes overwrite the delivered playlist's own repeat and
                    // shuffle modes.
                    playlist = expanded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // After a load, the playlist is saved back through the manager. After an
                    // expansion it is not, because the expansion request already carries
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio299884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load leads to an expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio299884.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist expanded = Audio299884_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                }
                // The progress stops even when no playlist was delivered.
                stopRefreshProgress();
            } else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio299884.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio299884.PlaylistManager.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.STATUS");
                if (name != null) {
                    // valueOf throws for a status name the enum does not have.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                    }
                }

            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone results are received, and neither changes the UI.
            String action = intent.getAction();

            if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so playback of a
            // different playlist does not drive these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.STATE");
                intent.getIntExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Stopped resets the progress to 0:00, shows play, stops blinking, and blanks
                    // the title unless it already shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Preparing shows the now-playing text and the pause button and resets the
                    // progress to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // Paused shows play and starts blinking the time.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    // Playing runs a full refresh, which also posts the position updater.
                    case Playing: {
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;
                    }
                }

                // The list redraws after every state change, so the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.POSITION_CHANGED".equals(action)) {
                // A position update applies only once the seek bar has been looked up. The value
                // sets the progress and, formatted, the time text.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A non-empty text is blanked when the
                // service is stopped and the status line shows something other than no_track.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                } else {
                    title = getString(R.string.no_track);
                }

                setTrackTitle(title);
            } else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.ERROR".equals(action)) {
                String title = intent.getStringExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.ERROR_MESSAGE");

                // An error replaces the title with its message when one is given.
                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so it can still be saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The view is looked up once and cached, and the blinker shares the cached reference.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Stops the blinker and makes the time visible again, so it is not left hidden halfway through
     * a blink. Does nothing before the time view has been looked up.
     */
    void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This is true whenever the service holds a playlist with this list's id, whatever the
     * playback state. Paused and stopped count too, so callers that need real playback check the
     * state themselves.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reschedules itself through the seek bar every 1000 ms while the service is playing, and
     * stops once playback stops or the seek bar is gone. A position of -1 shows 0:00.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeText = TimeFormatter.format(position);
                        setCurrentTimeText(timeText);
                    } else {
                        seekBar.setProgress(position);
                        String timeText = "0:00";
                        setCurrentTimeText(timeText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Rebuilds the controls from the service. While the service holds this playlist, the seek bar
     * is enabled and set to the duration and position, and the title is replaced only when none is
     * shown or it shows no_track. Otherwise everything resets to 0:00 and no_track, and the list
     * redraws.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeText = TimeFormatter.format(position);
                        setCurrentTimeText(timeText);
                    } else {
                        seekBar.setProgress(0);
                        String timeText = "0:00";
                        setCurrentTimeText(timeText);
                    }

                    int duration = audioService.getDuration();
                    String timeText;
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service holds this playlist. The time
                // text follows the thumb whenever a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }

                                String timeText = TimeFormatter.format(progress);
                                setCurrentTimeText(timeText);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow isPlaying, and updatePlayPauseButtons checks again that the
                // service holds this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                String timeText = "0:00";
                setCurrentTimeText(timeText);
                timeText = "0:00";
                setTotalTimeText(timeText);

                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio299884_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the event name from the activity type: "Audio" is lowercased and suffixed, giving
     * "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase();
        eventName = eventName + "_event";

        return eventName;
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts the progress later.
     */
    private void startRefreshProgress() {
        boolean delayedAdd = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            delayedAdd = false;
        }

        startProgressWhenReady = delayedAdd;
    }

    /**
     * Collapses the action view if it exists and drops any deferred start.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    // Brings the download cache states of the playlist's tracks in line with the files on disk and the player
    final class MetadataCacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads. It must be set before execute,
         * because doInBackground dereferences it at once.
         */
        Audio299884 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Records whether any cache entry changed, so that onPostExecute redraws the list only
            // when needed.
            boolean gotSomething = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                // The result of isCacheEnabled decides whether downloaded entries with existing
                // files are kept. The auto-download setting decides whether queued entries start
                // downloading.
                boolean cacheAutoRemove = CacheSettings.isCacheEnabled();
                boolean cacheAutoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean autoServicePlaylistMatch = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                    // When the service holds a different playlist, the items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem autoServiceCurrentAudioItem = autoServicePlaylistMatch
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    // Both loops also end early once the task is cancelled.
                    for (int autoIndex = 0, autoCount = owner.playlist.size(); autoIndex < autoCount && !isCancelled(); ++autoIndex) {
                        AudioItem audioItem = owner.playlist.getItem(autoIndex);

                        if (audioItem != null) {
                            String currentUrl = audioItem.uri;

                            boolean autoIsPlaying = audioItem.matches(autoServiceCurrentAudioItem);

                            if (owner.audioCacheService.isItemAvailable(currentUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(currentUrl);

                                // A downloaded entry stays untouched only when caching is on and
                                // its file is on disk. Otherwise it is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!(cacheAutoRemove && owner.isCachedFilePresent(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemDownloaded(currentUrl, false);
                                        gotSomething = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAutoRemove && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemDownloaded(currentUrl, true);
                                    } else {
                                        owner.audioCacheService.setItemState(currentUrl, CacheItem.CacheState.NONE);
                                    }
                                    gotSomething = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded only when auto-download is on, and
                                // only for remote items that are not live streams.
                                if (cacheAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!autoServicePlaylistMatch || !autoIsPlaying)) {
                                    owner.audioCacheService.setItemState(currentUrl, CacheItem.CacheState.STOPPED);
                                    gotSomething = true;
                                }
                            }

                            // The current item's state is taken from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other service
                            // state it is skipped without a change.
                            if (autoServicePlaylistMatch && autoIsPlaying) {
                                CacheItem.CacheState cacheState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setItemState(currentUrl, cacheState);
                                gotSomething = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags and states are
                    // reconciled; no play states are set.
                    for (int autoIndex = 0, autoCount = owner.playlist.size(); autoIndex < autoCount && !isCancelled(); ++autoIndex) {
                        AudioItem audioItem = owner.playlist.getItem(autoIndex);

                        if (audioItem != null) {
                            String currentUrl = audioItem.uri;

                            if (owner.audioCacheService.isItemAvailable(currentUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(currentUrl);

                                if (cacheItem.downloaded) {
                                    if (cacheAutoRemove && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemDownloaded(currentUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAutoRemove && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemDownloaded(currentUrl, true);
                                    } else {
                                        owner.audioCacheService.setItemState(currentUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                gotSomething = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(gotSomething);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. The list redraws only when the task was not cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(Object param) {
            Boolean boolResult = (Boolean) param;
            if (!isCancelled() && boolResult.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter recyclerAdapter = owner.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
