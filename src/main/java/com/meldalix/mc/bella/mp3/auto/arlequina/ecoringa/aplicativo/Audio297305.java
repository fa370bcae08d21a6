/*
 * Shows one fixed playlist of audio tracks and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService, keeping the on-screen controls in step with both.
 * The list is either built synchronously from resource arrays in onCreate or requested from the
 * Audio297305_PlaylistManager service, which answers with local broadcasts and hands the list over
 * through its static current-playlist slot. onStart binds both services and registers three
 * broadcast receivers, and onStop saves, unbinds and unregisters them, so all service-driven UI
 * updates happen only between those two calls. Repeat and shuffle choices live in shared
 * preferences and are reapplied to every new list. Ringtone actions pass through a write-settings
 * step and a storage-permission step before SetRingtoneService is started.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows, so every control and menu path ends in one
 * of the methods below.
 */
public class Audio297305 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Its onReceive body is empty, so every intent that reaches this receiver is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
    }

    /**
     * Receives the audio service's local broadcasts while registered between onStart and onStop,
     * and turns state, position, title and error events into updates of the seek bar, time labels,
     * title and buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // When the service is playing a different playlist, or either side is missing, every
        // broadcast is dropped so that another list's progress never overwrites this screen's
        // controls.
        if (!isPlaybackActive()) {
          return;
        }
        if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.STATE");
          // The player type extra is read but its value is discarded; only the state name decides
          // what happens.
          intent.getIntExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE", 0);
          // The enum's valueOf throws IllegalArgumentException for a name it does not know and
          // NullPointerException when the extra is missing, so the service must always send a
          // valid state name.
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
          switch (playbackState) {
          default:
            break;
          
          // While preparing, the duration is not yet known, so the bar and current-time label are
          // reset to zero and the pause button is shown ahead of playback.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            resetBlink();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;

          case Stopped:
            // seekBar is set to null in onStop, so it is looked up again here before being reset.
            if (seekBar == null)
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            resetBlink();
            // The title is blanked only when it shows real text; when it already shows the
            // no_track placeholder, that placeholder is kept.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;
            
          case Playing:
            // refreshPlaybackUi reads duration and position from the service and, because the
            // service now reports playing, schedules progressUpdater for the next one-second tick.
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            resetBlink();
            break;
            
          case Paused:
            // On pause the play button returns and the blinker starts toggling the current-time
            // label; resetBlink in the other states stops it and makes the label visible again.
            updatePlayPauseButtons(false);
            if (blinker != null)
              blinker.start();
            break;          
          }

          // Every state change redraws the whole list so that the row showing the current track
          // can reflect the new state. recyclerView is assumed to be set, which onCreate does.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.POSITION_CHANGED".equals(action)) {
          // Position broadcasts move the bar and the current-time label together; the value uses
          // the same unit as the duration the bar's maximum was set to.
          if (seekBar != null) {
            int position = intent.getIntExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        }
        else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.NOW_PLAYING_TEXT");
          // A missing or empty text falls back to the no_track placeholder. When the service is
          // stopped and the title already shows real text, the title is blanked instead, matching
          // the Stopped branch above.
          if (nowPlayingText == null || nowPlayingText.length() == 0)
            nowPlayingText = getString(R.string.no_track);
          else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track)))
            nowPlayingText = "";
          setTrackTitle(nowPlayingText);
        }
        else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.TRACK_CHANGED".equals(action)) {
        }
        else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.ERROR".equals(action)) {
          // Errors are shown in the title slot; an error broadcast without a message leaves the
          // title as it is.
          String errorMessage = intent.getStringExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.ERROR_MESSAGE");
          if (errorMessage != null)
            setTrackTitle(errorMessage);
        }
      }
    }

    /**
     * Background pass that reconciles the cache service's records for each track with the files on
     * disk and with the audio service's playback state, returning a Boolean that tells whether
     * anything was changed. The activity field must be set before execute, because every step
     * reads the playlist and both services through it.
     */
    final class CacheSyncTask extends AsyncTask {

      Audio297305 activity;

      @Override
      protected Object doInBackground(Object[] params) {
        boolean foundCacheChanges = false;
        
        if (activity.playlist != null && activity.audioCacheService != null) {
          // When caching is disabled, checkFileExists is false and so cacheFileExists below is
          // always false. For example, a record with downloaded set is then always cleared, even
          // if its file is still on disk.
          boolean checkFileExists = CacheSettings.isCacheEnabled();
          boolean autoCacheEnabled = CacheSettings.isAutoDownloadEnabled();
          if (activity.audioService != null) {
            // playlistIsPlaying is true only when the audio service holds this playlist. Both
            // later uses of currentIsItem are paired with it, so the choice of AudioItem.empty()
            // for another list never marks an item of this list as current.
            boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            AudioItem currentItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
            int trackCount = activity.playlist.size();

            // The loop checks isCancelled on every track so that the cancel issued in onStop ends
            // the pass early.
            for (int trackIndex = 0; trackIndex < trackCount && ! isCancelled(); ++trackIndex) {
              AudioItem item = activity.playlist.getItem(trackIndex);
              if (item == null)
                continue;
              String fromUri = item.uri;
              boolean currentIsItem = item.matches(currentItem);

              if (activity.audioCacheService.isItemAvailable(fromUri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                // A record marked downloaded whose file cannot be found is set back to not
                // downloaded, and the list will be redrawn.
                if (cacheItem.downloaded) {
                  boolean cacheFileExists = checkFileExists && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();
                  if (! cacheFileExists) {
                    activity.audioCacheService.setItemDownloaded(fromUri, false);
                    foundCacheChanges = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean cacheFileExists = checkFileExists && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();
                  if (cacheFileExists)
                    activity.audioCacheService.setItemDownloaded(fromUri, true);
                  else
                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                  foundCacheChanges = true;
                }

                CacheItem.CacheState itemState = cacheItem.state;
                // Entries still QUEUED are queued again while auto-cache is on, except items that
                // are not remote and live streams.
                if (autoCacheEnabled && (itemState == CacheItem.CacheState.QUEUED)) {
                  if (item.isRemote() && ! item.type.isLiveStream())
                    activity.audioCacheService.downloadFile(item.uri);
                }
                else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) &&
                    (! playlistIsPlaying || ! currentIsItem)) {
                  activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                  foundCacheChanges = true;
                }
              }

              // The current track of this list takes its live state from the service: streaming or
              // playing while it plays, PAUSED while it is paused. A stopped service leaves the
              // record untouched.
              if (playlistIsPlaying && currentIsItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
                  }
                  foundCacheChanges = true;
                }
                else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                  foundCacheChanges = true;
                }
              }
            }
          }
          else {
            // Without a bound audio service only the file-existence checks run; no playback states
            // are changed.
            int trackCount = activity.playlist.size();

            for (int trackIndex = 0; trackIndex < trackCount && ! isCancelled(); ++trackIndex) {
              AudioItem item = activity.playlist.getItem(trackIndex);
              if (item == null)
                continue;
              String fromUri = item.uri;

              if (activity.audioCacheService.isItemAvailable(fromUri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                if (cacheItem.downloaded) {
                  boolean cacheFileExists = checkFileExists && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();
                  if (! cacheFileExists) {
                    activity.audioCacheService.setItemDownloaded(fromUri, false);
                    foundCacheChanges = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean cacheFileExists = checkFileExists && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();
                  if (cacheFileExists)
                    activity.audioCacheService.setItemDownloaded(fromUri, true);
                  else
                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                  foundCacheChanges = true;
                }
              }
            }
          }
        }
        else if (activity.playlist != null) {
          AudioCacheService cacheService = activity.audioCacheService;
        }

        // The flag is boxed because the task uses the raw AsyncTask types, and onPostExecute casts
        // it back.
        return new Boolean(foundCacheChanges);
      }

      @Override
      protected void onCancelled() {
      }

      @Override
      protected void onPostExecute(Object result) {
        Boolean foundCacheChanges = (Boolean) result;
        // A cancelled pass never touches the UI; otherwise the adapter is refreshed only when at
        // least one record changed.
        if (! isCancelled() && foundCacheChanges) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
      }
      
    }

    /**
     * Receives results from the playlist manager. Each handled action reads the result from the
     * static Audio297305_PlaylistManager.getCurrentPlaylist(), not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297305.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
          // True when the service has no playlist yet or holds one with this playlist's ID. It
          // must be computed before the playlist field is replaced, because isSamePlaylist here
          // compares against the old list.
          boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
          // The repeat and shuffle modes saved in preferences override whatever modes the loaded
          // list carries, so the user's last choice always wins.
          Playlist.RepeatMode repeatMode = getSavedRepeatMode();
          Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

          Playlist loadedPlaylist = Audio297305_PlaylistManager.getCurrentPlaylist();
          if (loadedPlaylist != null) {
            playlist = loadedPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // The field is replaced before attachToService runs, so the isEqualTo check inside it
            // compares the service's list against the new list; the view is refreshed afterwards
            // so it shows the current index carried over from the service.
            attachToService(playlist);
            refreshPlaylistView();
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
            savePlaylistToService();  // store new files and merged setting
            // Only when the service had no list, or held one with this list's ID, is the new
            // instance handed over again with the start position reset to zero.
            if (wasPlaying && audioService != null) {
              audioService.setPlaylist(playlist);
              audioService.startPosition = 0;
            }
            refreshPlaybackUi();  // update the image button play/stop/pause status
            // The play button state was just recomputed, so the paused blink has to be started
            // again here when the service is paused on this list.
            if (audioService != null && isPlaybackActive() &&
                audioService.getState() == AudioService.PlaybackState.Paused &&
                blinker != null) {
              blinker.start();
            }
          }
        }
        else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
          // No saved list could be loaded, so the list is rebuilt from the resource arrays, which
          // ends in PLAYLIST_EXPANDED or in an ERROR_EXPANDING status.
          expandPlaylist();
        }
        else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297305.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
          // Same handover as for a loaded list, except that the list is not saved here, because
          // expandPlaylist asked the manager to save after expanding.
          boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
          Playlist.RepeatMode repeatMode = getSavedRepeatMode();
          Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

          Playlist expandedPlaylist = Audio297305_PlaylistManager.getCurrentPlaylist();
          if (expandedPlaylist != null) {
            playlist = expandedPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            attachToService(playlist);
            refreshPlaylistView();
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
            if (wasPlaying && audioService != null) {
              audioService.setPlaylist(playlist);
              audioService.startPosition = 0;
            }
          }
          // The refresh spinner stops whether or not an expanded list arrived.
          hideRefreshProgress();
        }
        else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297305.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        }
        else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297305.PlaylistManager.broadcast.ERROR".equals(action)) {
          String status = intent.getStringExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.STATUS");
          if (status != null) {
            // The status name must match a PlaylistStatus constant, or valueOf throws.
            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
            switch (playlistStatus) {
            // Saving and loading errors need no UI change; only an expanding error has a spinner
            // left to stop.
            case ERROR_SAVING:
            case ERROR_LOADING:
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
      /**
       * Both recognised actions fall through without effect, so ringtone results are not shown on
       * this screen.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.RINGTONE_SET".equals(action)) {
        }
        else if ("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.ERROR".equals(action)) {
        }
      }
    }

    // Hands a newly loaded playlist to the audio service
    private void attachToService(Playlist newPlaylist) {
      // Nothing happens without a bound service or a list. When the service holds a different list
      // object, a list with another ID is left playing and the method returns before setPlaylist.
      // For a list with the same ID, the service's current track index is carried over. For
      // example, if the service list's index 3 still points at the service's current item, index 3
      // is set on the new list when it is valid there.
      if (audioService != null && newPlaylist != null) {
        Playlist activePlaylist = audioService.getPlaylist();
        if (activePlaylist != null) {
          int trackIndex;
          Playlist.prepare();

          // if the playlists are different objects with the same ID, carry the current track index over
          if (! activePlaylist.isEqualTo(playlist)) {
            if (! activePlaylist.isSamePlaylist(newPlaylist))
              return;
            trackIndex = activePlaylist.getCurrentIndex();
            // When the service list's index is -1 or no longer points at the item being played,
            // the item is searched in the new list, first as an item and then by its uri.
            if (trackIndex == -1 || ! AudioItem.areSame(activePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
              AudioItem currentItem = audioService.getCurrentItem();
              if (currentItem != null) {
                trackIndex = newPlaylist.indexOf(currentItem);
                if (trackIndex == -1)
                  trackIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
              else {
                trackIndex = -1;
              }
            }
            // An index that is not valid in the new list, such as the -1 from a failed search,
            // leaves the new list's own current index unchanged.
            if (newPlaylist.isValidIndex(trackIndex))
              newPlaylist.setCurrentIndex(trackIndex);
          }
          // The service's playback state is copied onto the new list so that its rows can show
          // playing or paused at once.
          newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
      }
    }

    /**
     * Builds the share text. Example: title "Song", artist "Band", year "2012" and no album
     * give "Song (Band, 2012)". With a remote uri the text becomes "Song (Band, 2012)
     * " followed by the uri. Without a title only the uri is used. A non-empty result passes
     * through R.string.listening_to.
     */
    private String describeItem(AudioItem item) {
      String listeningTo = "";
      if (item != null && item.title != null && item.title.length() > 0) {
        String artistName = item.artist;
        String programName = item.album;
        String programNumber = item.year;
        boolean hasArtist = (artistName != null && artistName.length() > 0);
        boolean hasProgramName = (programName != null && programName.length() > 0);
        boolean hasProgramNumber = (programNumber != null && programNumber.length() > 0);
        listeningTo = item.title;
        if (hasArtist || hasProgramName || hasProgramNumber) {
          listeningTo += " (";
          // The parts after the title are joined with ", " in the order artist, album, year. For
          // example, no artist, album "Live" and year "1999" give "Song (Live, 1999)".
          if (hasArtist) {
            listeningTo += artistName;
            if (hasProgramName)
              listeningTo += ", " + programName;
            if (hasProgramNumber)
              listeningTo += ", " + programNumber;
          }
          else if (hasProgramName) {
            listeningTo += programName;
            if (hasProgramNumber)
              listeningTo += ", " + programNumber;
          }
          else if (hasProgramNumber) {
            listeningTo += programNumber;
          }
          listeningTo += ")";
        }
        if (item.isRemote()) {
          if (listeningTo.length() > 0)
            listeningTo += " ";
          listeningTo += item.uri;
        }
      }
      else if (item != null && item.uri != null && item.uri.length() > 0) {
        listeningTo = item.uri;
      }
      return listeningTo.length() == 0 ? "" : getString(R.string.listening_to, listeningTo);
    }

    // request ids: 1 ringtone, 2 notification sound, 3 alarm sound
    private void ensureStoragePermission(int requestId, int trackIndex) {
      // The request and the track are stored in fields because the rationale dialog and the
      // permission callback finish later, and both read them back from these fields.
      pendingPermissionRequest = requestId;
      pendingTrackIndex = trackIndex;
      // Only when storage writing is not yet granted is a dialog or a system request shown;
      // otherwise the action runs at once in the else branch.
      if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              switch(which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The system answer arrives in onRequestPermissionsResult under the same request
                // id, which maps it back to a ringtone type.
                ActivityCompat.requestPermissions(Audio297305.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                break;

              // The default and negative cases both clear the pending request; the negative case
              // is needed because showConfirmDialog wires this same listener to both buttons.
              default:
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
                break;

              case DialogInterface.BUTTON_NEGATIVE:
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          };
          DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              pendingPermissionRequest = -1;
              pendingTrackIndex = -1;
            }
          };
          String messageString = getString(R.string.file_save_permission_request);
          showConfirmDialog(messageString, confirmListener, cancelListener);
        }
        else {
          // Without a rationale to show, the system permission dialog is requested directly.
          ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
        }
      }
      else {
        // Request ids 1 to 3 map to ringtone, notification and alarm. Id 3 maps to
        // ACTION_SET_ALARM_SOUND, whose value is 4, so request ids and ringtone type codes cannot
        // be used in place of each other.
        switch (pendingPermissionRequest) {
        case 1:
          setRingtoneFromItem(trackIndex, ACTION_SET_RINGTONE);
          break;

        case 2:
          setRingtoneFromItem(trackIndex, ACTION_SET_NOTIFICATION_SOUND);
          break;

        case 3:
          setRingtoneFromItem(trackIndex, ACTION_SET_ALARM_SOUND);
          break;
        }
        // Once the action has run, both pending fields go back to -1 so a later callback cannot
        // repeat it.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
      }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, passing maxAge through in
     * milliseconds. onCreate passes 24 hours, or 0 when restoring a track-info lookup; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistService(long maxAge) {
      final String ACTION_LOAD_PLAYLIST = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297305.PlaylistManager.action.LOAD";
      Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio297305_PlaylistManager.class);
      intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME", "Audio297305_playlist.json");
      intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
    }

    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
      // The lookup is finished, so its pending item and task are cleared before the dialog is
      // shown.
      pendingTrackInfoItem = null;
      trackInfoTask = null;
      if (handler != null) {
        final AudioItem trackItem = item;
        final StreamMetadata trackMetadata = metadata;
        // The dialog work is posted to the activity's handler, which was created with the
        // activity, so it runs on that thread whichever thread delivered the result.
        handler.post(new Runnable() {
          public void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            // Without metadata, only the item's own title and description are shown, and the
            // stream section is emptied so that onPrepareDialog hides it.
            if (trackMetadata == null || trackMetadata == StreamMetadata.empty()) {
              trackInfoShoutcast = "";
              trackInfoTitle = trackItem.title;
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
              trackInfoDescription = trackItem.description;
            }
            else {
              String newLine = System.getProperty("line.separator");
              // A non-empty song title from the stream is placed under the item title after two
              // line separators.
              trackInfoTitle = (trackMetadata.getSongTitle().length() > 0) ? trackItem.title + newLine + newLine + trackMetadata.getSongTitle() : trackItem.title;
              // The stream section is built from string resources line by line: online or offline,
              // then current and unique listeners, peak, maximum and bitrate, joined by the system
              // line separator.
              trackInfoShoutcast = getString((trackMetadata.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
              trackInfoShoutcast += getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + newLine;
              trackInfoShoutcast += getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + newLine;
              trackInfoShoutcast += getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + newLine;
              trackInfoShoutcast += getString(R.string.metadata_bitrate, trackMetadata.bitrate);
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
              trackInfoDescription = trackItem.description;
            }
            // The description always opens scrolled to the top, and showingTrackInfo makes
            // onPrepareDialog fill the dialog.
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
            // The return value is not used.
            differsFromLastHtml(trackItem.uri);
          }
        });
      }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      // SHUFFLE tints the button with primaryColor and keeps its current drawable, SEQUENTIAL sets
      // the shuffle icon with secondaryColor, and the default branch returns early after applying
      // its own filter.
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
        int colorIndex;
        switch (shuffleMode) {
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;

        case SHUFFLE:
          colorIndex = primaryColor;
          break;

        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          colorIndex = secondaryColor;
          break;
        }
        shuffleButton.setColorFilter(colorIndex, PorterDuff.Mode.SRC_IN);
      }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
      // The activity's list is shuffled first. The service's list is shuffled only when its order
      // differs from that result, so a service holding the same instance, or one in the same
      // order, is not shuffled a second time.
      if (playlist != null) {
        playlist.shuffleMode = shuffleMode;
        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
          playlist.shuffle();
      }

      Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
      if (serviceList != null) {
        serviceList.shuffleMode = shuffleMode;
        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || ! serviceList.hasSameOrder(playlist)))
          serviceList.shuffle();
      }

      updateShuffleIndicator(shuffleMode);

      // The mode is stored under PLAYLIST_MODE_OPTION with commit, which writes synchronously, so
      // getSavedShuffleMode sees it right away.
      SharedPreferences preferences = getPrefs();
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putString(PLAYLIST_MODE_OPTION, shuffleMode.name());
          editor.commit();
        }
      }

      // Menu callers pass null and so show no toast; the indicator button passes a message.
      if (message != null && message.length() > 0)
        showToast(message);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      // OFF uses secondaryColor, while ONE_TRACK and ALL_TRACKS use primaryColor; only ONE_TRACK
      // switches to the repeat-one icon, and any other mode takes the default branch and returns
      // early.
      ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
        int colorIndex;
        switch (repeatMode) {
        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;

        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          colorIndex = primaryColor;
          break;

        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          colorIndex = primaryColor;
          break;

        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          colorIndex = secondaryColor;
          break;
        }
        repeatButton.setColorFilter(colorIndex, PorterDuff.Mode.SRC_IN);
      }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      // The mode goes to the service, the activity's list, the indicator and preferences, so every
      // place that reads it later agrees.
      if (audioService != null)
        audioService.setRepeatMode(repeatMode);

      if (playlist != null)
        playlist.repeatMode = repeatMode;

      updateRepeatIndicator(repeatMode);

      SharedPreferences preferences = getPrefs();
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putString(REPEAT_MODE_OPTION, repeatMode.name());
          editor.commit();
        }
      }

      if (message != null && message.length() > 0)
        showToast(message);
    }

    /**
     * The same click listener serves both buttons, so each listener passed in must check which
     * button was pressed.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
      android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
      dialogBuilder.setMessage(message)
      .setPositiveButton(android.R.string.ok, confirmListener)
      .setNegativeButton(android.R.string.cancel, confirmListener)
      .setOnCancelListener(cancelListener);
      android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
      dialog.show();
    }

    private void updatePlayPauseButtons(boolean showPause) {
      // The pause button can be shown only while this list is the service's list, and exactly one
      // of the two buttons is visible at any time. Both are looked up lazily.
      showPause = showPause && isPlaybackActive();
      if (playButton == null)
        playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
        playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
      if (pauseButton == null)
        pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
        pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false for a null url and for the url stored in lastBadHtml; onPrepareDialog uses
     * this to decide whether a live stream's HTML page is fetched again.
     */
    private boolean differsFromLastHtml(String tryUrl) {
      return (tryUrl != null && ! tryUrl.equals(lastBadHtml));
    }

    private void requestWriteSettings(int requestId, int trackIndex) {
      // The pending fields survive the trip to the system settings screen; onActivityResult with
      // ACTION_MODIFY_SYSTEM_SETTINGS continues into ensureStoragePermission when writing became
      // allowed.
      pendingPermissionRequest = requestId;
      pendingTrackIndex = trackIndex;
      DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            // Launch the OS settings screen where the user can let this app have Modify System Settings permission
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS); 
            // The package: uri names this app's own package, so the settings screen opens for this
            // app.
            intent.setData(Uri.parse("package:com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo"));
            startActivityForResult(intent, ACTION_MODIFY_SYSTEM_SETTINGS);
            break;

          default:
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
            break;

          case DialogInterface.BUTTON_NEGATIVE:
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
            break;
          }
        }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          pendingPermissionRequest = -1;
          pendingTrackIndex = -1;
        }
      };
      showConfirmDialog(getString(R.string.write_settings_permission_request), confirmListener, cancelListener);
    }

    private void showToast(String message) {
      // One Toast instance is reused, so a new message replaces the text of the previous one
      // instead of queuing another toast. Empty or null messages are ignored.
      if (message != null && message.length() > 0) {
        if (toast == null)
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
          toast.setText(message);
          toast.show();
        }
      }
    }

    private void applyToolbarTheme(int parentColor) {
      // A parentColor of -1 means no color was supplied, so the primary color comes from the
      // toolbar theme. If the theme attribute is missing too, primaryColor keeps its previous
      // value.
      if (parentColor == -1) {
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
          primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
        }
      }
      else {
        primaryColor = parentColor;
      }
      
      // The secondary color starts equal to the primary one and is then derived from it through
      // the toolbar theme when that theme exists.
      secondaryColor = primaryColor;
      int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId), primaryColor);
      }

      // The playback controls, title and time labels take the primary color, while the shuffle and
      // repeat indicators take the secondary one; each view is skipped when it is not in the
      // layout.
      ImageView playImage = (ImageView) findViewById(R.id.play);
      if (playImage != null)
        playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      ImageView pauseImage = (ImageView) findViewById(R.id.pause);
      if (pauseImage != null)
        pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      
      TextView trackTitle = (TextView) findViewById(R.id.track_title);
      if (trackTitle != null)
        trackTitle.setTextColor(primaryColor);
      
      TextView currentTime = (TextView) findViewById(R.id.time_current);
      if (currentTime != null)
        currentTime.setTextColor(primaryColor);

      ImageView prevImage = (ImageView) findViewById(R.id.prev);
      if (prevImage != null)
        prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      
      ImageView nextImage = (ImageView) findViewById(R.id.next);
      if (nextImage != null)
        nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      
      ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleImage != null)
        shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      
      ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatImage != null)
        repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      
      TextView totalTime = (TextView) findViewById(R.id.time_total);
      if (totalTime != null)
        totalTime.setTextColor(primaryColor);
    }

    private void setRingtoneFromItem(int trackIndex, int type) {
      // Checks run in this order: external storage mounted, playlist present, valid index, not a
      // live stream, and telephony for a ringtone. Each failure shows its own long toast and
      // starts nothing.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        if (playlist != null) {
          AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
          if (selectedItem != null) {
            if (selectedItem.type.isLiveStream()) {
              Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
              
            }
            else if (! hasTelephony() && type == ACTION_SET_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
              // The service receives the item, the playlist folder and the type code; type must be
              // one of the ACTION_SET constants, because getRingtoneTypeName throws for any other
              // value.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.AUDIO_ITEM", selectedItem);
              intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
          else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
      }
    }

    private void setTotalTimeText(String totalTimeText) {
      // The view is looked up lazily and cached; onStop does not clear this cache.
      if (totalTimeView == null)
        totalTimeView = (TextView) findViewById(R.id.time_total);
      if (totalTimeView != null) {
        totalTimeView.setText(totalTimeText);
      }
    }

    private void playTrackAt(int trackIndex) {
            
      // The index is set on the list even when nothing can be played yet, so a later play button
      // press starts from this track.
      if (playlist != null)
        playlist.setCurrentIndex(trackIndex);
      // The adapter is assumed to be a PlaylistAdapter, and the row must resolve to an item before
      // the service is used.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem selectedItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
      if (selectedItem != null && audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        // Auto start is switched off and the play action carries TRACK_INDEX, so the service
        // starts this track rather than resuming.
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Clearing the cached title view makes the next setTrackTitle look it up again.
        trackTitleView = null;
        // When not bound yet, the same intent is bound and serviceStarting is set so that onStart
        // does not bind a second time; when bound, the controls refresh at once.
        if (! serviceBound) {
          serviceStarting = true;
          bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          refreshPlaybackUi();
        }
      }
    }

    private void setCurrentTimeText(String currentTimeText) {
      // The current-time label is also the view the blinker toggles, which is why it is cached as
      // blinkingTitleView.
      if (blinkingTitleView == null)
        blinkingTitleView = (TextView) findViewById(R.id.time_current);
      if (blinkingTitleView != null) {
        blinkingTitleView.setText(currentTimeText);
      }
    }

    private static String buildEventName() {
      // Always returns "audio_event"; callers do not use the result.
      return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int type) {
      // Unknown type codes throw IllegalArgumentException rather than producing a blank name in
      // the toast text.
      int nameId;
      switch (type) {
      case ACTION_SET_RINGTONE: nameId = R.string.ringtone; break;
      case ACTION_SET_NOTIFICATION_SOUND: nameId = R.string.notification_sound; break;
      case ACTION_SET_ALARM_SOUND: nameId = R.string.alarm_sound; break;
      default: throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(nameId);
    }

    private void setTrackTitle(String title) {
      // statusText mirrors the shown title so that other methods can compare it with the no_track
      // placeholder and so that it survives recreation through onSaveInstanceState.
      statusText = title;
      if (trackTitleView == null) {
        trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) trackTitleView.setText(title);
    }

    private void expandPlaylist() {
      // The manager picks up the expander's playlist through the static setCurrentPlaylist, so that call
      // must come before startService. The spinner stops on PLAYLIST_EXPANDED or on an
      // ERROR_EXPANDING status.
      final String ACTION_EXPAND_PLAYLIST = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297305.PlaylistManager.action.EXPAND";
      Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Audio297305_PlaylistManager.class);
      // The expander carries the folder path, the AUTOMATIC mode and the saved shuffle and repeat
      // modes; the activity's class name is recorded as the owner.
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Audio297305/playlist_779370_245788_297305";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getSavedShuffleMode();
      expander.repeatMode = getSavedRepeatMode();
      expander.ownerClassName = getClass().getName();

      intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio297305_track_files);
      intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio297305_track_titles);
      intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio297305_track_descriptions);
      intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio297305_track_types);
      intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME", "Audio297305_playlist.json");
      // The manager saves the list itself after expanding, which is why the PLAYLIST_EXPANDED
      // handler does not call savePlaylistToService.
      intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      Audio297305_PlaylistManager.setCurrentPlaylist(expander.build());
      startService(intent);

      showRefreshProgress();
    }

    private void refreshPlaylistView() {
      // The adapter is created on the first call and fed the new list afterwards.
      if (recyclerView == null)
        return;
      if (recyclerView.getAdapter() == null)
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio297305));
      else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
          adapter.setPlaylist(playlist);
      }
      // The scroll position comes from the activity's own preferences, where savePlaylistState
      // stored the first fully visible row; 0 is used when nothing was saved.
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        int listIndex = preferences.getInt("listIndex", 0);
        if (layoutManager != null)
          layoutManager.scrollToPosition(listIndex);
      }
      // A track number from the start intent wins over autoPlayFirst. Either one plays only when
      // the service is stopped, or paused on another list, and the flags are cleared either way so
      // that auto play happens at most once.
      if (playlist != null && audioService != null) {
        if (pendingAutoPlayTrack >= 0) {
          boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
            playTrackAt(pendingAutoPlayTrack);
          }
          pendingAutoPlayTrack = -1;
          autoPlayFirst = false;
        }
        else if (autoPlayFirst) {
          boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
            playTrackAt(0);
          }
          autoPlayFirst = false;
        }
      }
    }

    private SharedPreferences getPrefs() {
      // This named preferences file holds the repeat and shuffle modes; the scroll row and track
      // state go to getPreferences instead, which is private to this activity.
      return getSharedPreferences("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
      Playlist.RepeatMode seqMode = null;
      SharedPreferences preferences = getPrefs();
      if (preferences != null) {
        // A missing entry yields OFF; a stored name that is not a RepeatMode makes valueOf throw
        // instead of returning null.
        seqMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_OPTION, Playlist.RepeatMode.OFF.name()));
      }
      // seqMode stays null only when getPrefs returns null; the fallback then prefers the list's
      // mode, then the service's, then OFF.
      if (seqMode == null) {
        // Something went wrong
        seqMode = (playlist != null) ? playlist.repeatMode : (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
      }
      return seqMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
      Playlist.ShuffleMode seqMode = null;
      SharedPreferences preferences = getPrefs();
      if (preferences != null) {
        // A missing entry yields SEQUENTIAL, and the null fallback below follows the same order as
        // the repeat mode: list, then service, then SEQUENTIAL.
        seqMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE_OPTION, Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      if (seqMode == null) {
        // Something went wrong
        seqMode = (playlist != null) ? playlist.shuffleMode : (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
      }
      return seqMode;
    }

    private void savePlaylistState() {
      if (layoutManager != null) {
        // The first fully visible row is stored, with 0 when no row is fully visible, and it is
        // restored by refreshPlaylistView.
        int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstIndex == RecyclerView.NO_POSITION)
          firstIndex = 0;
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
          SharedPreferences.Editor editor = preferences.edit();
          if (editor != null) {
            editor.putInt("listIndex", firstIndex);
            if (playlist != null) {
              // The list's playback state and current index are saved next to the scroll row;
              // commit writes synchronously, which matters because this runs from onPause.
              editor.putString("playerState", playlist.playbackState.name());
              editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
          }
        }
      }
    }

    private boolean isPlaybackActive() {
      // True only when a service is bound, a list exists and the service holds a list with the
      // same ID. Broadcast handling, the pause button, seeking and the prev and next buttons all
      // depend on this check.
      return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
      // From API 23 writing system settings needs the user's explicit grant; earlier versions
      // always allow it.
      if (Build.VERSION.SDK_INT >= 23)
        return Settings.System.canWrite(this);
      return true;
    }

    private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
      // hides the ringtone option.
      return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showRefreshProgress() {
      // Before the options menu exists there is no item to expand, so refreshSpinning records the
      // request and onCreateOptionsMenu starts the spinner once the item is created.
      if (refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        refreshSpinning = false;
      }
      else
        refreshSpinning = true;
    }

    private void hideRefreshProgress() {
      if (refreshMenuItem != null)
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      // The pending-spinner flag is cleared even when no menu item exists, so a later menu
      // creation does not start the spinner.
      refreshSpinning = false;
    }

    private void refreshPlaybackUi() {
      // The bar is looked up on every call, because onStop clears the field.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
        // When this list is not the service's list, every control shows the empty state: bar
        // disabled at 0, both times at 0:00, the no_track title and the play button.
        if (audioService == null || ! isPlaybackActive()) {
          seekBar.setEnabled(false);
          seekBar.setProgress(0);
          updatePlayPauseButtons(false);
          setCurrentTimeText("0:00");
          setTotalTimeText("0:00");
          setTrackTitle(getString(R.string.no_track));
          resetBlink();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else {
          seekBar.setEnabled(true);
          // Duration and position are read only once the service is prepared; a position of -1
          // leaves the bar at 0 and the label at 0:00, and a duration of -1 shows 0:00 as total
          // time.
          if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The service's text replaces the title only when no title view is cached yet or the
            // title shows nothing or the placeholder, so an error or blank title set earlier is
            // kept.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
              setTrackTitle(audioService.getNowPlayingText());
            int currentPosition = audioService.getPosition();
            String currentTimeText = "0:00";
            if (currentPosition != -1) {
              seekBar.setProgress(currentPosition);
              currentTimeText = TimeFormatter.format(currentPosition);
            }
            else {
              seekBar.setProgress(0);
            }
            setCurrentTimeText(currentTimeText);
            int duration = audioService.getDuration();
            String totalTimeText = "0:00";
            if (duration != -1) {
              totalTimeText = TimeFormatter.format(duration);
            }
            setTotalTimeText(totalTimeText);

            if (audioService.isPlaying()) {
              // While playing, progressUpdater takes over and keeps advancing the bar every
              // second.
              seekBar.postDelayed(progressUpdater, 1000);
            }
          }
          else {
            seekBar.setProgress(0);
          }
          // Only user drags seek, and only while this list is active; the time label follows the
          // drag even when no seek happens.
          seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              if (fromUser && audioService != null) {
                if (isPlaybackActive()) {
                  audioService.seekTo(progress);
                 }
                String currentTimeText = TimeFormatter.format(progress);
                setCurrentTimeText(currentTimeText);
              }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
          });

          boolean showPause = audioService.isPlaying();
          updatePlayPauseButtons(showPause);
        }
      }
    }

    private void savePlaylistToService() {
      // Publishes the list through the manager's static slot before startService, the same
      // hand-off order expandPlaylist uses.
      final String ACTION_SAVE_PLAYLIST = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297305.PlaylistManager.action.SAVE";
      Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio297305_PlaylistManager.class);
      intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.PlaylistManager.extra.FILENAME", "Audio297305_playlist.json");
      
      Audio297305_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
    }

    void resetBlink() {
      // The blinker may stop with the label hidden, so the label is made visible explicitly after
      // stopping it.
      if (blinker != null && blinkingTitleView != null) {
        blinker.stop();
        blinkingTitleView.setVisibility(View.VISIBLE);
      }
    }

    /**
     * Preference keys under which setRepeatMode and setPlaylistMode store the enum names.
     */
    private static final String REPEAT_MODE_OPTION = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_OPTION = "PLAYLIST_MODE";

    /**
     * Ringtone type codes passed to SetRingtoneService and getRingtoneTypeName. They differ from
     * the request ids 1 to 3 and the context-menu groups 1 to 3 used for the same actions.
     */
    private static final int ACTION_SET_RINGTONE = 1;
    private static final int ACTION_SET_NOTIFICATION_SOUND = 2;
    private static final int ACTION_SET_ALARM_SOUND = 4;
    
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int ACTION_MODIFY_SYSTEM_SETTINGS = 50;

    /**
     * Ids for the legacy showDialog mechanism: the track-info dialog and the progress dialog shown
     * while the lookup runs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean sEnabled = true;

    private static ParentChecker themeHelper = new ParentChecker();
    
    
    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppNameId; it is later passed to
     * AppInfo.getAppName for the share text.
     */
    int themeColor = -1;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * Initial tint that applyToolbarTheme replaces with theme-derived or toolbar colors.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    
    private int toolbarColor;
    /**
     * Hold the ringtone request id and track index across the asynchronous permission and settings
     * steps; -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * serviceStarting is set when a bind is requested and serviceBound once connected; onStop
     * clears both so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private ServiceConnection audioConnection = new ServiceConnection() {
      public void onServiceConnected(ComponentName className, IBinder binder) {
        // The service is taken from the binder's serviceRef, so audioService can be null, which
        // the checks below allow for.
        audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
        serviceBound = true;
        refreshPlaybackUi();

        if (audioService != null && isPlaybackActive() &&
            audioService.getState() == AudioService.PlaybackState.Paused &&
            blinker != null)
          blinker.start();

        // An empty service gets this list. A service already holding a list with this ID is
        // adopted instead, so the activity and the service share one instance and one current
        // index. A service on a different list is left alone.
        if (playlist != null && audioService != null) {
          Playlist activePlaylist = audioService.getPlaylist();
          if (activePlaylist == null || activePlaylist.size() == 0) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
          }
          else if (playlist.isSamePlaylist(activePlaylist)) {
            playlist = activePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(activePlaylist);
            }
          }
          // The start intent's track plays only when the service is stopped, or paused on another
          // list. The first-track case here plays without that check, unlike in
          // refreshPlaylistView.
          if (pendingAutoPlayTrack >= 0) {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
              playTrackAt(pendingAutoPlayTrack);
            }
            pendingAutoPlayTrack = -1;
            autoPlayFirst = false;
          }
          else if (autoPlayFirst) {
            playTrackAt(0);
            autoPlayFirst = false;
          }
        }
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
      }

      public void onServiceDisconnected(ComponentName className) {
        // Only the flag is cleared; the service reference is kept until onDestroy.
        serviceBound = false;
      }
    };

    private boolean cacheServiceBound;
    private boolean cacheStarting;
    private ServiceConnection cacheConnection = new ServiceConnection() {
      public void onServiceConnected(ComponentName className, IBinder binder) {
        audioCacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
        cacheServiceBound = true;

        // The current cache file is set before this activity's cache file is loaded, and the
        // connection callback assumes the service reference is present.
        audioCacheService.setCurrentFile("audio_cache.dat");
        audioCacheService.loadCacheFile("Audio297305_cache.dat");
      }

      public void onServiceDisconnected(ComponentName className) {
        cacheServiceBound = false;
        pendingLoader = null;
      }
    };

    private CacheConnection pendingLoader;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Each tick of the blinker flips the current-time label between visible and invisible, which
     * makes the paused time flash.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
      public void run() {
        if (blinkingTitleView != null) {
          blinkingTitleView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
          blinkOn = ! blinkOn;
        }
      }
    });
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;
    ItemTask trackInfoTask;
    /**
     * Marked volatile so that a write from another thread is seen by the main thread; the value is
     * compared by differsFromLastHtml and saved across recreation.
     */
    volatile String lastBadHtml;
    private boolean autoPlayFirst;
    /**
     * Track number from the start intent's AutoPlayTrack extra, or -1 when none; cleared once it
     * has been played or skipped.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Whether the list comes from the manager service rather than from resources alone; it decides
     * the refresh action, saving on stop and reloading on restart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared in
     * onPause.
     */
    private boolean configChanging;
    /**
     * Per-action switches for the context menu; each one is checked both when the menu is built
     * and when an item is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * True while the track-info dialog should be shown; it is saved across recreation so that the
     * dialog can be rebuilt.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * refreshSpinning means the spinner should start once the menu exists; refreshNeeded means the
     * refresh action is kept in the menu.
     */
    private boolean refreshSpinning;
    private boolean refreshNeeded;

    private boolean blinkOn = false;
    private SeekBar seekBar;

    private TextView totalTimeView;
    private TextView blinkingTitleView;
    private TextView trackTitleView;

    private Runnable progressUpdater = new Runnable() {
      // Reposts itself every 1000 ms only while the service is playing; it stops once playback
      // stops or onStop clears seekBar. A position of -1 is written to the bar as is, while the
      // label shows 0:00.
      public void run() {
        if (audioService != null) {
          if (seekBar != null) {
            int currentPosition = audioService.getPosition();
            String currentTimeText = "0:00";
            if (currentPosition != -1) {
              seekBar.setProgress(currentPosition);
              currentTimeText = TimeFormatter.format(currentPosition);
            }
            else {
              seekBar.setProgress(currentPosition);
            }
            setCurrentTimeText(currentTimeText);
            if (audioService.isPlaying()) {
              seekBar.postDelayed(progressUpdater, 1000);
            }
          }
        }
      }
    };
    private final Handler handler = new Handler();
    /**
     * The display rotation is recorded once in onCreate.
     */
    private int displayRotation = -1;

    @Override
    public void onItemClick(int trackIndex) {
      // Negative indices from the adapter are ignored; the analytics helper results are not used.
      if (trackIndex < 0)
        return;
      playTrackAt(trackIndex);
      buildEventName();
      getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
      // The group id selects the action and the item id carries the track index, which
      // onContextItemSelected reads back. Track info is offered only when the row has an item, and
      // the ringtone option only on devices with telephony.
      if (playlist != null && playlist.isValidIndex(trackIndex)) {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
          menu.setHeaderTitle(audioItem.title);
          menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasTelephony())
          menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
          menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
          menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
          menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }

    @Override
    protected boolean isParentReachable() {
      // Reachability of the parent depends on the shared ParentChecker with the "material" key.
      return themeHelper.isReachable(this, "material");
    }
    

    @Override
    protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio297305_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
      return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isToolbarEnabled() {
      return true;
    }

    @Override
    protected void setContentView() {
      setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      // Back from the write-settings screen: if writing is now allowed and a request is pending,
      // the storage step follows; otherwise the pending request is dropped.
      if (requestCode == ACTION_MODIFY_SYSTEM_SETTINGS) {
        if (canWriteSettings()) {
          if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
            ensureStoragePermission(pendingPermissionRequest, pendingTrackIndex);
        }
        else {
          pendingPermissionRequest = -1;
          pendingTrackIndex = -1;
        }
      }

      super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
         super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
      if (view == null) {
        return;
      }
      switch (view.getId()) {
      // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the saved
      // mode rather than the list's field.
      case R.id.indicator_repeat:
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        }
        break;
      case R.id.indicator_shuffle:
        // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, and each change
        // shuffles and persists through setPlaylistMode.
        if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;

      case R.id.play:
        if (audioService != null) {
          // The play button always hands this list to the service and starts it at the list's
          // current index, or at 0 without a list, so it also takes playback over from another
          // list.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE", 0);
          startService(intent);
          buildEventName();
          getActivityTitleForAnalytics();
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.pause:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.prev:
        // While this list is active, prev and next go to the service. Otherwise only the list's
        // cursor moves and the rows are redrawn, so the next play starts from the new track.
        if (isPlaybackActive()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;

      case R.id.next:
        if (isPlaybackActive()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
      AudioItem audioItem;

      // The item id is the track index set in onCreateContextMenu; -1 marks an item that is not a
      // track action and goes to the superclass.
      int position = item.getItemId();
      if (position == -1) {
        return super.onContextItemSelected(item);
      }
      switch (item.getGroupId()) {
      case 1:
        if (ringtoneMenuEnabled) {
          // For groups 1 to 3, writing system settings is checked first, then storage permission,
          // and then SetRingtoneService is started.
          if (canWriteSettings()) {
            ensureStoragePermission(1, position);
          }
          else {
            requestWriteSettings(1, position);
          }
        }
        return true;

      case 2:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            ensureStoragePermission(2, position);
          }
          else {
            requestWriteSettings(2, position);
          }
        }
        return true;

      case 3:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            ensureStoragePermission(3, position);
          }
          else {
            requestWriteSettings(3, position);
          }
        }
        return true;

      case 4:
        if (shareMenuEnabled) {
          Intent intent = null;
          if (playlist != null) {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
              // A share text that comes out empty is replaced by one naming the app.
              String listeningTo = describeItem(audioItem);
              // describeItem already wraps a non-empty text in listening_to.
              if (listeningTo.length() == 0)
                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
              intent = new Intent(android.content.Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
            return true;
          }
        }
        return true;

      case 6:
        if (playlist != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            pendingTrackInfoItem = audioItem;
            // Only the pending item is recorded here; showing the progress dialog runs
            // onPrepareDialog, which starts the actual lookup.
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        return true;

      case 16:
        if (audioService != null && playlist != null) {
          // Pausing and stopping act only when the chosen row is the current track of the list the
          // service is playing; any other row is consumed with no effect.
          boolean pauseTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
          if (pauseTrack) {
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        return true;

      case 17:
        if (audioService != null && playlist != null) {
          boolean stopTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
          if (stopTrack) {
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        return true;

      case 18:
        if (audioService != null && playlist != null) {

          // Resets the current track to time zero whether or not it is active
          boolean restartTrack = false;
          // The active current track is sought to zero in the service; any other row only has its
          // cached progress reset, and only when the cache service is bound.
          boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
          if (isActive && playlist.isCurrentIndex(position)) {
              audioService.startPosition = 0;
              audioService.setAutoStart(false);
              audioService.seekTo(0);
              if (audioCacheService != null)
                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
              restartTrack = true;
          }
          else if (audioCacheService != null){
            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
            restartTrack = true;
          }
          if (restartTrack) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        return true;

      case 11:
        if (playlist != null) {
          audioItem = playlist.getItem(position);
          // Only remote, non-live items can be downloaded. A PendingIntent to the audio service's
          // play action is built carrying the track index, list id, manager prefix, optional title
          // and a nested load intent for the saved playlist file, so playback can start after the
          // download finishes.
          if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
            // Download the track and start playing it through the pending intent
            int pendingFinishedId = IdGenerator.nextId();

            Playlist queuePlaylist = playlist;
            int queueTrackIndex = position;

            String queuePlaylistManagerName = Audio297305_PlaylistManager.getActionPrefix();
            String queueTitle = audioItem.title;
            Intent queueIntent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.audio.action.PLAY", null, this, AudioService.class);
            queueIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TRACK_INDEX", queueTrackIndex);
            queueIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE", 0);
            if (queuePlaylist != null)
              queueIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYLIST_ID", queuePlaylist.id);
            queueIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYLIST_MANAGER_PREFIX", queuePlaylistManagerName);
            if (queueTitle != null && ! queueTitle.isEmpty())
              queueIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.TITLE", queueTitle);

            Intent loadIntent = Audio297305_PlaylistManager.createLoadIntent(this, "Audio297305_playlist.json");
            // Each PendingIntent gets a fresh request code from IdGenerator, so a new request does
            // not reuse one created earlier for a different track.
            queueIntent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

            PendingIntent playTrackAtIntent = PendingIntent.getService(this, pendingFinishedId, queueIntent, 0);
            if (playTrackAtIntent != null) {
              // The bound cache service queues the download with the autoplay intent; without a
              // binding, the same request goes to the cache service as a DOWNLOAD action intent
              // with AUTOPLAY set.
              if (audioCacheService != null)
                audioCacheService.enqueueDownload(audioItem.uri, false, true, playTrackAtIntent);
              else {
                final String ACTION_DOWNLOAD = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.DOWNLOAD";
                Intent intent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.AUTOPLAY", true);
                intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.AUTOPLAY_INTENT", playTrackAtIntent);
                startService(intent);
              }
              // Only this successful path and the play groups 14 and 15 break out to the analytics
              // calls at the end; every other group returns early.
              break;
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        return true;

      case 12:
        if (playlist != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
            // A plain download without autoplay, sent directly when the cache service is bound and
            // otherwise as a DOWNLOAD intent with AUTOPLAY false.
            if (audioCacheService != null) {
              audioCacheService.downloadFile(audioItem.uri);
              return true;
            }
            Intent intent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.FROM_URI", audioItem.uri);
            intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.AUTOPLAY", false);
            startService(intent);
            return true;
          }
        }
        return true;

      case 13:
        // Cancelling needs the bound cache service; there is no intent fallback as there is for
        // downloads.
        if (playlist != null && audioCacheService != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        return true;

      case 19:
        if (playlist != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null) {
            // Deleting the cached file goes through the bound service when there is one, and
            // otherwise through a DELETE action intent.
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(audioItem.uri);
              return true;
            }
            else {
              final String ACTION_DELETE = "com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.AudioCache.action.DELETE";
              Intent intent = new Intent(ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.FROM_URI", audioItem.uri);
              startService(intent);
              return true;
            }
          }
        }
        return true;

      case 14:
      case 15:
        // Both groups simply play the chosen row.
        playTrackAt(position);
        break;

      default:
        return super.onContextItemSelected(item);
      }
      buildEventName();
      getActivityTitleForAnalytics();
      
      return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      
      // The local broadcast manager must exist before onStart registers receivers with it.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio297305_activity_title);

      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
        // The music controls are inflated from the stub before any control lookup; the inflated
        // layout keeps its own ids because the inflated id is set to NO_ID.
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(View.NO_ID);
        View inflated = stub.inflate();
        if (inflated == null)
          stub.setVisibility(View.GONE);
      }
      if (playButton == null)
        playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
        playButton.setOnClickListener(this);
      if (pauseButton == null)
        pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
        pauseButton.setOnClickListener(this);
      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null)
        prevButton.setOnClickListener(this);
      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null)
        nextButton.setOnClickListener(this);
      ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null)
        shuffleIndicator.setOnClickListener(this);
      ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null)
        repeatIndicator.setOnClickListener(this);

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // The list's layout manager is kept in a field because refreshPlaylistView and
      // savePlaylistState read scroll positions through it.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (themeColor == -1)
        themeColor = AppInfo.getAppNameId(this);

      boolean updatedPlaylist = false;

      if (savedInstanceState != null) {
        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        // These bundle keys must match the ones written in onSaveInstanceState exactly.
        lastBadHtml = savedInstanceState.getString("LastBad7Html");
        pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        if (pendingTrackInfoItem != null)
          updatedPlaylist = true;  // reload the playlist without an age limit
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
        // Refresh and expandability flags are restored here; the else branch below recomputes them
        // only on a fresh start.
        refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent startIntent = getIntent();
      if (startIntent != null) {
        // A start intent can ask for a track to play automatically; it is honoured once the list
        // and the service are both ready.
        pendingAutoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
        // The returned value is not used.
        startIntent.getBooleanExtra("fromNotification", false);
      }
      autoPlayFirst = false;

      // Three startup paths. Unless the manager is loading or expanding, an expandable list loads
      // asynchronously and refreshNeeded shows the refresh action, and any other list is
      // built from resources right here. While the manager is busy, only the flags are
      // recomputed, and only on a fresh start.
      if (! Audio297305_PlaylistManager.isLoadingOrExpanding(this)) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio297305_track_types, R.array.Audio297305_track_files);
        if (playlistExpandable) {
          refreshNeeded = true;
          // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits easily in an int before widening to
          // long.
          long maxAgeMilliseonds = 24 * 60 * 60 * 1000;  // 24 hours
          // A maximum age of 0 is passed when restoring an open or pending track-info dialog.
          if (showingTrackInfo || updatedPlaylist)
            maxAgeMilliseonds = 0;
          loadPlaylistService(maxAgeMilliseonds);
        }
        else {
          // A list that is not expandable is built synchronously from the four resource arrays and
          // shown at once, with no manager round trip.
          Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
          expander.path = "Audio297305/playlist_779370_245788_297305";
          expander = expander.withResources(this, R.array.Audio297305_track_files, R.array.Audio297305_track_titles, R.array.Audio297305_track_descriptions, R.array.Audio297305_track_types);
          expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
          expander.shuffleMode = getSavedShuffleMode();
          expander.repeatMode = getSavedRepeatMode();
          expander.ownerClassName = getClass().getName();
          playlist = expander.build();
          refreshPlaylistView();
        }
      }
      else {
        // During a recreation the restored flags are kept; only a fresh start recomputes them.
        if (savedInstanceState == null) {
          playlistExpandable = Playlist.isExpandable(this, R.array.Audio297305_track_types, R.array.Audio297305_track_files);
          refreshNeeded = playlistExpandable;
        }
        if (Audio297305_PlaylistManager.isExpanding(this))
          showRefreshProgress();
      }

      // The volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, contentAdLayout);

      final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      final Display display = windowManager.getDefaultDisplay();
      if (display != null) {
        displayRotation = display.getRotation();
      }
      // -1 derives the colors from the toolbar theme; onToolbarSwatchReady applies them again when
      // the toolbar colors arrive.
      applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
      switch (id) {
      case DIALOG_TRACK_INFO:
        // The inflated view is kept in trackInfoView because onPrepareDialog fills its fields each
        // time the dialog is shown.
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // Both OK and cancel clear showingTrackInfo, so the dialog is not rebuilt after
              // recreation.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
        .create();
      case DIALOG_GETTING_TRACK_INFO:
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the running lookup and clears its state; when no
        // task exists, nothing is done.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        return progressDialog;
      }
      return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      // The share item is shown as an action with its icon, or removed from the menu when
      // shareActionVisible is false.
      if (shareActionVisible) {
        MenuItem shareMenuItem = menu.findItem(R.id.share);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
        
      }
      else {
        menu.removeItem(R.id.share);
      }
      // The refresh item is kept only for manager-loaded lists; a spinner requested before the
      // menu existed starts now.
      if (refreshNeeded) {
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (refreshSpinning) {
          showRefreshProgress();
        }
      }
      else {
        refreshMenuItem = null;
        menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
      // The running lookup is cancelled and the service reference dropped; unbinding already
      // happened in onStop.
      if (trackInfoTask != null) {
        trackInfoTask.cancel(true);
        trackInfoTask = null;
      }
      pendingTrackInfoItem = null;
      audioService = null;

      super.onDestroy();

    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
      // -1 means no toolbar color was found, so the controls background is left unchanged.
      if (primaryColor != -1) {
        toolbarColor = primaryColor;
        LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
        if (musicControls != null) {
          musicControls.setBackgroundColor(toolbarColor);
        }
        
      }
      // The secondary color parameter becomes the parent color, so -1 again means theme-derived
      // colors.
      applyToolbarTheme(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
      
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      boolean processed = false;

      switch (item.getItemId()) {
      // The shuffle items leave processed false, so they also reach the superclass handler after
      // setPlaylistMode runs.
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      // Repeat items count as handled only when a list exists; without one they fall through to
      // the superclass.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          processed = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          processed = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          processed = true;
        }
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        processed = true;
        break;

      case R.id.share:
        String listeningTo = "";
        // While the service is prepared, the share text comes from the service's now-playing text
        // plus the uri of a remote current item. Otherwise the list's current item is described,
        // and an empty result names the app instead.
        if (audioService != null && audioService.isPrepared()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            listeningTo = getString(R.string.listening_to, trackTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (listeningTo.length() > 0)
              listeningTo += " ";
            listeningTo += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          listeningTo = describeItem(playlist.getCurrentItem());
        }
        if (listeningTo.length() == 0)
          listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
        startActivity(intent);
        processed = true;
        break;

      case R.id.refresh:
        // The scroll position is saved before expanding, so refreshPlaylistView can restore it on
        // the expanded list.
        savePlaylistState();
        expandPlaylist();
        buildEventName();
        getActivityTitleForAnalytics();
        processed = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        processed = true;
        break;
      }

      if (! processed) {
        if (! super.onOptionsItemSelected(item))
          return false;
      }
      return true;
    }

    @Override
    protected void onPause() {
      super.onPause();
      // State is saved on every pause, so the scroll row and current track survive leaving the
      // screen.
      savePlaylistState();
      configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      AudioItem currentItem;
      switch (id) {
      case DIALOG_TRACK_INFO:
        // Nothing is filled unless the dialog is meant to be showing and its view has been
        // inflated.
        if (! showingTrackInfo || trackInfoView == null)
          return;
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null)
          textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        View artistText = trackInfoView.findViewById(R.id.artist_text);
        // Each section has a heading, a divider line and a text view; all three are shown when the
        // text is non-empty and hidden otherwise. The same pattern repeats for album, year, stream
        // info and description.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            ((TextView) artistText).setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        View albumText = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            ((TextView) albumText).setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        View yearText = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            ((TextView) yearText).setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else {

          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        View shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            ((TextView) shoutcastText).setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        View descriptionText = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            ((TextView) descriptionText).setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The saved scroll offset is applied in a posted runnable, because the text has not
              // been laid out yet while the dialog is being prepared.
              scrollView.post(new Runnable() {
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
        break;

      case DIALOG_GETTING_TRACK_INFO:
        currentItem = pendingTrackInfoItem;
        // No item to look up: the dismiss and a toast are posted, because the dialog is still being prepared.
        if (currentItem == null) {
          if (handler != null) {
            handler.post(new Audio297305$19(this));
          }
          return;
        }
        // Live streams fetch their HTML page unless the url equals lastBadHtml, in which case the
        // dialog opens with empty metadata; assets are read through a file descriptor; any other
        // item is looked up remotely.
        if (currentItem.type.isLiveStream()) {
          if (differsFromLastHtml(currentItem.uri)) {
            pendingTrackInfoItem = currentItem;
            HtmlInfoTask.FetchListener infoListener = new Audio297305$16(this, currentItem);
            HtmlInfoTask htmlTask = new HtmlInfoTask(infoListener);
            trackInfoTask = htmlTask;
            htmlTask.execute(new String[] { currentItem.uri });
          }
          else {
            // just update the information using the cached data
            showTrackInfo(currentItem, StreamMetadata.empty());
          }
        }
        else {
          pendingTrackInfoItem = currentItem;
          TrackInfoCallback infoListener = new Audio297305$17(this, currentItem);
          if (currentItem.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(infoListener);
            trackInfoTask = assetTask;
            try {
              String fileName = currentItem.uri;
              String subFolder = playlist.folder;
              // The asset path is the playlist folder joined with the file name. For example,
              // folder "x" and uri "a.mp3" give "x/a.mp3", and a null or empty folder gives just
              // "a.mp3".
              String assetName = (subFolder != null && ! "".equals(subFolder)) ? subFolder + "/" + fileName : fileName;
              AssetFileDescriptor afd = getAssets().openFd(assetName);
              assetTask.execute(new AssetFileDescriptor[] { afd });
            } catch (IOException ioe) {
              // If the asset cannot be opened, the lookup state is cleared and the item's own title
              // and description are shown.
              ioe.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Audio297305$18(this, currentItem));
              }
            }
          }
          else {
            RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
            trackInfoTask = remoteTask;
            remoteTask.execute(new String[] { currentItem.uri });
          }
        }
        break;
      }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
      // The shuffle and repeat submenus check the items that match the saved modes, with OFF as
      // the repeat default.
      MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
      if (shuffleParent != null) {
        SubMenu shuffleSubmenu = shuffleParent.getSubMenu();
        if (shuffleSubmenu != null) {
          Playlist.ShuffleMode seqMode = getSavedShuffleMode();
          int checkedItem = (seqMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
          MenuItem shuffleItem = shuffleSubmenu.findItem(checkedItem);
          if (shuffleItem != null)
            shuffleItem.setChecked(true);
        }
      }
      MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
      if (repeatParent != null) {
        SubMenu repeatSubmenu = repeatParent.getSubMenu();
        if (repeatSubmenu != null) {
          Playlist.RepeatMode repeatMode = getSavedRepeatMode();
          int checkedItem = R.id.repeat_mode_off;
          switch (repeatMode) {
          case ALL_TRACKS:
            checkedItem = R.id.repeat_mode_all;
            break;

          case ONE_TRACK:
            checkedItem = R.id.repeat_mode_single;
            break;

          default:
            break;
          }
          MenuItem repeatItem = repeatSubmenu.findItem(checkedItem);
          if (repeatItem != null)
            repeatItem.setChecked(true);
        }
      }
      return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestId, String[] permissions, int[] grantResults) {
      // Request ids 1 to 3 map to the ringtone type codes, using the stored track index; any other
      // id goes to the superclass. The pending fields are cleared afterwards in every case.
      switch(requestId) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingTrackIndex, ACTION_SET_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingTrackIndex, ACTION_SET_NOTIFICATION_SOUND);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingTrackIndex, ACTION_SET_ALARM_SOUND);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestId, permissions, grantResults);
        break;
      }
      
      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
      super.onRestart();
      
      // On return, an expandable list whose last status was EXPANDED is expanded again, and one
      // that was SAVED is reloaded with a 24-hour maximum age; any other status does nothing.
      if (playlistExpandable) {
        AdManager.resetAds();
        PlaylistStatus expanded = Audio297305_PlaylistManager.readStatus(this);
        if (expanded == PlaylistStatus.EXPANDED) {
          expandPlaylist();
        }
        else if (expanded == PlaylistStatus.SAVED) {
          long maxAgeMilliseonds = 24 * 60 * 60 * 1000;  // 24 hours
          loadPlaylistService(maxAgeMilliseonds);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
      // Marks a configuration change in progress; onPause clears it again.
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      
      if (pendingTrackInfoItem != null)
        savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
      savedInstanceState.putString("LastBad7Html", lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live dialog view, so a rebuilt dialog returns to the
      // same place.
      if (showingTrackInfo && trackInfoView != null) {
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

    @Override
    protected void onStart() {
      super.onStart();

      // The player type is read from the podcast preferences on each start.
      playerType = PodcastPreferences.getPlayerType(this);
      // Both services are bound only once per start cycle; the serviceStarting flag stops a second
      // bind while the first is still connecting.
      if (! serviceBound && ! serviceStarting) {
        serviceStarting = true;

        Intent intent = new Intent("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.extra.PLAYER_TYPE", 0);
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        cacheStarting = true;
      }

      // Each receiver is created and registered only when its field is null, and onStop sets the
      // fields back to null, so no receiver is registered twice.
      if (audioServiceReceiver == null) {
        IntentFilter intentFilter = new IntentFilter("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.STATE_CHANGED");
        intentFilter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intentFilter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.POSITION_CHANGED");
        intentFilter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.TRACK_CHANGED");
        intentFilter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        audioServiceReceiver = new AudioServiceReceiver();
        if (audioServiceReceiver != null)
          localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
      if (setRingtoneReceiver == null) {
        IntentFilter intentFilter = new IntentFilter("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.RINGTONE_SET");
        intentFilter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.SetRingtoneService.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        setRingtoneReceiver = new SetRingtoneReceiver();
        if (setRingtoneReceiver != null)
          localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
      if (playlistManagerReceiver == null) {
        IntentFilter intentFilter = new IntentFilter("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297305.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intentFilter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intentFilter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297305.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intentFilter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297305.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intentFilter.addAction("com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo.Audio297305.PlaylistManager.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        if (playlistManagerReceiver != null)
          localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }

      // The controls are refreshed at once, showing the empty state until the service connects.
      refreshPlaybackUi();

}

    @Override
    protected void onStop() {
      super.onStop();

      // An expandable playlist is saved on stop unless the manager is already saving or expanding.
      if (playlistExpandable && ! Audio297305_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylistToService();
      }
      
      // A running cache pass is cancelled, so it stops at its next track and its result never
      // reaches the UI.
      if (cacheTask != null) {
        cacheTask.cancel(true);
        cacheTask = null;
      }
      // Unbinds when bound or binding, and resets serviceStarting so the next onStart binds again.
      if (serviceBound || serviceStarting) {
        unbindService(audioConnection);
        serviceBound = false;
        serviceStarting = false;
      }
      if (cacheServiceBound || cacheStarting) {
        unbindService(cacheConnection);
        cacheServiceBound = false;
        cacheStarting = false;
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
      // The cached title view and the seek bar are cleared so the next start looks them up again,
      // which also stops progressUpdater.
      trackTitleView = null;
      if (seekBar != null) {
        seekBar = null;
      }
         
      // A spinner still showing at stop is collapsed and its pending flag cleared.
      hideRefreshProgress();
    }

}
