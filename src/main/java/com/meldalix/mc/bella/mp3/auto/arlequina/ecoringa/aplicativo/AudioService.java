package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current item of its playlist with a MediaPlayer: an asset under the playlist's folder,
 * or a URL (file or live stream). Screens bind it (action audio.action.START) through a
 * LocalBinder, hand it their playlist and drive it with startService and the get*Action()
 * actions. Each change goes out as a local broadcast (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED, ERROR). While a track plays the service is in the foreground,
 * and its notification opens the screen the playlist belongs to.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PACKAGE = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo";
    public static final String ACTION_START = PACKAGE + ".audio.action.START";
    public static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    public static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    public static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    public static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    public static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = PACKAGE + ".extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";
    public static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";
    /** Extra of the notification's intent to the playlist's screen. */
    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    private static final String NOTIFICATION_CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 297296;

    /** The running instance, for the statics the playlist managers call from their worker thread. */
    private static AudioService instance;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Offset in ms the next prepared track starts at; reset to 0 once used. */
    public int startPosition;
    /** Whether a PLAY waiting for its playlist to load starts by itself once the list arrives. */
    private boolean autoStart;
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    private final LocalBinder<AudioService> binder = new LocalBinder<AudioService>(this);
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared;
    private boolean streaming;
    private int playerType;
    private String nowPlayingText = "";

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, this.getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        this.releasePlayer();
        this.stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return this.binder;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            this.onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            this.pause();
        } else if (ACTION_STOP.equals(action)) {
            this.stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            this.skip(false);
        } else if (ACTION_NEXT.equals(action)) {
            this.skip(true);
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX (the playlist's current index when absent). A PLAYLIST_ID other than the
     * held playlist's fires PLAYLIST_LOAD_INTENT, and the track starts once the manager hands the
     * loaded list to onPlaylistLoaded.
     */
    private void onPlayIntent(final Intent intent) {
        this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, this.playlist != null ? this.playlist.getCurrentIndex() : -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (playlistId != null && loadIntent != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
            this.pendingPlaylistId = playlistId;
            this.pendingIndex = index;
            this.autoStart = true;
            final String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                this.setNowPlayingText(title);
            }
            try {
                loadIntent.send();
            } catch (final PendingIntent.CanceledException e) {
                this.pendingPlaylistId = null;
                this.sendError(this.getString(R.string.error_no_playlist));
            }
            return;
        }
        this.play(index);
    }

    private void play(int index) {
        if (index == -1 && this.playlist != null && this.playlist.size() > 0) {
            // With no current track yet, Play starts at the first track in play order.
            this.playlist.next(Playlist.AdvanceReason.MANUAL);
            index = this.playlist.getCurrentIndex();
        }
        if (this.playlist == null || !this.playlist.isValidIndex(index)) {
            this.sendError(this.getString(R.string.error_no_playlist));
            return;
        }
        final AudioItem item = this.playlist.getItem(index);
        if (this.state == PlaybackState.Paused && this.prepared && index == this.playlist.getCurrentIndex() && item == this.currentItem) {
            this.player.start();
            this.setState(PlaybackState.Playing);
            return;
        }
        this.playlist.setCurrentIndex(index);
        this.startItem(item);
    }

    private void startItem(final AudioItem item) {
        this.releasePlayer();
        this.currentItem = item;
        this.streaming = !item.isAsset();
        this.broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        this.setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        try {
            if (this.streaming) {
                this.player.setDataSource(item.uri);
            } else {
                final String folder = this.playlist.folder;
                final AssetFileDescriptor afd = this.getAssets().openFd(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
                this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            this.setState(PlaybackState.Preparing);
            this.player.prepareAsync();
        } catch (final IOException | RuntimeException e) {
            this.fail();
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        this.prepared = true;
        if (this.startPosition > 0) {
            mediaPlayer.seekTo(this.startPosition);
        }
        this.startPosition = 0;
        mediaPlayer.start();
        this.setState(PlaybackState.Playing);
    }

    /**
     * At a track's end the playlist moves on by its repeat mode and play order (shuffled or not);
     * with no track left the service stops.
     */
    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        if (this.playlist != null) {
            this.playlist.next(Playlist.AdvanceReason.COMPLETED);
        }
        if (this.playlist == null || this.playlist.getCurrentIndex() < 0) {
            this.stop();
        } else {
            this.startItem(this.playlist.getCurrentItem());
        }
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        this.fail();
        return true;
    }

    private void fail() {
        this.stop();
        this.sendError(this.getString(R.string.error_playing_track, this.nowPlayingText));
    }

    /** Previous / next in play order, wrapping round at the ends, and plays that track. */
    private void skip(final boolean forward) {
        if (this.playlist == null || this.playlist.size() == 0) {
            return;
        }
        if (forward) {
            this.playlist.next(Playlist.AdvanceReason.MANUAL);
        } else {
            this.playlist.previous();
        }
        this.startPosition = 0;
        this.play(this.playlist.getCurrentIndex());
    }

    private void pause() {
        if (this.state == PlaybackState.Playing && this.player != null) {
            this.player.pause();
            this.setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        this.releasePlayer();
        this.setState(PlaybackState.Stopped);
        this.stopSelf();
    }

    private void releasePlayer() {
        this.prepared = false;
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    private void setState(final PlaybackState newState) {
        this.state = newState;
        if (this.playlist != null) {
            this.playlist.playbackState = newState;
        }
        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, this.playerType);
        this.broadcast(intent);
        if (newState == PlaybackState.Stopped) {
            this.stopForeground(true);
        } else if (newState == PlaybackState.Paused) {
            this.stopForeground(false);
        } else {
            this.startForeground(NOTIFICATION_ID, this.buildNotification());
        }
    }

    /** Tapping it opens the playlist's screen: the playlist id is the screen's class name. */
    private android.app.Notification buildNotification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(this.nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOngoing(true)
                .setShowWhen(false);
        if (this.playlist != null && this.playlist.id != null) {
            final Intent intent = new Intent().setClassName(this, this.playlist.id);
            intent.putExtra(EXTRA_FROM_NOTIFICATION, true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void setNowPlayingText(final String text) {
        this.nowPlayingText = text != null ? text : "";
        final Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, this.nowPlayingText);
        this.broadcast(intent);
    }

    private void sendError(final String message) {
        final Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        this.broadcast(intent);
    }

    private void broadcast(final Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcaster.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /** Playback of the current track goes on; the new list's own current index is kept. */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(final boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return this.state;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    /** True while the current source is a URL (file or live stream) rather than an asset. */
    public boolean isStreaming() {
        return this.streaming && this.state != PlaybackState.Stopped;
    }

    /** True once a track is prepared, so position and duration are known. */
    public boolean isPrepared() {
        return this.prepared;
    }

    /** Position in ms, -1 without a prepared track. */
    public int getPosition() {
        return this.prepared ? this.player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when unknown. */
    public int getDuration() {
        return this.prepared ? this.player.getDuration() : -1;
    }

    public void seekTo(final int millis) {
        if (this.prepared) {
            this.player.seekTo(millis);
            final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            this.broadcast(intent);
        }
    }

    public String getNowPlayingText() {
        return this.nowPlayingText;
    }

    /** The track last started, null before any. */
    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * A manager loaded a playlist (worker thread). A PLAY waiting for it takes the list and starts
     * its track, unless a screen has turned auto-start off since.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = instance;
                if (service != null && playlist != null && service.pendingPlaylistId != null && service.pendingPlaylistId.equals(playlist.id)) {
                    service.pendingPlaylistId = null;
                    if (service.autoStart) {
                        service.autoStart = false;
                        service.setPlaylist(playlist);
                        service.play(service.pendingIndex);
                    }
                }
            }
        });
    }

    /**
     * A manager replaced this list by its expansion (worker thread). A stopped service lets go of
     * the old list, so a screen binding later hands over the expanded one instead of adopting it.
     */
    public static void onPlaylistExpanded(final Playlist oldPlaylist) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = instance;
                if (service != null && oldPlaylist != null && service.playlist == oldPlaylist && service.isStopped()) {
                    service.playlist = null;
                }
            }
        });
    }
}
