/*
 * Shows one screen's audio playlist with a control bar, and drives playback through AudioService
 * and downloads through AudioCacheService. The list is either built from resource arrays or loaded
 * and expanded by the playlist manager service, whose broadcasts PlaylistManagerReceiver turns
 * into a new playlist, a synced service and a redrawn list. onStart binds both services and
 * registers three receivers, and onStop undoes it, so service and view fields are refreshed on
 * each start. Controls and menus become service intents or calls, and the service answers with
 * broadcasts to AudioServiceReceiver. Setting a sound passes through a write-settings step and a
 * storage-permission step, with pendingRequestCode and pendingTrackIndex carrying the choice.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Acts as the click listener for every control-bar button. Handed to PlaylistAdapter in
 * refreshList, it is also that adapter's row-click and context-menu listener, so row taps arrive
 * in onItemClick and long presses in onCreateContextMenu.
 */
public class Audio297296 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Kept so that savePlaybackPosition can read the first fully visible row and refreshList can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet resolved; onCreate replaces it with AppInfo.getAppNameId, and both share
     * paths pass it to AppInfo.getAppName for their fallback text.
     */
    int themeColor = -1;
    protected RecyclerView recyclerView;
    /**
     * The options-menu refresh item. It is null until onCreateOptionsMenu finds it, and null again
     * when that method drops the item because no refresh is needed.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh-animation request made while refreshItem was still null, so that
     * onCreateOptionsMenu can start the animation once the item exists. It survives recreation
     * through the saved state.
     */
    private boolean startProgressPending;
    /**
     * Decides whether the options menu keeps its refresh item; it follows playlistExpandable and
     * is restored from the saved state.
     */
    private boolean needRefresh;
    /**
     * One checker shared by every instance, created once when the class loads and consulted by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    /**
     * True from the moment showTrackInfo opens the info dialog until that dialog's OK button or
     * cancel clears it. It is saved, so a recreated screen shows the dialog again, and it makes
     * onCreate's load use a maximum age of 0 rather than a day.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it after the description is laid out; showTrackInfo resets it to 0
     * for each new track.
     */
    int trackInfoScrollY;
    /**
     * This field and the next five hold the text the info dialog shows. fillTrackInfo writes them
     * and onPrepareDialog reads them, and they are saved and restored across recreation so the
     * dialog can be rebuilt without fetching again.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched; non-null means the progress dialog is up. It is saved
     * as a Parcelable, so a recreated screen restarts the fetch when the restored progress dialog
     * is prepared.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo once a result is shown.
     */
    ItemTask pendingTask;
    /**
     * The last uri whose status fetch ended with code -1 or -3. The fetch listener writes it and
     * hasNewHtml reads it, and it is saved under the key "LastBad7Html".
     */
    volatile String lastHtml;
    private int toolbarColor;
    /**
     * True when the track arrays need expanding by the playlist manager. The list then comes from
     * that service's broadcasts, and onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the playlist and the service are
     * present; onServiceConnected or refreshList clears it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * The last text given to setTitleText, kept even when the title view is missing. Several paths
     * compare it with R.string.no_track to decide whether to replace the title, and it is saved
     * across recreation.
     */
    private String statusText;
    /**
     * The list this screen shows. It may be a different object from the service's playlist:
     * isSamePlaylist decides whether the two count as the same list, and onServiceConnected adopts
     * the service's object when they do.
     */
    private Playlist playlist;
    private CacheConnection controller;
    /**
     * Set in onServiceConnected from the binder and nulled in onDestroy; onStop leaves it, so
     * until the next connection it holds the previous service object. Nearly every use checks it
     * for null first.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound;
    /**
     * The cache service taken from its binder. It is null until the first connection, and until
     * then cache actions fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * cacheBound marks a completed binding and cacheBinding a requested one. onStop unbinds when
     * either is set, then clears both.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * The three receivers exist only between onStart and onStop. A null field means not
     * registered, which is how onStart avoids registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * These views are looked up lazily and cached. onStop clears titleView and seekBar, and
     * playTrackAt clears titleView so the next refresh replaces the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Carry a ringtone, notification or alarm request across the permission dialogs: request codes
     * 1, 2 and 3 pick the sound type and the index picks the row. Both return to -1 once the
     * request is done, refused or cancelled.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType sourceType;
    /**
     * Created on first use and reused, so each new message replaces the text of the one toast
     * rather than queueing another.
     */
    private Toast toast;
    /**
     * primaryColor tints the active controls and secondaryColorValue the inactive mode indicators.
     * applyThemeColors sets both, from the toolbar theme or from the swatch colour.
     */
    private int primaryColor;
    private int secondaryColorValue;
    /**
     * Set as soon as bindService is issued, so onStart does not bind a second time before
     * onServiceConnected arrives. It is cleared only in onStop, which unbinds a pending bind too.
     */
    private boolean serviceBinding;
    /**
     * Each flag enables one context-menu entry and its handler; the ringtone entry also needs
     * telephony.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the menu and is pinned to the
     * toolbar.
     */
    private boolean shareActionShown;
    /**
     * Flipped on every ticker run, so while playback is paused the current-time text alternates
     * between shown and hidden.
     */
    private boolean tickerVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity. showTrackInfo and the fetch error path use it to touch dialogs from callbacks.
     */
    private final Handler handler;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when absent. It is
     * consumed once, by onServiceConnected or refreshList, whichever first sees both the playlist
     * and the service.
     */
    private int autoPlayTrack;
    /**
     * Each connection object stays fixed for the instance, because unbindService needs the same
     * object that was passed to bindService.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Drives the paused-state blink: each run toggles the current-time view, and startTicker and
     * stopTicker begin and end the repetition.
     */
    private BlinkController ticker;
    private Runnable progressUpdater;
    /**
     * The id passed to showDialog and matched in onCreateDialog and onPrepareDialog is the
     * same dialog. Change those together with this constant.
     */
    private static final int DIALOG_PROGRESS = 3;

    static {
        // Creates the single checker shared by every instance when the class loads.
        Audio297296.parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Sets the field defaults and builds the callbacks that need the activity instance: the two
     * service connections, the blink runnable and the progress loop.
     */
    public Audio297296() {
        this.sourceType = PlayerType.STREAM;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColorValue = -536870913;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareActionShown = true;
        this.tickerVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Called when the play-service binding completes. It reconciles which playlist object the
        // service and this screen use, then carries out any pending auto-play.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // The service is reached only through the LocalBinder's reference, so this cast
                // assumes the service runs in the same process.
                Audio297296.this.audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
                Audio297296.this.serviceBound = true;
                // Drawn first, so the seek bar, times and buttons reflect the service before the
                // playlists are reconciled.
                Audio297296.this.refreshPlayerState();
                // A paused service playing this screen's list starts the time blink, as the Paused
                // broadcast would have done.
                if (Audio297296.this.audioService != null && Audio297296.this.isPlayingCurrentPlaylist() && Audio297296.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio297296.this.startTicker();
                }
                if (Audio297296.this.playlist != null && Audio297296.this.audioService != null) {
                    final Playlist servicePlaylist = Audio297296.this.audioService.getPlaylist();
                    // The service already holds a non-empty playlist. When it is the same list,
                    // this screen switches to the service's object so both share one current index
                    // and shuffle order; a different list is left alone.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio297296.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio297296.this.playlist = servicePlaylist;
                            // Resetting the start position and auto-start, here and in the other
                            // branch, makes the next play start from the beginning and keeps
                            // anything from playing just because the screen connected.
                            Audio297296.this.audioService.startPosition = 0;
                            Audio297296.this.audioService.setAutoStart(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio297296.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio297296.this.audioService.setPlaylist(Audio297296.this.playlist);
                        Audio297296.this.audioService.startPosition = 0;
                        Audio297296.this.audioService.setAutoStart(false);
                    }
                    // A requested track plays only when the service is stopped, or paused on
                    // another list. With autoPlayTrack 2 and the service paused on this same list,
                    // nothing restarts, and the request is still cleared.
                    if (Audio297296.this.autoPlayTrack >= 0) {
                        final boolean isSame = Audio297296.this.playlist.isSamePlaylist(Audio297296.this.audioService.getPlaylist());
                        if (Audio297296.this.audioService.isStopped() || (Audio297296.this.audioService.isPaused() && !isSame)) {
                            Audio297296.this.playTrackAt(Audio297296.this.autoPlayTrack);
                        }
                        Audio297296.this.autoPlayTrack = -1;
                        Audio297296.this.autoPlayPending = false;
                    } else if (Audio297296.this.autoPlayPending) {
                        Audio297296.this.playTrackAt(0);
                        Audio297296.this.autoPlayPending = false;
                    }
                }
                // The mode indicators are redrawn after connecting because getShuffleMode and
                // getRepeatMode can fall back to the service's values.
                Audio297296.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last value until onDestroy.
                Audio297296.this.serviceBound = false;
            }
        };
        // Cache-service connection. On connect it points the service at this screen's cache file
        // names.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                Audio297296.this.cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
                Audio297296.this.cacheBound = true;
                Audio297296.this.cacheService.setCurrentFile("audio_cache.dat");
                Audio297296.this.cacheService.loadCacheFile("Audio297296_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                Audio297296.this.cacheBound = false;
                Audio297296.this.controller = null;
            }
        };
        // Each run shows the current-time view when tickerVisible is true and hides it otherwise,
        // then flips the flag, so successive runs alternate. How often it runs is up to
        // BlinkController.
        this.ticker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (Audio297296.this.currentTimeView != null) {
                    if (Audio297296.this.tickerVisible) {
                        Audio297296.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio297296.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio297296.this.tickerVisible = !Audio297296.this.tickerVisible;
                }
            }
        });
        // Updates the seek bar and time from the service, and re-posts itself after 1000 ms only
        // while the service reports playing. The loop therefore ends by itself when playback stops
        // or when onStop drops seekBar.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio297296.this.audioService != null) {
                    if (Audio297296.this.seekBar != null) {
                        final int position = Audio297296.this.audioService.getPosition();
                        // A position of -1 means the service has none, and the text then shows
                        // "0:00".
                        if (position != -1) {
                            Audio297296.this.seekBar.setProgress(position);
                            Audio297296.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Audio297296.this.seekBar.setProgress(position);
                            Audio297296.this.setCurrentTimeText("0:00");
                        }
                        if (Audio297296.this.audioService.isPlaying()) {
                            Audio297296.this.seekBar.postDelayed(Audio297296.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for one item, wrapped in R.string.listening_to unless empty. Title "Song", artist
     * "A" and year "1999" give "Song (A, 1999)". With only an album "B" the result is "Song (B)".
     * An item with no title falls back to its uri. A null item gives an empty string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String fullTitle = title;
                // Present parts are joined with ", " in artist, album, year order. Title "Song"
                // with only year "1999" gives "Song (1999)"; with artist "A" and album "B" it
                // gives "Song (A, B)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        if (hasAlbum) {
                            withArtist = withArtist + ", " + album;
                        }
                        if (hasYear) {
                            withArtist = withArtist + ", " + year;
                        }
                        details = withArtist;
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    fullTitle = details + ")";
                }
                text = fullTitle;
                // Remote items also carry their uri: the result is the title text, a space, then
                // the uri.
                if (audioItem.isRemote()) {
                    if (fullTitle.length() > 0) {
                        text = fullTitle + " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // An empty result stays empty rather than being wrapped, so callers can tell that nothing
        // was found and substitute the app name.
        return text.length() == 0 ? "" : this.getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager to load this screen's saved playlist file with the given maximum
     * age. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver. Callers pass either 86400000 ms, which is 24 hours, or 0.
     */
    private void refreshPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297296.PlaylistManager.action.LOAD", null, this, Audio297296_PlaylistManager.class);
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME", "Audio297296_playlist.json");
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }


    /**
     * Stores the request first so the permission callbacks can find it. With storage write already
     * granted (checkSelfPermission returning 0, PERMISSION_GRANTED), it sets the sound at once.
     * Otherwise it asks, showing the rationale dialog first when the platform says one is due.
     */
    private void requestSavePermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // which is -1 for the positive button and -2 for the negative one. Only
                        // the positive choice goes on to the system request; every other outcome
                        // drops the pending request.
                        switch (which) {
                            case -2: {
                                Audio297296.this.pendingRequestCode = -1;
                                Audio297296.this.pendingTrackIndex = -1;
                                return;
                            }
                            case -1: {
                                // The pending request code doubles as the permission request code,
                                // so onRequestPermissionsResult can tell ringtone, notification
                                // and alarm apart.
                                ActivityCompat.requestPermissions(Audio297296.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio297296.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio297296.this.pendingRequestCode = -1;
                                Audio297296.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio297296.this.pendingRequestCode = -1;
                        Audio297296.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
            }
        } else {
            // Request codes map to sound types 1, 2 and 4, the only values getSoundTypeName
            // accepts; code 3, the alarm, becomes type 4.
            switch (pendingRequestCode) {
                case 1: {
                    this.setAsSound(pendingTrackIndex, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(pendingTrackIndex, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(pendingTrackIndex, 4);
                    break;
                }
            }
            // Cleared after acting, so a later activity result or permission result finds nothing
            // pending.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Fills the fields the track info dialog shows. Without metadata, only the item's title is
     * used and the Shoutcast block is empty. With a stream title, the text becomes "Title", a
     * blank line, then the stream title. Artist, album and year come from the item (the file's tags
     * once read), and their rows are hidden when empty.
     */
    private void fillTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        // The empty metadata is recognised by identity, so only null or the exact
        // StreamMetadata.empty() instance takes this branch.
        if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
            this.trackTitle = audioItem.title;
            this.trackShoutcast = "";
        } else {
            final String lineSeparator = System.getProperty("line.separator");
            // A song title "Live" under item title "Radio" gives "Radio", two line separators,
            // then "Live". An empty song title leaves just "Radio".
            if (streamMetadata.getSongTitle().length() > 0) {
                this.trackTitle = audioItem.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle();
            } else {
                this.trackTitle = audioItem.title;
            }
            // Five lines joined with the platform line separator: online or offline from
            // streamStatus (non-zero means online), current and unique listeners, peak, maximum,
            // and bitrate.
            this.trackShoutcast = this.getString(streamMetadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + this.getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) + lineSeparator + this.getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + lineSeparator + this.getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + lineSeparator + this.getString(R.string.metadata_bitrate, streamMetadata.bitrate);
        }
        this.trackArtist = audioItem.artist;
        this.trackAlbum = audioItem.album;
        this.trackYear = audioItem.year;
        this.trackDescription = audioItem.description;
    }

    /**
     * Clears the pending fetch first, so a recreation after this point does not fetch again, then
     * does the dialog work on the handler's thread, which lets the fetch callbacks call it.
     * Inside, the order matters: remove the progress dialog, fill the fields, reset the scroll,
     * mark the info dialog as showing, and only then show it, so onPrepareDialog reads the new
     * fields.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio297296.this.removeDialog(DIALOG_PROGRESS);
                    Audio297296.this.fillTrackInfo(audioItem, streamMetadata);
                    Audio297296.this.trackInfoScrollY = 0;
                    Audio297296.this.showingTrackInfo = true;
                    Audio297296.this.showDialog(2);
                    Audio297296.this.hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Shuffle on keeps the current icon and tints it with primaryColor. Sequential restores the
     * shuffle icon and tints it with secondaryColorValue, and any other mode gets the same look.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColorValue;
                    break;
                }
                case SHUFFLE: {
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColorValue, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's, persists it as
     * "PLAYLIST_MODE", and shows message when it is not empty; the options menu passes null to
     * skip the toast.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // When the service holds the same object as this screen, that object was just shuffled
            // above. The second shuffle is skipped whenever hasSameOrder reports that the
            // service's order already matches this screen's, so the two lists keep one order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // commit writes synchronously, so getShuffleMode reads the new value as soon as
                // this returns.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Picks the icon and tint per mode. Off uses the plain icon in secondaryColorValue; one track
     * uses the repeat-one icon and all tracks the plain icon, both ending tinted with
     * primaryColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColorValue;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColorValue, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on this screen's playlist, each only if present, then
     * redraws the indicator, persists the mode under "REPEAT_MODE" and toasts a non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so callers switch on which. The cancel listener covers
     * dismissal without a button, such as the back key.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause only when the service reports playing and is playing this screen's list.
     * Otherwise play shows, so playback of another screen's list leaves this screen's play button
     * visible.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound and the name is non-empty, and the cached path
     * that the service resolves for it exists on disk.
     */
    private boolean isCacheFileAvailable(final String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCachedFilePath(path)).exists();
    }

    /**
     * True for a non-null uri other than the last failed one, and the progress dialog then fetches
     * it. A null uri or the last failed one goes straight to the dialog with empty metadata.
     */
    private boolean hasNewHtml(final String uri) {
        return uri != null && !uri.equals(this.lastHtml);
    }

    // Hands a reloaded playlist to the service, keeping the position of the track it is on.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist equals this screen's current one, the index search
                // is skipped. Otherwise the reload is handed over only if it is the same list as
                // the service's; a different list leaves the service untouched.
                if (!currentPlaylist.isEqualTo(this.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept only if its item is the one the service
                    // is actually on. Otherwise the new list is searched by item, then by uri, and
                    // an index that is not found leaves the new list's own current index.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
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
                // The new playlist takes the service's playback state, so it reports the same
                // state as the service when handed over.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Also reached when the service had no playlist, in which case the new list is handed
            // over as it is.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Null and empty messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Same bookkeeping as requestSavePermission, but the positive button opens the system
     * write-settings screen for this package. Its result returns to onActivityResult under request
     * code 50, which continues into requestSavePermission with the stored values.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Audio297296.this.pendingRequestCode = -1;
                        Audio297296.this.pendingTrackIndex = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo"));
                        Audio297296.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio297296.this.pendingRequestCode = -1;
                        Audio297296.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio297296.this.pendingRequestCode = -1;
                Audio297296.this.pendingTrackIndex = -1;
            }
        });
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * A value of -1 means primaryColor is derived from the toolbar theme's primary text colour;
     * without a toolbar theme it keeps its previous value. secondaryColorValue starts equal to
     * primaryColor and, with a toolbar theme, becomes that theme's secondary text colour given
     * primaryColor. onCreate calls this with -1, and onToolbarSwatchReady with the swatch text
     * colour.
     */
    private void applyThemeColors(final int primaryColor) {
        if (primaryColor == -1) {
            final int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeRes));
            }
        } else {
            this.primaryColor = primaryColor;
        }
        this.secondaryColorValue = this.primaryColor;
        final int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            this.secondaryColorValue = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeRes), this.primaryColor);
        }
        // The main controls and times take primaryColor. The shuffle and repeat indicators take
        // secondaryColorValue until their own updates tint the active mode.
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.primaryColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView) this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.secondaryColorValue, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.secondaryColorValue, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.primaryColor);
        }
    }

    /**
     * Needs external storage in state "mounted", a playlist and a valid index. Live streams are
     * refused, and a ringtone (type 1) also needs telephony. Otherwise SetRingtoneService receives
     * the item, the playlist folder and the type, and reports back by broadcast.
     */
    private void setAsSound(final int index, final int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // On a device with no phone, type 1 shows the Wi-Fi message, while types 2 and
                    // 4 still go ahead.
                    if (this.hasTelephony() || soundType != 1) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                        return;
                    }
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Moves this screen's cursor to index, then hands the whole playlist to the service and starts
     * it with the play action and that index. Nothing is sent when the adapter has no item at that
     * index or the service is not connected yet. recyclerView must already be set, which onCreate
     * does.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping titleView makes the title check in refreshPlayerState pass, so the new
            // track's text replaces the old title.
            this.titleView = null;
            // Binds again only when the earlier binding was lost, and sets serviceBinding so that
            // onStart does not bind a second time.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // Binding uses the same play intent.
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            } else {
                this.refreshPlayerState();
            }
        }
    }

    /**
     * Builds the lower-cased event name, "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts 1 for ringtone, 2 for notification and 4 for alarm. Any other value throws
     * IllegalArgumentException, so callers must map request code 3 to type 4.
     */
    private String getSoundTypeName(final int soundType) {
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * Records the text even when no title view exists yet, so it is still saved and compared
     * later.
     */
    private void setTitleText(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Publishes a playlist built with the asset path and the stored modes through setLastPlaylist,
     * then asks the playlist manager to expand the four track arrays and save the result to this
     * screen's file. The outcome comes back as PLAYLIST_EXPANDED, or as ERROR with an expanding
     * status, and both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297296.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio297296_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio297296/playlist_779370_245788_297296";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio297296_PlaylistManager.setLastPlaylist(playlistExpander.build());
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio297296_track_files);
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio297296_track_titles);
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio297296_track_descriptions);
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio297296_track_types);
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME", "Audio297296_playlist.json");
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the new playlist, then
     * scrolls back to the row that savePlaybackPosition saved under "listIndex". With both the
     * playlist and the service present, it then runs any pending auto-play under the same
     * stopped-or-paused-elsewhere rule as onServiceConnected.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio297296));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences is this activity's own file, separate from getPrefs, which holds the
        // modes.
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With nothing pending it returns early, leaving autoPlayPending as it is.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * The named preferences file that holds "PLAYLIST_MODE" and "REPEAT_MODE"; the list position
     * lives in getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to OFF; Enum.valueOf throws IllegalArgumentException
     * for an unknown stored name. The playlist, the service and OFF serve as fallbacks only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, with key "PLAYLIST_MODE" and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. With a playlist, it
     * also stores that playlist's playback state name and current index. refreshList reads
     * "listIndex" back.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service is known and holds the same list as this screen. Receivers and
     * buttons use it to ignore playback of another screen's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Android below API 23 needs no write-settings grant, so there it always counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE; a missing telephony manager counts as having a phone.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it records the
     * request, and onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean startProgressPending = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            startProgressPending = false;
        }
        this.startProgressPending = startProgressPending;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Collapses the action view when the item exists and drops any pending start, so a menu
     * rebuilt after this does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressPending = false;
    }

    /**
     * Looks the seek bar up afresh on each call, since onStop drops it. When the service plays
     * this screen's list, it sets the range to the duration, fills the times and possibly the
     * title, starts the one-second progress loop while playing, and wires seeking. Otherwise it
     * resets the bar, times, buttons and title to the no-track state and stops the blink.
     */
    private void refreshPlayerState() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when the view was dropped, no text was set, or
                    // the text still reads "no track"; otherwise the current text, such as an
                    // error message, stays.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    // A duration of -1 means unknown and shows "0:00".
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek, and only while the service plays this screen's
                        // list; the time text follows the thumb either way.
                        if (fromUser && Audio297296.this.audioService != null) {
                            if (Audio297296.this.isPlayingCurrentPlaylist()) {
                                Audio297296.this.audioService.seekTo(progress);
                            }
                            Audio297296.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTitleText(this.getString(R.string.no_track));
                this.stopTicker();
                // Redraws every row after the reset.
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist over through setLastPlaylist before sending the SAVE action for
     * this screen's file; a PLAYLIST_SAVED or ERROR broadcast follows.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297296.PlaylistManager.action.SAVE", null, this, Audio297296_PlaylistManager.class);
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME", "Audio297296_playlist.json");
        Audio297296_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startTicker() {
        if (this.ticker != null) {
            this.ticker.start();
        }
    }

    /**
     * Leaves the time view visible, so stopping mid-blink does not leave it hidden. Skipped when
     * the view was never found.
     */
    private void stopTicker() {
        if (this.ticker != null && this.currentTimeView != null) {
            this.ticker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Negative indices are ignored; any other row starts playing through playTrackAt.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        this.playTrackAt(index);
        Audio297296.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The group id names the action and the item id carries the row index, which
     * onContextItemSelected reads back. Group 6 opens track info, 1 sets the ringtone, 2 the
     * notification sound, 3 the alarm sound, and 4 shares. The info entry needs a non-null item
     * and the ringtone entry needs telephony.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio297296_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio297296.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 belongs to the write-settings screen opened by
     * requestWriteSettingsPermission. If the grant is now present and both pending values are set,
     * the request continues with the storage-permission step; without the grant it is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        boolean hasPending = true;
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode == -1 || this.pendingTrackIndex == -1) {
                    hasPending = false;
                }
                if (hasPending) {
                    this.requestSavePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the view id. Play hands this screen's playlist to the service and plays its
     * current index, or 0 without a playlist; pause and stop forward the service's actions.
     * Previous and next go to the service only when it plays this list. Shuffle toggles, and
     * repeat cycles off, one track, all tracks, off, each with a toast.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    } else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio297296.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Without service playback of this list, only the highlighted row moves and
                // nothing starts playing.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Item id -1 goes to super. Otherwise the group id picks the action and the item id is the
     * row. Groups 1 to 4 and 6 are handled in the outer switch; any other group goes to the inner
     * switch, which handles 11 to 19 and sends unknown groups to super. Arms that break instead of
     * returning reach the closing calls and return true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                switch (menuItem.getGroupId()) {
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                    // Group 18 rewinds the row's progress. For the row the service is on, it
                    // resets the player to 0 and, if the cache service is bound, the cache record.
                    // For any other row it resets only the cache record, which needs the cache
                    // service. Rows are redrawn only when something changed.
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed;
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                changed = true;
                            } else {
                                changed = false;
                            }
                            if (changed) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoStart(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                }
                            } else if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                changed = true;
                            } else {
                                changed = false;
                            }
                            if (changed) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                return true;
                            }
                        }
                        return true;
                    }
                    // Group 17 stops playback, but only when the row is the one the service is
                    // currently on, in this same list.
                    case 17: {
                        if (this.audioService != null && this.playlist != null) {
                            boolean isCurrent;
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                isCurrent = true;
                            } else {
                                isCurrent = false;
                            }
                            if (isCurrent) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoStart(false);
                                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                        }
                        return true;
                    }
                    // Group 16 pauses, under the same current-row check as group 17.
                    case 16: {
                        if (this.audioService != null && this.playlist != null) {
                            boolean isCurrent;
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                isCurrent = true;
                            } else {
                                isCurrent = false;
                            }
                            if (isCurrent) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoStart(false);
                                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                        }
                        return true;
                    }
                    // Groups 14 and 15 both play the row.
                    case 15:
                    case 14: {
                        this.playTrackAt(itemId);
                        break;
                    }
                    // Group 19 deletes the row's cached file: directly when the cache service is
                    // bound, otherwise through a DELETE intent to AudioCacheService.
                    case 19: {
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteCachedFile(audioItem.uri);
                                } else {
                                    final Intent deleteIntent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.FROM_URI", audioItem.uri);
                                    this.startService(deleteIntent);
                                }
                            }
                        }
                        return true;
                    }
                    // Group 13 cancels a download, and only through a bound cache service.
                    case 13: {
                        if (this.playlist != null && this.cacheService != null) {
                            final AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                this.cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        return true;
                    }
                    // Group 12 downloads a remote, non-live row without playing it; the fallback
                    // intent carries AUTOPLAY false.
                    case 12: {
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.downloadFile(audioItem.uri);
                                } else {
                                    final Intent downloadIntent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                }
                            }
                        }
                        return true;
                    }
                    // Group 11 downloads a remote, non-live row and then plays it. The play
                    // request is wrapped in a PendingIntent for the cache service to fire,
                    // carrying the index, playlist id, manager prefix, title, and a second
                    // PendingIntent that reloads this screen's playlist file.
                    case 11: {
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // Fresh request codes from IdGenerator keep these PendingIntents
                                // from matching earlier ones that differ only in extras, which the
                                // platform would otherwise hand back unchanged.
                                final int requestId = IdGenerator.nextId();
                                final Playlist playlist = this.playlist;
                                final String title = audioItem.title;
                                final Intent playIntent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYLIST_MANAGER_PREFIX", Audio297296_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TITLE", title);
                                }
                                final Intent loadIntent = Audio297296_PlaylistManager.createLoadIntent(this, "Audio297296_playlist.json");
                                playIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                final PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                                // When no PendingIntent is obtained, a toast reports that the
                                // audio service cannot be started and nothing is queued.
                                if (playPendingIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                if (this.cacheService != null) {
                                    this.cacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(downloadIntent);
                                }
                                break;
                            }
                        }
                        return true;
                    }
                }
                break;
            }
            // Group 6 stores the item as pendingItem before the progress dialog appears.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingItem = audioItem;
                        // onPrepareDialog starts the info fetch for pendingItem.
                        this.showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            }
            // Group 4 shares the row as plain text. A missing playlist or item shows an error
            // toast instead, and empty text falls back to "listening to" with the app name.
            case 4: {
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    int errorRes = -1;
                    String text;
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            text = this.buildNowPlayingText(audioItem);
                        } else {
                            errorRes = R.string.error_could_not_get_selected_item;
                            text = null;
                        }
                    } else {
                        text = null;
                        errorRes = R.string.error_no_playlist;
                    }
                    if (errorRes != -1) {
                        Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                    } else if (text != null) {
                        String shareText;
                        if (text.length() == 0) {
                            shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
                        } else {
                            shareText = text;
                        }
                        (shareIntent = new Intent("android.intent.action.SEND")).setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                    return true;
                }
                return true;
            }
            // Groups 3, 2 and 1 set the alarm, notification and ringtone sounds. Without the
            // write-settings grant they ask for it first; otherwise they go straight to the
            // storage-permission step with request codes 3, 2 and 1.
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestSavePermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestSavePermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            }
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestSavePermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            }
        }
        Audio297296.getEventName();
        this.getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the control bar, wires its buttons and the list, restores saved state, then either
     * starts a playlist load, builds the playlist directly, or leaves an ongoing load to finish.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio297296_activity_title);
        // Inflates the control bar into the stub; the buttons below can be found only after this.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout rather than
            // taking one from the stub.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        // The recycler view is required: it is used without a null check here and in playTrackAt.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppInfo.getAppNameId(this);
        }
        boolean restoringTrackInfo = false;
        // Restores the dialog and status fields. A pending item on its own also counts as
        // restoring track info, which sets the load age below.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;
            this.lastHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            this.startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // The launching intent may ask for a track index to be played; -1 means none.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the playlist manager is not already working for this screen, an expandable list is
        // loaded from its saved file, up to a day old, or with age 0 when track info is being
        // restored. A plain list is built straight from the resource arrays and shown at once.
        if (!Audio297296_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio297296_track_types, R.array.Audio297296_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                this.refreshPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio297296/playlist_779370_245788_297296";
                final Playlist.PlaylistExpander withTracks = playlistExpander.withResources(this, R.array.Audio297296_track_files, R.array.Audio297296_track_titles, R.array.Audio297296_track_descriptions, R.array.Audio297296_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = this.getShuffleMode();
                withTracks.repeatMode = this.getRepeatMode();
                withTracks.ownerClassName = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshList();
            }
        } else {
            // A load already in progress is left to finish and be reported by broadcast. Only a
            // fresh start recomputes expandability, and an expansion in progress restarts the
            // refresh animation.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio297296_track_types, R.array.Audio297296_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio297296_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog; its inflated view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. DIALOG_PROGRESS is the indeterminate fetch dialog:
     * cancelling it stops the fetch and removes the dialog, so the next showDialog builds a fresh
     * one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio297296.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio297296.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case DIALOG_PROGRESS: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio297296.this.pendingTask != null) {
                            Audio297296.this.pendingTask.cancel(true);
                            Audio297296.this.pendingTask = null;
                            Audio297296.this.pendingItem = null;
                            Audio297296.this.removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * The share item is pinned to the toolbar (2 is SHOW_AS_ACTION_ALWAYS) or removed. The refresh
     * item is kept only when needRefresh is set, and a refresh animation requested before the menu
     * existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionShown) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any running info fetch and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The shuffle items fall through to super even after applying the mode, and the repeat items
     * need a playlist. super also handles any item this screen does not.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        final int itemId = menuItem.getItemId();
        // Refresh saves the list position before expanding, so the expanded list scrolls back to
        // the same row.
        if (itemId == R.id.refresh) {
            this.savePlaybackPosition();
            this.expandPlaylist();
            Audio297296.getEventName();
            this.getActivityTitleForAnalytics();
        } else if (itemId == R.id.shuffle_mode_off) {
            this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (itemId == R.id.shuffle_mode_on) {
            this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (itemId == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (itemId == R.id.share) {
            // Share prefers the service's now-playing text when the service has a prepared track,
            // adding the uri of a remote item. Otherwise it describes this screen's current item.
            // Empty text becomes "listening to" with the app name.
            String text = "";
            if (this.audioService != null && this.audioService.isPrepared()) {
                final String nowPlaying = this.audioService.getNowPlayingText();
                // The "no track" placeholder is never shared as if it were a title.
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                    text = this.getString(R.string.listening_to, nowPlaying);
                }
                final AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                text = this.buildNowPlayingText(this.playlist.getCurrentItem());
            }
            String shareText = text;
            if (text.length() == 0) {
                shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
            }
            final Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(intent);
        } else {
            handled = false;
        }
        if (!handled && !super.onOptionsItemSelected(menuItem)) {
            return false;
        }
        return true;
    }

    /**
     * Saves the list position each time the screen goes to the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackPosition();
        this.configChanging = false;
    }

    /**
     * Called before each showing of a managed dialog, including one restored after recreation.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills the info dialog only while showingTrackInfo is set. Each optional section's
            // heading, rule and text are shown together when its field is non-empty and hidden
            // together otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        text = this.trackTitle;
                    } else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYear);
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // before that, there is no content to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio297296.this.trackInfoScrollY);
                                }
                            });
                        }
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
            }
        } else if (id == DIALOG_PROGRESS) {
            // Starts the fetch for the pending item. Live streams fetch status metadata unless
            // their uri failed before; other items read tags, from the packaged asset when the
            // item is an asset and from the uri otherwise. Each path ends in showTrackInfo.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    final HtmlInfoTask.FetchListener listener = new HtmlInfoTask.FetchListener() {
                        public final void onMetadataFetched(final StreamMetadata streamMetadata) {
                            Audio297296.this.showTrackInfo(pendingItem, streamMetadata);
                        }

                        // -1 and -3: the uri has no status page to give, so hasNewHtml skips it next time.
                        public final void onError(final String uri, final int code) {
                            if (code == -1 || code == -3) {
                                Audio297296.this.lastHtml = uri;
                            }
                        }
                    };
                    if (this.hasNewHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        this.pendingTask = new HtmlInfoTask(listener);
                        this.pendingTask.execute(new String[]{pendingItem.uri});
                    } else {
                        this.showTrackInfo(pendingItem, StreamMetadata.empty());
                    }
                } else {
                    this.pendingItem = pendingItem;
                    final TrackInfoCallback infoCallback = new TrackInfoCallback() {
                        // Tags that are found are copied into the item itself, so later showings
                        // of the same item use them; a null result keeps the item's values.
                        public final void onTrackInfo(final TrackInfo trackInfo) {
                            if (trackInfo != null) {
                                pendingItem.artist = trackInfo.artist;
                                pendingItem.album = trackInfo.album;
                                pendingItem.year = trackInfo.year;
                            }
                            Audio297296.this.showTrackInfo(pendingItem, StreamMetadata.empty());
                        }
                    };
                    // Asset uris are relative to the playlist folder: uri "a.mp3" under folder "F"
                    // opens "F/a.mp3".
                    if (pendingItem.isAsset()) {
                        this.pendingTask = new AssetInfoTask(infoCallback);
                        try {
                            String assetPath = pendingItem.uri;
                            // A dialog restored on recreation comes before the playlist loads; the
                            // folder is then the one every playlist of this screen has.
                            final String folder = this.playlist != null ? this.playlist.folder : "Audio297296/playlist_779370_245788_297296";
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            ((AssetInfoTask) this.pendingTask).execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio297296.this.showTrackInfo(pendingItem, StreamMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    this.pendingTask = new RemoteInfoTask(infoCallback);
                    this.pendingTask.execute(new String[]{pendingItem.uri});
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio297296.this.removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes; a repeat mode not listed in the
     * switch leaves the off entry checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final MenuItem shuffleChoice = shuffleSubMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem repeatChoice = repeatSubMenu.findItem(checkedId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the pending codes from requestSavePermission. A first result of
     * 0, PERMISSION_GRANTED, sets the sound, and an empty result counts as refused. Other codes go
     * to super. The pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return from the background, an expandable playlist is checked again: an expanded status
     * expands it again, and a saved status reloads the file if it is up to a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resetAds();
            final PlaylistStatus status = Audio297296_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.refreshPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror those read in onCreate. The scroll offset is captured only while the info
     * dialog is showing; otherwise it is not written.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * The play service is bound with a START intent, and the cache service in the same step, so
     * both follow the serviceBinding guard. Receivers go to the local broadcast manager, which
     * delivers only within this app. The closing refresh uses whatever audioService holds, and
     * onServiceConnected refreshes again once the binding completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.sourceType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
            this.cacheBinding = true;
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297296.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297296.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297296.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        this.refreshPlayerState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the sync task,
     * unbinds both services, unregisters the receivers, and drops the cached views so the next
     * start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio297296_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds a completed or a pending bind.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound || this.cacheBinding) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A swatch colour of -1 leaves the control bar's background unchanged. The text colour, which
     * may also be -1, goes to applyThemeColors, which then derives the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's results for this screen: load, missing file, expansion and
     * error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean loaded = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297296.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean adoptPlaylist = true;
            if (loaded) {
                // Whether to hand the new list to the service is decided against the old playlist,
                // before it is replaced: only when the service exists and has either no playlist
                // or the same list. A service playing another screen's list keeps it.
                if (Audio297296.this.audioService == null || Audio297296.this.audioService.getPlaylist() != null && !Audio297296.this.audioService.getPlaylist().isSamePlaylist(Audio297296.this.playlist)) {
                    adoptPlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = Audio297296.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio297296.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio297296_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    // The stored modes override whatever the loaded file held.
                    Audio297296.this.playlist = loadedPlaylist;
                    Audio297296.this.playlist.repeatMode = repeatMode;
                    Audio297296.this.playlist.shuffleMode = shuffleMode;
                    Audio297296.this.syncServicePlaylist(Audio297296.this.playlist);
                    Audio297296.this.refreshList();
                    Audio297296.this.updateModeIndicators();
                    // Writes the loaded list back to its file through the manager.
                    Audio297296.this.savePlaylist();
                    if (adoptPlaylist) {
                        // adoptPlaylist is true only with a non-null service, so this call has a
                        // target.
                        Audio297296.this.audioService.setPlaylist(Audio297296.this.playlist);
                        Audio297296.this.audioService.startPosition = 0;
                    }
                    Audio297296.this.refreshPlayerState();
                    if (Audio297296.this.audioService != null && Audio297296.this.isPlayingCurrentPlaylist() && Audio297296.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio297296.this.startTicker();
                    }
                }
                return;
            }
            // A load that found nothing triggers an expansion instead.
            if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio297296.this.expandPlaylist();
                return;
            }
            // Handled like a load, except that nothing is saved and the refresh animation stops
            // even when no playlist was returned.
            if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297296.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio297296.this.audioService == null || Audio297296.this.audioService.getPlaylist() != null && !Audio297296.this.audioService.getPlaylist().isSamePlaylist(Audio297296.this.playlist)) {
                    adoptPlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = Audio297296.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio297296.this.getShuffleMode();
                final Playlist expandedPlaylist = Audio297296_PlaylistManager.getLastPlaylist();
                if (expandedPlaylist != null) {
                    Audio297296.this.playlist = expandedPlaylist;
                    Audio297296.this.playlist.repeatMode = repeatMode;
                    Audio297296.this.playlist.shuffleMode = shuffleMode;
                    Audio297296.this.syncServicePlaylist(Audio297296.this.playlist);
                    Audio297296.this.refreshList();
                    Audio297296.this.updateModeIndicators();
                    if (adoptPlaylist) {
                        Audio297296.this.audioService.setPlaylist(Audio297296.this.playlist);
                        Audio297296.this.audioService.startPosition = 0;
                    }
                }
                Audio297296.this.stopRefreshAnimation();
                return;
            }
            // Only an ERROR broadcast reaches the status check. An expanding error stops the
            // animation; saving and loading errors change nothing here.
            if (!"com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297296.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297296.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio297296.this.stopRefreshAnimation();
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service is not playing this screen's list. State changes
     * update the controls and the blink, then redraw the rows; position changes move the bar; text
     * changes set the title; errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio297296.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.STATE");
                intent.getIntExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE", 0);
                // The state extra holds a PlaybackState name; a missing or unknown name makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        if (Audio297296.this.audioService != null) {
                            Audio297296.this.setTitleText(Audio297296.this.audioService.getNowPlayingText());
                        }
                        Audio297296.this.updatePlayPauseButtons(true);
                        Audio297296.this.stopTicker();
                        if (Audio297296.this.seekBar != null) {
                            Audio297296.this.seekBar.setProgress(0);
                        }
                        Audio297296.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio297296.this.resetSeekBar();
                        Audio297296.this.updatePlayPauseButtons(false);
                        Audio297296.this.stopTicker();
                        if (Audio297296.this.statusText != null && !Audio297296.this.statusText.equals(Audio297296.this.getString(R.string.no_track))) {
                            Audio297296.this.setTitleText("");
                        }
                        break;
                    }
                    // refreshPlayerState also restarts the one-second progress loop.
                    case Playing: {
                        Audio297296.this.refreshPlayerState();
                        Audio297296.this.updatePlayPauseButtons(true);
                        Audio297296.this.stopTicker();
                        break;
                    }
                    case Paused: {
                        Audio297296.this.updatePlayPauseButtons(false);
                        Audio297296.this.startTicker();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio297296.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio297296.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.SEEK_POSITION", 0);
                    Audio297296.this.seekBar.setProgress(position);
                    Audio297296.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows "no track". While the service is stopped, other text clears the
                // title unless it already reads "no track".
                String text = intent.getStringExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio297296.this.getString(R.string.no_track);
                }
                else if (Audio297296.this.audioService != null && Audio297296.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio297296.this.statusText != null && !Audio297296.this.statusText.equals(Audio297296.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio297296.this.setTitleText(text);
            }
            else if (!"com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.TRACK_CHANGED".equals(action) && "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio297296.this.setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's record for every row with the files on disk and with what the
     * service is playing, on a background thread, and returns whether any record changed;
     * onPostExecute then redraws the rows unless the task was cancelled. It reads the screen's
     * fields through activity, which must refer to the screen before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio297296 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // Both settings are read once per run.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // The item compared against is the service's current one only when the service
                    // plays this list; isCurrentItem is used only together with isCurrentPlaylist.
                    final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrentItem = audioItem.matches(currentItem);
                            if (this.activity.cacheService.isItemAvailable(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // A record marked downloaded loses the mark when caching is off or
                                // its file is gone. A record in DOWNLOADED state without the mark
                                // gains it when the file exists, and otherwise drops to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.activity.isCacheFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued remote non-live items start
                                // downloading. A PLAYING or STREAMING record on any row the
                                // service is not on becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The row the service is on takes STREAMING or PLAYING while the
                            // service plays and PAUSED while it is paused. In any other service
                            // state the row is left as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the disk checks run.
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (this.activity.cacheService.isItemAvailable(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && this.activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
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
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean)o;
            // A cancelled task or a missing list changes nothing on screen.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
