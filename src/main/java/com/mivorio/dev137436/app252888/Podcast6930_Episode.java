/*
 * Shows one episode of a shared playlist and lets the user play, pause, seek, stream, download,
 * cancel, delete or share it. In onStart the screen takes the shared playlist, shows the chosen
 * track, binds to the audio service and the cache service, and registers three local broadcast
 * receivers; onStop asks the cache to save, unbinds and unregisters them again. The two
 * ServiceConnection callbacks reconcile this screen's playlist with the one the audio service
 * holds. The receivers turn playback state, position, download and cache broadcasts into seek bar,
 * time text, status line, button and menu updates, mostly only when the broadcast names the track
 * at trackIndex, whose uri doubles as its cache file name.
 */
package com.mivorio.dev137436.app252888;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen bound to one track index of a playlist; view fields are looked up lazily with
 * findViewById, and statusView and seekBar are cleared in onStop, so every helper re-fetches a
 * view when its field is null.
 */
public class Podcast6930_Episode extends MivorioActivity {
  /**
   * Gates the download entries of the context menu and all download, cancel and delete options
   * items in onPrepareOptionsMenu; being static, the value is shared by every instance of this
   * screen.
   */
  private static boolean downloadEnabled = true;
  /**
   * Shared by all instances; isParentReachable asks it with the key "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  private TextView statusView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ProgressBar downloadProgressBar;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  /**
   * -1 means not looked up yet; onCreate fills it through AnalyticsHelper.getActivityIndex and
   * showTrack passes it to AnalyticsHelper.getActivityName.
   */
  int analyticsId = -1;

  /**
   * -1 means no track is shown; only showTrack sets it, and only to an index the playlist has an
   * item for. It is saved under "Track" and compared with the service's current track index
   * everywhere.
   */
  private int trackIndex = -1;
  /**
   * Starts false, and onCreateOptionsMenu removes the share item while it is false.
   */
  private boolean showShareItem = false;

  /**
   * Mode used by the play button and the Play context item; onStart replaces the STREAM default
   * with the stored preference before any click can happen.
   */
  private PlaybackMode playerMode = PlaybackMode.STREAM;

  /**
   * These four items are captured in onCreateOptionsMenu and stay null until the options menu
   * exists, which is why every update method checks them for null first.
   */
  private MenuItem deleteItem;
  private MenuItem gotoTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;

  /**
   * Set by audioConnection from the binder's reference and cleared on disconnect and in onStop;
   * many helpers treat null as "no playback information".
   */
  private AudioService audioService;
  private AudioCacheService cacheService;
  private Playlist playlist;
  private AudioServiceReceiver audioReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * The Requested flags stop onStart and startServiceAndBind from binding twice while a connection
   * is pending; the Bound flags are set only in the connection callbacks. onStop unbinds audio
   * when either audio flag is set, but the cache only when cacheBound is set.
   */
  private boolean audioBindRequested, cacheBindRequested;
  private boolean audioBound, cacheBound;
  private int swatchColor;
  /**
   * Flipped on every blink tick so the current-time text alternates between visible and invisible.
   */
  private boolean blinkVisible;
  /**
   * Default tint for controls and texts, replaced by setControlColor with the theme's toolbar text
   * color or the swatch text color.
   */
  private int controlColor = 0xDFFFFFFF;

  /**
   * Created on the thread that builds the activity, so runnables posted to it run on the UI
   * thread; used for the delayed status restore after a file is deleted.
   */
  private final Handler handler = new Handler();
  private Podcast6930_Episode.PlayClickListener playClickListener = new Podcast6930_Episode.PlayClickListener();
  private Podcast6930_Episode.PauseClickListener pauseClickListener = new Podcast6930_Episode.PauseClickListener();

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The service returns a ServiceBinder holding a reference to itself; if that reference is
      // already empty the method returns without marking the service bound.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceReference.get();
      if (audioService == null) return;
      audioBound = true;
      // Draws the seek bar from the service first, before the playlist reconciliation below may
      // change which track is shown.
      updateSeekBar();

      // Synchronize the playlist that we're using here with the playlist that's
      // currently in the service:
      if (playlist == null) {
        // This branch runs when the screen has no playlist yet: it adopts the service's playlist
        // only if it is non-empty, its player type is 2 and it belongs to this screen's class.
        Playlist servicePlaylist;
        servicePlaylist = audioService.getPlaylist();
        if (
          (servicePlaylist != null)
          && (servicePlaylist.size() > 0)
          && audioService.getPlayerType() == 2
        ) {
          String myClassName = Podcast6930_Episode.this.getClass().getName();

          boolean isActivityPlaylist = false;
          // An exact owner class name match is checked first. The looser test below also accepts
          // the playlist when this class name contains its detail class name fragment.
          if (myClassName.equals(servicePlaylist.detailActivityClassName)) {
            isActivityPlaylist = true;
          } else {
            if (myClassName.contains(servicePlaylist.detailActivityClassNameFragment)) {
              isActivityPlaylist = true;
            }
          }

          if (isActivityPlaylist) {
            playlist = servicePlaylist;
            // Shows whatever track the service's playlist is on, which sets trackIndex to that
            // index.
            showTrack(playlist.getCurrentIndex());
          }
        }
      } else {
        // The screen already has a playlist: an empty service receives it, the same playlist is
        // taken back from the service so both sides share one instance and its current index, and
        // a different one replaces the service's only when that playlist is idle.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (
          (servicePlaylist == null)
          || (servicePlaylist.size() == 0)
        ) {
          // Player type 2 is the value the state receiver and the connection callback check before
          // treating the service's playlist as belonging to this screen.
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        } else {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
          } else {
            if (
              (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing)
              && (servicePlaylist.playbackState != AudioService.PlaybackState.Playing)
              && (servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
            ) {
              // Only set the playlist if the service is definitely not playing
              // something
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            }
          }
        }
        // Forces onPrepareOptionsMenu to run again so the go-to-track item is recomputed now that
        // the service is known.
        supportInvalidateOptionsMenu();
        // When the service is paused on exactly this item, the blinking time is resumed, matching
        // what the Paused state broadcast would do; this check runs only when the screen already
        // had a playlist.
        if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused)) {
          AudioItem currentItem = playlist.getCurrentItem();
          if (currentItem != null) {
            if (currentItem.isSameItem(audioService.getCurrentItem())) {
              startBlink();
            }
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // audioBindRequested stays set, so onStart will not bind again until onStop has unbound and
      // reset both flags.
      audioBound = false;
      audioService = null;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceReference.get();
      // Set before the reference is checked, so even an empty reference counts as bound and onStop
      // still unbinds it.
      cacheBound = true;
      if (cacheService != null) {
        // Selects "audio_cache.dat" and then asks for "Podcast6930_cache.dat" to be loaded; the
        // LOADED branch of the cache receiver refreshes the download menu for either name, and
        // onStart repeats this pair when the cache is still bound.
        cacheService.switchFile("audio_cache.dat");
        cacheService.ensureLoaded("Podcast6930_cache.dat");
        if (playlist != null) {
          AudioItem currentItem = playlist.getItem(trackIndex);
          if (currentItem != null) {
            refreshCacheState(currentItem.uri);
            // When the audio service is on this very track the seek bar already shows the live
            // position, so the stored progress is restored only for a track the service is not
            // playing.
            boolean isCurrentFile = (
              (audioService != null)
              && playlist.isSamePlaylist(audioService.getPlaylist())
              && (audioService.currentTrackIndex == trackIndex)
            );
            if (!isCurrentFile) {
              restoreProgress(currentItem.uri);
            }
          }
          updateDownloadMenu();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheService = null;
    }
  };

  /**
   * Each tick toggles the current-time view's visibility; startBlink and stopBlink run the timer
   * while the service is paused on this track.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Ticks before the time view has been looked up do nothing, and blinkVisible is not flipped
      // then.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service once a second while it plays this track and copies the position to the seek
   * bar and time text; updateSeekBar starts the loop and the loop ends itself when playback stops
   * or pauses.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if ((seekBar != null) && (audioService != null)) {
        if (
          audioService.isPlaying()
          || audioService.isPaused()
        ) {
          // A position is shown only when the service holds this screen's playlist and is on this
          // track; otherwise the loop just keeps polling while the service plays.
          boolean isCurrentFile = (((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex);
          if (isCurrentFile) {
            int position = audioService.getCurrentPosition();
            String formatted;
            // For example a position of 65000 ms sets progress 65000 and the formatted time; 0 or
            // a negative value shows progress 0 and "0:00".
            if (position > 0) {
              seekBar.setProgress(position);
              formatted = TimeFormatter.formatMillis(position);
            } else {
              seekBar.setProgress(0);
              formatted = "0:00";
            }
            setCurrentTime(formatted);
          }

          // A paused service gets one final position update and no new post, so updateSeekBar or a
          // Playing broadcast must restart the loop.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Builds "title (artist, album, date) uri" from the shown item, leaving out absent parts; for
   * example title "Ep 1", artist "A", no album and a parsable date give "Ep 1 (A, <date>) <uri>".
   * Without a playlist the activity title is shared instead, and with a playlist but no item at
   * trackIndex the message is empty.
   */
  private void showShareMessage() {
    String title = "";
    String message = getTitle().toString();
    if (playlist != null) {
      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null) {
        title = audioItem.title;
        String artist = audioItem.artist;
        String album = audioItem.album;
        String publishDate = audioItem.publishDate;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasPublishDate = (publishDate != null) && (publishDate.length() > 0);

        // The parentheses are added whenever any of the three fields is non-empty, so a date that
        // DateParser cannot parse and no other fields leave "()" after the title.
        if (hasArtist || hasAlbum || hasPublishDate) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasPublishDate) {
              Date date = DateParser.parse(publishDate);
              if (date != null) {
                title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
              }
            }
          } else if (hasAlbum) {
            title += album;
            if (hasPublishDate) {
              Date date = DateParser.parse(publishDate);
              if (date != null) {
                title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
              }
            }
          } else if (hasPublishDate) {
            Date date = DateParser.parse(publishDate);
            if (date != null) {
              title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          title += ")";
        }

        title += " ";
        title += audioItem.uri;
      }
      message = title;
    }

    // The text goes through R.string.listening_to and is sent with ACTION_SEND as plain text,
    // letting the system offer any app that accepts it.
    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
    startActivity(intent);
  }

  /**
   * Adds an item to group 0 with order 0 unless the id is already in the menu, so calling it twice
   * for one id yields a single entry.
   */
  private static void addMenuItem(ContextMenu menu, int menuItemId, int menuItemTitle) {
    if (menu.findItem(menuItemId) == null) {
      menu.add(0, menuItemId, 0, menuItemTitle);
    }
  }

  /**
   * Starts playback in the preferred mode chosen in onStart.
   */
  final class PlayClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      startPlayback(playerMode);
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Pauses only when the service is on this track, as pausePlayback checks.
   */
  final class PauseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      pausePlayback();
    }
  }

  /**
   * Receives the audio service's local broadcasts; state changes are applied only when they
   * concern the item shown here, track changes move the screen to the new track.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean isCurrentFile;
      AudioService.PlaybackState state;

      // The broadcast counts as this track's only when the player type is 2, a playlist and an
      // item are present, the playlist's current index equals trackIndex and the broadcast's item
      // matches the playlist's current item.
      if ("com.mivorio.dev137436.app252888.broadcast.STATE_CHANGED".equals(action)) {
        String playbackStateString = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app252888.extra.CURRENT_ITEM");
        if (playerType != 2) {
          isCurrentFile = false;
        } else if (playlist == null) {
          isCurrentFile = false;
        } else if (currentItem == null) {
          isCurrentFile = false;
        } else {
          isCurrentFile = playlist.getCurrentIndex() == trackIndex;
        }

        if (isCurrentFile) {
          if (currentItem.isSameItem(playlist.getCurrentItem())) {
            isCurrentFile = true;
          } else {
            isCurrentFile = false;
          }
        }

        // Any other item's state change shows this track as stopped: progress at zero, play button
        // visible and no blinking.
        if (!isCurrentFile) {
          resetProgress();
          updateControls(false);
          stopBlink();
        } else {
          // Enum.valueOf throws IllegalArgumentException for a string that names no PlaybackState
          // constant and NullPointerException for a missing extra.
          state = AudioService.PlaybackState.valueOf(playbackStateString);
          updateControls(state == AudioService.PlaybackState.Playing);
          CacheItem.CacheStatus status;
          if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlink();
            // A cache status such as DOWNLOADED wins over PLAYING; only a status of NONE falls
            // back to PLAYING.
            status = resolveCacheState(getCurrentFileName(), CacheItem.CacheStatus.PLAYING);
          } else if (state == AudioService.PlaybackState.Paused) {
            startBlink();
            status = CacheItem.CacheStatus.PAUSED;
          } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlink();
            status = resolveCacheState(getCurrentFileName(), CacheItem.CacheStatus.STOPPED);
          } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlink();
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(trackIndex);
              if (audioItem != null) {
                if (audioItem.isDownloadable()) {
                  if ((cacheService == null) || !cacheService.isInCache(audioItem.uri)) {
                    showStatusText(getString(R.string.buffering));
                  }
                }
              }
            }
            return;
          } else {
            return;
          }
          showCacheStatus(status);

          // Only a Playing broadcast can change whether the go-to-track item should be offered.
          if (state == AudioService.PlaybackState.Playing) {
            updateGotoTrackMenu();
          }
        }
      } else if ("com.mivorio.dev137436.app252888.broadcast.POSITION_CHANGED".equals(action)) {
        // Position broadcasts carry the file uri; a match updates the seek bar, the time text and
        // the stored progress in the cache, so the cache keeps the last known position.
        String filename = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FILE");
        isCurrentFile = isCurrentFile(filename);
        if (isCurrentFile) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app252888.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.formatMillis(seekPosition));
          }
          if (cacheService != null) {
            cacheService.setProgress(filename, seekPosition);
          }
        }
      } else if ("com.mivorio.dev137436.app252888.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Nothing to update here
      } else if ("com.mivorio.dev137436.app252888.broadcast.TRACK_CHANGED".equals(action)) {
        // The local trackIndex shadows the field, hence the qualified comparison; an equal index
        // is ignored to avoid redrawing the same track.
        int trackIndex = intent.getIntExtra("com.mivorio.dev137436.app252888.extra.TRACK_INDEX", -1);
        if (trackIndex != Podcast6930_Episode.this.trackIndex) {
          showTrack(trackIndex);
        }
      } else if ("com.mivorio.dev137436.app252888.broadcast.ERROR".equals(action)) {
        // An audio error is shown only while the service is bound.
        if (audioService != null) {
          showCacheStatus(CacheItem.CacheStatus.ERROR);
        }
      }
    }
  }

  /**
   * Receives cache service broadcasts and reacts only to those naming the shown file, except
   * LOADED, which names one of the two cache data files selected on connect.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.LOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FILENAME");
        if ((fromUri != null) && (fromUri.equals("audio_cache.dat") || fromUri.equals("Podcast6930_cache.dat"))) {
          updateDownloadMenu();
        }
      } else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (fromUri.equals(getCurrentFileName())) {
            updateDownloadMenu();
          }
        }
      } else if (
        "com.mivorio.dev137436.app252888.AudioCache.broadcast.DOWNLOADED".equals(action)
        || "com.mivorio.dev137436.app252888.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)
      ) {
        String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (fromUri.equals(getCurrentFileName())) {
            hideDownloadProgress();
            updateDownloadMenu();
            showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
            if ((cacheService != null) && (playlist != null)) {
              // Store the current playback position along with the status, if the player is on this file
              int position = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) ? audioService.getCurrentPosition() : -1;
              if (position != -1) {
                cacheService.setProgressAndStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
              } else {
                cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
              }
            }
          }
        }
      } else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.DELETED".equals(action)) {
        // A deleted file shows the deleted text at once; 4500 ms later the runnable replaces it
        // with the live status, preferring playing, then paused, then the cache's own status.
        String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (fromUri.equals(getCurrentFileName())) {
            showStatusText(context.getString(R.string.status_deleted));
            if (handler != null) {
              Runnable runOnUiThread = new Runnable() {
                @Override
                public void run() {
                  if (audioService != null) {
                    if (audioService.isPlaying()) {
                      showCacheStatus(CacheItem.CacheStatus.PLAYING);
                    } else if (audioService.isPaused()) {
                      showCacheStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (cacheService != null) {
                      showCacheStatus(cacheService.getStatus(getCurrentFileName()));
                    }
                  } else if (cacheService != null) {
                    showCacheStatus(cacheService.getStatus(getCurrentFileName()));
                  }
                  updateDownloadMenu();
                }
              };
              handler.postDelayed(runOnUiThread, 4500);
            }
            // The toast is shown immediately, independent of the delayed status restore.
            Toast.makeText(Podcast6930_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
          }
        }
      } else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.CANCELLED".equals(action)) {
        // Cancellation is shown as the CANCELLED label and the download items are recomputed.
        String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (fromUri.equals(getCurrentFileName())) {
            showCacheStatus(CacheItem.CacheStatus.CANCELLED);
            updateDownloadMenu();
          }
        }
      } else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (fromUri.equals(getCurrentFileName())) {
            // A non-empty error message is shown through R.string.error_message; otherwise the
            // generic ERROR label is used.
            String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.ERROR_MESSAGE");
            if ((errorMessage != null) && (errorMessage.length() > 0)) {
              showStatusText(context.getString(R.string.error_message, errorMessage));
            } else {
              showCacheStatus(CacheItem.CacheStatus.ERROR);
            }
            updateDownloadMenu();
          }
        }
      } else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        // This action carries the file under FILE rather than FROM_URI; valueOf throws
        // IllegalArgumentException for a name that matches no CacheStatus constant.
        String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FILE");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (fromUri.equals(getCurrentFileName())) {
            String statusName = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.STATUS");
            if (statusName != null) {
              CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
              showCacheStatus(status);
              updateDownloadMenu();
            }
          }
        }
      }
    }
  }

  /**
   * Receives file downloader broadcasts for the shown file and turns them into status text,
   * progress bar and menu updates.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev137436.app252888.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (fromUri.equals(getCurrentFileName())) {
            // Both values are read as longs with 0 as default; a total of 0 means the size is
            // unknown.
            long progress = intent.getLongExtra("com.mivorio.dev137436.app252888.extra.PROGRESS_BYTES", 0);
            long total = intent.getLongExtra("com.mivorio.dev137436.app252888.extra.TOTAL_BYTES", 0);
            // With a known total the text shows "x of y" and the bar advances; with an unknown
            // total only the bytes so far are shown and the bar is left as it was.
            if (total > 0) {
              String bytesString = TimeFormatter.formatProgressOfTotal(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
              showStatusText(bytesString);
              updateDownloadProgress(progress, total);
            } else {
              String bytesString = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
              showStatusText(bytesString);
            }
            // Refreshed on every progress tick so the cancel item appears once the cache reports
            // DOWNLOADING.
            updateDownloadMenu();
          }
        }
      } else if ("com.mivorio.dev137436.app252888.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (fromUri.equals(getCurrentFileName())) {
            showCacheStatus(CacheItem.CacheStatus.CANCELLED);
            hideDownloadProgress();
            updateDownloadMenu();
          }
        }
      } else if ("com.mivorio.dev137436.app252888.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (fromUri.equals(getCurrentFileName())) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.ERROR_MESSAGE");
            if ((errorMessage != null) && (errorMessage.length() > 0)) {
              showStatusText(context.getString(R.string.error_message, errorMessage));
            } else {
              showCacheStatus(CacheItem.CacheStatus.ERROR);
            }
            // Both cancel and error hide the bar, so a failed download never leaves a stale bar
            // visible.
            hideDownloadProgress();
            updateDownloadMenu();
          }
        }
      }
    }
  }

  /**
   * Both values pass through TimeFormatter.toProgressValue before use; the bar is visible only
   * while the converted progress is below the converted total, so it hides itself when progress
   * equals the total.
   */
  private void updateDownloadProgress(long progress, long total) {
    int progressValue = TimeFormatter.toProgressValue(progress);
    int totalValue = TimeFormatter.toProgressValue(total);

    if (downloadProgressBar == null) {
      downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
    }
    if (downloadProgressBar != null) {
      downloadProgressBar.setMax(totalValue);
      downloadProgressBar.setProgress(progressValue);
      downloadProgressBar.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
    }
  }

  private void hideDownloadProgress() {
    if (downloadProgressBar == null) {
      downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
    }
    if (downloadProgressBar != null) {
      downloadProgressBar.setVisibility(View.GONE);
    }
  }

  /**
   * Without a bound cache service this answers false.
   */
  private boolean isQueuedOrDownloading(String filename) {
    if (cacheService != null) {
      CacheItem.CacheStatus itemStatus = cacheService.getStatus(filename);
      return (
        (itemStatus == CacheItem.CacheStatus.QUEUED)
        || (itemStatus == CacheItem.CacheStatus.DOWNLOADING)
      );
    }
    return false;
  }

  /**
   * Unlike isQueuedOrDownloading, a QUEUED item answers false; updateDownloadMenu uses this one
   * while onPrepareOptionsMenu uses the other.
   */
  private boolean isDownloading(String filename) {
    if (cacheService != null) {
      CacheItem.CacheStatus itemStatus = cacheService.getStatus(filename);
      return (itemStatus == CacheItem.CacheStatus.DOWNLOADING);
    }
    return false;
  }

  /**
   * True whenever the service holds the same playlist, whatever its playback state and whichever
   * track it is on.
   */
  private boolean isServicePlayingPlaylist() {
    return (
      (audioService != null)
      && (playlist != null)
      && playlist.isSamePlaylist(audioService.getPlaylist())
    );
  }

  /**
   * Any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a new download, for
   * example NONE or CANCELLED; without a cache service the answer is false.
   */
  private boolean canStartDownload(String filename) {
    if (cacheService != null) {
      CacheItem.CacheStatus itemStatus = cacheService.getStatus(filename);
      return (
        (itemStatus != CacheItem.CacheStatus.QUEUED)
        && (itemStatus != CacheItem.CacheStatus.DOWNLOADING)
        && (itemStatus != CacheItem.CacheStatus.DOWNLOADED)
        && (itemStatus != CacheItem.CacheStatus.PLAYING)
      );
    }
    return false;
  }

  /**
   * The cache's stored value is used as a position in milliseconds on the seek bar; 0 or less
   * leaves the bar and time text untouched.
   */
  private void restoreProgress(String filename) {
    if (cacheService != null) {
      int downloadProgress = cacheService.getDownloadProgress(filename);
      if (downloadProgress > 0) {
        if (getSeekBar() != null) {
          seekBar.setProgress(downloadProgress);
          setCurrentTime(TimeFormatter.formatMillis(downloadProgress));
        }
      }
    }
  }

  /**
   * Compares only the playlist's own current index, without asking the service.
   */
  private boolean isCurrentTrack() {
    return (
      (playlist != null)
      && (playlist.getCurrentIndex() == trackIndex)
    );
  }

  /**
   * True when the service holds this playlist and is on this track, in any playback state, so
   * callers still check isPlaying or isPaused themselves.
   */
  private boolean isCurrentTrackPlaying() {
    return (
      (audioService != null)
      && (playlist != null)
      && (
        playlist.isSamePlaylist(audioService.getPlaylist())
        && audioService.currentTrackIndex == trackIndex
      )
    );
  }

  /**
   * A null or empty name never matches, so a screen with no item at trackIndex matches no
   * broadcast file.
   */
  private boolean isCurrentFile(String filename) {
    return (
      (filename != null)
      && (filename.length() > 0)
      && filename.equals(getCurrentFileName())
    );
  }

  /**
   * The item's uri serves as the file name for every cache and downloader call; without a playlist
   * or item the result is an empty string.
   */
  private String getCurrentFileName() {
    String filename = "";
    if (playlist != null) {
      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null) filename = audioItem.uri;
    }
    return filename;
  }

  /**
   * Reports NONE while the cache service is not bound.
   */
  private CacheItem.CacheStatus getCacheState(String filename) {
    CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
    if (cacheService != null) {
      status = cacheService.getStatus(filename);
    }
    return status;
  }

  /**
   * For example a cached file gives DOWNLOADED whatever the fallback, and an unknown file with
   * fallback STOPPED gives STOPPED.
   */
  private CacheItem.CacheStatus resolveCacheState(String filename, CacheItem.CacheStatus fallbackStatus) {
    CacheItem.CacheStatus status = getCacheState(filename);
    if (status == CacheItem.CacheStatus.NONE) {
      status = fallbackStatus;
    }
    return status;
  }

  /**
   * Without a cache service the status line is left unchanged.
   */
  private void refreshCacheState(String filename) {
    if (cacheService != null) {
      CacheItem.CacheStatus status = cacheService.getStatus(filename);
      showCacheStatus(status);
    }
  }

  /**
   * STOPPED and READY clear the status line; every other status shows its label from
   * CacheStatus.getLabel.
   */
  private void showCacheStatus(CacheItem.CacheStatus itemStatus) {
    if (statusView == null) {
      statusView = (TextView) findViewById(R.id.status_text);
    }
    if (statusView != null) {
      if (
        (itemStatus == CacheItem.CacheStatus.STOPPED)
        || (itemStatus == CacheItem.CacheStatus.READY)
      ) {
        statusView.setText("");
      } else {
        statusView.setText(itemStatus.getLabel(this));
      }
    }
  }

  private void showStatusText(String text) {
    if (statusView == null) {
      statusView = (TextView) findViewById(R.id.status_text);
    }
    if (statusView != null) {
      statusView.setText(text);
    }
  }

  /**
   * Looks the seek bar up itself because onStop clears the field.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Read as the start position for play intents; 0 when the seek bar cannot be found.
   */
  private int getSeekPosition() {
    int position = 0;
    if (getSeekBar() != null) {
      position = seekBar.getProgress();
    }
    return position;
  }

  /**
   * Stops the timer and forces the time visible so a stop never leaves it hidden mid-blink;
   * nothing happens until the time view has been looked up.
   */
  private void stopBlink() {
    if ((blinkTimer != null) && (currentTimeView != null)) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlink() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * Re-fetches the bar after onStop has cleared the field; may still return null if the layout has
   * no such view.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  private void setCurrentTime(String timeString) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeString);
    }
  }

  private void setTotalTime(String timeString) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeString);
    }
  }

  /**
   * Ignores an index with no item, so trackIndex only ever points at an existing item; on success
   * it fills title, position text, date, description, status, progress and duration, then
   * refreshes menus and player state in that order so they see the new index.
   */
  private void showTrack(int trackIndex) {
    if (playlist != null) {
      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null) {
        this.trackIndex = trackIndex;

        String title = audioItem.title;
        String description = audioItem.description;
        String filename = audioItem.uri;
        String publishDate = audioItem.publishDate;
        // A parsable date becomes a relative span with minute resolution; an unparsable one is
        // shown as the raw string.
        if ((publishDate != null) && (publishDate.length() > 0)) {
          Date date = DateParser.parse(publishDate);
          Date now = new Date();
          if (date != null) {
            publishDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          }
        } else {
          publishDate = "";
        }

        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText(title);
        }

        TextView trackView = (TextView) findViewById(R.id.track_text);
        String trackInfoText;
        if ((this.trackIndex != -1) && (playlist != null)) {
          // R.string.x_of_y receives the 1-based position, for example index 0 of a 12-item
          // playlist gives the arguments 1 and 12.
          trackInfoText = getString(R.string.x_of_y, (this.trackIndex + 1), playlist.size());
          if (trackView != null) {
            trackView.setText(trackInfoText);
            trackView.setVisibility(View.VISIBLE);
          }
        } else {
          if (trackView != null) {
            trackView.setVisibility(View.GONE);
          }
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if ((publishDate != null) && (publishDate.length() > 0)) {
          if (dateView != null) {
            dateView.setText(publishDate);
            dateView.setVisibility(View.VISIBLE);
          }
        } else {
          if (dateView != null) {
            dateView.setVisibility(View.GONE);
          }
        }

        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null) {
          // A null description shows R.string.no_description; an empty string is shown as it is.
          if (description == null) description = getString(R.string.no_description);
          descriptionView.setText(description);
        }

        TextView headingView = (TextView) findViewById(R.id.artist_heading);
        View lineView = findViewById(R.id.artist_line);
        TextView artistView = (TextView) findViewById(R.id.artist_text);
        String attributions = "";
        if (attributions.length() > 0) {
          // Show the attributions
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (artistView != null) {
            artistView.setText(attributions);
            artistView.setVisibility(View.VISIBLE);
          }
        } else {
          // Hide the attributions
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
        }

        // The status line comes from the cache first; the progress bar is then hidden unless the
        // file is downloading, and the stored position is restored last.
        refreshCacheState(filename);

        // Keep the download progress visible only while a download is active
        if (getCacheState(filename) != CacheItem.CacheStatus.DOWNLOADING) {
          hideDownloadProgress();
        }
        restoreProgress(filename);

        // Seconds become the seek bar's millisecond maximum, for example 1800 s gives 1800000; a
        // duration of 0 leaves the previous maximum and total text in place.
        int duration = audioItem.durationSeconds;
        if (duration > 0) {
          setTotalTime(TimeFormatter.formatSeconds(duration));
          SeekBar seekBar = getSeekBar();
          if (seekBar != null) {
            seekBar.setMax(duration * 1000);
          }
        }

        updateGotoTrackMenu();
        updateDownloadMenu();
        syncPlayerState();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AnalyticsHelper.getActivityName(this, this.analyticsId)).append(")");
      }
    }
  }

  /**
   * Draws live values when the service is prepared and on this track, otherwise the cache's stored
   * position, then installs the seek listener and sets the play or pause button; it does nothing
   * without both a seek bar and a bound service.
   */
  private void updateSeekBar() {
    // Always re-fetched, since onStop clears the field and the layout may have been replaced.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if ((seekBar != null) && (audioService != null)) {
      boolean isCurrentFile = (
        ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
        && (audioService.currentTrackIndex == trackIndex)
      );
      if (audioService.isPrepared() && isCurrentFile) {
        int maxDuration;
        // The service's duration replaces any maximum set from the item's durationSeconds in
        // showTrack.
        maxDuration = audioService.getDuration();
        seekBar.setMax(maxDuration);
        int position = audioService.getCurrentPosition();
        String formatted;
        if (position > 0) {
          seekBar.setProgress(position);
          formatted = TimeFormatter.formatMillis(position);
        } else {
          seekBar.setProgress(0);
          formatted = "0:00";
        }
        setCurrentTime(formatted);
        maxDuration = audioService.getDuration();
        if (maxDuration > 0) {
          formatted = TimeFormatter.formatMillis(maxDuration);
        } else {
          formatted = "0:00";
        }
        setTotalTime(formatted);

        // Starts the once-a-second poll; a paused or stopped service is drawn once only.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        AudioItem audioItem = null;
        if (playlist != null) {
          audioItem = playlist.getItem(trackIndex);
        }
        if (
          (cacheService != null)
          && (audioItem != null)
        ) {
          int progress;
          progress = cacheService.getDownloadProgress(audioItem.uri);
          String formatted;
          // Same rule as the live branch: a stored value above 0 is shown, otherwise "0:00".
          if (progress > 0) {
            seekBar.setProgress(progress);
            formatted = TimeFormatter.formatMillis(progress);
          } else {
            seekBar.setProgress(0);
            formatted = "0:00";
          }
          setCurrentTime(formatted);
        } else {
          seekBar.setProgress(0);
        }
      }

      // A new listener replaces the previous one on every call.
      seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Only user drags matter; programmatic setProgress calls from the poll or broadcasts are
          // ignored here, so they do not seek the service.
          if (fromUser) {
            if (audioService != null) {
              boolean isCurrentFile = (
                (
                  (playlist != null)
                  && playlist.isSamePlaylist(audioService.getPlaylist())
                )
                && (audioService.currentTrackIndex == trackIndex)
              );
              // Seeks the service only when it is on this track; for another track the new
              // position is just stored, to be used as SEEK_TO when play is pressed.
              if (isCurrentFile) {
                audioService.seekTo(progress);
              }

              setCurrentTime(TimeFormatter.formatMillis(progress));
              if (cacheService != null) {
                cacheService.setProgress(getCurrentFileName(), progress);
              }
            }
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBarParam) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBarParam) {
        }
      });

      updateControls(
        (
          (audioService.isPlaying())
          && isCurrentFile
        )
      );
    }
  }

  /**
   * The go-to-track item is offered when the service is bound, a track is shown, the service holds
   * this playlist and the playlist's current index is not the shown track; the menu is invalidated
   * only when visibility actually changes.
   */
  private void updateGotoTrackMenu() {
    if (gotoTrackItem != null) {
      boolean wasVisible = gotoTrackItem.isVisible();
      boolean isVisible;

      if ((audioService == null) || (trackIndex == -1)) {
        isVisible = false;
      } else {
        if (!isServicePlayingPlaylist()) {
          isVisible = false;
        } else {
          if (isCurrentTrack()) {
            isVisible = false;
          } else {
            isVisible = true;
          }
        }
      }

      if (wasVisible != isVisible) {
        gotoTrackItem.setVisible(isVisible);
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Recomputes download, cancel and delete visibility and invalidates the menu only if any of them
   * changed. For example an uncached downloadable item with status NONE shows download only; once
   * cached, download and cancel hide and delete shows.
   */
  private void updateDownloadMenu() {
    boolean changes = false;

    // Without a cache service or playlist all three items are hidden.
    if ((cacheService == null) || (playlist == null)) {
      if ((downloadItem != null) && (downloadItem.isVisible())) {
        downloadItem.setVisible(false);
        changes = true;
      }
      if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
        cancelDownloadItem.setVisible(false);
        changes = true;
      }
      if ((deleteItem != null) && (deleteItem.isVisible())) {
        deleteItem.setVisible(false);
        changes = true;
      }

    } else {
      boolean isDownloadable = false;

      // We have a cache service
      String filename = getCurrentFileName();

      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null) {
        isDownloadable = audioItem.isDownloadable();
      }

      // Only downloadable items that aren't cached yet count
      if ((isDownloadable) && (!cacheService.isInCache(filename))) {
        isDownloadable = true;
      } else {
        isDownloadable = false;
      }

      if (downloadItem != null) {
        boolean wasVisible = downloadItem.isVisible();
        boolean isVisible;
        if (!isDownloadable) {
          isVisible = false;
        } else {
          isVisible = canStartDownload(filename);
        }
        if (wasVisible != isVisible) {
          changes = true;
          downloadItem.setVisible(isVisible);
        }
      }

      if (cancelDownloadItem != null) {
        boolean wasVisible = cancelDownloadItem.isVisible();
        boolean isVisible;
        if (!isDownloadable) {
          isVisible = false;
        } else {
          isVisible = isDownloading(filename);
        }
        if (wasVisible != isVisible) {
          changes = true;
          cancelDownloadItem.setVisible(isVisible);
        }
      }

      if (deleteItem != null) {
        boolean wasVisible = deleteItem.isVisible();
        boolean isVisible;
        // A downloaded item counts as not downloadable above, so its own test decides.
        if ((audioItem == null) || !audioItem.isDownloadable()) {
          isVisible = false;
        } else {
          isVisible = cacheService.isInCache(getCurrentFileName());
        }
        if (wasVisible != isVisible) {
          changes = true;
          deleteItem.setVisible(isVisible);
        }
      }
    }

    if (changes) {
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * Playing shows the pause button and makes a tap on the buttons container pause; not playing
   * shows play and makes the container start playback.
   */
  private void updateControls(boolean isPlaying) {
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }

    if (buttonsView != null) {
      buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
    }
    if (playButton != null) {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Applies the service's current state to the controls and status line, following the same steps
   * as the STATE_CHANGED handler. A track the service is not on is shown as stopped, as there.
   */
  private void syncPlayerState() {
    if (audioService != null) {
      boolean isCurrentTrack = isCurrentTrackPlaying();
      updateControls(isCurrentTrack && audioService.isPlaying());
      // Anything other than Playing, Paused, Stopped or Preparing leaves the status line
      // untouched.
      AudioService.PlaybackState state = isCurrentTrack ? audioService.getPlaybackState() : AudioService.PlaybackState.Stopped;
      CacheItem.CacheStatus status;
      if (state == AudioService.PlaybackState.Playing) {
        updateSeekBar();
        stopBlink();
        status = resolveCacheState(getCurrentFileName(), CacheItem.CacheStatus.PLAYING);
      } else if (state == AudioService.PlaybackState.Paused) {
        startBlink();
        status = CacheItem.CacheStatus.PAUSED;
      } else if (state == AudioService.PlaybackState.Stopped) {
        resetProgress();
        stopBlink();
        status = resolveCacheState(getCurrentFileName(), CacheItem.CacheStatus.STOPPED);
      } else {
        if (state == AudioService.PlaybackState.Preparing) {
          stopBlink();
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if ((audioItem != null) && audioItem.isDownloadable()
                && ((cacheService == null) || !cacheService.isInCache(audioItem.uri))) {
              showStatusText(getString(R.string.buffering));
            }
          }
        }
        return;
      }
      showCacheStatus(status);
    }
  }

  /**
   * -1 asks for the text color of the theme named by R.attr.toolbar_theme; if that attribute
   * resolves to 0 the previous controlColor stays. The color is then applied to the play and pause
   * icons and to the time, status, track and date texts.
   */
  private void setControlColor(int controlColor) {
    if (controlColor == -1) {
      int themeResource = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (themeResource != 0) {
        Context themeContext = ThemeUtils.createThemedContext(this, themeResource);
        int textColor = ThemeUtils.getTextColor(themeContext);
        this.controlColor = textColor;
      }
    } else {
      this.controlColor = controlColor;
    }

    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }

    TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) {
      timeCurrentView.setTextColor(this.controlColor);
    }

    TextView statusTextView = (TextView) findViewById(R.id.status_text);
    if (statusTextView != null) {
      statusTextView.setTextColor(this.controlColor);
    }

    TextView timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null) {
      timeTotalView.setTextColor(this.controlColor);
    }

    TextView titleTextView = (TextView) findViewById(R.id.track_text);
    if (titleTextView != null) {
      titleTextView.setTextColor(this.controlColor);
    }

    TextView subtitleTextView = (TextView) findViewById(R.id.date_text);
    if (subtitleTextView != null) {
      subtitleTextView.setTextColor(this.controlColor);
    }
  }

  /**
   * Needs a playlist and a valid trackIndex; it first hands the playlist to the service, then
   * picks by item kind: local files and live streams play directly, items without media do
   * nothing, downloadable items play from the cache or stream, or else start a download. Items
   * that match none of these kinds are left alone.
   */
  private void startPlayback(PlaybackMode playbackMode) {
    if ((playlist != null) && playlist.isValidIndex(trackIndex)) {

      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        // The service is asked to notify the cache about this playlist's playback.
        audioService.setNotifyCache(true);
      }

      CacheItem.CacheStatus status;
      AudioItem audioItem = playlist.getItem(trackIndex);
      Intent intent;

      if (audioItem == null) {
        return;
      }

      if (audioItem.isLocalFile() || audioItem.isLiveStream()) {
        intent = new Intent(
          "com.mivorio.dev137436.app252888.audio.action.PLAY", null, getApplicationContext(), AudioService.class
        );
        intent.putExtra("com.mivorio.dev137436.app252888.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 2);
        // The seek bar's position is both sent as SEEK_TO and stored in the cache, so a later
        // screen restores the same point.
        int seekPosition = getSeekPosition();
        intent.putExtra("com.mivorio.dev137436.app252888.extra.SEEK_TO", seekPosition);
        if (cacheService != null) {
          cacheService.setProgress(audioItem.uri, seekPosition);
        }
        status = CacheItem.CacheStatus.PLAYING;
        showCacheStatus(status);
        startServiceAndBind(intent);

      } else if (audioItem.hasNoMedia()) {
        // Nothing to play

      } else if (audioItem.isDownloadable()) {
        if (cacheService != null) {
          if (cacheService.isInCache(audioItem.uri)) {
            intent = new Intent(
              "com.mivorio.dev137436.app252888.audio.action.PLAY", null, getApplicationContext(), AudioService.class
            );
            intent.putExtra("com.mivorio.dev137436.app252888.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("com.mivorio.dev137436.app252888.extra.SEEK_TO", seekPosition);
            cacheService.setProgress(audioItem.uri, seekPosition);
            // STREAMING is shown only when the service is already on this file and streaming it;
            // otherwise a cached file shows PLAYING.
            status = (
              (audioService != null)
              && this.isCurrentFile(audioService.getCurrentItem().uri)
              && audioService.isStreaming()
            ) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
            showCacheStatus(status);
            startServiceAndBind(intent);

          } else if (playbackMode == PlaybackMode.STREAM) {
            intent = new Intent(
              "com.mivorio.dev137436.app252888.audio.action.PLAY", null, getApplicationContext(), AudioService.class
            );
            intent.putExtra("com.mivorio.dev137436.app252888.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("com.mivorio.dev137436.app252888.extra.SEEK_TO", seekPosition);
            cacheService.setProgress(audioItem.uri, seekPosition);
            // The reverse choice: PLAYING only when the service is already on this file and
            // playing it locally, otherwise STREAMING.
            status = (
              (audioService != null)
              && this.isCurrentFile(audioService.getCurrentItem().uri)
              && audioService.isPlayingLocalFile()
            ) ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
            showCacheStatus(status);
            startServiceAndBind(intent);

          } else {
            // A download starts only when the status allows one, the uri is non-empty and external
            // storage is available; each failing check leaves nothing started, the last two with a
            // toast for a refused start or missing storage.
            if (canStartDownload(audioItem.uri)) {
              if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                if (StorageUtils.isExternalStorageAvailable()) {
                  int seekPosition = getSeekPosition();
                  cacheService.setProgress(audioItem.uri, seekPosition);
                  // The play intent starts the downloaded file once it is in the cache.
                  boolean ok = cacheService.startDownload(audioItem.uri, false, true,
                    Podcast6930.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, RequestCodeGenerator.next()));
                  if (!ok) {
                    Toast.makeText(
                      this,
                      R.string.error_unable_to_start_download, Toast.LENGTH_LONG
                    ).show();
                  }
                } else {
                  Toast.makeText(
                    this,
                    R.string.error_external_storage_not_available,
                    Toast.LENGTH_LONG
                  ).show();
                }
              }
            }
          }
        } else {
          // A downloadable item cannot be played in any mode without the cache service.
          Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * The service is started so it keeps running beyond the binding; when already bound, the
   * connection callback will not fire again, so the seek bar is refreshed here instead.
   */
  private void startServiceAndBind(Intent intent) {
    startService(intent);
    if (!audioBound) {
      audioBindRequested = true;
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    } else {
      updateSeekBar();
    }
  }

  /**
   * Acts only when the service is on this track; PAUSED is recorded in the cache before the PAUSE
   * intent is sent.
   */
  private void pausePlayback() {
    if (
      (audioService != null)
      && (playlist != null)
      && (
        playlist.isSamePlaylist(audioService.getPlaylist())
        && (audioService.currentTrackIndex == trackIndex)
      )
    ) {
      if (cacheService != null) {
        cacheService.setStatus(getCurrentFileName(), CacheItem.CacheStatus.PAUSED);
      }
      Intent intent = new Intent(
        "com.mivorio.dev137436.app252888.audio.action.PAUSE", null, getApplicationContext(), AudioService.class
      );
      startService(intent);
    }
  }

  /**
   * Handles the ids added in onCreateContextMenu. Stream, Play and a Download-and-play with an
   * item break out of the switch and reach the analytics-title call at the end; the others return
   * directly.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Intent i;
    switch (item.getItemId()) {
      case 14: { // Stream
        startPlayback(PlaybackMode.STREAM);
      } break;

      case 15: { // Play
        startPlayback(playerMode);
      } break;

      // A bound cache service downloads directly; otherwise a DOWNLOAD intent with AUTOPLAY false
      // starts the cache service with the same request.
      case 12: { // Download
        if (cacheService != null) {
          cacheService.downloadFile(getCurrentFileName(), false);
        } else {
          i = new Intent(
            "com.mivorio.dev137436.app252888.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class
          );
          i.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", getCurrentFileName());
          i.putExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY", false);
          startService(i);
        }
        return true;
      }

      case 11: { // Download and play
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            // The play PendingIntent carries the playlist, track and title and uses the next code
            // from RequestCodeGenerator; it is passed to the cache so playback can start when the
            // download finishes.
            int requestCode = RequestCodeGenerator.next();
            PendingIntent playPendingIntent = Podcast6930.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
            if (cacheService != null) {
              cacheService.startDownload(getCurrentFileName(), false, true, playPendingIntent);
            } else {
              i = new Intent(
                "com.mivorio.dev137436.app252888.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class
              );
              i.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", getCurrentFileName());
              i.putExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY", true);
              i.putExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY_INTENT", playPendingIntent);
              startService(i);
            }
            break;
          }
        }
        return true;
      }

      // Cancelling needs a bound cache service; without one the item is consumed and nothing
      // happens.
      case 13: { // Cancel download
        if (cacheService != null) {
          cacheService.cancelDownload(getCurrentFileName());
        }
        return true;
      }

      case 19: { // Delete
        if (cacheService != null) {
          cacheService.deleteCachedFile(getCurrentFileName());
        } else {
          i = new Intent(
            "com.mivorio.dev137436.app252888.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class
          );
          i.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", getCurrentFileName());
          startService(i);
        }
        return true;
      }

      // Stops the service whenever it holds this playlist, even if it is on another track.
      case 17: { // Stop
        if (isServicePlayingPlaylist()) {
          i = new Intent(
            "com.mivorio.dev137436.app252888.audio.action.STOP", null, getApplicationContext(), AudioService.class
          );
          startService(i);
        }
        return true;
      }

      case 16: { // Pause
        if (isCurrentTrackPlaying()) {
          pausePlayback();
        }
        return true;
      }

      // Seeks the service to 0 and stores 0 for the playlist's current item, which may not be the
      // shown track; the seek bar is reset only when the service is on the shown track.
      case 18: { // Rewind
        if (isServicePlayingPlaylist()) {
          audioService.seekTo(0);
          if ((cacheService != null) && (playlist != null)) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
              cacheService.setProgress(currentItem.uri, 0);
            }
          }
          if (getSeekBar() != null) {
            if (isCurrentTrackPlaying()) {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
          }
        }
        return true;
      }

      default: {
        return super.onContextItemSelected(item);
      }
    }
    getActivityTitleForAnalytics();
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Parent class names come from the R.array.activity_000_classes string array.
   */
  @Override
  public String[] getParentClassNamesArray() {
    Resources resources = getResources();
    String[] activityClassNames = resources.getStringArray(R.array.activity_000_classes);
    return activityClassNames;
  }

  @Override
  public void onBackPressed() {
    finish();
    super.onBackPressed();
  }

  /**
   * Inflates the control stub, wires the click listeners and context menus of play, pause and the
   * container, looks up the analytics index, restores trackIndex from the bundle and loads the
   * banner ad; onStart later uses the restored trackIndex to show the track.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast6930_activity_title);

    ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicControlsViewStub != null) {
      musicControlsViewStub.setLayoutResource(R.layout.episode_controls);
      // ViewStub.setInflatedId with View.NO_ID lets the
      // inflated root keep the id its own layout gives it instead of receiving a new one.
      musicControlsViewStub.setInflatedId(View.NO_ID);
      // A null root from the stub hides the stub view.
      if (musicControlsViewStub.inflate() == null) {
        musicControlsViewStub.setVisibility(View.GONE);
      }
    }

    // Long-pressing play, pause or the container opens the context menu built in
    // onCreateContextMenu.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }

    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }

    if (this.analyticsId == -1) {
      this.analyticsId = AnalyticsHelper.getActivityIndex(this, "com.mivorio.dev137436.app252888.Podcast6930");
    }
    if (savedInstanceState != null) {
      trackIndex = savedInstanceState.getInt("Track");
      if ((playlist != null) && (trackIndex != -1)) {
        showTrack(trackIndex);
      }
    }
    if ((playlist != null) && (trackIndex == -1)) {
      Intent intent = getIntent();
      if (intent != null) {
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        Playlist tempPlaylist = Podcast6930_PlaylistManager.getSharedPlaylist();
        playlist = tempPlaylist;
        showTrack(trackIndex);
      }
    }

    AdHelper.loadBannerAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

    // Volume keys then adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // -1 takes the toolbar theme's text color until onToolbarSwatchReady supplies one.
    setControlColor(-1);
  }

  /**
   * Built afresh each time it opens; beyond the header it adds items only while the cache service
   * is bound and a playlist exists, with download items for uncached downloadable files and play
   * items otherwise.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);

    if (menu == null) return;

    menu.setHeaderTitle(R.string.audio_context_menu_title);
    if ((cacheService != null) && (playlist != null)) {
      boolean isDownloadable = false;

      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null) {
        isDownloadable = audioItem.isDownloadable();
      }

      // Only downloadable items that aren't cached yet count
      if ((isDownloadable) && (!cacheService.isInCache(getCurrentFileName()))) {
        isDownloadable = true;
      } else {
        isDownloadable = false;
      }

      // An uncached downloadable item gets download, cancel, stream, pause and stop entries but
      // never the plain Play entry, which belongs to the other branch.
      if (isDownloadable) {
        if (downloadEnabled && canStartDownload(getCurrentFileName())) {
          addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, 12, R.string.audio_context_menu_download);
        }
        if (isQueuedOrDownloading(getCurrentFileName())) {
          addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
        }
        // Streaming is offered only while the item isn't already streaming, downloading or playing
        String filename = getCurrentFileName();
        CacheItem.CacheStatus itemStatus;
        boolean canStream = (
          (cacheService != null)
          && ((itemStatus = cacheService.getStatus(filename)) != CacheItem.CacheStatus.STREAMING)
          && (itemStatus != CacheItem.CacheStatus.DOWNLOADING)
          && (itemStatus != CacheItem.CacheStatus.DOWNLOADED)
          && (itemStatus != CacheItem.CacheStatus.PLAYING)
          && (itemStatus != CacheItem.CacheStatus.PAUSED)
        );
        if (canStream) {
          addMenuItem(menu, 14, R.string.audio_context_menu_stream);
        }
        // Pause needs the service on this track and playing; stop also accepts paused.
        if (isCurrentTrackPlaying()) {
          if (audioService.isPlaying()) {
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
          }
        }
        if (isCurrentTrackPlaying()) {
          if (
            (audioService.isPlaying())
            || (audioService.isPaused())
          ) {
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
          }
        }
      } else {
        if (audioService == null) {
          if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
          }
        } else {
          if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
          }
          if (isCurrentTrackPlaying()) {
            if (audioService.isPlaying()) {
              addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
          }
          if (isCurrentTrackPlaying()) {
            if (
              (audioService.isPlaying())
              || (audioService.isPaused())
            ) {
              addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
          }
        }
      }
      // Rewind is offered whenever the seek bar is past 0; this reads the field directly, which is
      // null after onStop until a helper re-fetches it.
      if (seekBar != null && seekBar.getProgress() > 0) {
        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
      }
      // Delete is offered for any cached file, downloadable or not.
      boolean hasMedia = cacheService.isInCache(getCurrentFileName());
      if (hasMedia) {
        addMenuItem(menu, 19, R.string.audio_context_menu_delete);
      }
    }
  }

  /**
   * Inflates the options menu and keeps the four items that the update methods toggle later; the
   * share item stays only when showShareItem is set.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = super.getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    gotoTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    if (showShareItem) {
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

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Options items share their actions with the matching context items; every handled case returns
   * true.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.preferences: {
        Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
      } break;

      case R.id.download: {
        if (cacheService != null) {
          cacheService.downloadFile(getCurrentFileName(), false);
        } else {
          Intent intent = new Intent(
            "com.mivorio.dev137436.app252888.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class
          );
          intent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", getCurrentFileName());
          intent.putExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY", false);
          startService(intent);
        }
      } break;

      case R.id.cancel_download: {
        if (cacheService != null) {
          cacheService.cancelDownload(getCurrentFileName());
        }
      } break;

      case R.id.rewind: {
        if (isServicePlayingPlaylist()) {
          audioService.seekTo(0);
          if ((cacheService != null) && (playlist != null)) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
              cacheService.setProgress(currentItem.uri, 0);
            }
          }
          if (getSeekBar() != null) {
            if (isCurrentTrackPlaying()) {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
          }
        }
      } break;

      case R.id.delete: {
        if (cacheService != null) {
          cacheService.deleteCachedFile(getCurrentFileName());
        } else {
          Intent intent = new Intent(
            "com.mivorio.dev137436.app252888.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class
          );
          intent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", getCurrentFileName());
          startService(intent);
        }
      } break;

      case R.id.stop: {
        if (isServicePlayingPlaylist()) {
          Intent intent = new Intent(
            "com.mivorio.dev137436.app252888.audio.action.STOP", null, getApplicationContext(), AudioService.class
          );
          startService(intent);
        }
      } break;

      // Jumps to the playlist's current track; -1 means no current track and shows a toast
      // instead.
      case R.id.goto_current_track: {
        if (playlist != null) {
          int currentTrack = playlist.getCurrentIndex();
          if (currentTrack != -1) {
            showTrack(currentTrack);
            return true;
          } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } break;

      case R.id.share: {
        showShareMessage();
      } break;

      default: {
        return super.onOptionsItemSelected(item);
      }
    }

    return true;
  }

  /**
   * Unlike updateDownloadMenu, which only applies changes, this sets every item's visibility on
   * each preparation, also requires downloadEnabled, and shows cancel for QUEUED as well as
   * DOWNLOADING.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (gotoTrackItem != null) {
      if ((playlist != null) && (audioService != null)) {
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentTrack = playlist.getCurrentIndex();
        // Go-to-track needs the service to hold this playlist with a current index other than -1
        // and other than the shown track.
        boolean isCurrentTrack = (
          isCurrentPlaylist
          && (currentTrack != -1)
          && (currentTrack != trackIndex)
        );
        gotoTrackItem.setVisible(isCurrentTrack);
      } else {
        gotoTrackItem.setVisible(false);
      }
    }

    if (downloadEnabled && (cacheService != null) && (playlist != null)) {
      boolean isDownloadable = false;

      String filename = getCurrentFileName();

      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null) {
        isDownloadable = audioItem.isDownloadable();
      }

      // Only downloadable items that aren't cached yet count
      if ((isDownloadable) && (!cacheService.isInCache(filename))) {
        isDownloadable = true;
      } else {
        isDownloadable = false;
      }

      if (downloadItem != null) {
        boolean isVisible;
        if (!isDownloadable) {
          isVisible = false;
        } else {
          isVisible = canStartDownload(filename);
        }
        downloadItem.setVisible(isVisible);
      }

      if (cancelDownloadItem != null) {
        boolean isVisible;
        if (!isDownloadable) {
          isVisible = false;
        } else {
          isVisible = isQueuedOrDownloading(filename);
        }
        cancelDownloadItem.setVisible(isVisible);
      }

      if (deleteItem != null) {
        boolean isVisible;
        // A downloaded item counts as not downloadable above, so its own test decides.
        if ((audioItem == null) || !audioItem.isDownloadable()) {
          isVisible = false;
        } else {
          isVisible = cacheService.isInCache(getCurrentFileName());
        }
        deleteItem.setVisible(isVisible);
      }
    } else {
      if (downloadItem != null) {
        downloadItem.setVisible(false);
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(false);
      }
      if (deleteItem != null) {
        deleteItem.setVisible(false);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadBannerAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * A new intent replaces the stored one, takes the shared playlist when there is one, and shows
   * TRACK_INDEX if given; -1 keeps the current track.
   */
  @Override
  public void onNewIntent(Intent intent) {
    if (intent != null) {
      setIntent(intent);

      Playlist tempPlaylist = Podcast6930_PlaylistManager.getSharedPlaylist();
      if (tempPlaylist != null) {
        playlist = tempPlaylist;
      }

      int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (trackIndex != -1) showTrack(trackIndex);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Read back in onCreate under the same key.
    outState.putInt("Track", trackIndex);
  }

  /**
   * Takes the shared playlist if none is held, shows the track, loads the play mode, binds the
   * audio service and starts and binds the cache service, registers the receivers and draws the
   * seek bar, in that order.
   */
  @Override
  public void onStart() {
    super.onStart();

    // If the shared playlist is also null, nothing is shown until a later start or new intent
    // provides one.
    if (playlist == null) {
      Playlist tempPlaylist = Podcast6930_PlaylistManager.getSharedPlaylist();
      playlist = tempPlaylist;
    }

    if (playlist != null) {
      // On the first start the services are not bound yet, so showTrack's cache and service
      // lookups fall back until the connection callbacks run.
      if (trackIndex != -1) {
        showTrack(trackIndex);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (trackIndex != -1) {
            showTrack(trackIndex);
          }
        }
      }
    }

    // Load the player mode preference
    playerMode = PodcastPreferences.getDefaultPlayMode(this);

    // The audio service is only bound here, with BIND_AUTO_CREATE creating it if needed;
    // startServiceAndBind starts it when playback begins.
    if ((!audioBound) && (!audioBindRequested)) {
      audioBindRequested = true;
      Intent intent = new Intent(
        "com.mivorio.dev137436.app252888.audio.action.START", null, getApplicationContext(), AudioService.class
      );
      intent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }

    if ((!cacheBound) && (!cacheBindRequested)) {
      cacheBindRequested = true;
      Intent intent = new Intent(
        "com.mivorio.dev137436.app252888.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class
      );

      // Started before binding so the cache service keeps running after this screen unbinds in
      // onStop.
      startService(intent);

      bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);

    } else if (cacheBound) {
      if (cacheService != null) {
        cacheService.switchFile("audio_cache.dat");
        cacheService.ensureLoaded("Podcast6930_cache.dat");
      }
    }

    // Each receiver is registered once per start; onStop unregisters it and clears the field, so
    // the null checks pair with that.
    if (audioReceiver == null) {
      IntentFilter filter;
      filter = new IntentFilter("com.mivorio.dev137436.app252888.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev137436.app252888.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev137436.app252888.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev137436.app252888.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev137436.app252888.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (downloaderReceiver == null) {
      IntentFilter filter;
      filter = new IntentFilter("com.mivorio.dev137436.app252888.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev137436.app252888.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev137436.app252888.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev137436.app252888.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }

    if (cacheReceiver == null) {
      IntentFilter filter;
      filter = new IntentFilter("com.mivorio.dev137436.app252888.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.DOWNLOADING");
      filter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        broadcastManager.registerReceiver(cacheReceiver, filter);
      }
    }

    // Runs before the service is connected on a first start, in which case it does nothing and the
    // connection callback draws the bar instead.
    updateSeekBar();
  }

  @Override
  public void onStop() {
    super.onStop();
    // The save is requested while cacheService still holds its reference, before the unbinding
    // below clears it.
    AudioCacheService.requestSave(this, cacheService);
    // Unbinds even when the bind is only requested, since bindService was already called in
    // onStart or startServiceAndBind.
    if (audioBound || audioBindRequested) {
      unbindService(audioConnection);
      audioBound = false;
      audioBindRequested = false;
      audioService = null;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      cacheService = null;
    }

    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (cacheReceiver != null) {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    // Cleared so the next start looks them up again; the other cached views keep their references.
    statusView = null;
    seekBar = null;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    boolean available = parentChecker.isParentReachable(this, "material");
    return available;
  }

  /**
   * A background of -1 leaves the controls and header colors as they are; the text color is always
   * passed on, where -1 again means the theme's toolbar text color.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    if (backgroundColor != -1) {
      swatchColor = backgroundColor;
      LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControlsLayout != null) {
        musicControlsLayout.setBackgroundColor(swatchColor);
      }
      LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
      if (headerLayout != null) {
        headerLayout.setBackgroundColor(swatchColor);
      }
    }
    setControlColor(textColor);
  }

  /**
   * The shown activity title doubles as the analytics title.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast6930_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }
}
