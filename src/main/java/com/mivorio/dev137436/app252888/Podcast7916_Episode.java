/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services, an audio player service and an audio cache service. onStart fetches
 * the playlist, shows the chosen track, binds both services and registers three local broadcast
 * receivers. onStop saves the cache, unbinds the services and unregisters the receivers, so the
 * service fields can be null at almost any point and nearly every method checks them first. The
 * on-screen state is rebuilt from service and cache state by showTrack, syncPlaybackState and
 * updateSeekBarAndState, then kept current by the broadcasts. That state covers the play and pause
 * buttons, seek bar, time texts, status text, download progress bar and menu items. User actions
 * from the buttons, context menu and options menu become either direct calls on a bound service or
 * action intents sent with startService.
 */
package com.mivorio.dev137436.app252888;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

import com.mivorio.dev137436.app252888.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast7916_Episode extends MivorioActivity {
	/**
	 * Static, so every instance of this screen shares it. It gates the download entries in the
	 * context menu and the whole download, cancel and delete group in onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Static helper used only by isParentReachable, which asks it about this activity with the
	 * "material" argument.
	 */
	private static MivorioActivity.ParentChecker parentResolver =
            new MivorioActivity.ParentChecker();

    /**
     * Analytics index for this screen; -1 means it has not been looked up yet, and onCreate fills
     * it once.
     */
    int resourceId = -1;

	/**
	 * Set only in onServiceConnected and cleared on disconnect or in onStop, so every use must
	 * allow for null.
	 */
	private AudioService audioService = null;
	private boolean audioServiceBound = false;
	/**
	 * Set before bindService is called, so onStart does not bind a second time while a connection
	 * is still pending. onStop checks this flag rather than the bound flag, because a requested
	 * binding must be released even if it never connected.
	 */
	private boolean audioServiceBindRequested = false;
	private AudioCacheService audioCache = null;
	private boolean audioCacheBound = false;
	private boolean audioCacheBindRequested = false;
	/**
	 * Index in the playlist of the episode on screen, or -1 before showTrack first succeeds. It
	 * differs from playlist.getCurrentIndex(), the playlist's own current track; comparing the two
	 * decides whether "go to current track" is offered.
	 */
	private int currentTrackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item; when true, it pins the share item to
	 * the toolbar with a share icon.
	 */
	private boolean shareEnabled = false;
    /**
     * Starts as STREAM and is replaced in each onStart by the stored preference; the play button
     * and the PLAY context item pass it to playEpisode.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    private int toolbarColor;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	
	/**
	 * Created with the activity, so it posts to the thread that built it; used for the delayed
	 * status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	/**
	 * Tint for the control icons and texts until applyThemeColor replaces it with a theme or
	 * swatch color.
	 */
	private int toolbarTint = 0xDFFFFFFF;

	/**
	 * Either fetched from the playlist manager or replaced by the service's own instance when both
	 * describe the same playlist, so the current index and state are then shared with the service.
	 */
	private Playlist playlist;
	/**
	 * The menu items are captured in onCreateOptionsMenu and stay null until the options menu
	 * exists, so every updater checks them before use.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * The views below are looked up lazily on first use and cached; onStop clears seekBar and
	 * statusText so that they are looked up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Created once so setPlayPauseVisibility can switch the buttons container's listener between
	 * these two instances.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() { }

        @Override
        public final void onClick(View v) {
            playEpisode(playerMode);
            Podcast7916_Episode.this.getActivityTitleForAnalytics();
        }
    }

	final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() { }

        @Override
		public final void onClick(View v) {
			pausePlayback();			
		}	
	}
	
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceReference. If get() returns null,
            // nothing is marked bound and the screen keeps its current state.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            Podcast7916_Episode.this.audioService = (AudioService) serviceBinder.serviceReference.get();
            if (Podcast7916_Episode.this.audioService == null) {
                return;
            }

            Podcast7916_Episode.this.audioServiceBound = true;
            // The seek bar is refreshed before the playlists are reconciled, so this first refresh
            // compares against the activity's own playlist instance.
            Podcast7916_Episode.this.updateSeekBarAndState();
            Playlist servicePlaylist;
            if (Podcast7916_Episode.this.playlist != null) {
                servicePlaylist = Podcast7916_Episode.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Same playlist: the service's instance is adopted, so the activity and the
                    // service share one current index and one playback state.
                    if (Podcast7916_Episode.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Podcast7916_Episode.this.playlist = servicePlaylist;
                    } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        Podcast7916_Episode.this.audioService.setPlaylist(Podcast7916_Episode.this.playlist);
                        Podcast7916_Episode.this.audioService.playerType = 2;
                    }
                } else {
                    // The service has no playlist or an empty one, so it is given this screen's
                    // playlist along with the same player type 2 that playEpisode and onStart
                    // send.
                    Podcast7916_Episode.this.audioService.setPlaylist(Podcast7916_Episode.this.playlist);
                    Podcast7916_Episode.this.audioService.playerType = 2;
                }

                Podcast7916_Episode.this.supportInvalidateOptionsMenu();
                // When the service is paused on exactly this track, blinking resumes. For example,
                // returning to the screen after pausing makes the time text blink again.
                if (Podcast7916_Episode.this.audioService != null && Podcast7916_Episode.this.playlist.getCurrentIndex() == Podcast7916_Episode.this.currentTrackIndex && Podcast7916_Episode.this.audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = Podcast7916_Episode.this.playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameItem(Podcast7916_Episode.this.audioService.getCurrentItem())) {
                        Podcast7916_Episode.this.startBlink();
                    }
                }
            } else {
                // Without a playlist of its own, the screen adopts the service's playlist only
                // when it was set with player type 2 and names this class. The name must either
                // equal the stored detail activity class name or contain the stored fragment. The
                // adopted playlist's current track is then shown.
                servicePlaylist = Podcast7916_Episode.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && Podcast7916_Episode.this.audioService.getPlayerType() == 2) {
                    String className = Podcast7916_Episode.this.getClass().getName();
                    if (className.equals(servicePlaylist.detailActivityClassName) || className.contains(servicePlaylist.detailActivityClassNameFragment)) {
                        Podcast7916_Episode.this.playlist = servicePlaylist;
                        Podcast7916_Episode.this.showTrack(Podcast7916_Episode.this.playlist.getCurrentIndex());
                    }
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioServiceBindRequested stays set, so onStart does
            // not bind again and onStop still unbinds.
            Podcast7916_Episode.this.audioServiceBound = false;
            Podcast7916_Episode.this.audioService = null;
        }
    };
	
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            Podcast7916_Episode.this.audioCache = (AudioCacheService) serviceBinder.serviceReference.get();
            // Marked bound even if the reference yields null, so onStart will not bind again; it
            // goes to its already-bound branch instead.
            Podcast7916_Episode.this.audioCacheBound = true;
            if (Podcast7916_Episode.this.audioCache != null) {
                // These are the same two calls, in the same order, that onStart makes when the
                // cache is already bound. A LOADED broadcast for either file name later refreshes
                // the menu items.
                Podcast7916_Episode.this.audioCache.switchFile("audio_cache.dat");
                Podcast7916_Episode.this.audioCache.ensureLoaded("Podcast7916_cache.dat");
                if (Podcast7916_Episode.this.playlist != null) {
                    AudioItem item = Podcast7916_Episode.this.playlist.getItem(Podcast7916_Episode.this.currentTrackIndex);
                    if (item != null) {
                        Podcast7916_Episode.this.updateCacheStatus(item.uri);
                        // Stored download progress is only put on the seek bar when the service is
                        // not on this track; otherwise the live position from the service, set by
                        // updateSeekBarAndState, is kept.
                        boolean playingThisTrack = Podcast7916_Episode.this.audioService != null && Podcast7916_Episode.this.playlist.isSamePlaylist(Podcast7916_Episode.this.audioService.getPlaylist()) && Podcast7916_Episode.this.audioService.currentTrackIndex == Podcast7916_Episode.this.currentTrackIndex;
                        if (!playingThisTrack) {
                            Podcast7916_Episode.this.updateDownloadProgressFromCache(item.uri);
                        }
                    }

                    Podcast7916_Episode.this.updateMenuItems();
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Podcast7916_Episode.this.audioCacheBound = false;
            Podcast7916_Episode.this.audioCache = null;
        }
    };
	
	/**
	 * Cached after the first lookup; onStop clears the cache so the bar is found again after a
	 * restart.
	 */
	private SeekBar getSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		
		return this.seekBar;
	}

	/**
	 * Returns the cache's status for the URL, falling back to defaultState when the cache is
	 * unbound or reports NONE. For example, if the cache says NONE while the service plays, the
	 * result is PLAYING; if the cache says DOWNLOADED, that is shown instead.
	 */
	private CacheStatus resolveCacheState(String fileUrl, CacheStatus defaultState) {
		CacheStatus cacheState = (this.audioCache != null)?this.audioCache.getStatus(fileUrl):CacheStatus.NONE;
		if (cacheState == CacheStatus.NONE) {
			cacheState = defaultState;
		}
		return cacheState;
	}
	
	/**
	 * A color of -1 means use the text color of the toolbar theme attribute. If that attribute
	 * resolves to 0, toolbarTint keeps its previous value. Any other color is stored as is and
	 * then applied to the play and pause icons and to five text views, skipping any that are
	 * missing from the layout.
	 */
	private void applyThemeColor(int navigationColor) {
		if (navigationColor == -1) {
			int colorResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (colorResId != 0) {
				navigationColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, colorResId));
				this.toolbarTint = navigationColor;
			}
		}
		else {
			this.toolbarTint = navigationColor;
		}
		ImageView play = (ImageView) this.findViewById(R.id.play);
		if (play != null) {
			// SRC_IN keeps the icon's shape and alpha but replaces its color with the tint.
			play.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) this.findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		TextView time = (TextView) this.findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(this.toolbarTint);
		}
		TextView status = (TextView) this.findViewById(R.id.status_text);
		if (status != null) {
			status.setTextColor(this.toolbarTint);
		}
		time = (TextView) this.findViewById(R.id.time_total);
		if (time != null) {
			time.setTextColor(this.toolbarTint);
		}
		time = (TextView) this.findViewById(R.id.track_text);
		if (time != null) {
			time.setTextColor(this.toolbarTint);
		}
		time = (TextView) this.findViewById(R.id.date_text);
		if (time != null) {
			time.setTextColor(this.toolbarTint);
		}
	}

	private void startAndBindAudioService(Intent intent) {
        // startService comes first so the service keeps running after this screen unbinds. If the
        // service is already bound, no onServiceConnected callback will follow, so the controls
        // are refreshed here instead.
        this.startService(intent);
		if (!this.audioServiceBound) {
			this.audioServiceBindRequested = true;
			this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
            this.updateSeekBarAndState();
		}
	}

	/**
	 * Adds the item only if no item with that id is present yet, so repeated calls never create
	 * duplicate entries.
	 */
	private static void addMenuItem(ContextMenu menu, int menuId, int stringId) {
		MenuItem item = menu.findItem(menuId);
		if (item == null) {
			menu.add(0, menuId, 0, stringId);
		}
	}
	
	private void setStatusState(CacheStatus state) {
		if (statusText == null) {
			statusText = (TextView)this.findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			String text;
			// STOPPED and READY clear the status text; every other status shows its own label.
			if (state != CacheStatus.STOPPED && state != CacheStatus.READY) {
				text = state.getLabel(this);
			}
			else {
				text = "";
			}
			this.statusText.setText(text);
		}

	}
	
	private void playEpisode(PlaybackMode playerType) {
		// Nothing happens unless a playlist exists and the shown index is valid for it.
		if (this.playlist == null || !this.playlist.isValidIndex(this.currentTrackIndex)) {
			return;
		}
		// A bound service is handed this playlist and told to notify the cache before the PLAY
		// intent arrives; when unbound, the intent alone starts playback.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setNotifyCache(true);
		}
		Intent intent;
		int seekPos;
		AudioItem item = playlist.getItem(this.currentTrackIndex);
		if (item == null) {
			return;
		}
		
		// For internal file and assets just play
		if (item.isLocalFile() || item.isAsset()) {
			intent = new Intent("com.mivorio.dev137436.app252888.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app252888.extra.TRACK_INDEX", this.currentTrackIndex);
			intent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 2);
			// The seek bar value is in milliseconds and is sent as the start position. It is also
			// stored as the URL's progress in the cache.
			seekPos = getSeekPosition();
			intent.putExtra("com.mivorio.dev137436.app252888.extra.SEEK_TO", seekPos);
			if (audioCache != null) {
				audioCache.setProgress(item.uri, seekPos);
			}
			this.setStatusState(CacheStatus.PLAYING);
			this.startAndBindAudioService(intent);
			return;
		}
		
		// For other schemes we need the file to be local or download it
		if (item.isLiveStream() || !item.isRemote()) {
			// Live streams and items that are neither local, asset nor remote are not played from
			// this screen.
			return;
		}
		if (audioCache == null) {
			// Without the cache service there is no way to tell whether the file is local, so the
			// user gets an error instead.
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;		
		}
		// If the file is in the cache just play
		boolean localFile = audioCache.isInCache(item.uri);
		if (localFile) {
			intent = new Intent("com.mivorio.dev137436.app252888.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app252888.extra.TRACK_INDEX", this.currentTrackIndex);
			intent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 2);
			seekPos = getSeekPosition();
			intent.putExtra("com.mivorio.dev137436.app252888.extra.SEEK_TO", seekPos);
			audioCache.setProgress(item.uri, seekPos);
			// If the service is already streaming this same file, the label is STREAMING;
			// otherwise it is PLAYING.
			boolean isStreaming = (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming());
			CacheStatus status = isStreaming?CacheStatus.STREAMING:CacheStatus.PLAYING;
			this.setStatusState(status);
			this.startAndBindAudioService(intent);
			return;
		}
		// The file is not in the cache
		if (playerType == PlaybackMode.STREAM) {
			intent = new Intent("com.mivorio.dev137436.app252888.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app252888.extra.TRACK_INDEX", this.currentTrackIndex);
			intent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 2);
			seekPos = getSeekPosition();
			intent.putExtra("com.mivorio.dev137436.app252888.extra.SEEK_TO", seekPos);
			audioCache.setProgress(item.uri, seekPos);
			// Streaming is requested, but if the service is already playing this file from local
			// storage, the label is PLAYING instead of STREAMING.
			boolean isPlayingLocal = (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingLocalFile());
			CacheStatus status = isPlayingLocal?CacheStatus.PLAYING:CacheStatus.STREAMING;
			this.setStatusState(status);
			this.startAndBindAudioService(intent);
			return;
		}
		// If the track can not be downloaded (already downloaded, downloading or queued) just return
		if (!canDownload(item.uri)) {
			return;
		}
		// The URL is only checked for emptiness after canDownload has passed.
		String url = item.uri;
		if (url == null || url.length() <= 0) {
			return;
		}
		// Otherwise start the download if we can
		if (StorageUtils.isExternalStorageAvailable()) {
			// The seek position is stored for the URL before the download starts. The download
			// gets a play PendingIntent built with a request code from
			// RequestCodeGenerator.next(), and a toast is shown when startDownload returns false.
			audioCache.setProgress(item.uri, this.getSeekPosition());
			if (!audioCache.startDownload(url, false, true, Podcast7916.buildPlayPendingIntent(this, playlist, currentTrackIndex, item.title, RequestCodeGenerator.next()))) {
				Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
			}
		} 
		else {
			Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Exactly one of the play and pause buttons is visible. The surrounding buttons container's
	 * click action is set to the opposite action, so tapping it while playing pauses and otherwise
	 * plays.
	 */
	private void setPlayPauseVisibility(boolean isPlaying) {
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if (this.buttonsView == null) {
			this.buttonsView = this.findViewById(R.id.buttons);
		}
		if (this.buttonsView != null) {
			this.buttonsView.setOnClickListener(isPlaying?this.pauseClickListener:this.playClickListener);
		}
		if (this.playButton != null) {
			this.playButton.setVisibility(isPlaying?View.GONE:View.VISIBLE);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(isPlaying?View.VISIBLE:View.GONE);
		}

	}
	
	/**
	 * False when the cache is unbound, or when the URL is QUEUED, DOWNLOADING, DOWNLOADED or
	 * PLAYING. Any other status, such as NONE, CANCELLED or ERROR, allows a download.
	 */
	private boolean canDownload(String fileUrl) {
		if (audioCache == null) {
			return false;
		}
		
		CacheStatus status = audioCache.getStatus(fileUrl);
		
		return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
				&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
	}
	
	private void showTrack(int track) {
		// Without a playlist, or when getItem returns null, nothing changes, not even
		// currentTrackIndex.
		if (this.playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(track);
		if (item == null) {
			return;
		}

		this.currentTrackIndex = track;
		String title = item.title;
		String description = item.description;
		String releaseDate = "";
	
		// A parsable date becomes an abbreviated relative span measured to the minute against now;
		// an unparsable one is shown as the raw string.
		if (item.publishDate != null && item.publishDate.length() > 0) {
			Date date = DateParser.parse(item.publishDate);
			Date today = new Date();
			if (date != null) {
				releaseDate = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {
				releaseDate = item.publishDate;
			}
		}

		TextView textView = (TextView)this.findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(title);
		}
		
		textView = (TextView)this.findViewById(R.id.track_text);
		if (currentTrackIndex != -1 && playlist != null) {
			// The position is one-based. For example, index 2 in a playlist of 10 passes 3 and 10
			// to the x_of_y string.
			String strTrack = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
			if (textView != null) {
				textView.setText(strTrack);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else if (textView != null) {
			textView.setVisibility(View.GONE);
		}
		
		textView = (TextView)this.findViewById(R.id.date_text);
		if (releaseDate != null && releaseDate.length() > 0) {
			if (textView != null) {
				textView.setText(releaseDate);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else if (textView != null) {
			textView.setVisibility(View.GONE);
		}

		textView = (TextView)this.findViewById(R.id.description_text);
		if (textView != null) {
			if (description == null) {
                description = getString(R.string.no_description);
			}
			textView.setText(description);
		}
		
		TextView headingText = (TextView)this.findViewById(R.id.artist_heading);
		View headingLine = (View)this.findViewById(R.id.artist_line);
		TextView artistText = (TextView)this.findViewById(R.id.artist_text);
		// Because artist is an empty string, the else branch runs and the artist heading, line and
		// text are all hidden.
		String artist = "";
		if (artist.length() > 0) {
			if (headingText != null) {
				headingText.setVisibility(View.VISIBLE);
			}
			if (headingLine != null) {
				headingLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (headingText != null) {
				headingText.setVisibility(View.GONE);
			}
			if (headingLine != null) {
				headingLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}
		
		// The status label comes from the cache first. The progress bar is hidden unless the file
		// is DOWNLOADING, and then any stored progress is put back on the seek bar.
		this.updateCacheStatus(item.uri);
		CacheStatus state = this.getCacheState(item.uri);
		if (state != CacheStatus.DOWNLOADING) {
			this.hideDownloadProgress();
		}
		this.updateDownloadProgressFromCache(item.uri);
	
		// Zero or negative durations leave both the total time text and the seek bar maximum
		// unchanged.
		if (item.durationSeconds > 0) {

			this.setTotalTimeText(TimeFormatter.formatSeconds(item.durationSeconds));
			
			if (this.getSeekBar() != null) {
				// Seconds become milliseconds to match the service positions. For example, 90
				// seconds gives a maximum of 90000.
				seekBar.setMax(item.durationSeconds*1000);
			}
		}
		
		// Menus are updated before syncPlaybackState, which may overwrite the status text set
		// above with the live playback state.
		this.updateGotoCurrentItem();
		this.updateMenuItems();
		this.syncPlaybackState();
		String tag = getActivityTitleForAnalytics();
		tag = "Podcast (" + AnalyticsHelper.getActivityName(this, resourceId) + ")";
	}
	
	/**
	 * True whenever the bound service holds the same playlist, whichever track it is on and
	 * whether or not it is playing.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isDownloading(String fileUrl) {
		if (audioCache == null) {
			return false;
		}
		
		CacheStatus status = audioCache.getStatus(fileUrl);
		return (status == CacheStatus.DOWNLOADING);
	}
	
	private boolean isCurrentTrack() {
		// Compares the shown track with the playlist's own current index, not with the service's.
		return (this.playlist != null && this.playlist.getCurrentIndex() == this.currentTrackIndex);
	}

	private boolean isQueuedOrDownloading(String fileUrl) {
		if (audioCache == null) {
			return false;
		}
		
		CacheStatus status = audioCache.getStatus(fileUrl);
		return (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
	}

	private boolean isPlayingCurrentTrack() {
		// Checks that the service holds this playlist and is on the shown track; it does not check
		// whether audio is actually playing.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == this.currentTrackIndex);
	}
	
	private boolean isCurrentFile(String fileUrl) {
		// A null or empty URL never matches, so broadcasts without a file are ignored even when no
		// track is shown.
		return (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(this.getCurrentFileUrl()));
	}
	
	private CacheStatus getCacheState(String fileUrl) {
		if (audioCache != null) {
			return audioCache.getStatus(fileUrl);
		}
		return CacheStatus.NONE;
	}
	
	private void pausePlayback() {
		// The pause is only sent when the service is on this playlist and this track. The cache
		// entry is marked PAUSED before the PAUSE action goes to the service.
		if (this.audioService == null || this.playlist == null) {
			return;
		}
		boolean isPlaying = (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.currentTrackIndex);
		if (isPlaying) {
			if (audioCache != null) {
				audioCache.setStatus(this.getCurrentFileUrl(), CacheStatus.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev137436.app252888.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
        	this.startService(intent);
		}
	}
	
	private int getSeekPosition() {
		// Returns the seek bar progress in milliseconds, or 0 when the bar is missing from the
		// layout.
		if (this.getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}
	
	private void setStatusText(String status) {
		if (statusText == null) {
			statusText = (TextView)this.findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			this.statusText.setText(status);
		}
	}
		
	private String getCurrentFileUrl() {
		// Returns the shown item's URI, or an empty string when there is no playlist or no item at
		// the shown index.
		if  (this.playlist != null) {
			AudioItem item = this.playlist.getItem(this.currentTrackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	private void updateCacheStatus(String fileUrl) {
		// When the cache is unbound, the status text keeps whatever it showed before.
		if (this.audioCache == null) {
			return;
		}
		
		CacheStatus status = this.audioCache.getStatus(fileUrl);
		
		this.setStatusState(status);
	}
	
	private void hideDownloadProgress() {
		if (this.downloadProgress == null) {
			this.downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
		}
		if (this.downloadProgress != null) {
			this.downloadProgress.setVisibility(View.GONE);
		}	
	}
	
	private void updateDownloadProgressFromCache(String fileUrl) {
		// Only positive stored progress is applied. A value of 0 leaves the seek bar and the time
		// text as they were, while a positive value is treated as milliseconds for both.
		if (this.audioCache != null) {
			int seekPos = this.audioCache.getDownloadProgress(fileUrl);
			if (seekPos > 0 && this.getSeekBar() != null) {
				this.seekBar.setProgress(seekPos);
				this.setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
			}
		}		
	}
	
	private void updateGotoCurrentItem() {
		if (this.gotoCurrentTrackItem != null) {
			boolean wasVisible = this.gotoCurrentTrackItem.isVisible();
			// Shown only when a service is bound, a track is shown, the service holds this
			// playlist, and the playlist's current track is not the one on screen. The menu is
			// invalidated only when visibility actually flips.
			boolean isVisible = (this.audioService != null && this.currentTrackIndex != -1 && this.isPlaylistPlaying() && !this.isCurrentTrack());
			if (wasVisible != isVisible) {
				this.gotoCurrentTrackItem.setVisible(isVisible);
				this.supportInvalidateOptionsMenu();
			}
		}
	}
	
	private void setTotalTimeText(String text) {
		if (this.totalTimeText == null) {
			this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
		}
		if (this.totalTimeText != null) {
			this.totalTimeText.setText(text);
		}
	}
	
	private void updateMenuItems() {
		boolean itemChanged = false;
		// Without the cache service or a playlist, all three download-related items are hidden.
		if (this.audioCache == null || this.playlist == null) {
			if (this.downloadItem != null && this.downloadItem.isVisible()) {
				this.downloadItem.setVisible(false);
				itemChanged = true;
			}
			
			if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
				this.cancelDownloadItem.setVisible(false);
				itemChanged = true;
			}
			
			if (this.deleteItem != null && this.deleteItem.isVisible()) {
				this.deleteItem.setVisible(false);
				itemChanged = true;
			}
		}
		else {
			String url = this.getCurrentFileUrl();
			AudioItem audioItem = this.playlist.getItem(this.currentTrackIndex);
			// An item is downloadable when it is remote and not yet in the cache.
			boolean itemDownloadable = (audioItem != null && audioItem.isRemote() && !this.audioCache.isInCache(url));
			if (this.downloadItem != null) {
				boolean visible = this.downloadItem.isVisible();
				boolean showDownload = (itemDownloadable && this.canDownload(url));
				if (visible != showDownload) {
					itemChanged = true;
					this.downloadItem.setVisible(showDownload);
				}
			}
			
			if (this.cancelDownloadItem != null) {
				boolean visible = this.cancelDownloadItem.isVisible();
				// Here, cancel is shown only while the file is DOWNLOADING; onPrepareOptionsMenu
				// also shows it for QUEUED.
				boolean showCancelDownload = (itemDownloadable && this.isDownloading(url));
				if (visible != showCancelDownload) {
					itemChanged = true;
					this.cancelDownloadItem.setVisible(showCancelDownload);
				}
			}
			
			if (this.deleteItem != null) {
				boolean visible = this.deleteItem.isVisible();
				boolean showDelete = audioItem != null && audioItem.isRemote() && this.audioCache.isInCache(this.getCurrentFileUrl());
				if (visible != showDelete) {
					itemChanged = true;
					this.deleteItem.setVisible(showDelete);
				}
			}
		}
		// The menu is invalidated once, and only if at least one item's visibility changed.
		if (itemChanged) {
			this.supportInvalidateOptionsMenu();
		}
	}
	
	private void setCurrentTimeText(String text) {
		if (this.currentTimeText == null) {
			this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeText != null) {
			this.currentTimeText.setText(text);
		}
	}
	
	/**
	 * Preparing never sets a cache label. A remote, uncached item shows "buffering", and
	 * everything else leaves the status text as it was. A track the service is not on is shown as
	 * stopped, as in the STATE_CHANGED handler.
	 */
	private void syncPlaybackState() {
		CacheStatus state;
		if (this.audioService == null) {
			return;
		}
		
		// If the service is on another track or another playlist, this track is treated as
		// Stopped, which resets the seek bar.
		boolean isCurrentTrack = this.isPlayingCurrentTrack();
		boolean showPausedButton = isCurrentTrack && this.audioService.isPlaying();
		this.setPlayPauseVisibility(showPausedButton);
		AudioService.PlaybackState playbackState = isCurrentTrack ? this.audioService.getPlaybackState() : AudioService.PlaybackState.Stopped;
		if (playbackState == AudioService.PlaybackState.Playing) {
			this.updateSeekBarAndState();
			this.stopBlink();
			String url = this.getCurrentFileUrl();
			// While playing, the cache's view wins when it has one, for example STREAMING or
			// DOWNLOADED. Otherwise the label shows PLAYING.
			state = this.resolveCacheState(url, CacheStatus.PLAYING);
		}
		else if (playbackState == AudioService.PlaybackState.Paused) {
			this.startBlink();
			state = CacheStatus.PAUSED;
		}
		else if (playbackState == AudioService.PlaybackState.Stopped) {
			// The seek bar is reset to zero and the blinking stopped, so a stopped track never
			// keeps a hidden time text.
			this.resetSeekBar();
			this.stopBlink();
			String url = this.getCurrentFileUrl();
			state = this.resolveCacheState(url, CacheStatus.STOPPED);
		}
		else if (playbackState == AudioService.PlaybackState.Preparing) {
			this.stopBlink();
			if (this.playlist == null) {
				return;
			}
			AudioItem item = this.playlist.getItem(this.currentTrackIndex);
			if (item != null && item.isRemote()) {
				
				if (this.audioCache == null || !this.audioCache.isInCache(item.uri)) {
					this.setStatusText(this.getString(R.string.buffering));
					return;
				}
			}
			return;
		}
		else {
			return;
		}
		// Reached only from the Playing, Paused and Stopped branches; the Preparing branch and
		// unknown states have already returned.
		this.setStatusState(state);
	}
	
	private void resetSeekBar() {
		// The bar goes back to 0, and the time text is reset whether or not the bar exists.
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
	    public final void run() {
	        // The updater stops when there is no seek bar or service, or when the service is
	        // neither playing nor paused.
	        if (Podcast7916_Episode.this.seekBar == null || Podcast7916_Episode.this.audioService == null || !Podcast7916_Episode.this.audioService.isPlaying() && !Podcast7916_Episode.this.audioService.isPaused()) {
	            return;
	        }

	        boolean isPlaying = Podcast7916_Episode.this.playlist != null && Podcast7916_Episode.this.playlist.isSamePlaylist(Podcast7916_Episode.this.audioService.getPlaylist()) && Podcast7916_Episode.this.audioService.currentTrackIndex == Podcast7916_Episode.this.currentTrackIndex;
	        // Progress is only shown when the service is on this track. A position of 0 or less
	        // shows as 0:00.
	        if (isPlaying) {
	            int position = Podcast7916_Episode.this.audioService.getCurrentPosition();
	            if (position > 0) {
	                Podcast7916_Episode.this.seekBar.setProgress(position);
	                Podcast7916_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(position));
	            } else {
	                Podcast7916_Episode.this.seekBar.setProgress(0);
	                Podcast7916_Episode.this.setCurrentTimeText("0:00");
	            }
	        }
	
	        if (Podcast7916_Episode.this.audioService.isPlaying()) {
	            // The updater re-posts itself every 1000 ms while audio plays, so a paused service
	            // gets one last update and then the chain ends. updateSeekBarAndState starts the
	            // chain again.
	            Podcast7916_Episode.this.seekBar.postDelayed(Podcast7916_Episode.this.progressUpdater, 1000L);
	        }
	    }
	};
	
	private void updateSeekBarAndState() {
		// The seek bar is always looked up fresh here, unlike getSeekBar, so a view replaced after
		// onStop is picked up.
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		
		if (this.seekBar == null || this.audioService == null) {
			return;
		}
		boolean isPlaying = (this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
		boolean isCurrentTrack = isPlaying && (this.audioService.currentTrackIndex == this.currentTrackIndex);
		// With a prepared service on this track, the bar's maximum and both time texts come from
		// the service, in milliseconds.
		if (this.audioService.isPrepared() && isCurrentTrack) {

			seekBar.setMax(this.audioService.getDuration());
			int position = this.audioService.getCurrentPosition();
			String text;
			if (position > 0) {
				this.seekBar.setProgress(position);
				text = TimeFormatter.formatMillis(position);
			}
			else {
				this.seekBar.setProgress(0);
				text = "0:00";
			}

			this.setCurrentTimeText(text);
			
			int duration = this.audioService.getDuration();
			text = "0:00";
			if (duration > 0) {
				text = TimeFormatter.formatMillis(duration);
			}
			
			this.setTotalTimeText(text);

			
			if (this.audioService.isPlaying()) {
				// This starts the one-second progressUpdater chain.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			AudioItem item = null;
			if (this.playlist != null) {
				item = this.playlist.getItem(this.currentTrackIndex);
			}
			// Without cache access or an item, the bar is set to 0 and the time text is left
			// alone; otherwise stored download progress is shown.
			if (audioCache == null || item == null) {
				seekBar.setProgress(0);
			} else {
				int value = this.audioCache.getDownloadProgress(item.uri);
				String text;
				if (value > 0) {
					this.seekBar.setProgress(value);
					text = TimeFormatter.formatMillis(value);
				}
				else {
					this.seekBar.setProgress(0);
					text = "0:00";
				}

				this.setCurrentTimeText(text);
			}
		}
		// Only user drags matter. They seek the service when it is on this track, and always
		// update the time text and store the position in the cache, so a later playEpisode starts
		// from it. The listener is replaced on every call.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override 
			public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					boolean isPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean isCurrentTrack = isPlaying && (audioService.currentTrackIndex == currentTrackIndex);
					if (isCurrentTrack) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
					if (audioCache != null) {
						audioCache.setProgress(getCurrentFileUrl(), progress);
					}
				}
			}
			
			@Override 
			public void onStartTrackingTouch (SeekBar seekBar) { 
			}
			
			@Override 
			public void onStopTrackingTouch (SeekBar seekBar) { 
			}
			});
		
		// The pause button shows only when the service is playing this very track.
		boolean showPausedButton = !audioService.isPlaying() ? false : isCurrentTrack;
		this.setPlayPauseVisibility(showPausedButton);
	}

	// Toggles the current time text on every tick so it blinks while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
	    public final void run() {
	        if (Podcast7916_Episode.this.currentTimeText != null) {
	            int visibility;
	            if (Podcast7916_Episode.this.statusBlinkVisible) {
	                visibility = View.VISIBLE;
	            } else {
	                visibility = View.INVISIBLE;
	            }

	            Podcast7916_Episode.this.currentTimeText.setVisibility(visibility);
	            Podcast7916_Episode.this.statusBlinkVisible = !Podcast7916_Episode.this.statusBlinkVisible;
	        }
	    }
	});
	
	/**
	 * Starts false, so the first tick hides the time text and each later tick flips it. The
	 * pattern runs hidden, shown, hidden, and so on.
	 */
	private boolean statusBlinkVisible;
	
	private void startBlink() {
		// The blink period comes from BlinkTimer.
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}
	
	private void stopBlink() {
		// Stopping also forces the time text visible so it cannot stay hidden mid-blink. Without a
		// time text view the timer is left running.
		if (this.blinkTimer != null && this.currentTimeText != null) {
			this.blinkTimer.stop();
			this.currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast7916_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isParentReachable(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled() {
        return true;
    }
	
	@Override
    public void onBackPressed() {
		// finish() is called before the default back handling.
		this.finish();
        super.onBackPressed();
    }
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent;
		int notificationId;
		AudioItem item;
		// The ids 11 to 19 match the entries added in onCreateContextMenu.
		switch (menuItem.getItemId()) {
		case 14: // PLAY_STREAM
			// Streams even if the preference is to download first.
			this.playEpisode(PlaybackMode.STREAM);
			break;
		case 15: // PLAY
			this.playEpisode(playerMode);
			break;
		case 12: // DOWNLOAD
			// With the cache bound, the download is requested directly. Otherwise a DOWNLOAD
			// intent with AUTOPLAY set to false starts the cache service.
			if (audioCache != null) {
				audioCache.downloadFile(this.getCurrentFileUrl(), false);
			}
			else {
				intent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", this.getCurrentFileUrl());
				intent.putExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY", false);
				this.startService(intent);
			}
			return true;
		case 13: // CANCEL DOWNLOAD
			if (this.audioCache != null) {
				audioCache.cancelDownload(this.getCurrentFileUrl());
			}
			return true;
		case 11: // DOWNLOAD AND PLAY
			// Builds a play PendingIntent for this track with a fresh request code. When the cache
			// is not bound, the same PendingIntent travels in the DOWNLOAD intent with AUTOPLAY
			// set to true.
			if (this.playlist != null) {
				item = this.playlist.getItem(this.currentTrackIndex);
				if (item != null) {
					notificationId = RequestCodeGenerator.next();
					PendingIntent pIntent = Podcast7916.buildPlayPendingIntent(this, this.playlist, this.currentTrackIndex, item.title, notificationId);
					if (audioCache != null) {
						audioCache.startDownload(this.getCurrentFileUrl(), false, true, pIntent);
					}
					else {
						intent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", this.getCurrentFileUrl());
						intent.putExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY_INTENT", pIntent);
						this.startService(intent);
					}
					// break, rather than return, leads to the analytics call after the switch;
					// without a playlist or item, this case returns directly.
					break;
				}
			}
			return true;
		case 18: //REWIND
			// Rewind only applies when the service holds this playlist. Progress is reset for the
			// playlist's current item, and the seek bar only when the service is on the shown
			// track.
			if (this.isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (this.audioCache != null && this.playlist != null) {
					item = this.playlist.getCurrentItem(); 
					if (item != null) {
						this.audioCache.setProgress(item.uri, 0);
					}
				}
				if (this.getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					this.setCurrentTimeText("0:00");
				}
			}
			return true;
		case 19: //DELETE
			if (this.audioCache != null) {
				this.audioCache.deleteCachedFile(this.getCurrentFileUrl());
			}
			else {
				intent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", this.getCurrentFileUrl());
				this.startService(intent);
			}
			return true;
		case 17: // STOP
			// STOP goes to the service as an intent and only when it holds this playlist, whatever
			// track it is on.
			if (this.isPlaylistPlaying()) {
				intent = new Intent("com.mivorio.dev137436.app252888.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
	        	this.startService(intent);
			}
			return true;
		case 16: // PAUSE
			if (this.isPlayingCurrentTrack()) {
				this.pausePlayback();
			}
			return true;

		default:
			return super.onContextItemSelected(menuItem);
		}
		// Reached only through break, from STREAM, PLAY, and DOWNLOAD AND PLAY with an item.
		this.getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Podcast7916_activity_title);
		
		// The controls layout is swapped into the stub and inflated. If inflation yields nothing,
		// the stub is hidden.
		ViewStub viewstub = (ViewStub)this.findViewById(R.id.music_controls);
		if (viewstub != null) {
			viewstub.setLayoutResource(R.layout.episode_controls);
			// View.NO_ID keeps the id from the inflated layout instead of replacing it.
			viewstub.setInflatedId(View.NO_ID);
			View inflatedView = viewstub.inflate();
			if (inflatedView == null) {
				viewstub.setVisibility(View.GONE);
			}
		}
		
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(playClickListener);
			// Registering the buttons for a context menu makes a long press open the audio menu
			// built in onCreateContextMenu.
			this.registerForContextMenu(this.playButton);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(pauseClickListener);
			this.registerForContextMenu(this.pauseButton);
		}

		if (this.buttonsView == null) {
			this.buttonsView = this.findViewById(R.id.buttons);
		}
		if (this.buttonsView != null) {
			this.registerForContextMenu(this.buttonsView);
		}

		// The lookup uses the class name string of the podcast list screen.
		if (resourceId == -1) {
			resourceId = AnalyticsHelper.getActivityIndex(this, "com.mivorio.dev137436.app252888.Podcast7916");
		}
		if (savedInstanceState != null) {
			// Restores the index that onSaveInstanceState stored under "Track". The track is only
			// shown here if a playlist already exists.
			this.currentTrackIndex = savedInstanceState.getInt("Track");
			if (this.playlist != null && this.currentTrackIndex != -1) {
				this.showTrack(this.currentTrackIndex);
			}
		}
		
		// A playlist with no shown track takes the TRACK_INDEX extra and the manager's current
		// playlist. onStart repeats this path when the playlist is still missing here.
		if (this.playlist != null && this.currentTrackIndex == -1) {
			Intent intent = this.getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = Podcast7916_PlaylistManager.getCurrentPlaylist();
				this.showTrack(trackIndex);
			}
		}
		AdHelper.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 means the toolbar theme's text color is used until onToolbarSwatchReady supplies a
        // color.
        applyThemeColor(-1);
	}
	
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Without the cache service or a playlist, the menu has only its header title.
		if (this.audioCache == null || this.playlist == null) {
			return;
		}
		AudioItem item = this.playlist.getItem(this.currentTrackIndex);
		// A remote file not yet cached offers download, cancel, stream, pause and stop according
		// to its status. Otherwise the item is local, an asset or cached, and only play, pause and
		// stop apply.
		if (item != null && item.isRemote() && !this.audioCache.isInCache(this.getCurrentFileUrl())) {
			// Download entries need the static switch and a status that canDownload accepts.
			// Cancel is offered for QUEUED as well as DOWNLOADING.
			if (downloadEnabled && canDownload(this.getCurrentFileUrl())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(this.getCurrentFileUrl())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			boolean canStream = false;
			String url = this.getCurrentFileUrl();
			if (this.audioCache != null) {
				CacheStatus status = this.audioCache.getStatus(url);
				// Streaming is offered unless the file is already STREAMING, DOWNLOADING,
				// DOWNLOADED, PLAYING or PAUSED.
				if (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED) {
					canStream = true;
				}
			}
			if (canStream) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
			if (this.isPlayingCurrentTrack() && this.audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (this.isPlayingCurrentTrack()) {
				if (this.audioService.isPlaying() || this.audioService.isPaused()) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}
		else {
			if (this.audioService != null) {
				// Play is offered unless the service is actively playing this track.
				if (!this.isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (this.isPlayingCurrentTrack() && this.audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (this.isPlayingCurrentTrack()) {
					if (this.audioService.isPlaying() || this.audioService.isPaused()) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			else {
				// Here the service is unbound, so isPlayingCurrentTrack returns false, the
				// condition holds, and play is offered without touching audioService.
				if (!this.isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
		}
		// Rewind appears only when the bar has moved past 0. Delete appears whenever the file is
		// cached, whatever branch ran above.
		if (this.seekBar != null && this.seekBar.getProgress() > 0) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);	
		}
		if (this.audioCache.isInCache(this.getCurrentFileUrl())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// The items are kept so updateMenuItems and updateGotoCurrentItem can change their
		// visibility without a fresh lookup.
		this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// The base class finishes the menu using the inflater and a true flag.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// The new intent replaces the old one, so later getIntent calls in onStart see it. The
			// playlist is only replaced when the manager has one.
			this.setIntent(intent);
			Playlist newPlaylist = Podcast7916_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				this.playlist = newPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				this.showTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int trackIndex;
		Intent intent;
		
		switch (item.getItemId()) {
		case R.id.preferences:
			 intent = new Intent(this, PodcastPreferences.class);
			 this.startActivity(intent);
			 return true;
		// The share text is built as title, then artist, album and date in parentheses when
		// present, then the URI. For example, title T, artist A and a parsable date give "T (A,
		// date) uri". Without a playlist the activity title is used; without an item, an empty
		// string.
		case R.id.share:
			String shareText = getTitle().toString();
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(this.currentTrackIndex);
				if (audioItem != null) {
					shareText = audioItem.title;
					String artistText = audioItem.artist;
					String albumText = audioItem.album;
					String releaseText = audioItem.publishDate;
					boolean hasArtist = (artistText != null && artistText.length() > 0);
					boolean hasAlbum = (albumText != null && albumText.length() > 0);
					boolean hasReleaseDate = (releaseText != null && releaseText.length() > 0);
					if (hasArtist || hasAlbum || hasReleaseDate) {
						shareText += " ("; 
						if (hasArtist) {
							shareText += artistText;
							if (hasAlbum) {
								shareText += ", " + albumText;
							}
							if (hasReleaseDate) {
								Date date = DateParser.parse(releaseText);
								// Unparsable dates are left out, though the comma logic before
								// them still runs.
								if (date != null) {
									shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						}
						else if (hasAlbum) {
							shareText += albumText;
							if (hasReleaseDate) {
								Date date = DateParser.parse(releaseText);
								if (date != null) {
									shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							
						}
						else if (hasReleaseDate) {
							Date date = DateParser.parse(releaseText);
							if (date != null) {
								shareText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						shareText += ")";
					}
					shareText = shareText + " " + audioItem.uri;
				}
				else {
					shareText = "";
				}
			}
		
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, shareText));
			this.startActivity(intent);
			return true;
			
		case R.id.goto_current_track:
			// Jumps to the playlist's current index, or shows a toast when it is -1 or when there
			// is no playlist.
			if (playlist != null) {
				trackIndex = playlist.getCurrentIndex();
				if (trackIndex != -1) {
					this.showTrack(trackIndex);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.download:
			if (this.audioCache != null) {
				audioCache.downloadFile(this.getCurrentFileUrl(), false);
			}
			else {
				intent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", this.getCurrentFileUrl());
				intent.putExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY", false);
				this.startService(intent);
			}
			return true;
			
		case R.id.cancel_download:
			if (this.audioCache != null) {
				audioCache.cancelDownload(this.getCurrentFileUrl());
			}
			return true;

		case R.id.rewind:
			if (this.isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (this.audioCache != null && this.playlist != null) {
					AudioItem audioItem = this.playlist.getCurrentItem(); 
					if (audioItem != null) {
						this.audioCache.setProgress(audioItem.uri, 0);
					}
				}
				if (this.getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					this.setCurrentTimeText("0:00");
				}
			}
			return true;
		case R.id.delete:
			if (this.audioCache != null) {
				this.audioCache.deleteCachedFile(this.getCurrentFileUrl());
			}
			else {
				intent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", this.getCurrentFileUrl());
				this.startService(intent);
			}
			return true;
		case R.id.stop:
			// Same rule as the context menu STOP: only when the service holds this playlist.
			if (this.isPlaylistPlaying()) {
				intent = new Intent("com.mivorio.dev137436.app252888.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
	        	this.startService(intent);
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Recomputed on every prepare. For example, the service playing track 4 of this playlist
		// while track 2 is shown makes the item visible.
		if (this.gotoCurrentTrackItem != null) {
			boolean isVisible = false;
			if (this.playlist != null && this.audioService != null) {
				boolean isPlaylistPlaying = this.playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = this.playlist.getCurrentIndex();
				isVisible = (isPlaylistPlaying && currentTrack != -1 && currentTrack != this.currentTrackIndex);
			}
			gotoCurrentTrackItem.setVisible(isVisible);
		}
		
		
		// The same rules as updateMenuItems, except that cancel also covers QUEUED and the static
		// download switch is checked.
		if (downloadEnabled && this.audioCache != null && this.playlist != null) {
			String url = this.getCurrentFileUrl();
			AudioItem audioItem = this.playlist.getItem(this.currentTrackIndex);
			boolean itemDownloadable = (audioItem != null && audioItem.isRemote() && !this.audioCache.isInCache(url));
			if (this.downloadItem != null) {
				boolean showDownload = (itemDownloadable && this.canDownload(url));
				downloadItem.setVisible(showDownload);
			}

			if (this.cancelDownloadItem != null) {
				boolean showCancelDownload = (itemDownloadable && this.isQueuedOrDownloading(url));
				cancelDownloadItem.setVisible(showCancelDownload);
			}

			if (this.deleteItem != null) {
				boolean showDelete = audioItem != null && audioItem.isRemote() && this.audioCache.isInCache(this.getCurrentFileUrl());
				deleteItem.setVisible(showDelete);
			}
		}
		else {

			if (this.downloadItem != null) {
				this.downloadItem.setVisible(false);
			}

			if (this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible(false);
			}

			if (this.deleteItem != null) {
				this.deleteItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Stored so onCreate can restore the shown track after recreation.
		savedInstanceState.putInt("Track", currentTrackIndex);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The manager's playlist is taken only when none is held. The saved index wins over the
		// intent's TRACK_INDEX.
		if (this.playlist == null) {
			this.playlist = Podcast7916_PlaylistManager.getCurrentPlaylist();
		}
		
		if (this.playlist != null) {
			if (this.currentTrackIndex != -1) {
				this.showTrack(this.currentTrackIndex);
			}
			else {
				Intent intent = this.getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						this.showTrack(trackIndex);
					}
				}
			}

		}

		// The play mode preference is re-read on each start, so changes made in the preferences
		// screen apply on return.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // The player is bound without startService here; BIND_AUTO_CREATE creates it if needed.
        // startAndBindAudioService starts it when playback is requested.
        if (!audioServiceBound && !audioServiceBindRequested) {
        	this.audioServiceBindRequested = true;
	        Intent intent = new Intent("com.mivorio.dev137436.app252888.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // The cache service is started and bound with BIND_IMPORTANT. If it is already bound, its
        // two cache files are switched to and loaded again instead.
        if (!this.audioCacheBound && !this.audioCacheBindRequested) {
        	audioCacheBindRequested = true;
        	Intent intent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			this.startService(intent);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound) {
        	if (audioCache != null) {
        		audioCache.switchFile("audio_cache.dat");
        		audioCache.ensureLoaded("Podcast7916_cache.dat");
        	}
        }
        
        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so every start registers it exactly once.
        if (audioServiceReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app252888.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.mivorio.dev137436.app252888.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.mivorio.dev137436.app252888.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.mivorio.dev137436.app252888.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.mivorio.dev137436.app252888.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	        	localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
	        }
        }
	        
        if (fileDownloaderReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app252888.FileDownloader.broadcast.DOWNLOADED");
        	intentFilter.addAction("com.mivorio.dev137436.app252888.FileDownloader.broadcast.PROGRESS");
        	intentFilter.addAction("com.mivorio.dev137436.app252888.FileDownloader.broadcast.CANCELLED");
        	intentFilter.addAction("com.mivorio.dev137436.app252888.FileDownloader.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	fileDownloaderReceiver = new FileDownloaderReceiver();
        	if (fileDownloaderReceiver != null) {
        		localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        	}
        }
        
        if (audioCacheReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app252888.AudioCache.broadcast.DOWNLOADED");
        	intentFilter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.STATUS_CHANGE");
        	intentFilter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.ALREADY_IN_CACHE");
        	intentFilter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.DELETED");
        	intentFilter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.LOADED");
        	intentFilter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.DOWNLOADING");
	        intentFilter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.CANCELLED");
        	intentFilter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioCacheReceiver = new AudioCacheServiceReceiver();
        	if (audioCacheReceiver != null) {
        		localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
        	}
        }

		// Final refresh so the seek bar and buttons match the service if it was still bound.
		this.updateSeekBarAndState();
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app252888.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev137436.app252888.extra.CURRENT_ITEM");
				// Updates are ignored, and the controls reset, when the player type is not 2,
				// there is no playlist or item, the playlist's current track is not the shown one,
				// or the broadcast item differs from it.
				if (playerType != 2 || playlist == null || currentItem == null || (!(playlist.getCurrentIndex() == Podcast7916_Episode.this.currentTrackIndex) || !currentItem.isSameItem(playlist.getCurrentItem()))) {
					resetSeekBar();
					setPlayPauseVisibility(false);
					stopBlink();
					return;
				}
				// valueOf throws IllegalArgumentException for an unknown state name, and
				// NullPointerException if the STATE extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
				setPlayPauseVisibility(state == AudioService.PlaybackState.Playing);
				CacheStatus cacheState;
				if (state == AudioService.PlaybackState.Playing) {
					updateSeekBarAndState();
					stopBlink();
					String url = getCurrentFileUrl();
					cacheState = resolveCacheState(url, CacheStatus.PLAYING);
				}
				else if (state == AudioService.PlaybackState.Paused) {
					startBlink();
					cacheState = CacheStatus.PAUSED;
				}
				else if (state == AudioService.PlaybackState.Stopped) {
					resetSeekBar();
					stopBlink();
					String url = getCurrentFileUrl();
					cacheState = resolveCacheState(url, CacheStatus.STOPPED);
				}
				else if (state == AudioService.PlaybackState.Preparing) {
					stopBlink();
					if (playlist == null) {
						return;
					}
					AudioItem item = playlist.getItem(currentTrackIndex);
					if (item != null && item.isRemote()) {
						
						if (audioCache == null || !audioCache.isInCache(item.uri)) {
							setStatusText(getString(R.string.buffering));
							return;
						}
					}
					return;
				}
				else {
					return;
				}
				setStatusState(cacheState);
				// Only a change to Playing can change which track is current, so only then is the
				// goto item rechecked.
				if (AudioService.PlaybackState.valueOf(playerState) == AudioService.PlaybackState.Playing) {
					updateGotoCurrentItem();
				}
			}
            else if ("com.mivorio.dev137436.app252888.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FILE");
                // Positions for other files are ignored. A matching position moves the bar, the
                // time text and the cache's stored progress.
                if (isCurrentFile(fileUrl)) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app252888.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    if (audioCache != null) {
                        audioCache.setProgress(fileUrl, position);
                    }
                }
            }
            else if ("com.mivorio.dev137436.app252888.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

			}
            else if ("com.mivorio.dev137436.app252888.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("com.mivorio.dev137436.app252888.extra.TRACK_INDEX", -1);
				// A change to another track shows it; showTrack returns without changes when the
				// index has no item.
				if (trackIndex != currentTrackIndex) {
                    showTrack(trackIndex);
                }

			}
            else if ("com.mivorio.dev137436.app252888.broadcast.ERROR".equals(action) && audioService != null) {
                setStatusState(CacheStatus.ERROR);
            }
        }
    }

	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app252888.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
				if (fileUrl == null || fileUrl.length() <= 0 || !fileUrl.equals(Podcast7916_Episode.this.getCurrentFileUrl())) {
					return;
				}
				long progressSize = intent.getLongExtra("com.mivorio.dev137436.app252888.extra.PROGRESS_BYTES", 0);
				long totalSize = intent.getLongExtra("com.mivorio.dev137436.app252888.extra.TOTAL_BYTES", 0);
				// With a known total, the text shows progress of total and the bar is sized to the
				// total. The bar hides once progress reaches the total, for example at the final
				// progress event.
				if (totalSize > 0) {
					String statusText = context.getString(R.string.downloading_x_of_y_bytesize);
					setStatusText(TimeFormatter.formatProgressOfTotal(context, progressSize, totalSize, statusText));

					int progress = TimeFormatter.toProgressValue(progressSize);
					int total = TimeFormatter.toProgressValue(totalSize);

					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setMax(total);
						downloadProgress.setProgress(progress);
						downloadProgress.setVisibility(progress < total?View.VISIBLE:View.GONE);
					}
				}
				else {
					String statusText = context.getString(R.string.downloading_x_bytesize);
					setStatusText(TimeFormatter.formatProgress(context, progressSize, statusText));
				}
				updateMenuItems();
			}
			else if ("com.mivorio.dev137436.app252888.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
				if (fileUrl == null || fileUrl.length() <= 0 || !fileUrl.equals(Podcast7916_Episode.this.getCurrentFileUrl())) {
					return;
				}
				setStatusState(CacheStatus.CANCELLED);
				hideDownloadProgress();
				updateMenuItems();
			}
			else if ("com.mivorio.dev137436.app252888.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
				if (fileUrl == null || fileUrl.length() <= 0 || !fileUrl.equals(Podcast7916_Episode.this.getCurrentFileUrl())) {
					return;
				}
				String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					String statusText = context.getString(R.string.error_message, errorMessage);
					setStatusText(statusText);
				}
				else {
					Podcast7916_Episode.this.setStatusState(CacheStatus.ERROR);
				}
				hideDownloadProgress();
				updateMenuItems();
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FILENAME");
				// Only the two cache files this screen loads trigger a menu refresh.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast7916_cache.dat"))) {
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
				if (fileUrl == null || fileUrl.length() <= 0 || !fileUrl.equals(Podcast7916_Episode.this.getCurrentFileUrl())) {
					return;
				}
				updateMenuItems();
			}
			else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app252888.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
				if (fileUrl == null || fileUrl.length() <= 0 || !fileUrl.equals(Podcast7916_Episode.this.getCurrentFileUrl())) {
					return;
				}
				// Shows DOWNLOADED and records it in the cache.
				hideDownloadProgress();
				updateMenuItems();
				setStatusState(CacheStatus.DOWNLOADED);
				if (audioCache != null && playlist != null) {
					int currentPos = -1;
					// When the service is on this same file, its playback position is stored with
					// the status, so the downloaded copy keeps the listening point.
					if (Podcast7916_Episode.this.audioService != null && isCurrentFile(Podcast7916_Episode.this.audioService.getCurrentItem().uri)) {
						currentPos = Podcast7916_Episode.this.audioService.getCurrentPosition();
					}
					// -1 means no bound service, or one on another file. Then only the DOWNLOADED
					// status is stored, and no position is stored.
					if (currentPos != -1) {
						audioCache.setProgressAndStatus(fileUrl, currentPos, CacheStatus.DOWNLOADED);
					}
					else {
						audioCache.setStatus(fileUrl, CacheStatus.DOWNLOADED);
					}
				}
			}
			else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.DELETED".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
				if (fileUrl == null || fileUrl.length() <= 0 || !fileUrl.equals(Podcast7916_Episode.this.getCurrentFileUrl())) {
					return;
				}
				// The deleted message stays for 4500 ms. After that the label is rebuilt from the
				// player, or from the cache when the player is idle or unbound, and the menus are
				// refreshed.
				Podcast7916_Episode.this.setStatusText(context.getString(R.string.status_deleted));
				if (handler != null) {
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (audioService != null) {
								if (audioService.isPlaying()) {
									setStatusState(CacheStatus.PLAYING);
								}
								else if (audioService.isPaused()) {
									setStatusState(CacheStatus.PAUSED);
								}
								else if (audioCache != null) {
									setStatusState(audioCache.getStatus(getCurrentFileUrl()));
								}
							}
							else if (audioCache != null) {
								setStatusState(audioCache.getStatus(getCurrentFileUrl()));
							}
							
							updateMenuItems();
						}
						
					}, 4500);
				}
				Toast.makeText(Podcast7916_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
			else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
				if (fileUrl == null || fileUrl.length() <= 0 || !fileUrl.equals(Podcast7916_Episode.this.getCurrentFileUrl())) {
					return;
				}
				Podcast7916_Episode.this.setStatusState(CacheStatus.CANCELLED);
				updateMenuItems();
			}
			else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.ERROR".equals(action)) {
				String fileUrl = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
				if (fileUrl == null || fileUrl.length() <= 0 || !fileUrl.equals(Podcast7916_Episode.this.getCurrentFileUrl())) {
					return;
				}
				String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					String statusText = context.getString(R.string.error_message, errorMessage);
					setStatusText(statusText);
				}
				else {
					setStatusState(CacheStatus.ERROR);
				}
				updateMenuItems();
			}
			else if  ("com.mivorio.dev137436.app252888.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {				
				String fileUrl = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FILE");
				if (fileUrl == null || fileUrl.length() <= 0 || !fileUrl.equals(Podcast7916_Episode.this.getCurrentFileUrl())) {
					return;
				}
				String stateName = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.STATUS");
				if (stateName != null) {
					// valueOf throws IllegalArgumentException if the name is not a CacheStatus
					// constant.
					CacheStatus state = CacheStatus.valueOf(stateName);
					setStatusState(state);
					updateMenuItems();
				}
			}
		}		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// The cache is saved before unbinding, while the audioCache reference is still held.
		AudioCacheService.requestSave(this, this.audioCache);
		
		// Unbinds whenever a bind was requested, even if it never connected, and clears every flag
		// so onStart binds again.
		if (audioServiceBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			this.audioServiceBindRequested = false;
			this.audioService = null;
		}
		if (audioCacheBindRequested) {
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			this.audioCacheBindRequested = false;
			this.audioCache = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			this.audioCacheReceiver = null;
		}
		// Cleared so the next access looks the views up again.
		this.statusText = null;
		this.seekBar = null;
	}
	
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A color of -1 leaves the control and header backgrounds unchanged, but the text color is
		// still applied, and -1 there falls back to the theme's text color.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}

			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}

        applyThemeColor(textColor);
	}

	@Override
	protected void setContentView() {
		// Sets the activity layout; the music_controls stub that onCreate inflates is looked up
		// after this call.
		setContentView(R.layout.audio_episode_main);
	}
}
