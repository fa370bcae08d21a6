/*
 * Drives a screen that lists a playlist of audio tracks and controls their playback through a
 * bound playback service, with a bound cache service keeping records of downloaded copies of
 * remote tracks. The playlist is either built straight from resource arrays or requested from a
 * playlist manager service, whose local broadcasts hand a loaded or expanded playlist back; that
 * list is then pushed to the playback service, whose own broadcasts drive the seek bar, time
 * texts, title and play/pause buttons. Services are bound and receivers registered in onStart and
 * released in onStop, so broadcast-driven updates arrive only while the screen is started.
 * Per-track context menu actions set ringtones, notification and alarm sounds through a chain of
 * write-settings and storage permission steps, share a track label, fetch track info into a
 * dialog, and manage cached downloads. Shuffle and repeat modes live in shared preferences and are
 * copied onto playlists loaded, expanded or built here.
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
 * The activity is its own click listener for the control buttons and the item-click and
 * context-menu listener for the playlist adapter, so each user action on a track or a button lands
 * in onClick, onItemClick, onCreateContextMenu or onContextItemSelected below.
 */
public class Audio297303 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
    /**
     * Reconciles the cache service's per-track records with the files on disk and, when the
     * playback service is bound, with its live play state; doInBackground reports whether any
     * record changed and onPostExecute then redraws the list on the UI thread. Every member it
     * touches is read through the activity field, so that field has to point at the owning
     * activity before the task is executed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected final Boolean doInBackground(Void... params) {
            // Set whenever a cache record is rewritten, so the list is only redrawn when a row may
            // show something different.
            boolean playlistNeedsRefreshing = false;

            // Without both a playlist and a bound cache service there is nothing to reconcile, and
            // the task reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per run; with caching disabled each file check below
                // counts the file as absent.
                boolean hasExternalStorage = CacheSettings.isCacheEnabled();
                boolean mayAutoDownload = CacheSettings.isAutoDownloadEnabled();

                // With the playback service bound the pass also corrects PLAYING, STREAMING and
                // PAUSED states; otherwise only the file checks in the else branch run.
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is playing some other playlist an empty item stands in for
                    // the current track; each later use of isCurrentTrack is paired with
                    // isPlayingPlaylist, so in that case no row counts as current.
                    AudioItem currentTrack = (isPlayingPlaylist)
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int tracks = activity.playlist.size();

                    // isCancelled is checked before each track, so cancel(true) from onStop ends
                    // the loop between tracks instead of after the whole list.
                    for (int i = 0; i < tracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String cacheUri = item.uri;
                            boolean isCurrentTrack = item.matches(currentTrack);

                            // Tracks with no cache record skip the file and queue checks but still
                            // reach the current-track state sync further down.
                            if (activity.cacheService.isItemAvailable(cacheUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(cacheUri);

                                // The record keeps both a downloaded flag and a state, and the two
                                // branches repair each disagreement with the disk: a flag with no
                                // file is cleared, and a DOWNLOADED state without the flag gets
                                // the flag back if the file exists or is reset to NONE if it does
                                // not.
                                if (cacheItem.downloaded) {
                                    // If the item was cached, but the file no longer exists,
                                    // mark it as not being cached any longer.

                                    boolean cacheFileExists = false;

                                    // The file only counts as present when caching is enabled and
                                    // the record names a non-empty file that exists at the path
                                    // the cache service builds from it; a null or empty name is
                                    // treated the same as an absent file.
                                    if (hasExternalStorage && activity.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0) {
                                        String fileName =
                                            activity.cacheService.getCachedFilePath(cacheItem.fileName);
                                        File cacheFile = new File(fileName);
                                        cacheFileExists = cacheFile.exists();
                                    }

                                    if (!cacheFileExists) {
                                        activity.cacheService.setItemDownloaded(cacheUri, false);
                                        playlistNeedsRefreshing = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Mark the item as downloaded if its file exists, otherwise
                                    // clear its cache state.

                                    boolean cacheFileExists = false;

                                    if (hasExternalStorage && activity.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0) {
                                        String fileName =
                                            activity.cacheService.getCachedFilePath(cacheItem.fileName);
                                        File cacheFile = new File(fileName);
                                        cacheFileExists = cacheFile.exists();
                                    }

                                    if (cacheFileExists) {
                                        activity.cacheService.setItemDownloaded(cacheUri, true);
                                    } else {
                                        activity.cacheService.setItemState(cacheUri,
                                            CacheItem.CacheState.NONE);
                                    }

                                    // Either outcome rewrites the record, so the list is refreshed
                                    // whether the flag was restored or the state cleared.
                                    playlistNeedsRefreshing = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A download left QUEUED is restarted only when auto-download is
                                // on and the track is remote and not a live stream; other queued
                                // items stay queued.
                                if (mayAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // If auto-caching is on, restart the download.
                                    if (item.isRemote()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING is stale unless it
                                    // is the service's current track on this playlist. For
                                    // example, if track 3 says STREAMING while the service plays
                                    // track 5 of this list, track 3 is set to STOPPED.
                                    if (!isPlayingPlaylist || !isCurrentTrack) {
                                        // If the track is not currently playing, change its
                                        // state to STOPPED if its state else implies that
                                        // it is currently playing.

                                        activity.cacheService.setItemState(cacheUri,
                                            CacheItem.CacheState.STOPPED);
                                        playlistNeedsRefreshing = true;
                                    }
                                }
                            }

                            // The current track's record is overwritten from the service: playing
                            // while streaming gives STREAMING, playing otherwise gives PLAYING,
                            // paused gives PAUSED, and any other service state leaves the record
                            // untouched because newState stays null.
                            if (isPlayingPlaylist && isCurrentTrack) {
                                // If the service is currently playing a track and it's
                                // the current track, check the state and make sure the
                                // cache item's state matches it.

                                CacheItem.CacheState newState = null;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                if (newState != null) {
                                    activity.cacheService.setItemState(cacheUri, newState);
                                    playlistNeedsRefreshing = true;
                                }
                            }
                        }
                    }
                } else {
                    // The audio service isn't bound, so only check the cached files.
                    int tracks = activity.playlist.size();

                    for (int i = 0; i < tracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String cacheUri = item.uri;

                            if (activity.cacheService.isItemAvailable(cacheUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(cacheUri);

                                // Same repair of the downloaded flag against the disk as in the
                                // bound branch; play states are not touched here because there is
                                // no service to compare with.
                                if (cacheItem.downloaded) {
                                    // If the item was cached, but the file no longer exists,
                                    // mark it as not being cached any longer.

                                    boolean cacheFileExists = false;

                                    if (hasExternalStorage && activity.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0) {
                                        String fileName =
                                            activity.cacheService.getCachedFilePath(cacheItem.fileName);
                                        File cacheFile = new File(fileName);
                                        cacheFileExists = cacheFile.exists();
                                    }

                                    if (!cacheFileExists) {
                                        activity.cacheService.setItemDownloaded(cacheUri, false);
                                        playlistNeedsRefreshing = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Mark the item as downloaded if its file exists, otherwise
                                    // clear its cache state.

                                    boolean cacheFileExists = false;

                                    if (hasExternalStorage && activity.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0) {
                                        String fileName =
                                            activity.cacheService.getCachedFilePath(cacheItem.fileName);
                                        File cacheFile = new File(fileName);
                                        cacheFileExists = cacheFile.exists();
                                    }

                                    if (cacheFileExists) {
                                        activity.cacheService.setItemDownloaded(cacheUri, true);
                                    } else {
                                        activity.cacheService.setItemState(cacheUri,
                                            CacheItem.CacheState.NONE);
                                    }

                                    playlistNeedsRefreshing = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return new Boolean(playlistNeedsRefreshing);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task leaves the list alone; a positive result redraws every row because
            // any number of records may have changed.
            if (!isCancelled()) {
                if (result && activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Back-reference used for each playlist, service and view access in doInBackground and
         * onPostExecute; it is dereferenced there without a null check.
         */
        Audio297303 activity;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playback service's local broadcasts; it is registered in onStart and
     * unregistered in onStop, so the seek bar, times, title and buttons are only updated from here
     * while this screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If this activity's playlist isn't the one being played, ignore the
            // broadcast messages.
            String action = intent.getAction();

            // isPlayingPlaylist is also false while the service is unbound or no playlist is
            // loaded, so broadcasts arriving in those windows are dropped too.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.STATE_CHANGED"
                .equals(action)) {
                String state = intent.getStringExtra(
                    "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.STATE");
                intent.getIntExtra(
                    "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE", 0);

                // The STATE extra has to carry the exact name of a PlaybackState constant;
                // Enum.valueOf throws on any other text and on null.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Paused shows the play button and starts the blinker, whose runnable toggles
                    // the visibility of the current-time text until stopTitleBlink runs.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }

                        break;
                    }

                    // Playing redraws the whole player area, which sets the seek range and can
                    // restart the one-second progress updater, then makes the time text steady
                    // again.
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }

                    // Preparing already shows the pause button and resets the seek bar and elapsed
                    // time to zero for the new track, with the service's now-playing text as
                    // title.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        // onStop clears seekBar, so a Stopped broadcast after a restart looks the
                        // view up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // Clear the now playing text unless it's already the "no track" text.
                        if (statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }

                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Every state change redraws the whole list so each row's play indicator follows
                // the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.POSITION_CHANGED"
                .equals(action)) {
                // The position extra defaults to 0; it is shown only when the seek bar has already
                // been found, and the same value drives both the bar and the elapsed text.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                        "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.NOW_PLAYING_TEXT_CHANGED"
                .equals(action)) {
                String text = intent.getStringExtra(
                    "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.NOW_PLAYING_TEXT");

                // An empty or absent text shows the "no track" string; otherwise, while the
                // service is stopped, a non-empty text is blanked unless the title already reads
                // "no track". Example: a stopped service sending "Song A" while the title shows
                // "Song B" leaves the title empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                    && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Clear the now playing text unless it's already the "no track" text.

                    if (statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitleText(text);
            } else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.TRACK_CHANGED"
                .equals(action)) {
            } else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.ERROR"
                .equals(action)) {
                // A playback error replaces the title with its message; without a message the
                // title is left as it was.
                String message = intent.getStringExtra(
                    "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.RINGTONE_SET"
                .equals(action)) {
                "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.ERROR"
                    .equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. The chain started by onCreate is LOAD, then
     * PLAYLIST_NOT_LOADED triggers an EXPAND, whose PLAYLIST_EXPANDED result installs the new
     * list; errors only matter here for stopping the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handle messages received from the PlaylistManager service
            String action = intent.getAction();

            // playingPlaylist is decided before the playlist field is replaced: the service counts
            // as playing this screen's list when it has no playlist at all or one matching the
            // list about to be swapped out. After the swap that comparison would be made against
            // the new list instead.
            if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297303.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                // The playlist manager has loaded a playlist
                boolean playingPlaylist = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes are read before the swap so the user's current shuffle and
                // repeat settings win over whatever the loaded file carried.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentPlaylistMode = getPlaylistMode();

                // The manager does not put the playlist in the broadcast; it is fetched from the
                // manager's static current-playlist slot.
                Playlist loadedPlaylist = Audio297303_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // Copy over the repeat and shuffle modes from the current playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentPlaylistMode;

                    // Pushes the new list to the service while keeping the service's current track
                    // when both describe the same playlist.
                    syncServicePlaylist(playlist);

                    // Update the UI for the playlist
                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // Resave the playlist back out again
                    savePlaylist();

                    // By this point the list has been sent back to be saved with the copied modes;
                    // when the service was on this list or on none it is handed the new object and
                    // set to start at position 0.
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // After the swap the player area is redrawn, and a paused service on this list
                    // restarts the blinking time text.
                    updatePlayerUi();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() ==
                                AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // Couldn't load the playlist so expand it instead
                expandPlaylist();
            } else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297303.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                // Same installation as PLAYLIST_LOADED, except no save is requested here because
                // expandPlaylist asks the manager to save after expanding.
                boolean playingPlaylist = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentPlaylistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio297303_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // Copy over the repeat and shuffle modes from the current playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentPlaylistMode;

                    syncServicePlaylist(playlist);

                    // Update the UI for the playlist
                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is stopped even when no playlist came back, so a failed expansion
                // does not leave it turning.
                hideRefreshSpinner();
            } else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297303.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
                String statusString = intent.getStringExtra(
                    "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The STATUS extra has to be the exact name of a PlaylistStatus constant, or
                    // valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }

                        // Only an expansion error stops the spinner, since expansion is what
                        // started it; load and save errors need no UI change here.
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * One ParentChecker is shared by all instances and consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker sharedActivityHelper =
        new AndromoActivity.ParentChecker();

    /**
     * Set when the playback service connects and cleared in onDestroy; each use first checks it
     * for null because the service may not be bound yet.
     */
    private AudioService audioService;
    /**
     * serviceBound and cacheBound are set once the connection callback runs; serviceBinding and
     * cacheBinding are set as soon as bindService is called. onStop unbinds when either flag of a
     * pair is true, so a bind still in progress is released as well.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The list shown in the RecyclerView. It can be replaced by a loaded or expanded list from the
     * manager, or by the service's own copy when both describe the same playlist.
     */
    private Playlist playlist;
    private int toolbarColor;
    /**
     * Bound cache service, set in cacheConnection and null until that callback runs; several menu
     * actions fall back to sending intents to the service while it is null.
     */
    private AudioCacheService cacheService;
    private CacheConnection playbackNotifier;
    /**
     * Cache sync task, cancelled and dropped in onStop.
     */
    private CacheSyncTask infoTask;

    /**
     * The trackInfo fields hold the texts shown in the track info dialog; fillShoutcastTrackInfo
     * writes them, onPrepareDialog reads them, and they survive recreation through the saved
     * instance state.
     */
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoTitle;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The item whose info is being fetched behind the progress dialog; it is saved as a
     * parcelable, and a restored non-null value counts as a lookup still in progress in onCreate.
     */
    AudioItem pendingTrack;
    /**
     * The running info lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    ItemTask currentTask;
    /**
     * The URL compared by isNewTrackInfoUrl; volatile so a value written on another thread is seen
     * by the UI thread.
     */
    volatile String lastHtml;
    /**
     * True when the track list comes from resources that the playlist manager must expand; it
     * decides whether the list is loaded, refreshed and saved through the manager.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are available.
     */
    private boolean autoPlayPending;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * refreshSpinning means the spinner should start as soon as the refresh menu item exists;
     * refreshNeeded means the refresh item is kept in the menu at all.
     */
    private boolean refreshSpinning;
    private boolean refreshNeeded;

    /**
     * Last text given to setTrackTitleText, kept even when the view cannot be found, and compared
     * with the "no track" string to decide whether the title may be replaced or cleared.
     */
    private String statusText;

    /**
     * True from when the track info dialog is shown until it is dismissed with OK or cancelled; it
     * is saved across recreation.
     */
    boolean trackInfoShowing;
    private Toast toast;
    /**
     * Tints for active and inactive controls, recomputed from the theme or the toolbar swatch in
     * applyThemeColors.
     */
    private int activeColor;
    private int inactiveColor;

    private boolean serviceBinding;

    private static boolean enabled = true;

    private PlayerType player;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareButtonShown;

    /**
     * The current-time TextView, found lazily in setCurrentTimeText; it is the view the blinker
     * toggles.
     */
    private TextView blinkView;
    private BlinkController titleBlinker;
    /**
     * Visibility to apply on the next blink tick; it flips every tick.
     */
    private boolean blinkState;
    /**
     * Created in the constructor, so it posts to the thread that constructed the activity; track
     * info results are shown through it.
     */
    private final Handler uiHandler;

    private SeekBar seekBar;
    private TextView timeTotalView;
    private TextView trackTitleView;

    /**
     * Polls the service position once a second while playing; it is first scheduled from
     * updatePlayerUi.
     */
    private Runnable progressUpdater;

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none, and it is reset to
     * -1 once used.
     */
    private int autoPlayTrack;

    /**
     * Sets the defaults the rest of the class relies on: -1 marks "nothing pending" for the
     * request code, item id, rotation, autoplay track and theme id.
     */
    public Audio297303() {
        this.activeColor = 0xDFFFFFFF;
        this.inactiveColor = 0xDFFFFFFF;
        this.serviceBinding = false;
        this.lastRotation = -1;
        this.autoPlayTrack = -1;

        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
        this.player = PlayerType.STREAM;
        this.toast = null;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareButtonShown = true;
        this.blinkState = false;

        // The blinker's runnable flips the current-time view between visible and invisible on each
        // tick, doing nothing until that view has been found.
        titleBlinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (blinkView != null) {
                    blinkView.setVisibility((blinkState)
                            ? View.VISIBLE : View.INVISIBLE);
                    blinkState = !blinkState;
                }
            }
        });

        uiHandler = new Handler();

        // Each run copies the service position to the seek bar and elapsed text and reposts itself
        // one second later while the service is playing, so polling stops on its own after a pause
        // or stop.
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    int position;

                    if (seekBar != null) {
                        position = audioService.getPosition();

                        // A position of -1 shows 0:00 as the elapsed time.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000);
                        }
                    }
                }
            }
        };

        // -1 is resolved to the app-name theme id in onCreate.
        this.themeId = -1;
    }

    /**
     * Builds share text from a track's tags. With title "Song", artist "A", no album and year
     * "1999" the label is "Song (A, 1999)"; a remote track appends a space and its URI; with no
     * title the URI alone is used, and with neither the result is the empty string, which callers
     * replace with the app name.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                trackLabel = title;

                // The parenthesised part joins whichever of artist, album and year are non-empty
                // with ", ", in that order; with only an album and year it reads "(Album, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackLabel += " (";

                    if (hasArtist) {
                        trackLabel += artist;

                        if (hasAlbum) {
                            trackLabel += ", " + album;
                        }

                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackLabel += album;

                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasYear) {
                        trackLabel += year;
                    }

                    trackLabel += ")";
                }

                if (item.isRemote()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }

                    trackLabel += item.uri;
                }
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    trackLabel = item.uri;
                }
            }
        }

        // A non-empty label is inserted into the "listening to" format string.
        return trackLabel.length() == 0 ? "" : getString(R.string.listening_to, trackLabel);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; the parameter is reused to
     * hold the string resource id, and any type other than ringtone, notification or alarm throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                type = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                type = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                type = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(type);
    }

    /**
     * The playlist is not carried in the SAVE intent; it goes through the manager's static
     * current-playlist slot, which is filled before the intent is sent, while the intent names
     * only the target file.
     */
    private void savePlaylist() {
        Intent myIntent = new Intent(
            "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297303.PlaylistManager.action.SAVE",
            null, this, Audio297303_PlaylistManager.class);
        myIntent.putExtra(
            "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME",
            "Audio297303_playlist.json");
        Audio297303_PlaylistManager.setCurrentPlaylist(playlist);
        startService(myIntent);
    }

    /**
     * Request code 1, 2 or 3 and the playlist position of the track awaiting ringtone,
     * notification or alarm setup; they carry the choice across the confirm dialog, the permission
     * prompt and the system settings screen, and -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;

    private int pendingItemId = -1;

    /**
     * Second step of setting a sound, which needs external-storage write permission. When it is
     * already granted the sound is set at once; otherwise it is asked for, directly or after a
     * rationale dialog, and the answer arrives in onRequestPermissionsResult under the same
     * request code, which reads the stored item id.
     */
    private void requestRingtonePermission(int requestCode, int playlistIndex) {
        pendingRequestCode = requestCode;
        pendingItemId = playlistIndex;

        if (ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // Check whether we should show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // The pending code equals requestCode here, so the permission
                                    // result maps back to the same ringtone, notification or alarm
                                    // choice.
                                    ActivityCompat.requestPermissions(
                                        Audio297303.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;
                                }

                                // Declining the rationale forgets the pending request so a later
                                // settings result cannot replay it.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingRequestCode = -1;
                                    pendingItemId = -1;
                                    break;
                                }
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                        }
                    };
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 stand for ringtone, notification and alarm sound.
            switch (requestCode) {
                case 1: {
                    setAsRingtoneOrSound(playlistIndex,
                        RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtoneOrSound(playlistIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtoneOrSound(playlistIndex,
                        RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }

            // The pending pair is cleared after acting so onActivityResult and
            // onRequestPermissionsResult cannot run it a second time.
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the button id; back presses
     * and outside touches go to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, track not a live
     * stream, and for the ringtone type a voice-capable phone; only then is SetRingtoneService
     * started with the item, the playlist folder and the type. For example, on a device with no
     * phone radio the ringtone entry shows a toast while notification and alarm sounds still
     * proceed.
     */
    private void setAsRingtoneOrSound(int itemId, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(itemId)) ? playlist.getItem(itemId)
                        : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasVoicePhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                            this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent myIntent = new Intent(this,
                                SetRingtoneService.class);
                        myIntent.putExtra(
                            "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.AUDIO_ITEM",
                            item);
                        myIntent.putExtra(
                            "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        myIntent.putExtra(
                            "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.RINGTONE_TYPE",
                            type);

                        startService(myIntent);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later "no track" comparisons
     * and the saved state still see the latest text.
     */
    private void setTrackTitleText(String nowPlaying) {
        statusText = nowPlaying;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(nowPlaying);
        }
    }

    /**
     * Writes into the same view the blinker toggles, found lazily because the controls come from
     * an inflated stub.
     */
    private void setCurrentTimeText(String timeText) {
        if (blinkView == null) {
            blinkView = (TextView) findViewById(R.id.time_current);
        }

        if (blinkView != null) {
            blinkView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Returns true if the URL differs from the last one whose track info couldn't be read
    private boolean isNewTrackInfoUrl(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * Fills the track info fields for a live stream. Metadata is compared by identity with
     * StreamMetadata.empty(), so only a real result adds the stream's song title after a blank
     * line and the status, listener, peak, maximum and bitrate lines; a non-zero streamStatus
     * reads as online. Artist, album and year are blanked so those dialog sections hide.
     */
    private void fillShoutcastTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;

        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getSongTitle().length() > 0)
                ? item.title + newline + newline + metadata.getSongTitle()
                : item.title;
            shoutcastText = new StringBuilder()
                .append(getString(metadata.streamStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline))
                .append(newline)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners),
                    Integer.valueOf(metadata.uniqueListeners)))
                .append(newline)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners)))
                .append(newline)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners)))
                .append(newline)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate)))
                .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Can be called off the UI thread: the dialog work is posted to uiHandler, where the progress
     * dialog is removed, the fields filled, the scroll position reset and the info dialog shown.
     * The task and pending track are cleared at once, so a later save of instance state no longer
     * records a lookup in progress.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        currentTask = null;
        pendingTrack = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillShoutcastTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewTrackInfoUrl(item.uri);
                }
            });
        }
    }

    // Makes the audio service use the new playlist, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a bound service or a new list there is nothing to switch.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.prepare();

                // Callers pass the playlist field itself, so this compares the service's list with
                // the incoming one; when they are equal the current index is left as it is.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    // A service playing an unrelated playlist is left alone and keeps playing it.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The old and new playlists represent the same playlist, so select
                    // the track the service was on.
                    int index = oldPlaylist.getCurrentIndex();

                    // The old index is trusted only when it still points at the service's current
                    // item; otherwise the item is looked up in the new list, first as an item and
                    // then by URI. Example: the service plays a track at index 4 of the old list
                    // that sits at index 2 of the new one, so 2 is selected.
                    if (index == -1
                        || !AudioItem.areSame(
                            oldPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();

                        if (oldItem != null) {
                            index = newPlaylist.indexOf(oldItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // A lookup that failed leaves the new list's own current index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Carry over the service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }

            // Switch the player service to the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Negative positions, such as a row whose adapter position is no longer known, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, scrolls back to the
     * row saved by savePlaybackPosition, then consumes any pending autoplay request.
     */
    void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter =
                new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio297303);

            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter =
                (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int lastIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                // An autoplay request starts playback only when the service is stopped, or paused
                // on a different list, so playback in progress is not interrupted here; the
                // intent's track index is tried before the generic track-0 request, and each is
                // consumed after one attempt.
                if (autoPlayTrack >= 0) {
                    boolean isSameList =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped()
                        || (audioService.isPaused() && !isSameList)) {
                        playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean isSameList = playlist.isSamePlaylist(
                        audioService.getPlaylist());

                    if (audioService.isStopped()
                        || (audioService.isPaused() && !isSameList)) {
                        playTrackAt(0);
                    }
                } else {
                    // With nothing pending the autoplay flags are left alone.
                    return;
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Both the shuffle and repeat modes are stored here under a fixed file name, so they are
     * shared by all instances and survive restarts.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(
            "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * The stored name, or SEQUENTIAL when none is stored, is parsed with valueOf, which either
     * returns a constant or throws; the playlist and service fallbacks below are reached only when
     * no preferences object is returned.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            return Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * SHUFFLE changes only the tint and keeps whatever drawable the button already shows.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Parsed like getPlaylistMode with OFF as the stored default; the fallbacks apply only without
     * a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            return Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; the other modes use the plain repeat drawable
     * with the active or the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Turning shuffle on reshuffles this screen's list. The service's list gets the same mode and
     * is reshuffled only when hasSameOrder reports that its order differs from this list, or when
     * there is no list here; turning shuffle off only changes the mode and restores no earlier
     * order.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Update current playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update any in-progress service playlist
        Playlist curList = null;

        if (audioService != null) {
            curList = audioService.getPlaylist();
        }

        if (curList != null) {
            curList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!curList.hasSameOrder(playlist)) {
                        curList.shuffle();
                    }
                } else {
                    curList.shuffle();
                }
            }
        }

        // Update the shuffle icon
        updateShuffleIcon(mode);

        // Save the mode for future app instances, too.
        SharedPreferences prefs = this.getAppPreferences();

        // commit writes synchronously, so the mode is stored before the toast appears and before
        // any new instance reads it.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Display a toast message to let the user know that the
        // shuffle mode has been switched
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode to the service and this list, updates the icon and stores the mode; a
     * null or empty message suppresses the toast, as the options menu items use it.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        // Update the audio player and the playlist itself
        if (this.audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the repeat icon
        updateRepeatIcon(mode);

        // Save the mode for future app instances, too.
        SharedPreferences prefs = this.getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Display a toast message to let the user know that the
        // repeat mode has been switched
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Each entry uses the playlist position as its item id and the action as its group id: 6 track
     * info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected
     * switches on the group and reads the position back from the item id. The ringtone entry
     * appears only on a voice-capable phone.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasVoicePhone()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio297303_activity_title);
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

    /**
     * From API 23 writing system settings needs a separate user grant, checked with
     * Settings.System.canWrite; earlier versions need no grant.
     */
    @SuppressWarnings({"deprecation" })
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * First step of setting a sound when system settings cannot be written: after confirmation the
     * system write-settings screen opens with request code 50, and onActivityResult continues with
     * the storage permission step if the grant was given.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int playlistIndex) {
        pendingRequestCode = requestCode;
        pendingItemId = playlistIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent myIntent = new Intent(
                            "android.settings.action.MANAGE_WRITE_SETTINGS");

                        myIntent.setData(
                            Uri.parse("package:com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo"));
                        startActivityForResult(myIntent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
            };

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            listener, cancelListener);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selected = item.getItemId();

        // An item id of -1 carries no playlist position, so it goes to the base class.
        if (selected == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selected);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }

                return true;
            }

            // Ringtone, notification and alarm share one flow: with write-settings access the
            // storage permission step runs directly, otherwise the settings screen is opened first
            // and the choice is kept in the pending fields.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, selected);
                        return true;
                    } else {
                        requestWriteSettingsPermission(1, selected);
                        return true;
                    }
                }

                break;
            }

            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, selected);
                        return true;
                    } else {
                        requestWriteSettingsPermission(2, selected);
                        return true;
                    }
                }

                break;
            }

            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, selected);
                        return true;
                    } else {
                        requestWriteSettingsPermission(3, selected);
                        return true;
                    }
                }

                break;
            }

            // Shares the track label, or "listening to" with the app name when the track has
            // neither title nor URI.
            case 4: {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selected);

                        if (audioItem != null) {
                            String text = buildTrackLabel(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, themeId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }

                break;
            }

            // Queues a download of a remote, non-live track together with a pending play request.
            // The PLAY intent for the playback service carries the track index, the playlist id,
            // the manager prefix, the title and a pending intent that reloads the saved playlist
            // file; it is handed to the cache service, or sent inside a DOWNLOAD intent when the
            // cache service is not bound.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selected);

                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Build the intent that plays the item once it's been downloaded.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent(
                                "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.audio.action.PLAY",
                                null, this, AudioService.class);

                            playIntent.putExtra(
                                "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TRACK_INDEX",
                                selected);
                            playIntent.putExtra(
                                "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE",
                                0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra(
                                    "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                            }

                            playIntent.putExtra(
                                "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio297303_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra(
                                    "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TITLE",
                                    title);
                            }

                            Intent loadIntent = Audio297303_PlaylistManager.createLoadIntent(this,
                                "Audio297303_playlist.json");
                            playIntent.putExtra(
                                "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            // Fresh request codes keep each pending intent distinct, since the
                            // platform returns the existing pending intent when the request code
                            // and intent match one already created.
                            PendingIntent playItemIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (playItemIntent != null) {
                                // Download the file to the cache.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, false,
                                        true, playItemIntent);
                                } else {
                                    Intent myIntent = new Intent(
                                        "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                    myIntent.putExtra(
                                        "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.FROM_URI",
                                        audioItem.uri);
                                    myIntent.putExtra(
                                        "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.AUTOPLAY",
                                        true);
                                    myIntent.putExtra(
                                        "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.AUTOPLAY_INTENT",
                                        playItemIntent);
                                    startService(myIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }

                break;
            }

            // Downloads without autoplay, directly through the bound cache service or through a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selected);

                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Download the file to the cache.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                                return true;
                            } else {
                                Intent myIntent = new Intent(
                                    "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                                myIntent.putExtra(
                                    "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.FROM_URI",
                                    audioItem.uri);
                                myIntent.putExtra(
                                    "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.AUTOPLAY",
                                    false);
                                startService(myIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it the selection falls through to
            // the end of the switch.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(selected);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }

            case 14:
            case 15: {
                playTrackAt(selected);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause applies only when the chosen row is the current track of the list the service
            // is playing; autostart is turned off before the pause intent is sent.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean isCurListSelected =
                        playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selected);

                    if (isCurListSelected) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }

                break;
            }

            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isCurListSelected =
                        playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selected);

                    if (isCurListSelected) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }

                break;
            }

            // Restarting rewinds the service to 0 when the row is the track being played, and in
            // either case zeroes the stored progress in the cache service if it is bound. Example:
            // a row stopped at 2:10 that is not playing just has its saved progress reset and the
            // list redrawn.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean isCurListSelected =
                        playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selected);
                    boolean needsRefresh = false;

                    if (isCurListSelected) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(selected), 0);
                        }

                        needsRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(selected), 0);
                        needsRefresh = true;
                    }

                    if (needsRefresh) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;
            }

            // Deletes the cached copy through the bound cache service, or with a DELETE intent
            // when it is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selected);

                    if (audioItem != null) {
                        // Delete the file from the cache.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        } else {
                            Intent myIntent = new Intent(
                                "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);

                            myIntent.putExtra(
                                "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.FROM_URI",
                                audioItem.uri);
                            startService(myIntent);
                            return true;
                        }
                    }
                }

                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Order matters here: the controls stub is inflated before buttons are looked up, the list
     * view is set up before any playlist is shown, and saved state is restored before the decision
     * to load or build the playlist, because trackInfoShowing and pendingTrack change the load
     * request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve the broadcast manager
        broadcastManager =
            LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio297303_activity_title);
        boolean startTrackInfo = false;

        // Get references to the audio control buttons and configure their click listeners
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the ids from their own layout, which the
            // findViewById calls below depend on.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list view is used without a null check here and in several handlers, so the layout
        // has to contain the recycler view.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (this.themeId == -1) {
            this.themeId = AppInfo.getAppNameId(this);
        }

        // If we saved our state, restore it (such as being in the middle
        // of retrieving stream info).
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState.
            trackInfoShowing =
                    savedInstanceState.getBoolean("ShowingTrackInfo");

            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)
                    savedInstanceState.getParcelable("GettingTrackInfo");

            // A restored pending track means a lookup was interrupted by recreation, which makes
            // the load request below ask for a maximum age of 0.
            if (pendingTrack != null) {
                startTrackInfo = true;
            }

            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                    savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshSpinning =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if there is an initial track index provided in the intent
        Intent intent = getIntent();

        if (intent != null) {
            // -1 means the launch intent asked for no particular track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, for example after a rotation, no new
        // request is sent; the result arrives by broadcast once the receiver is registered in
        // onStart.
        if (!Audio297303_PlaylistManager.isLoadingOrExpanding(this)) {
            // We're not already in the process of loading or expanding a playlist
            // file, so load it up.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio297303_track_types,
                    R.array.Audio297303_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                long expiryPeriod;

                // A maximum age of 0 is requested while track info is showing or pending;
                // otherwise 86400000 ms, that is 24 hours.
                if (trackInfoShowing || startTrackInfo) {
                    expiryPeriod = 0;
                } else {
                    expiryPeriod = 86400000L;
                }

                // The playlist is expandable so request that it be loaded. If the
                // playlist manager can't load it, then it'll broadcast a message and
                // this activity will start the process of expanding it.
                loadPlaylistFile(expiryPeriod);
            } else {
                // The playlist isn't expandable, so build it directly from the resources.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                // Non-expandable lists are built synchronously from the resource arrays with the
                // stored modes, so the list is ready before onStart binds the service.
                expander.path =
                    "Audio297303/playlist_779370_245788_297303";

                expander = expander.withResources(this,
                    R.array.Audio297303_track_files,
                    R.array.Audio297303_track_titles,
                    R.array.Audio297303_track_descriptions,
                    R.array.Audio297303_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes whether refresh is needed; after recreation the
            // restored value is kept.
            if (savedInstanceState == null) {
                // Determine if the loaded playlist will need to be refreshed
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio297303_track_types,
                        R.array.Audio297303_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio297303_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)
                findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 means no toolbar swatch yet, so colours come from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog, built from a view kept in trackInfoView so
     * onPrepareDialog can fill it; dialog 3 is the indeterminate progress shown while info is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog so the next request
                        // builds a fresh one.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Asks the manager to expand the resource arrays into a playlist file and save it. A base
     * playlist with the path, stored modes and owner class is placed in the manager's static slot
     * before the EXPAND intent is sent, while the resource ids travel in the intent; the result
     * comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent myIntent = new Intent(
            "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297303.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio297303_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.path = "Audio297303/playlist_779370_245788_297303";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Playlist playlist = expander.build();
        Audio297303_PlaylistManager.setCurrentPlaylist(playlist);
        myIntent.putExtra(
            "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio297303_track_files);
        myIntent.putExtra(
            "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio297303_track_titles);
        myIntent.putExtra(
            "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio297303_track_descriptions);
        myIntent.putExtra(
            "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio297303_track_types);
        myIntent.putExtra(
            "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME",
            "Audio297303_playlist.json");
        myIntent.putExtra(
            "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(myIntent);

        // Show the progress spinner
        showRefreshSpinner();
    }

    /**
     * The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; expiryPeriod is passed as the
     * maximum age in milliseconds.
     */
    private void loadPlaylistFile(long expiryPeriod) {
        Intent myIntent = new Intent(
            "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297303.PlaylistManager.action.LOAD",
            null, this, Audio297303_PlaylistManager.class);
        myIntent.putExtra(
            "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME",
            "Audio297303_playlist.json");
        myIntent.putExtra(
            "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.MAX_AGE_MILLISECS",
            expiryPeriod);
        startService(myIntent);
    }

    /**
     * One Toast is reused, so rapid mode toggles replace the visible text rather than queueing
     * several toasts.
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

    int themeId;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * With swatchColor -1 the active colour is the toolbar theme's primary text colour; otherwise
     * it is the given colour. The inactive colour is the theme's secondary text colour derived
     * from it, or the active colour when no toolbar theme is set. Playback controls and texts take
     * the active colour, while the shuffle and repeat icons start out inactive.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;

        int toolbarTheme =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(
                    activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(
                    activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(
                    activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(
                    activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(
                    inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(
                    inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * The control strip takes the swatch as background only when one exists, while the title text
     * colour always re-tints the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout =
                    (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Ensure that we can reach the parent class
        return sharedActivityHelper.isReachable(this, "material");
    }

    /**
     * Code 50 is the system write-settings screen. If access was granted and a choice is pending,
     * the storage permission step resumes; otherwise the pending choice is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    requestRingtonePermission(pendingRequestCode,
                        pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this list to the service and starts its current index, or 0 when there is no
     * list. Prev and next go through the service only while it plays this list; otherwise they
     * just move this list's current index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra(
                            "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(
                            "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE",
                            0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF: {
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    }

                    case ALL_TRACKS: {
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(
                            R.string.repeat_is_off));
                        break;
                    }

                    case ONE_TRACK: {
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)
                findViewById(R.id.contentAdLayout));
    }

    /**
     * The running lookup is cancelled and references dropped; the services were already unbound in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the scroll row and play state each time the screen loses focus; retainingConfig is
     * reset because it only applies to a configuration change in progress.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();
        retainingConfig = false;
    }

    /**
     * Dialog 2 shows each section, with its heading and rule, only when its text is non-empty.
     * Dialog 3 starts the lookup matching the pending track: stream metadata for a live stream, an
     * asset lookup for asset items, and a remote lookup otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (trackInfoShowing && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                    (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the text is laid out
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posting defers the scroll until the view has measured the new text;
                            // ScrollView clamps an immediate scroll to the earlier content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                        return;
                    }
                } else {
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

                return;
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrack;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is queried only when its URL differs from lastHtml; otherwise
                    // the info dialog opens at once with empty metadata.
                    if (isNewTrackInfoUrl(item.uri)) {
                        pendingTrack = item;

                        HtmlInfoTask shoutcastTask = new HtmlInfoTask(
                            new TrackFetchListener(this, item));
                        currentTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{ item.uri });
                        return;
                    }

                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                pendingTrack = item;

                TrackInfoCallback infoListener = new TrackInfoLoadedCallback(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    currentTask = assetTask;

                    try {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        // Assets are opened relative to the playlist folder; with folder "music"
                        // and URI "a.mp3" the path is "music/a.mp3", and with a null or empty
                        // folder the URI is used alone.
                        String path = (folder != null && !"".equals(folder))
                            ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        return;
                    } catch (IOException exception) {
                        // When the asset cannot be opened the lookup is forgotten and a reset is
                        // posted so it runs after the dialog has been prepared.
                        exception.printStackTrace();
                        currentTask = null;
                        pendingTrack = null;

                        if (uiHandler != null) {
                            uiHandler.post(new TrackInfoResetTask(this, item));
                        }

                        return;
                    }
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                currentTask = remoteTask;
                remoteTask.execute(new String[]{ item.uri });
                return;
            }

            // With no track to look up, the progress dialog is removed and the failure told through
            // a post, which defers it until after the dialog is prepared.
            if (uiHandler != null) {
                uiHandler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Codes 1 to 3 act on the stored item id when the first result is a grant; the pending pair is
     * cleared in every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * On return to the screen the manager's status decides the refresh: an EXPANDED status
     * triggers a new expansion, and SAVED triggers a load with a maximum age of 86400000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resetAds();
            PlaylistStatus status = Audio297303_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the first fully visible row, or 0 when none is, with the list's play state and
     * current index in this activity's own preferences; refreshPlaylistView scrolls back to that
     * row.
     */
    void savePlaybackPosition() {
        int lastIndex;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (layoutManager != null) {
            // Determine what the first visible position is, and save it as the last position
            lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (lastIndex == RecyclerView.NO_POSITION) {
                lastIndex = 0;
            }

            prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", lastIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Lets us know the activity is being destroyed but state should be retained
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean retainingConfig;

    /**
     * The dialog's scroll position is captured only while it is showing; otherwise the value
     * already in the field is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        if (trackInfoShowing && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);

            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * The refresh item is kept only while a refresh is needed; a spin requested before the menu
     * existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareButtonShown) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * An absent TelephonyManager is treated as a voice-capable phone, so ringtone options stay
     * available.
     */
    private boolean hasVoicePhone() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the refresh item does not exist yet, the request is remembered and onCreateOptionsMenu
     * starts the spinner.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Items left unprocessed are passed to the base class, which decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            }

            // The shuffle items apply the mode without a toast and then go on to the base class.
            case R.id.shuffle_mode_off: {
                this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case R.id.goto_current_track: {
                Toast myToast = Toast.makeText(
                    this, R.string.no_current_track, Toast.LENGTH_LONG);
                myToast.show();
                break;
            }

            case R.id.refresh: {
                savePlaybackPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // With a prepared service the text is the now-playing text plus the URI of a remote
            // track; otherwise the label of this list's current track; with neither, "listening
            // to" and the app name.
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildTrackLabel(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                        AppInfo.getAppName(this, themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            }

            default: {
                processed = false;
                break;
            }
        }

        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu children = item.getSubMenu();

            if (children != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                int shuffleItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = children.findItem(shuffleItemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu children = item.getSubMenu();

            if (children != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;

                switch (mode) {
                    case OFF: {
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                item = children.findItem(repeatModeId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads the player type, binds both services, registers the three local receivers and draws
     * the player area; the binding flags stop a second bind while one is in progress.
     */
    @Override
    protected void onStart() {
        super.onStart();

        player = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent(
                "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.audio.action.START",
                null, this, AudioService.class);

            intent.putExtra(
                "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE", 0);
            // Each binding is undone in onStop with its own connection object.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBinding = true;
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.STATE_CHANGED");
            filter.addAction(
                "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.POSITION_CHANGED");
            filter.addAction(
                "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.TRACK_CHANGED");
            filter.addAction(
                "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(
                    audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297303.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297303.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297303.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297303.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver =
                new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver
                    (playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist is the same
     * playlist as this screen's.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The pause button replaces play only when playing and the service is on this list. Example:
     * the service playing another screen's list leaves this screen showing play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing ? isPlayingPlaylist() : false;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the sync
     * task, unbinds both services, unregisters the receivers and drops cached views, which onStart
     * and later lookups rebuild.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist, if we have one
        if (playlistExpandable) {
            if (!Audio297303_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next lookup finds the current views.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * The binder is a LocalBinder holding a reference to the service. The current file is set
     * before the screen's own cache file is loaded.
     */
    private ServiceConnection cacheConnection =
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                cacheService = (AudioCacheService) ((LocalBinder)
                    service).serviceRef.get();
                cacheBound = true;
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadCacheFile("Audio297303_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                playbackNotifier = null;
            }
        };

    /**
     * On connect the player area is redrawn and the playlists are reconciled: a non-empty service
     * list that is the same playlist replaces this screen's list object, an empty or absent one
     * receives this list, and a different non-empty one is left as it is. Pending autoplay
     * requests are handled afterwards.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name,
                    IBinder service) {
                    audioService = (AudioService) ((LocalBinder)
                        service).serviceRef.get();
                    serviceBound = true;

                    updatePlayerUi();

                    // Is the player currently paused?
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() ==
                                AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }

                    // Check if the service's playlist is different and
                    // synchronize it with our current one, as needed.
                    if (playlist != null && audioService != null) {
                        Playlist serviceList = audioService.getPlaylist();

                        if (serviceList != null && serviceList.size() != 0) {
                            if (playlist.isSamePlaylist(serviceList)) {
                                // Both represent the same playlist, so use the
                                // service's copy.
                                playlist = serviceList;
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);

                                PlaylistAdapter adapter =
                                    (PlaylistAdapter) playlistView.getAdapter();

                                if (adapter != null) {
                                    adapter.setPlaylist(serviceList);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                        }

                        if (autoPlayTrack >= 0) {
                            boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                            // Autoplay starts only when the service is stopped or paused on
                            // another list, matching refreshPlaylistView.
                            if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                                playTrackAt(autoPlayTrack);
                            }
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            // The track-0 request here starts without checking the service state.
                            playTrackAt(0);
                            autoPlayPending = false;
                        }
                    }

                    Playlist.ShuffleMode mode = getPlaylistMode();
                    updateShuffleIcon(mode);
                    updateRepeatIcon(getRepeatMode());
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    serviceBound = false;
                }
            };
    /**
     * The row is read from the adapter, so no playback is requested before the adapter exists or
     * while the service is unbound. When the service is not bound, binding is requested with the
     * same play intent, and the connection callback redraws the player area.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)
                playlistView.getAdapter();
        AudioItem item = (adapter != null) ?
                adapter.getItem(trackIndex) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);

                Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                playIntent.putExtra(
                    "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TRACK_INDEX",
                    trackIndex);
                startService(playIntent);
                trackTitleView = null; // See if we can get it again

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent,
                        playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * The blinker may stop while the text is hidden, so visibility is forced back on.
     */
    void stopTitleBlink() {
        if (titleBlinker != null && blinkView != null) {
            titleBlinker.stop();
            blinkView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up on each call. While the service is prepared on this list the bar's
     * range is the track duration, the title is refreshed when it is absent or "no track", both
     * times are set and polling restarts if playing. Without the service or on another list the
     * area resets to "no track".
     */
    private void updatePlayerUi() {
        // Find the controls
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                int position;

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    position = audioService.getPosition();

                    String text = "0:00";

                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(text);

                    position = audioService.getDuration();
                    text = "0:00";

                    if (position != -1) {
                        text = TimeFormatter.format(position);
                    }

                    setTotalTimeText(text);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Hook up the user track-change listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags seek, and only while the service plays this list; the
                    // elapsed text follows the thumb either way.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // If this was a manual change by the user, let's update the service
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
