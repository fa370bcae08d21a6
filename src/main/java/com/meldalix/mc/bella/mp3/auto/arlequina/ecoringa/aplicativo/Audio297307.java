/*
 * Lists a playlist of audio tracks and controls their playback through a bound AudioService, while
 * a bound AudioCacheService tracks and downloads cached copies of remote tracks. The list is built
 * directly from resource arrays or is loaded, expanded and saved through
 * Audio297307_PlaylistManager. That manager's results arrive as local broadcasts in
 * PlaylistManagerReceiver and replace the playlist field. onStart binds both services and
 * registers three receivers, and onStop saves the list, unbinds and unregisters them, so the two
 * calls must stay paired. Buttons and menus send action intents to the player service, whose state
 * broadcasts return through AudioServiceReceiver to update the seek bar, time labels, title and
 * play/pause buttons. Context menu entries set a track as ringtone, notification or alarm sound
 * after permission checks, share it, show its info in dialogs 2 and 3, or drive the download
 * cache.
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
 * Activity for playing audio
 * 
 * This activity displays the list of audio files, allows the user to start
 * playing an audio file from the list, and displays information about the
 * current audio and allows controlling audio playback.
 * Loading and expanding the playlist is handled by the Audio297307_PlaylistManager class.
 * Playing audio is handled by the AudioService class.
 * Downloading and caching audio is handled by the AudioCacheService class.
 */

public class Audio297307 extends
        AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this activity shares it; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstRun = true;
    /**
     * Last real swatch color passed to onToolbarSwatchReady, which also paints it as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    // Application's identity will be used for telling others about the app
    int appIdentity = -1;
    // The operation waiting for a permission
    private int pendingRequestCode = -1;
    // The track waiting for a permission
    private int pendingPermissionTrack = -1;
    // Color for the player controls and texts
    private int primaryColor = -536870913;
    // Color for the shuffle and repeat indicators
    private int accentColor = -536870913;
    /**
     * The list shown by the RecyclerView and handed to the service. It is replaced as a whole when
     * the playlist manager reports a load or an expansion. onServiceConnected also replaces it
     * with the service's own instance when both describe the same list. It stays null until the
     * first list is built or loaded, so every use checks for null.
     */
    private Playlist playlist;
    /**
     * Obtained in onCreate; every receiver registered in onStart and unregistered in onStop goes
     * through it, so only broadcasts sent inside this process arrive.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when it is null,
     * and onStop unregisters and clears it, which keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    // Whether the service is bound
    private boolean serviceBound = false;
    // Signals whether we have requested service binding if a
    // binding request is pending
    private boolean serviceBindRequested = false;
    /**
     * Cancelled and cleared in onStop so no background sync outlives the visible screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set when cacheConnection reports the cache service as connected, cleared on disconnection or
     * in onStop; onStop also checks it before unbinding.
     */
    private boolean cacheBound;
    // Signals whether the cache service binding has been requested
    private boolean cacheBindRequested = false;
    private CacheConnection pendingDialogTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the resource arrays describe a list that needs expanding. It decides whether
     * onStop saves the list and whether onRestart reloads it, and it is kept in the saved instance
     * state across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played as soon as the playlist and the player service are both
     * available; the flag is then cleared.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Refresh action found in onCreateOptionsMenu, or null before the menu exists or after the
     * refresh item was removed; the refresh animation is shown only through this item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh animation should start once refreshMenuItem exists;
     * onCreateOptionsMenu checks it and starts the animation then.
     */
    private boolean refreshInProgress;
    /**
     * Whether the refresh item stays in the options menu; it is set for expandable lists and kept
     * across recreation.
     */
    private boolean refreshNeeded;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Text last passed to setTrackTitle. It is compared with the no_track string to decide whether
     * a title may be replaced, and it is saved so onCreate can show it again after recreation.
     */
    private String statusText;
    /**
     * Looked up again in refreshPlaybackUi and in the Stopped branch of AudioServiceReceiver, and
     * cleared in onStop, so a stale view is not kept across stops.
     */
    private SeekBar seekBar;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index from the starting intent's AutoPlayTrack extra, or -1 for no request.
     * onServiceConnected or refreshPlaylistAdapter serves it, whichever first sees both the
     * playlist and the service, and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    // This code controls music playback by communicating with the AudioService
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs once a bindService from onStart or playTrackAt succeeds. It takes the service from
        // the binder's reference and redraws the controls, then reconciles the two lists. If the
        // service already holds the same list, the activity adopts the service's object so both
        // share it. If the service has none or an empty one, the activity's list is handed over. A
        // queued auto-play request is then served and cleared.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;

            // Redrawn before the lists are reconciled, so the controls reflect the service even
            // while playlist is still null.
            refreshPlaybackUi();

            // A service paused on this same list makes the time label blink, matching the Paused
            // branch of AudioServiceReceiver.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinkingLabel();
            }

            if (playlist != null && audioService != null) {
                // Make sure the service and this activity use the same playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Replace activity's playlist by service's playlist
                        playlist = servicePlaylist;
                        // The start offset and auto start are reset so that adopting the list does
                        // not by itself start or resume playback.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            // The adapter is pointed at the adopted object too; otherwise the rows
                            // would keep reading the activity's former list object.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // No playlist or empty playlist - fill with our own tracks
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // Example: AutoPlayTrack 3 with the service stopped plays track 3. With the
                // service paused on this same list the pause is left alone, yet the request is
                // still cleared.
                if (autoPlayTrack >= 0) {
                    // Auto-play requested
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Paused on another list counts as free to take over, paused on this list does
                    // not.
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrackAt(autoPlayTrack);
                    }
                    // Clear request so we do not try to auto-play again
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Without a specific track, a pending auto-play starts track 0 whatever the
                    // service's state is, unlike the checked path above.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The shuffle and repeat icons are refreshed even when no playlist is loaded, because
            // they come from the stored preferences.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Contents of the track info dialog (id 2). showTrackInfo or the info callbacks fill them, and
     * they are kept in the saved instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description; onSaveInstanceState reads it from the view and
     * onPrepareDialog reapplies it.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog is closed with OK or cancelled; saved so a
     * recreated activity knows the dialog was up.
     */
    boolean trackInfoShowing;
    private View trackInfoView;
    /**
     * Background info task started for dialog 3; it is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    ItemTask pendingTask;
    /**
     * Track whose info is being fetched. It is saved across recreation, and when restored it makes
     * onCreate treat track info as pending.
     */
    AudioItem pendingTrackItem;
    /**
     * Uri compared by hasNewHtml; volatile so a write from any thread is seen by the next read.
     */
    volatile String lastHtml;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one already
     * shown instead of queuing another.
     */
    private Toast toast = null;

    // This code controls cached file downloads by communicating with
    // the AudioCacheService.
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Called once the bind in onStart succeeds. The service is set to its current file and
        // loads this screen's cache file before this screen makes any cache calls through the
        // reference.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCacheFile("Audio297307_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingDialogTask = null;
        }
    };
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Blinks the current time while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {

        // Each run flips the current time label between visible and invisible using blinkVisible.
        // It does nothing while the label has not been looked up.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Visibility the next blink applies; it toggles after each run.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, on the main thread, so posted runnables run there; dialog work
     * from the info tasks is moved onto it.
     */
    private final Handler handler = new Handler();
    /**
     * Copies the service position into the seek bar and time label, then reposts itself after 1000
     * ms while the service is playing. Once playback is not playing it stops rescheduling, and
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 means the service has none, so the label shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Flags for the context menu entries; each is checked both when the menu is built and when an
     * entry is chosen.
     */
    private boolean alarmMenuEnabled = true;
    private boolean notificationMenuEnabled = true;

    // Display rotation at creation time
    private int lastRotation = -1;
    private boolean ringtoneMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Keeps the share item in the options menu as an always-shown action; when false the item is
     * removed.
     */
    private boolean shareActionEnabled = true;

    /**
     * Lowercases Audio and appends _event, giving audio_event.
     */
    private static String getEventName() {
        String name = "Audio";
        return name.toLowerCase() + "_event";
    }

    /**
     * Example: title "Song", artist "A", no album and year "2001" give "Song (A, 2001)". For
     * remote items the uri follows after a space. An empty title falls back to the uri, and a
     * non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String builtNowPlayingText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                // Add possible additional artist, album etc.
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                // Only parts that are present are joined, so no empty slots appear: artist A with
                // year 2001 gives (A, 2001), album B alone gives (B).
                if (hasArtist || hasAlbum || hasYear) {
                    String details = itemTitle + " (";
                    if (hasArtist) {
                        details += itemArtist;
                        if (hasAlbum) {
                            details += ", " + itemAlbum;
                        }
                        if (hasYear) {
                            details += ", " + itemYear;
                        }
                    } else if (hasAlbum) {
                        details += itemAlbum;
                        if (hasYear) {
                            details += ", " + itemYear;
                        }
                    } else if (hasYear) {
                        details += itemYear;
                    }
                    itemTitle = details + ")";
                }
                // The title is never empty here, so a remote item gets the title, one space, then
                // the uri.
                if (item.isRemote()) {
                    builtNowPlayingText = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
                } else {
                    builtNowPlayingText = itemTitle;
                }
            } else {
                // Empty title - use uri for now playing text
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    builtNowPlayingText = item.uri;
                }
            }
        }
        // An empty result is returned unwrapped so callers can detect it and fall back to the app
        // name, as both share paths do.
        return builtNowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, builtNowPlayingText);
    }

    /**
     * Starts a set-as action once write-settings permission is settled. requestCode 1, 2 or 3
     * selects ringtone, notification or alarm sound. The code and track are stored first so the
     * dialog buttons, onRequestPermissionsResult and onActivityResult can finish or cancel the
     * same operation. With storage permission it acts at once. Otherwise it asks for the
     * permission, first through a rationale dialog when the system says one should be shown.
     */
    private void checkPermissionAndSetAs(int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user before requesting the permission again.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and Cancel share this listener, so which decides: OK asks the system
                        // for the permission with the stored code, and anything else clears the
                        // pending operation.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio297307.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Operation cancelled, the permission didn't change
                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                            }
                            break;
                            default: {
                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                    }
                };
                // Back or a touch outside the dialog ends here instead of in the click listener,
                // and it must clear the pending operation too.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Operation cancelled, the permission didn't change
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {

            // Already has permission
            int type;
            // Example: code 2 for track 5 sets track 5 as the notification sound. An unknown code
            // does nothing, but the pending state is still reset below.
            switch (requestCode) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtoneOrSound(track, type);
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtoneOrSound(track, type);
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setAsRingtoneOrSound(track, type);
                    break;
                default:
                    break;
            }
            // Reset the operation (type) and track
            pendingRequestCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Start loading the playlist through the PlaylistManager service.
     * @param maxExpansionAgeMilliseconds the maximum age of a saved playlist
     *        that may be loaded instead of expanding a new one.
     */
    private void startPlaylistManagerLoad(long maxExpansionAgeMilliseconds) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
        // PlaylistManagerReceiver starts an expansion for the latter.
        Intent intent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297307.PlaylistManager.action.LOAD", null, this,
                Audio297307_PlaylistManager.class);
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME",
                "Audio297307_playlist.json");
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxExpansionAgeMilliseconds);
        startService(intent);
    }

    /**
     * Called when fetching track info ends, or with empty metadata for a stream whose uri was
     * already seen. It clears the pending task at once and posts the rest to the handler so it
     * runs on the main thread. There the progress dialog 3 is removed, the info fields are filled
     * and dialog 2 is shown; onPrepareDialog then reads the fields.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // Removing dialog 3 means a later info request creates a fresh progress
                    // dialog.
                    removeDialog(3);
                    // The comparison with StreamMetadata.empty() is by reference, so only that
                    // shared empty instance skips the stream lines.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        // Example: item title Radio and song title Tune give Radio, two line
                        // separators, then Tune; an empty song title leaves just Radio.
                        String newLine = System.getProperty("line.separator");
                        // Combine item title and stream description
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? item.title + newLine + newLine + metadata.getSongTitle()
                                : item.title;
                        // Six lines built from string resources: online or offline from
                        // streamStatus, then current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        String metadataLines = getString((metadata.streamStatus != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline))
                                + newLine
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = metadataLines;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared for this path, so onPrepareDialog hides
                    // their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info starts at the top of the description; only a restored dialog reuses
                    // an old scroll offset.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle icon. SHUFFLE uses primaryColor to show it is active. SEQUENTIAL and any
     * other mode set the plain shuffle drawable in accentColor. A layout without the indicator is
     * skipped.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        Context context = this;
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(context.getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(context.getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list. It then updates the
     * icon, stores the mode name under PLAYLIST_MODE and shows the optional toast. The stored name
     * is what getShuffleMode reads back, so the store must keep using name().
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Set shuffle mode at activity's playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Set shuffle mode at playback service playlist
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service list may be the same object as the activity's list after onServiceConnected
        // adopted it.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only when its order differs from the activity's list,
            // so a shared or identical list is not shuffled a second time. Without an activity
            // list it is always reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes before returning, and getShuffleMode reads the value back through
                // the same preferences.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the repeat drawable in accentColor. ONE_TRACK switches to the repeat-one drawable
     * and ALL_TRACKS keeps the repeat drawable, both in primaryColor to show that repeating is on.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        Context context = this;
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(context.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(context.getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(context.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(
                            this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(context.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and the activity's list, updates the icon, stores the name
     * under REPEAT_MODE for getRepeatMode and shows the optional toast. Unlike shuffle, the
     * service gets the mode through its own setter rather than through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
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
     * OK and Cancel share one listener, which tells them apart by its which argument;
     * cancelListener covers a dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * When both buttons exist exactly one is visible. Pause shows only when isPlaying is true and
     * the service plays this screen's list, so playback of another list still shows play here.
     * Buttons are looked up lazily in case the fields are still empty.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();
        // When playing the active playlist, show pause button, otherwise,
        // show play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the cache service is connected, the name is non-empty and a file exists at the
     * path the service derives from it. Null or empty input, or no service, gives false.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    // Brings the service's playlist state over to the given playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service list differs from the activity's list but describes the same
                // list as newPlaylist, the current track is carried over. The service's own index
                // is used if it still points at the service's current item; otherwise the item is
                // searched in newPlaylist, first as an equal item, then by uri. A service list of
                // another list returns without handing anything over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int current = servicePlaylist.getCurrentIndex();
                    if (current == -1 || !AudioItem.areSame(servicePlaylist.getItem(current),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            current = newPlaylist.indexOf(currentItem);
                            if (current == -1) {
                                current = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves newPlaylist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                // The playback state is copied whenever the service has a list, so the new list
                // reports the service's state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service has no list at all, which simply installs newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses when it opens the system
        // settings page.
        if (requestCode == 50) {
            // Returns from write permission Settings activity
            if (canWriteSettings()) {
                // We have the permission. Restart the original operation.
                if (pendingRequestCode != -1 && pendingPermissionTrack != -1) {
                    // Both stored values must have survived; checkPermissionAndSetAs then
                    // continues with the storage permission step.
                    checkPermissionAndSetAs(pendingRequestCode, pendingPermissionTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, result, data);
    }

    /**
     * True only when the service and the activity's list both exist and the service holds the same
     * list. Most UI updates are gated on it so another list's playback does not drive these
     * controls.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * True when uri differs from lastHtml; a null uri gives false. Example: with lastHtml null,
     * any non-null uri gives true.
     */
    private boolean hasNewHtml(String uri) {
        if (uri != null) {
            return !uri.equals(lastHtml);
        }
        return false;
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
     * returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the operation and track, then asks in a dialog before sending the user to the system
     * page that manages this app's permission to change system settings. The page is opened with
     * startActivityForResult code 50, and onActivityResult resumes through checkPermissionAndSetAs
     * when the permission was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingPermissionTrack = track;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Call permission settings
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri opens the settings page for this app alone.
                        intent.setData(Uri.parse("package:com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo"));
                        // This will call onActivityResult to continue the operation
                        startActivityForResult(intent, 50);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // Clear operation details
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                    break;
                    default: {
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Clear operation details
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Treats the device as a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a
     * missing manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null or empty text shows nothing; the Toast is created on first use.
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
     * Looks the view up on first use and ignores the text when the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * swatchColor -1 means no swatch, so primaryColor comes from the toolbar theme's primary text
     * color when that theme attribute resolves. accentColor is the theme's secondary text color,
     * computed with primaryColor passed in, or equals primaryColor when no theme is found. Play,
     * pause, prev, next, title and time labels take primaryColor; the shuffle and repeat
     * indicators take accentColor.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResourceId));
            }
        } else {
            primaryColor = swatchColor;
        }
        accentColor = primaryColor;
        int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResourceId), primaryColor);
        }
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(primaryColor);
        }
        label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(primaryColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        label = (TextView) findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(primaryColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid track, not a live
     * stream, and telephony for ringtones. Each failure shows a long toast and stops. Otherwise
     * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
     * type. operation must be TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, because
     * getRingtoneTypeName throws for any other value on the failure paths.
     */
    private void setAsRingtoneOrSound(int track, int operation) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(operation)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && operation == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtone with no telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    serviceIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.RINGTONE_TYPE",
                            operation);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Show message about setting failed / not possible
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(operation)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and ignores the text when the layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Marks trackIndex current in the activity's list, hands the list to the service and starts
     * the service's play action with TRACK_INDEX. The item comes from the adapter, so nothing is
     * sent when the adapter has no such row or the service is not connected. Without a binding it
     * binds with the same intent and onServiceConnected redraws; otherwise the UI is redrawn at
     * once.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio297307.this,
                    audioService.getClass());
            intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TRACK_INDEX", trackIndex);
            // Start playing through service
            startService(intent);
            // Cleared so refreshPlaybackUi takes the new track's now playing text from the service
            // instead of keeping the old title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int operation) {
        int stringResource;
        switch (operation) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + operation);
        }
        return getString(stringResource);
    }

    /**
     * statusText is updated even when the view cannot be found, so later checks and the saved
     * state still see the text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds an expander for this screen's asset path with the stored shuffle and repeat modes and
     * hands it to the manager as its current list. It then starts the EXPAND action with the
     * files, titles, descriptions and types arrays, and asks the manager to save afterwards. A
     * PLAYLIST_EXPANDED broadcast, or an ERROR with status ERROR_EXPANDING, stops the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297307.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio297307_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio297307.this);
        expander.path = "Audio297307/playlist_779370_245788_297307";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio297307_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio297307_track_files);
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio297307_track_titles);
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio297307_track_descriptions);
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio297307_track_types);
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME",
                "Audio297307_playlist.json");
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        // Start processing expansion through the PlaylistManager service.
        startService(intent);
        // Restart progress animation
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and later swaps in the current list. It restores the
     * scroll position saved by savePlaybackState, then serves any auto-play request. Before
     * onCreate has set up the RecyclerView it does nothing.
     */
    void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // Update adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio297307.this, Audio297307.this, Audio297307.this, playlist,
                    R.layout.audio_list_row_audio297307));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Read from this activity's own preferences, not the shared getPrefs file; listIndex
            // defaults to the top row.
            int firstVisibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on another list. A
            // paused track from this same list is left paused. The request is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                // Clear request so we do not try to auto-play again
                autoPlayTrack = -1;
            } else {
                // Nothing requested: return before the reset below.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Retrieve playlist shared preferences
     * 
     * @return the playlist preferences
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE and defaults to OFF when nothing is stored. valueOf throws
     * IllegalArgumentException for a name that is not a constant, so the stored text must be a
     * RepeatMode name as setRepeatMode writes it.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE and defaults to SEQUENTIAL when nothing is stored. valueOf throws
     * IllegalArgumentException for a name that is not a constant, so the stored text must be a
     * ShuffleMode name as setPlaylistMode writes it.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Records the first fully visible row (NO_POSITION counts as 0) with the list's playback state
     * and current index in this activity's private preferences. Called from onPause and before a
     * manual refresh; refreshPlaylistAdapter reads listIndex back. Nothing is saved before the
     * layout manager exists.
     */
    void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    // Save playing status and current track.
                    if (playlist != null) {
                        // playerState takes the PlaybackState name and currentTrack the current
                        // index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it sets
     * refreshInProgress, so onCreateOptionsMenu starts the animation once the item is ready.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // Start the animation once the menu item is ready
            refreshInProgress = true;
        }
    }

    /**
     * Without a menu item only the pending flag is cleared.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Redraws every playback control from the service. When the service plays this screen's list
     * and is prepared, the seek bar max becomes the duration and both times are shown through
     * TimeFormatter, with -1 shown as 0:00. Polling restarts while playing. Otherwise the controls
     * reset to 0:00 with the no_track title and blinking stops. Nothing happens when the layout
     * has no seek bar.
     */
    private void refreshPlaybackUi() {
        // Looked up on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Sync seek bar max with service and seek bar position
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when nothing else is shown: no
                    // cached view, no text yet, or the no_track placeholder. An error message
                    // already in the title is left in place.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Sync position
                    int progress = audioService.getPosition();
                    String currentTime;
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentTime = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    // Sync total time
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Only a playing service restarts the one-second polling; a paused one keeps
                    // its last position on screen.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // No current track.
                    seekBar.setProgress(0);
                }
                // The listener is set again on each refresh. Only user drags seek, and only while
                // this list is the one playing, though the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                // Uses the service's own playing state, so a buffering or paused service shows
                // play.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinkingLabel();
                // Rows are redrawn because this list is no longer the one in the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the activity's current list to the manager and starts the SAVE action on the same file
     * name that load and expand use; the answer arrives as a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297307.PlaylistManager.action.SAVE", null, this,
                Audio297307_PlaylistManager.class);
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME",
                "Audio297307_playlist.json");
        Audio297307_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the BlinkController, whose runnable toggles the time label.
     */
    private void startBlinkingLabel() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // Stop blinking and show the current time label
    void stopBlinkingLabel() {
        // The blinker is stopped only together with making the label visible, so a stop never
        // leaves the label hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The icons follow the stored preferences rather than the playlist fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * A row tap plays the tapped track; negative indices are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu with the track index as each item's id and the action as its
     * group: 6 track info, 1 ringtone (only with telephony), 2 notification sound, 3 alarm sound,
     * 4 share. onContextItemSelected reads the same pair back. An invalid index leaves the menu
     * empty.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio297307_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of screens that can serve as this screen's parent, read from a string array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the static parentChecker with the material style name.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id. Play and pause need a connected service. Prev
     * and next go through the service only while it plays this list; otherwise they move the
     * activity list's current index and redraw rows. The shuffle and repeat indicators cycle their
     * modes and announce the change in a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The activity's list is installed before playing, so play starts this
                    // screen's list at its current index, or at 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // PLAYER_TYPE 0 is passed here as in onStart and in the download-and-play
                    // path.
                    intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE", 0);
                    // Start playing through service
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    // Pause playback through service
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    // Stop playback through service
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is not playing this list, prev only moves the selection, so a
                // later play starts from there.
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    // Move to previous track through service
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
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    // Move to next track through service
                    startService(intent);
                } else if (playlist != null) {
                    // A user's next press is passed as a MANUAL advance.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {// Set random order for sequential mode
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {// Set sequential order for random and unknown modes
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; setRepeatMode
                // stores and announces each step.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                    }
                    break;
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                    }
                    break;
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                    }
                    break;
                    default: // Do nothing
                }
            }
        }
    }

    /**
     * The item id carries the track index and the group the action, as set in onCreateContextMenu.
     * Groups 1 to 3 first need write-settings permission and then the storage permission step.
     * Group 4 shares the track's now playing text, and group 6 opens the progress dialog that
     * fetches track info. Groups 11 to 19 act on playback and the download cache.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int track = item.getItemId();
        // An id of -1 means no track, so the superclass handles the item.
        if (track != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (ringtoneMenuEnabled) {
                            // Example: ringtone for track 2 on Android 6.0 or later without the
                            // write-settings grant stores code 1 and track 2 and shows the
                            // settings dialog. Once the grant is given, onActivityResult calls
                            // checkPermissionAndSetAs(1, 2).
                            if (canWriteSettings()) {
                                checkPermissionAndSetAs(1, track);
                            } else {
                                requestWriteSettingsPermission(1, track);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                checkPermissionAndSetAs(2, track);
                            } else {
                                requestWriteSettingsPermission(2, track);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                checkPermissionAndSetAs(3, track);
                            } else {
                                requestWriteSettingsPermission(3, track);
                            }
                            return true;
                        }
                        break;
                    case 4:
                        if (shareMenuEnabled) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(track);
                                if (audioItem != null) {
                                    String text = buildNowPlayingText(audioItem);
                                    // An item with neither a title nor a uri gives empty text,
                                    // which falls back to listening to the app's own name.
                                    if (text.length() == 0) {
                                        String applicationName = AppInfo.getAppName(this,
                                                appIdentity);
                                        text = getString(R.string.listening_to, applicationName);
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        // Whether the operation is logged as an event
                        boolean logEvent = false;
                        switch (groupId) {
                            // Download then play. The PLAY intent for this track carries the
                            // playlist id, the manager's action prefix, the title and a
                            // PendingIntent that reloads the saved list. It is wrapped in a
                            // PendingIntent with a fresh request code from IdGenerator, because
                            // PendingIntents differing only in extras would otherwise be merged.
                            // It goes to the cache service with the download, directly when bound
                            // or in a DOWNLOAD intent otherwise.
                            case 11:
                                // Download the file and play it
                                if (playlist != null) {
                                    AudioItem cacheItem = playlist.getItem(track);
                                    // Only remote items that are not live streams can be
                                    // downloaded; other items fall through to return true with
                                    // nothing done.
                                    if (cacheItem != null && cacheItem.isRemote() && !cacheItem.type.isLiveStream()) {
                                        int cacheId = IdGenerator.nextId();
                                        Playlist listItem = playlist;
                                        String title = cacheItem.title;
                                        Intent playIntent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TRACK_INDEX", track);
                                        playIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE", 0);
                                        if (listItem != null) {
                                            playIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYLIST_ID", listItem.id);
                                        }
                                        playIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYLIST_MANAGER_PREFIX", Audio297307_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio297307_PlaylistManager.createLoadIntent(this, "Audio297307_playlist.json");
                                        playIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                        PendingIntent autoPlayIntent = PendingIntent.getService(this, cacheId, playIntent, 0);
                                        if (autoPlayIntent != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.enqueueDownload(cacheItem.uri, false, true, autoPlayIntent);
                                            } else {
                                                final Intent intent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.FROM_URI", cacheItem.uri);
                                                intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.AUTOPLAY", true);
                                                intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                                startService(intent);
                                            }
                                            logEvent = true;
                                            // This break leaves the inner switch, so the event is
                                            // logged and true is returned below.
                                            break;
                                        }
                                        // Reached only when no PendingIntent could be created.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break;
                            // Download only, without autoplay: through the bound service when
                            // available, otherwise by a DOWNLOAD intent with AUTOPLAY false.
                            case 12:
                                // Download file only
                                if (playlist != null) {
                                    AudioItem cacheItem = playlist.getItem(track);
                                    if (cacheItem != null && cacheItem.isRemote() && !cacheItem.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(cacheItem.uri);
                                            return true;
                                        }
                                        final Intent intent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.FROM_URI", cacheItem.uri);
                                        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.AUTOPLAY", false);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break;
                            // Cancelling needs the bound cache service; without it nothing is
                            // cancelled and the code below still returns true.
                            case 13:
                                // Cancel the download
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem cacheItem = playlist.getItem(track);
                                    if (cacheItem != null) {
                                        audioCacheService.cancelDownload(cacheItem.uri);
                                        return true;
                                    }
                                }
                                break;
                            // Both groups play the track and log the event.
                            case 14:
                            case 15:
                                playTrackAt(track);
                                logEvent = true;
                                break;
                            // Pause, and stop below, act only when this list is in the service and
                            // the track is its current one. The start offset and auto start are
                            // reset before the action is sent, as other service calls here do.
                            case 16:
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoStart(false);
                                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(pauseIntent);
                                    return true;
                                }
                                break;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoStart(false);
                                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(stopIntent);
                                    return true;
                                }
                                break;
                            // Rewinds a track. The service's current track of this list seeks to 0
                            // and its cached progress is zeroed. Any other track only has its
                            // cached progress zeroed, which needs the cache service. Rows are
                            // redrawn only when something changed and an adapter exists.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    boolean change = false;
                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                                        audioService.startPosition = 0;
                                        audioService.setAutoStart(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setItemProgress(playlist.getItemUri(track), 0);
                                        }
                                        change = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setItemProgress(playlist.getItemUri(track), 0);
                                        change = true;
                                    }
                                    if (change) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break;
                            // Deletes the cached copy directly through the bound service, or by a
                            // DELETE intent to AudioCacheService otherwise.
                            case 19:
                                if (playlist != null) {
                                    AudioItem cacheItem = playlist.getItem(track);
                                    if (cacheItem != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCachedFile(cacheItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.FROM_URI", cacheItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break;
                            // Unknown groups go to the superclass; handled groups end with true
                            // below.
                            default:
                                return super.onContextItemSelected(item);
                        }
                        if (logEvent) {
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        return true;
                    }
                }
            } else if (playlist != null) {
                // Track info: the item is stored in pendingTrackItem and progress dialog 3 is
                // shown, and onPrepareDialog then starts the fetch for it.
                AudioItem audioItem = playlist.getItem(track);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the control bar into its ViewStub, wires the buttons and the RecyclerView, and
     * restores track info and refresh state from a recreated instance. It reads the AutoPlayTrack
     * extra and obtains a playlist. An expandable list is loaded through the manager unless the
     * manager is already busy, and otherwise the list is built at once from the resource arrays.
     * Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio297307_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id given in the inflated layout instead of replacing it;
            // onToolbarSwatchReady looks up music_controls afterwards.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        // Both indicators share onClick, which tells them apart by view id.
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        indicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        // Used without a null check, so the layout must contain the recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the identity as not yet read.
        if (appIdentity == -1) {
            appIdentity = AppInfo.getAppNameId(this);
        }
        boolean trackInfoPending;
        // A restored fetch item counts as track info pending even if the dialog was not marked as
        // showing.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // A missing AutoPlayTrack extra gives -1, meaning no auto-play.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is already loading or expanding, no second request is made here.
        if (!Audio297307_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(Audio297307.this,
                    R.array.Audio297307_track_types, R.array.Audio297307_track_files);
            if (playlistExpandable) {
                // The refresh action is offered for expandable lists. The load below accepts a
                // saved list up to 86400000 ms old, that is 24 hours, and uses a limit of 0 while
                // track info is shown or pending.
                refreshNeeded = true;
                // Load a recent playlist unless track info is shown or pending
                startPlaylistManagerLoad(!trackInfoShowing && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Expand directly without going through the manager
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio297307.this);
                expander.path = "Audio297307/playlist_779370_245788_297307";
                Playlist.PlaylistExpander resources = expander.withResources(Audio297307.this, R.array.Audio297307_track_files,
                        R.array.Audio297307_track_titles, R.array.Audio297307_track_descriptions,
                        R.array.Audio297307_track_types);
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.ownerClassName = getClass().getName();
                playlist = resources.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation the restored flags are kept; a fresh start computes them again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio297307.this,
                        R.array.Audio297307_track_types, R.array.Audio297307_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Restart progress animation
            if (Audio297307_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means no swatch yet, so the colors come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs. 2 is the track info view, whose contents onPrepareDialog fills on each
     * show. 3 is an indeterminate progress dialog whose cancel aborts the pending info task. OK
     * and cancel on dialog 2 both clear trackInfoShowing, so the saved state no longer marks it as
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        trackInfoShowing = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Indeterminate because the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled, and then the dialog is removed, so a
                        // later show creates it again and onPrepareDialog starts a new fetch.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return (dialog);
    }

    /**
     * Makes share an always-shown action with the share icon, or removes it. The refresh item is
     * kept only when refreshNeeded, and a refresh requested before the menu existed starts its
     * animation here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Without refreshNeeded the item is removed and refreshMenuItem cleared, so later
        // animation calls only touch the flag.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Reloads the content ad into its layout after the superclass's delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding has already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here return true without reaching the superclass. The repeat items act only
     * with a playlist. The shuffle items apply their mode and then still reach
     * super.onOptionsItemSelected, since handled stays false for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            case R.id.refresh: {
                // The scroll position is saved first so refreshPlaylistAdapter can return to it
                // once the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String toastText = null;
                setPlaylistMode(shuffleMode, toastText);
            }
            break;
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String toastText = null;
                setPlaylistMode(shuffleMode, toastText);
            }
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    String toastText = null;
                    setRepeatMode(repeatMode, toastText);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String toastText = null;
                    setRepeatMode(repeatMode, toastText);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String toastText = null;
                    setRepeatMode(repeatMode, toastText);
                    handled = true;
                }
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    // Stop playback through service
                    startService(intent);
                }
                handled = true;
            }
            break;
            case R.id.share: {
                // Share the now playing text, optionally followed by the item URI.
                String text = "";
                // A prepared service supplies the text, with the uri added for a remote item.
                // Otherwise the activity list's current item goes through buildNowPlayingText.
                // Example: service text Song for a remote item gives the listening_to text for
                // Song, a space, then the uri.
                if (audioService != null && audioService.isPrepared()) {
                    String itemTitle = audioService.getNowPlayingText();
                    if (itemTitle != null && itemTitle.length() > 0
                            && !itemTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, itemTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With nothing to describe, the text falls back to listening to the app's name,
                // found through appIdentity.
                if (text.length() == 0) {
                    String applicationName = AppInfo.getAppName(this, appIdentity);
                    text = getString(R.string.listening_to, applicationName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
            }
            break;
            default:
                break;
        }
        boolean success = handled;
        if (!success) {
            // Handle other options
            success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    /**
     * Saves the scroll and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs before each show of a managed dialog. For 2 it fills the info view from the trackInfo
     * fields. Artist, album, year, stream and description each have a heading, a divider line and
     * a text, all shown when the value is non-empty and all hidden otherwise; an empty title shows
     * track_has_no_title. For 3 it starts the background fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (trackInfoShowing) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = trackInfoTitle;
                        if (title != null && title.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }
                    boolean hasArtist = false;
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    String artist = trackInfoArtist;
                    if (artist != null) {
                        if (artist.length() > 0) {
                            hasArtist = true;
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(artist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    if (!hasArtist) {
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
                    boolean hasAlbum = false;
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    String album = trackInfoAlbum;
                    if (album != null) {
                        if (album.length() > 0) {
                            hasAlbum = true;
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(album);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    if (!hasAlbum) {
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
                    boolean hasYear = false;
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    String year = trackInfoYear;
                    if (year != null) {
                        if (year.length() > 0) {
                            hasYear = true;
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(year);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    if (!hasYear) {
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
                    boolean hasShoutcast = false;
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    String shoutcast = trackInfoShoutcast;
                    if (shoutcast != null) {
                        if (shoutcast.length() > 0) {
                            hasShoutcast = true;
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(shoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    if (!hasShoutcast) {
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
                    boolean hasDescription = false;
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    String text = trackInfoDescription;
                    if (text != null) {
                        if (text.length() > 0) {
                            hasDescription = true;
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(text);
                                descriptionText.setVisibility(View.VISIBLE);
                                // Restore the last scroll position
                                final ScrollView scrollView = (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the new text has been laid
                                    // out.
                                    scrollView.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                    if (!hasDescription) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Check if user canceled before we displayed the progress dialog
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // A live stream gets its metadata through HtmlInfoTask only when its uri differs
                // from lastHtml; a repeat of that uri shows the dialog at once with empty
                // metadata.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        HtmlInfoTask.FetchListener callback = new MetadataFetchListener(this, item);
                        HtmlInfoTask task = new HtmlInfoTask(callback);
                        pendingTask = task;
                        // The result comes back through MetadataFetchListener.
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                // Other tracks read their tag info through the callback: bundled assets through an
                // asset file descriptor, everything else from the uri through RemoteInfoTask.
                pendingTrackItem = item;
                TrackInfoCallback callback = new TrackInfoReadyCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    pendingTask = assetTask;
                    try {
                        String assetName = item.uri;
                        String folder = playlist.folder;
                        // Example: folder music and uri a.mp3 open music/a.mp3; an empty or null
                        // folder opens a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                        // openFd throws for an asset it cannot open, such as one stored
                        // compressed, landing in the catch below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        // The pending fetch is cleared and a fallback runnable is posted instead
                        // of the info dialog.
                        ex.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoFallbackRunnable(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Abort - there is no track to get info for
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entry that matches the stored modes each time the menu opens:
     * shuffle_mode_off for SEQUENTIAL, otherwise shuffle_mode_on; repeat_mode_single for
     * ONE_TRACK, repeat_mode_all for ALL_TRACKS, otherwise repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedItem;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItem = R.id.shuffle_mode_off;
                } else {
                    checkedItem = R.id.shuffle_mode_on;
                }
                MenuItem item = submenu.findItem(checkedItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItem = R.id.repeat_mode_all;
                        break;
                    default: {// Do nothing
                    }
                }
                MenuItem item = submenu.findItem(checkedItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ones checkPermissionAndSetAs gives to requestPermissions. On a grant
     * the stored track is set with the matching type, while a denial or an empty result does
     * nothing. The pending operation is cleared in every case, other codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingPermissionTrack still holds the track stored before the request,
                    // because it is cleared only after this switch.
                    setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionTrack,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionTrack,
                            RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Reset the operation and track
        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * On return from the background an expandable list is refreshed according to the manager's
     * stored status. EXPANDED expands again, SAVED reloads a save up to 24 hours old, and other
     * statuses do nothing. Ads are reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resetAds();
            // The status tells what the manager last did with this screen's list.
            PlaylistStatus status = Audio297307_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistManagerLoad(86400000L);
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
     * Marks that a configuration change retains the instance; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the pending info item, lastHtml, the dialog's state and
     * contents, the refresh flags, expandability and the status text. The scroll offset is read
     * from the live dialog only while it is shown; otherwise none is saved and 0 is restored.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live offset is copied into the field as well.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with a START intent and the cache service in one step. The
     * requested flag keeps a bind that is still connecting from being repeated. It then registers
     * the three local receivers if they are not registered and redraws the controls.
     * onServiceConnected finishes the setup once the player binds.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBindRequested = true;
        }
        if (audioServiceReceiver == null) {
            // All three receivers use the default category and receive only local broadcasts.
            IntentFilter filter = new IntentFilter("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.STATE_CHANGED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.POSITION_CHANGED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.TRACK_CHANGED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297307.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297307.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297307.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable list and cancels the cache sync, unbinds both
     * services even if a bind was only requested, and unregisters the receivers. It then forgets
     * the cached views so the next start looks them up again, and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is already saving or expanding, so two writes of the same file
        // are not started.
        if (playlistExpandable && !Audio297307_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The requested flag covers a bind that has not connected yet, which still needs
        // unbindService with the same connection.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A real swatch (-1 means none) colors the control bar background. The accent color is then
     * passed to applyToolbarTheme as its swatch, which falls back to the theme colors when it is
     * -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts between onStart and onStop;
     * neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent arguments) {
            String action = arguments.getAction();
            if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent arguments) {
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces the activity's
     * list, keeps the stored modes, is synced with the service and shown. After a load it is also
     * saved and the controls redrawn; after an expansion the refresh animation stops. A failed
     * load starts an expansion, and an expanding error stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent arguments) {
            String action = arguments.getAction();
            // Whether the service should be given the new playlist
            boolean updateService = true;
            if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297307.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old list before it is replaced. It stays true when the
                // service has no list or the same list, and turns false without a service or with
                // a different list, so a different list in the service stays in place.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // Keep the shuffle and repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager keeps the result as its current playlist; it is read from there, not
                // from the broadcast.
                Playlist loaded = Audio297307_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The stored modes are copied onto the new list so a reload does not reset the
                    // user's choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // A freshly loaded list is saved again through savePlaylist.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // After a load onto a service paused on this list, the time label starts
                    // blinking, as in onServiceConnected.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinkingLabel();
                    }
                }
            } else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so expand a new one
                expandPlaylist();
            } else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297307.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // Keep the shuffle and repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio297307_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation stops even when the manager returned no list.
                stopRefreshAnimation();
            } else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297307.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297307.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus name; valueOf throws for any other text.
                String status = arguments
                        .getStringExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expanding error ends the animation; load and save errors
                            // change nothing here.
                            stopRefreshAnimation();
                            break;
                        default:
                            // Do nothing
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns the player service's broadcasts into UI changes, but only while the service plays this
     * screen's list. STATE_CHANGED sets buttons, blinking and title for Preparing, Stopped,
     * Playing and Paused, then redraws rows. POSITION_CHANGED moves the seek bar,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the error message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent arguments) {
            String action = arguments.getAction();
            // Don't update the view if we are not playing the active playlist
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = arguments.getStringExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.STATE");
                arguments.getIntExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE", 0);
                // STATE must name a PlaybackState constant; a missing or unknown name makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows pause, resets progress to 0 and stops blinking
                        // left over from an earlier pause.
                        updatePlayPauseButtons(true);
                        stopBlinkingLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped clears a real title to empty but keeps the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinkingLabel();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // A full refresh also sets the seek bar max and restarts the one-second
                    // polling.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinkingLabel();
                        break;
                    case Paused:
                        // Paused shows play and makes the time label blink until playback resumes
                        // or stops.
                        updatePlayPauseButtons(false);
                        startBlinkingLabel();
                        break;
                    default: {
                        // Do nothing
                    }
                }
                // Rows are redrawn after every state change, unknown states included.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates are dropped while the seek bar field is null, for example after onStop.
                if (seekBar != null) {
                    int progress = arguments.getIntExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = arguments.getStringExtra(
                        "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.NOW_PLAYING_TEXT");
                // Example: empty text gives no_track. New text while the service is stopped and a
                // real title is shown gives an empty title. Otherwise the text is shown as sent.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Clear the previous track title while playback is stopped
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.ERROR".equals(action)) {
                String title = arguments.getStringExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.ERROR_MESSAGE");
                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }
    }

    // Syncs the cache states of the playlist items with the cached files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose list and services are read; doInBackground uses it without a check,
         * so it must be set before execute.
         */
        Audio297307 activity;

        /**
         * Walks the playlist off the UI thread and returns whether anything changed, so
         * onPostExecute can redraw the rows. A downloaded item whose file is missing, or with
         * caching off, is marked not downloaded. A DOWNLOADED state without the flag becomes
         * downloaded when the file exists, otherwise NONE. With the player connected, play states
         * are matched to the service's current track. The loops stop early once cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] arguments) {
            Playlist list = activity.playlist;
            boolean needsRefresh = false;
            if (list != null && activity.audioCacheService != null) {
                boolean autoSyncPlaylist = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean same = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item is used in place of its
                    // current track.
                    AudioItem serviceTrack = same ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean current = item.matches(serviceTrack);
                            if (activity.audioCacheService.isItemAvailable(itemUri)) {
                                CacheItem cached = activity.audioCacheService.getCacheItem(itemUri);
                                if (cached.downloaded) {
                                    // With caching disabled the file check cannot pass, so a
                                    // downloaded item is marked as not downloaded.
                                    if (!(autoSyncPlaylist && activity.isCachedFileAvailable(cached.fileName))) {
                                        // The cached file is missing
                                        activity.audioCacheService.setItemDownloaded(itemUri, false);
                                        needsRefresh = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoSyncPlaylist && activity.isCachedFileAvailable(cached.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                                CacheItem.CacheState state = cached.state;
                                // With auto download on, a queued remote non-live item starts
                                // downloading. A PLAYING or STREAMING state on a track the service
                                // is not playing becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) && (!same || !current)) {
                                    // Wrong playlist or wrong track
                                    activity.audioCacheService.setItemState(itemUri,
                                            CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                            // The service's current track of this list gets STREAMING, PLAYING or
                            // PAUSED from the service.
                            if (same && current) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A service neither playing nor paused leaves the item's
                                        // state as it is.
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(itemUri, newState);
                                needsRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the download flags are checked, not the play states.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.isItemAvailable(itemUri)) {
                                CacheItem cached = activity.audioCacheService.getCacheItem(itemUri);
                                if (cached.downloaded) {
                                    if (autoSyncPlaylist && activity.isCachedFileAvailable(cached.fileName)) {
                                        continue;
                                    }
                                    // The cached file is missing
                                    activity.audioCacheService.setItemDownloaded(itemUri, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoSyncPlaylist && activity.isCachedFileAvailable(cached.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsRefresh = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed because the task is a raw AsyncTask; onPostExecute unboxes it.
            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; rows are redrawn only when something changed, the task was not
         * cancelled and the RecyclerView exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean value = (Boolean) result;
            if (!isCancelled() && value && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
