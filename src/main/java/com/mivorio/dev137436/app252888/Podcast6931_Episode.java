/*
 * Shows one episode from a loaded playlist and lets the user play, pause, stream, download,
 * rewind, share and delete it. In onStart the activity binds an audio service that owns playback
 * and a cache service that keeps a download status and a saved position for each URI, and it
 * registers three local broadcast receivers; onStop saves the cache, unbinds both services and
 * unregisters the receivers. The episode on screen is chosen by trackIndex, which only loadTrack
 * sets. The code compares it with the audio service's playlist and current index to decide whether
 * the controls show live playback or the position saved in the cache. Broadcasts from the services
 * are filtered to the current item's URI and keep the status text, seek bar, download bar and menu
 * items up to date.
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

import com.mivorio.dev137436.app252888.AudioService.PlaybackState;
import com.mivorio.dev137436.app252888.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast6931_Episode extends MivorioActivity {
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity together with the "material" argument.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means the index has not been looked up yet; onCreate resolves it once from the activity's
     * fully qualified name, and it is later passed to AnalyticsHelper.getActivityName.
     */
    int screenId = -1;
    /**
     * Index into playlist of the episode on screen, or -1 when none is loaded. Only loadTrack
     * changes it, and only after the item at the new index exists. It is saved under "Track" and
     * restored in onCreate.
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share entry from the inflated menu.
     */
    private boolean showShareItem = false;
    /**
     * Finds the seek bar lazily and caches it. onStop clears the field, so the first call after a
     * restart looks it up again.
     */
    private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
    	return seekBar;
    }

    /**
     * Mode used by the play button and the PLAY context item. onStart replaces this default with
     * the stored preference each time the activity starts.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    private Playlist playlist;
    private SeekBar seekBar;
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsLayout;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private int toolbarColor;
    /**
     * Starting tint for the controls; setTintColor overwrites it with the swatch text colour or
     * the theme text colour.
     */
    private int tintColor = -536870913;

    /**
     * Prefers the cache's own status over the caller's default. For example, a file the cache
     * reports as DOWNLOADED keeps that label while it plays, and a file reported as NONE (or any
     * file when no cache service is bound) falls back to the default, such as PLAYING.
     */
    private CacheStatus resolveCacheStatus(String file, CacheStatus defaultStatus) {
        CacheStatus status = cacheService != null ? cacheService.getStatus(file) : CacheStatus.NONE;
        if (status != CacheStatus.NONE) {
            return status;
        }

        return defaultStatus;
    }

    /**
     * Brings the screen in line with the audio service once it binds. The activity's playlist and
     * the service's playlist are reconciled, then the pause blink or the track shown is updated.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,	IBinder service) {
	        ServiceBinder binder = (ServiceBinder)service;
	        // If the binder's reference no longer yields a service, the connection is left
	        // unmarked, and audioBound stays false.
	        audioService = (AudioService)binder.serviceReference.get();
	        if (audioService == null) {
	        	return;
	        }

	        audioBound = true;
	        // Called before the playlists are reconciled, so the seek bar reflects whatever the
	        // service is already playing.
	        updateSeekBar();

			Playlist serviceList;

            // Three cases when this screen has its own playlist. If the service is empty, it takes
            // ours. If the service holds the same list, we adopt the service's instance so both
            // share the current index. If the service holds a different list, ours replaces it
            // only while the service is idle.
            if (playlist != null) {
		        serviceList = audioService.getPlaylist();
            	if (serviceList == null || serviceList.size() == 0) {
            		// No playlist - Set this one
            		audioService.setPlaylist(playlist);
        	        // Player type 2 marks the service as driven by this kind of screen. The same
        	        // value is sent as the PLAYER_TYPE extra and checked by AudioServiceReceiver
        	        // and by the branch below.
        	        audioService.playerType = 2;
            	} else if (playlist.isSamePlaylist(serviceList)) {
            		// Inherit playlist from the audio service if they are equal
            		playlist = serviceList;
            	} else {
            		// A different playlist that is preparing, playing or paused is left running;
            		// ours is handed over only when none of those three states apply.
            		if (serviceList.playbackState != PlaybackState.Preparing
            			&& serviceList.playbackState != PlaybackState.Playing
            			&& serviceList.playbackState != PlaybackState.Paused)	{

            			// Service was not doing anything, now we have a playlist
                		audioService.setPlaylist(playlist);
            	        audioService.playerType = 2;
            		}
            	}

            	// Recomputes the options menu so the go-to-current-track item matches the playlist
            	// that was just reconciled.
            	supportInvalidateOptionsMenu();

	            if (audioService != null) {
		            // Restarts the time blink when the service is paused on exactly this track,
		            // which happens when the user returns to a paused episode.
		            if (playlist.getCurrentIndex() == trackIndex) {
		            	if (audioService.state == PlaybackState.Paused) {
				            AudioItem currentItem = playlist.getCurrentItem();
				            if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem())) {
		                    	startBlinking();
		            		}
		            	}
		            }
	            }
            } else {
	        	// No playlist from intent, see if in service
		        serviceList = audioService.getPlaylist();
	        	// Without a playlist from the launch, the service's non-empty type-2 playlist is
	        	// adopted only if it was started from this activity class. A match is either the
	        	// full class name or a name containing the recorded fragment. The screen then
	        	// loads the service's current index.
	        	if (serviceList != null) {
		        	if (serviceList.size() > 0) {
			        	if (audioService.getPlayerType() == 2) {
				        	// Check if this is same podcast
				        	String activityClassName = Podcast6931_Episode.this.getClass().getName();
	            			String serviceName = serviceList.detailActivityClassName;
	            			String serviceActivity = serviceList.detailActivityClassNameFragment;
	            			if (activityClassName.equals(serviceName) || activityClassName.contains(serviceActivity)) {
	                			playlist = serviceList;
	                			loadTrack(playlist.getCurrentIndex());
	    					}
	            		}
	        		}
	        	}
        	}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Once disconnected, every later check of audioService sees null and treats playback
			// as belonging to another screen.
			audioBound = false;
			audioService = null;
		}
	};
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    private boolean audioBound;
    private boolean audioBindRequested;
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * When the cache service binds, the cache files are selected and the current item's status and
     * saved position are shown.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,	IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // Marked bound even if the reference yields no service. The null check below then
            // skips all setup, and onStop still unbinds because cacheStarted is set.
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            if (cacheService != null) {
                // Selects the shared cache file first and then makes sure this podcast's own file
                // is loaded. AudioCacheServiceReceiver reacts to a LOADED broadcast for either
                // name, and onStart repeats this pair when the service is already bound.
                cacheService.switchFile("audio_cache.dat");
                cacheService.ensureLoaded("Podcast6931_cache.dat");

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        updateCacheStatus(currentItem.uri);
                        // The saved position is shown only when the audio service is not on this
                        // exact track. When it is on this track, updateSeekBar and progressUpdater
                        // show the live position instead.
                        if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex) {
                            restoreDownloadProgress(currentItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheStarted;

    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private boolean blinkState;
    /**
     * Each tick flips blinkState and shows or hides the current time, so a paused track's time
     * flashes. stopBlinking stops the timer and leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
        public void run() {
	           if (currentTimeText != null) {
	        	   currentTimeText.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
	               blinkState = !blinkState;
	           }
	       }
	});

    /**
     * Moves the seek bar once a second during playback. It returns early when there is no seek bar
     * (onStop clears it), no service, or the service is neither playing nor paused. It writes the
     * position only when the service's playlist and index match this screen.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
        public void run() {
			if (seekBar == null) {
				return;
			}

			if (audioService == null) {
				return;
			}

			if (!audioService.isPlaying() && !audioService.isPaused()) {
				return;
			}

			boolean isPlayingThis = false;
			if (playlist != null) {
				isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (isPlayingThis) {
					if (audioService.currentTrackIndex != trackIndex) {
						isPlayingThis = false;
					}
				}
			}

			if (isPlayingThis) {
	    		int position = audioService.getCurrentPosition();
	    		// A position of 0 or less resets the bar and shows "0:00"; a positive value such
	    		// as 65000 ms moves the bar to 65000 and shows its formatted time.
	    		if (position > 0) {
	    		    seekBar.setProgress(position);
	    			String timeString = TimeFormatter.formatMillis(position);
	    			setCurrentTime(timeString);
	    		} else {
	    		    seekBar.setProgress(0);
	    		    setCurrentTime("0:00");
	    		}
			}

			// Re-posts itself only while playing, so the loop ends on its own after a pause or
			// stop and is restarted by updateSeekBar.
			if (audioService.isPlaying()) {
	            seekBar.postDelayed(progressUpdater, 1000);
			}
        }
	};
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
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
	 * An rgb of -1 means no swatch colour, so the backgrounds of the controls and the header are
	 * left unchanged. The text tint is still applied, and a bodyTextColor of -1 makes setTintColor
	 * fall back to the theme.
	 */
	@Override
    protected void onToolbarSwatchReady(int rgb, int bodyTextColor) {
		if (rgb != -1) {
			toolbarColor = rgb;

	        LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
	        if (controlsLayout != null) {
	            controlsLayout.setBackgroundColor(toolbarColor);
	        }

			LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}

		setTintColor(bodyTextColor);
	}

    /**
     * With -1, tries to take the text colour of the toolbar theme. If that theme attribute does
     * not resolve, the previous tintColor is kept. The play and pause icons are recoloured with
     * SRC_IN, which keeps their shapes and replaces their colour, and the five text views in the
     * header are recoloured too.
     */
    private void setTintColor(int textColor) {
    	if (textColor == -1) {
		    int detailHeaderThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		    if (detailHeaderThemeId != 0) {
		        textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, detailHeaderThemeId));
		    	tintColor = textColor;
		    }
    	} else {
	    	tintColor = textColor;
    	}

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
	        playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
        	pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentText = (TextView)findViewById(R.id.time_current);
        if (currentText != null) {
        	currentText.setTextColor(tintColor);
        }

        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
        	statusText.setTextColor(tintColor);
        }

        TextView totalText = (TextView)findViewById(R.id.time_total);
        if (totalText != null) {
        	totalText.setTextColor(tintColor);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) {
        	trackText.setTextColor(tintColor);
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
        	dateText.setTextColor(tintColor);
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast6931_activity_title);

        // Inflates the playback controls into the stub. NO_ID leaves the inflated root with the id
        // from its own layout rather than the stub's id. If inflation returns nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
	        stub.setLayoutResource(R.layout.episode_controls);
	        stub.setInflatedId(View.NO_ID);
	        View inflated = stub.inflate();
	        if (inflated == null) {
	        	stub.setVisibility(View.GONE);
	        }
        }

        // The play and pause buttons and their container also open the context menu on long press.
        // The container's click listener is set later by updatePlayButtons.
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) { 
        	pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsLayout == null) {
        	buttonsLayout = findViewById(R.id.buttons);
        }

        if (buttonsLayout != null) {
            registerForContextMenu(buttonsLayout);
        }

        if (screenId == -1) {
        	// The analytics index is looked up by the full class name built from the package and
        	// "Podcast6931".
        	screenId = AnalyticsHelper.getActivityIndex(this, "com.mivorio.dev137436.app252888." + "Podcast6931");
        }

        // Restores the track index after recreation. The playlist itself comes from the playlist
        // manager in onStart, which then loads the restored index.
        if (savedInstanceState != null) {
        	trackIndex = savedInstanceState.getInt("Track");
        	if (playlist != null && trackIndex != -1) {
        		loadTrack(trackIndex);
        	}
        }

    	if (playlist != null && trackIndex == -1) {
	        Intent intent = getIntent();
	        if (intent != null) {
	            int intentIndex = intent.getIntExtra("TRACK_INDEX", -1);
	            playlist = Podcast6931_PlaylistManager.getLoadedPlaylist();
	            loadTrack(intentIndex);
	        }
    	}

        final LinearLayout adFrameLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBannerAd(this, adFrameLayout);
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme tint right away; onToolbarSwatchReady may later replace it with the
        // swatch text colour.
        setTintColor(-1);
	}

    /**
     * Static switch shared by every instance; when false, the download entries are never offered
     * in either menu.
     */
    private static boolean downloadsEnabled = true;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, v, info);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        
        if (cacheService == null || playlist == null) {
            return;
        }
        
        AudioItem item = playlist.getItem(trackIndex);

        boolean addCacheItems = false;
        // Download-related entries are offered only for a remote item whose file is not yet in the
        // cache.
        if (item != null) {
            if (item.isRemote()) {
            	if (!cacheService.isInCache(getCurrentFile())) {
        			addCacheItems = true;
            	}
            }
        }

        if (addCacheItems) {
            // For example, a remote item with status NONE gets Download and play plus Download,
            // while one with status QUEUED gets only Cancel download.
            if (downloadsEnabled && canDownload(getCurrentFile())) {
                addMenuItem(menu, AudioContextMenu.DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, AudioContextMenu.DOWNLOAD, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, AudioContextMenu.CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            String file = getCurrentFile(); 
            CacheStatus status = cacheService != null ? cacheService.getStatus(file) : CacheStatus.NONE;
            // Stream is offered only while the file is not streaming, downloading, downloaded,
            // playing or paused; statuses such as NONE or CANCELLED qualify.
            boolean isStreamable = cacheService != null
				&& status != CacheStatus.STREAMING
				&& status != CacheStatus.DOWNLOADING
				&& status != CacheStatus.DOWNLOADED
				&& status != CacheStatus.PLAYING
				&& status != CacheStatus.PAUSED;
            
            if (isStreamable) {
                addMenuItem(menu, AudioContextMenu.STREAM, R.string.audio_context_menu_stream);
            }

            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, AudioContextMenu.PAUSE, R.string.audio_context_menu_pause);
            }

            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, AudioContextMenu.STOP, R.string.audio_context_menu_stop);
            }

        } else {
        	if (audioService == null) {
        		if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
        			addMenuItem(menu, AudioContextMenu.PLAY, R.string.audio_context_menu_play);
        		}
        	} else {
	            // Play appears unless the service is playing this very track. Pause appears only
	            // while playing, and Stop appears while playing or paused.
	            if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
	                addMenuItem(menu, AudioContextMenu.PLAY, R.string.audio_context_menu_play);
	            }
	
	            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
	                addMenuItem(menu, AudioContextMenu.PAUSE, R.string.audio_context_menu_pause);
	            }
	
	            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
	                addMenuItem(menu, AudioContextMenu.STOP, R.string.audio_context_menu_stop);
	            }
        	}
        }

        // Rewind is offered only once the seek bar has moved past zero, whether from playback or
        // from a saved position.
        if (seekBar != null && seekBar.getProgress() > 0) {
        	addMenuItem(menu, AudioContextMenu.REWIND, R.string.audio_context_menu_rewind);
        }

        // Delete depends only on the file being cached, regardless of which branch above ran.
        if (cacheService.isInCache(getCurrentFile())) {
        	addMenuItem(menu, AudioContextMenu.DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Skips an id that is already present, so each entry appears at most once even if two branches
     * request it. Every entry uses group 0 and order 0, so entries keep the order they were added
     * in.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resourceId) {
        if (menu.findItem(id) == null) {
        	menu.add(0, id, 0, resourceId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // PLAY, DOWNLOAD_AND_PLAY and STREAM break out of the switch to the analytics call below,
        // while the other handled ids return immediately. Unknown ids go to the superclass.
        switch(item.getItemId()) {
		case AudioContextMenu.PLAY:
			startPlayback(playerMode);
			break;

		case AudioContextMenu.PAUSE:
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			return true;

		case AudioContextMenu.STOP:
			if (isPlayingPlaylist()) {
                // Stop is sent to the audio service as an intent, and only when the service holds
                // this playlist, whatever track it is on.
                Intent stopIntent = new Intent("com.mivorio.dev137436.app252888.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(stopIntent);
			}
			return true;

		case AudioContextMenu.REWIND:
			if (isPlayingPlaylist()) {
                // Rewinds the service and clears the saved position of the playlist's current
                // item. The on-screen bar is reset only when that current item is the track being
                // shown.
                audioService.seekTo(0);
                if (cacheService != null && playlist != null) {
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

		case AudioContextMenu.DELETE:
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentFile());
			} else {
				// Without a bound cache service, the request goes to the cache service as a
				// started intent carrying the URI.
				Intent deleteIntent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", getCurrentFile());
		        startService(deleteIntent);
			}
			return true;

		case AudioContextMenu.DOWNLOAD:
			if (cacheService != null) {
				cacheService.downloadFile(getCurrentFile(), false);
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", getCurrentFile());
				downloadIntent.putExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY", false);
		        startService(downloadIntent);
			}
			return true;

		case AudioContextMenu.DOWNLOAD_AND_PLAY:
        	if (playlist == null) {
        		return true;
        	}

        	AudioItem currentItem = playlist.getItem(trackIndex);
        	if (currentItem == null) {
        		return true;
        	}

        	// A fresh request code keeps this PendingIntent distinct from ones built earlier, so a
        	// pending autoplay for one track is not replaced by the next. The cache sends it once
        	// the download finishes.
        	int requestCode = RequestCodeGenerator.next();
            PendingIntent autoplayIntent = Podcast6931.buildPendingPlayIntent(this, playlist, trackIndex, currentItem.title, requestCode);
			if (cacheService != null) {
				cacheService.startDownload(getCurrentFile(), false, true /*autoplay*/, autoplayIntent);
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", getCurrentFile());
				downloadIntent.putExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY", true);
				downloadIntent.putExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY_INTENT", autoplayIntent);
		        startService(downloadIntent);
			}
			break;

		case AudioContextMenu.STREAM:
			startPlayback(PlaybackMode.STREAM);
			break;

		// Cancelling needs the bound cache service; with none bound, the selection is still
		// consumed and nothing happens.
		case AudioContextMenu.CANCEL_DOWNLOAD:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			return true;

		default:
			return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
	}

    /**
     * Shows the item at index and makes it the screen's track. An index with no item leaves
     * everything, trackIndex included, unchanged. After filling the text views, it refreshes the
     * cache status, the download bar, the saved position, the duration, the menu items and the
     * controls.
     */
    private void loadTrack(int index) {
        if (playlist == null) {
        	return;
        }

        AudioItem item = playlist.getItem(index);
        if (item == null) {
        	return;
        }

        trackIndex = index;
        String name = item.title;
        String description =  item.description;

        String dateString = "";
        // A parseable publish date becomes an abbreviated relative span counted at minute
        // resolution from now. An unparseable one is shown as the raw string, and an empty one
        // hides the date view.
        if (item.publishDate != null && item.publishDate.length() > 0) {
            Date date = DateParser.parse(item.publishDate);
            Date now = new Date();
            if (date != null) {
            	CharSequence readableDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                dateString = readableDate.toString();
            } else {
            	dateString = item.publishDate;
            }
        }

        TextView titleText = (TextView)findViewById(R.id.title_text);
        if (titleText != null) {
        	titleText.setText(name);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        String trackDescription = null;
        if (trackIndex != -1 && playlist != null) {
            // The index is zero-based, so index 0 in a 12-item playlist formats x_of_y with 1 and
            // 12.
            trackDescription = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null) {
            	trackText.setText(trackDescription);
            	trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
            	trackText.setVisibility(View.GONE);
            }
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateString == null || dateString.length() <= 0) {
            if (dateText != null) {
            	dateText.setVisibility(View.GONE);
            }
        } else {
            if (dateText != null) {
            	dateText.setText(dateString);
            	dateText.setVisibility(View.VISIBLE);
            }
        }

        TextView descriptionText = (TextView)findViewById(R.id.description_text);
        if (descriptionText != null) {
        	// A missing description is replaced by the no_description string instead of leaving
        	// the view blank.
        	if (description == null) {
        		description = getString(R.string.no_description);
        	}

        	descriptionText.setText(description);
        }

        String artist = "";
        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        	
        if (artist.length() > 0) {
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

        // Shows the current cache status first, then hides the download bar unless the file is
        // downloading, so a bar from a previous track does not linger.
        updateCacheStatus(item.uri);

    	if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
    		hideDownloadProgress();
    	}

		// Restores the saved position onto the seek bar. It runs whether or not the service is on
		// this track; the next updateSeekBar call replaces it with the live position.
		restoreDownloadProgress(item.uri);

        // Seek bar units are milliseconds, matching positions from the audio service. A 754 s item
        // sets max to 754000. A zero duration leaves the previous max and total time in place.
        if (item.durationSeconds > 0) {
        	String duration = TimeFormatter.formatSeconds(item.durationSeconds);
        	setTotalTime(duration);

            if (getSeekBar() != null) {
    			seekBar.setMax(item.durationSeconds * 1000);
            }
        }

        // Menu and control state depend on trackIndex, so they are refreshed only after it has
        // changed.
        updateGotoTrackItem();
        updateMenuItems();
        updateControls();
        getActivityTitleForAnalytics();
		new StringBuilder().append("Podcast (").append(AnalyticsHelper.getActivityName(this, screenId)).append(")");
    }

    /**
     * True when the service holds this playlist, whatever track it is on; isCurrentTrackPlaying
     * adds the index check.
     */
    private boolean isPlayingPlaylist() {
    	return audioService != null
    			&& playlist != null
    			&& playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Pauses only when the service is on this exact track. The cache is marked PAUSED before the
     * PAUSE intent is sent, so status lookups made before the service reports back already show
     * paused.
     */
    private void pausePlayback() {
        if (audioService == null ||
        	playlist == null
        	|| (!playlist.isSamePlaylist(audioService.getPlaylist())
        		|| audioService.currentTrackIndex != trackIndex)) {

        	return;
        }

        if (cacheService != null) {
        	String file = getCurrentFile();
    	    cacheService.setStatus(file, CacheStatus.PAUSED);
        }

        Intent playIntent = new Intent("com.mivorio.dev137436.app252888.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(playIntent);
    }

    /**
     * setCurrentIndex must accept trackIndex; otherwise nothing plays. If the audio service is
     * bound, the playlist is handed over even when the item then turns out not to be playable.
     */
    private void startPlayback(PlaybackMode playMode) {
        if (playlist == null || !playlist.setCurrentIndex(trackIndex)) {
        	return;
        }

        if (audioService != null) {
	        audioService.setPlaylist(playlist);
	        audioService.playerType = 2;
	        // Asks the audio service to report to the cache service as well, so the cache status
	        // follows playback.
	        audioService.setNotifyCache(true);
        }

        AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem == null) {
        	return;
        }

        // Local files and live streams bypass the cache. They play at once from the seek bar
        // position, which is also saved as the item's progress when a cache service is bound.
        if (currentItem.isLocalFile() || currentItem.isLiveStream()) {
        	Intent intent = new Intent("com.mivorio.dev137436.app252888.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	        intent.putExtra("com.mivorio.dev137436.app252888.extra.TRACK_INDEX", trackIndex);
	        intent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 2);
	        int seekPosition = getSeekPosition();
	        intent.putExtra("com.mivorio.dev137436.app252888.extra.SEEK_TO", seekPosition);
	        if (cacheService != null) {
	            cacheService.setProgress(currentItem.uri, seekPosition);
	        }
	        setStatusText(CacheStatus.PLAYING);
	        launchService(intent);
	        return;
        }

        // Only network items go through the cache
        if (currentItem.hasNoMedia() || !currentItem.isRemote()) {
        	return;
        }

        // Remote items need the bound cache service for every path below, so without it the user
        // only sees a toast.
        if (cacheService == null) {
        	Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        	return;
        }

        // A cached copy plays directly. The label reads STREAMING only if the service is already
        // streaming this same file, and PLAYING otherwise.
        if (cacheService.isInCache(currentItem.uri)) {
	        Intent intent = new Intent("com.mivorio.dev137436.app252888.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	        intent.putExtra("com.mivorio.dev137436.app252888.extra.TRACK_INDEX", trackIndex);
	        intent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 2);
	        int seekPosition = getSeekPosition();
	        intent.putExtra("com.mivorio.dev137436.app252888.extra.SEEK_TO", seekPosition);
	        cacheService.setProgress(currentItem.uri, seekPosition);
	        setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
	        launchService(intent);
	        return;
        }

        // Streaming plays straight from the network without downloading. The label reads PLAYING
        // only if the service is already playing a local copy of this same file.
        if (playMode == PlaybackMode.STREAM) {
        	Intent intent = new Intent("com.mivorio.dev137436.app252888.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	        intent.putExtra("com.mivorio.dev137436.app252888.extra.TRACK_INDEX", trackIndex);
	        intent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 2);
	        int seekPosition = getSeekPosition();
	        intent.putExtra("com.mivorio.dev137436.app252888.extra.SEEK_TO", seekPosition);
        	cacheService.setProgress(currentItem.uri, seekPosition);
			setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
	        launchService(intent);
        	return;
        }

        // Download mode stops here when the file is already queued, downloading, downloaded or
        // playing, so the same download is not started twice.
        if (!canDownload(currentItem.uri)) {
        	return;
        }

        String uriString = currentItem.uri;
        if (uriString == null || uriString.length() <=0 ) {
        	return;
        }

        if (!StorageUtils.isExternalStorageAvailable()) {
            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
        	return;
        }

    	// The progress is stored before the download starts so that playback after the download
    	// begins at the seek bar position. The download carries the play request the cache sends
    	// once it is done, while the plain Download menu action plays nothing.
    	cacheService.setProgress(currentItem.uri, getSeekPosition());
        // A false return from startDownload means the cache did not accept the request, and the
        // user is told so.
        if (!cacheService.startDownload(uriString, false, true, Podcast6931.buildPendingPlayIntent(this, playlist, trackIndex, currentItem.title, RequestCodeGenerator.next()))) {
        	Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starting the service keeps it alive beyond this screen, and binding gives direct access to
     * it. audioBindRequested is set before binding so onStop unbinds even if the connection never
     * completes. When already bound, the seek bar is refreshed immediately instead.
     */
    private void launchService(Intent intent) {
        startService(intent);

        if (!audioBound) {
	    	audioBindRequested = true;
	        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
        	updateSeekBar();
        }
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
    		if (playlist != null && audioService != null) {
    			boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    			int playlistIndex = playlist.getCurrentIndex();
    			gotoTrackItem.setVisible(isPlayingPlaylist && playlistIndex != -1 && playlistIndex != trackIndex);
    		} else {
    			gotoTrackItem.setVisible(false);
    		}
        }

        // Without downloads enabled, a bound cache service or a playlist, none of the three cache
        // entries can be acted on, so all are hidden.
        if (!downloadsEnabled || cacheService == null || playlist == null) {
            if (downloadItem != null) {
            	downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
            	cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
            	deleteItem.setVisible(false);
            }
        } else {
            String file = getCurrentFile();

            AudioItem currentItem = playlist.getItem(trackIndex);

            boolean addCacheItems = false;
            if (currentItem != null) {
                if (currentItem.isRemote()) {
                	if (!cacheService.isInCache(file)) {
            			addCacheItems = true;
                	}
                }
            }

	        if (downloadItem != null) {
	        	downloadItem.setVisible(addCacheItems && canDownload(file));
	        }

	        if (cancelDownloadItem != null) {
	        	cancelDownloadItem.setVisible(addCacheItems && isQueuedOrDownloading(file));
	        }
	
	        if (deleteItem != null) {
	        	deleteItem.setVisible(cacheService.isInCache(getCurrentFile()));
	        }
        }

		return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final LinearLayout adFrameLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBannerAd(this, adFrameLayout);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;

        switch (item.getItemId()) {
            case R.id.share:
            	String shareText = "";
                String shareTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        String name = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String date = currentItem.publishDate;
                        boolean artistAvailable = artist != null && artist.length() > 0;
                        boolean albumAvailable = album != null && album.length() > 0;
                        boolean dateAvailable = date != null && date.length() > 0;
                        // The date is formatted as an abbreviated absolute date, and a date that
                        // fails to parse adds nothing to the parentheses.
                        if (artistAvailable || albumAvailable || dateAvailable) {
                        	String artistIntro = name + " (";
                            if (artistAvailable) {
                            	artistIntro += artist;
                                if (albumAvailable) {
                                	artistIntro += ", " + album;
                                }

                                if (dateAvailable) {
                                    Date parsed = DateParser.parse(date);
                                    if (parsed != null) {
                                    	artistIntro += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }

                            } else if (albumAvailable) {
                            	artistIntro += album;
                                if (dateAvailable) {
                                    Date parsed = DateParser.parse(date);
                                    if (parsed != null) {
                                    	artistIntro += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (dateAvailable) {
                                Date parsed = DateParser.parse(date);
                                if (parsed != null) {
                                	artistIntro += DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            artistIntro += ")";
                            name = artistIntro;
                        }

                        shareText = name + " " + currentItem.uri;
                    }

                    shareTitle = shareText;
                }

                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
                startActivity(i);
                break;

            // Jumps to the track the playlist currently points at. A playlist with no current
            // index, or no playlist at all, gives a toast instead.
            case R.id.goto_current_track:
            	int messageId;
            	if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                    	loadTrack(currentIndex);
                    	return true;
                    }
                    messageId = R.string.no_current_track;
            	} else {
	        		messageId = R.string.error_no_playlist;
		    	}

                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                break;

            case R.id.preferences:
                i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                break;

            case R.id.download:
            	if (cacheService != null) {
    				cacheService.downloadFile(getCurrentFile(), false);
            	} else {
    				Intent downloadIntent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    				downloadIntent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", getCurrentFile());
    				downloadIntent.putExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY", false);
    		        startService(downloadIntent);
            	}
            	break;

            case R.id.delete:
            	if (cacheService != null) {
            		cacheService.deleteCachedFile(getCurrentFile());
            	} else {
            		Intent deleteIntent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            		deleteIntent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", getCurrentFile());
    		        startService(deleteIntent);
            	}
            	break;

            case R.id.cancel_download:
            	if (cacheService != null) {
            		cacheService.cancelDownload(getCurrentFile());
            	}
            	break;

            // Same rewind steps as the context menu entry: the service seeks to 0, the saved
            // progress is cleared, and the bar is reset only if this track is the service's
            // current one.
            case R.id.rewind:
            	if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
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
            	break;

            case R.id.stop:
            	if (isPlayingPlaylist()) {
	                Intent stopIntent = new Intent("com.mivorio.dev137436.app252888.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	                startService(stopIntent);
	            }
            	
            	break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the key onCreate reads, so a recreated screen reopens the same episode.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Looks only at the playlist's own current index, not at what the audio service is doing.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True when the service holds this playlist at this track index, whether it is playing, paused
	 * or stopped; callers check the playback state separately.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null
		    && playlist != null
		    && playlist.isSamePlaylist(audioService.getPlaylist())
			&& audioService.currentTrackIndex == trackIndex;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast6931_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

    /**
     * Sets the buttons, the blink and the status label from the service's state, but only for this
     * track. Any other track is treated as Stopped, so its controls show play and a reset seek
     * bar.
     */
    private void updateControls() {
        if (audioService == null) {
            return;
        }

        boolean isCurrentTrack = isCurrentTrackPlaying();
        boolean isPlaying = isCurrentTrack && audioService.isPlaying();
        updatePlayButtons(isPlaying);

        // The same mapping from playback state to status is used by AudioServiceReceiver for
        // STATE_CHANGED broadcasts, which also shows a track the service is not on as stopped.
        PlaybackState mediaStatus = isCurrentTrack ? audioService.getPlaybackState() : PlaybackState.Stopped;
        CacheStatus status;
        if (mediaStatus == PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            // While playing, the cache status wins over PLAYING when it has one, for example
            // DOWNLOADING for a file being downloaded and played.
            status = resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING);
            setStatusText(status);
        } else if (mediaStatus == PlaybackState.Paused) {
            startBlinking();
            status = CacheStatus.PAUSED;
            setStatusText(status);
        } else if (mediaStatus == PlaybackState.Stopped) {
	        resetProgress();
            stopBlinking();
	        status = resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED);
	        setStatusText(status);
        } else if (mediaStatus == PlaybackState.Preparing) {
            stopBlinking();
        	if (playlist != null) {
	            AudioItem currentItem = playlist.getItem(trackIndex);
	            if (currentItem != null && currentItem.isRemote()) {
	            	if (cacheService == null || !cacheService.isInCache(currentItem.uri)) {
		        		setStatusMessage(getString(R.string.buffering));
		            }
	            }
        	}
        }
    }

    /**
     * Clears both the bar and the time text. It looks up the seek bar itself because onStop may
     * have cleared the cached one.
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
	 * Always looks the seek bar up again, then fills it either from the live service position or
	 * from the position saved in the cache. The live position is used only when the service is
	 * prepared and on this exact track.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isPlayingThis = false;
			if (playlist != null) {
				isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (isPlayingThis) {
					if (audioService.currentTrackIndex != trackIndex) {
						isPlayingThis = false;
					}
				}
			}

			// The service's duration is known only once it is prepared, and it replaces the max
			// set in loadTrack from the item's metadata.
			if (audioService.isPrepared() && isPlayingThis) {
	            seekBar.setMax(audioService.getDuration());
	            int progress = audioService.getCurrentPosition();
	    		String timeString = "0:00";
	    		if (progress > 0) {
		    		seekBar.setProgress(progress);
		    		timeString = TimeFormatter.formatMillis(progress);
	    		} else {
	    		    seekBar.setProgress(0);
	    		}

	    		setCurrentTime(timeString);

	    		int length = audioService.getDuration();
                setTotalTime(length > 0 ? TimeFormatter.formatMillis(length) : "0:00");

				// Starts the once-a-second updates; progressUpdater then keeps re-posting itself
				// while playback continues.
				if (audioService.isPlaying()) {
		            seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
	            AudioItem currentItem = null;
				if (playlist != null) {
		            currentItem = playlist.getItem(trackIndex);
				}

		        if (cacheService != null && currentItem != null) {
		        	// A track the service is not on shows where it was left, such as 30000 ms
		        	// giving the formatted half minute; without a cache service the bar is simply
		        	// zeroed.
		        	int position = cacheService.getDownloadProgress(currentItem.uri);
		    		String timeString = "0:00";
		    		if (position > 0) {
			    		seekBar.setProgress(position);
			    		timeString = TimeFormatter.formatMillis(position);
		    		} else {
		    		    seekBar.setProgress(0);
		    		}

		    		setCurrentTime(timeString);
		        } else {
		        	seekBar.setProgress(0);
		        }
			}

			// Installed on every call, replacing any earlier listener. Only drags by the user act,
			// so setProgress calls from this class do not seek.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) { }
		
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) { }
		
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// A drag seeks the service only when it is on this track. The position is
					// always saved to the cache, so a later play starts there through
					// getSeekPosition.
					if (fromUser && audioService != null) {
						boolean isPlayingThis = false;
						if (playlist != null) {
							isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
							if (isPlayingThis) {
								if (audioService.currentTrackIndex != trackIndex) {
									isPlayingThis = false;
								}
							}
						}

						if (isPlayingThis) {
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.formatMillis(progress));
				        if (cacheService != null) {
				        	cacheService.setProgress(getCurrentFile(), progress);
				        }
					}
				}
			});

			// The play and pause buttons follow the same this-track test as the seek bar.
			updatePlayButtons(audioService.isPlaying() && isPlayingThis);
		}
	}

	/**
	 * Only acts once currentTimeText has been found, which setCurrentTime does, so the time is
	 * never left hidden by a half-finished blink.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeText != null) {
	        blinkTimer.stop();
	        currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Caches the time view on first use, so later calls and the blink runnable reuse the same
	 * view.
	 */
	private void setCurrentTime(String timeString) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText(timeString);
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(timeString);
		}
	}

	/**
	 * The blink runnable does nothing until currentTimeText has been looked up.
	 */
	private void startBlinking() {
	    if (blinkTimer != null) {
	        blinkTimer.start();
	    }
	}

	/**
	 * Shows exactly one of play or pause. The surrounding layout forwards taps to whichever action
	 * is currently offered.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }

		if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }

		if (buttonsLayout == null) {
        	buttonsLayout = findViewById(R.id.buttons);
        }

        if (buttonsLayout != null) {
			buttonsLayout.setOnClickListener(isPlaying ? pauseListener : playListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
			startPlayback(playerMode);
			// Records the analytics title after the play request; the value is not used.
			getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
			pausePlayback();
        }
    }

    /**
     * Context menu ids. They must differ from each other because addMenuItem skips an id already
     * present, and onContextItemSelected dispatches on them.
     */
    private static final class AudioContextMenu {
        static final int DOWNLOAD_AND_PLAY = 11;
        static final int DOWNLOAD = 12;
        static final int CANCEL_DOWNLOAD = 13;
        static final int STREAM = 14;
        static final int PLAY = 15;
        static final int PAUSE = 16;
        static final int STOP = 17;
        static final int REWIND = 18;
        static final int DELETE = 19;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist comes from the shared playlist manager, which holds the list the episode
        // was opened from.
        if (playlist == null) {
        	playlist = Podcast6931_PlaylistManager.getLoadedPlaylist();
        }

        if (playlist != null) {
        	// A restored index wins over the intent's TRACK_INDEX; the intent is used only when no
        	// track was restored.
        	if (trackIndex != -1) {
        		loadTrack(trackIndex);
        	} else {
		        Intent intent = getIntent();
		        if (intent != null) {
		            final int currentIndex = intent.getIntExtra("TRACK_INDEX", -1);
		            if (currentIndex != -1) {
			            loadTrack(currentIndex);
		            }
		        }
        	}
        }

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Both flags are checked, so a start that arrives before the first connection completes
        // does not bind a second time. The START action carries player type 2.
        if (!audioBound && !audioBindRequested) {
    		audioBindRequested = true;

            Intent audioIntent = new Intent("com.mivorio.dev137436.app252888.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and bound so it outlives this screen. If it is already
        // bound, only the cache files are selected again.
        if (!cacheBound && !cacheStarted) {
    		cacheStarted = true;

            Intent cacheIntent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.switchFile("audio_cache.dat");
            cacheService.ensureLoaded("Podcast6931_cache.dat");
        }

        // The receivers are null after every onStop, so each start registers a fresh set, and each
        // is registered only once per start.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252888.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app252888.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app252888.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app252888.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app252888.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
	            localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
         }

        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252888.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app252888.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev137436.app252888.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app252888.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
	            localBroadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252888.AudioCache.broadcast.DOWNLOADED");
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
            	localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Shows whatever position is known right away, before either service has connected.
        updateSeekBar();
    }

	@Override
    public void onStop() {
		super.onStop();

		AudioCacheService.requestSave(this, cacheService);

		if (audioBindRequested) {
    		unbindService(audioConnection);
    		audioBound = false;
    		audioBindRequested = false;
    		audioService = null;
		}

        if (cacheStarted) {
    		unbindService(cacheConnection);
    		cacheBound = false;
    		cacheStarted = false;
    		cacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
	}

	/**
	 * An empty or null path never matches, so when no track is loaded and getCurrentFile returns
	 * an empty string, nothing counts as current.
	 */
	private boolean isCurrentFile(String path) {
        return path != null && path.length() > 0 && path.equals(getCurrentFile());
	}

	/**
	 * Returns the URI of the item at trackIndex, or an empty string when there is no playlist or
	 * no item there.
	 */
	private String getCurrentFile() {
		String currentFile = "";

        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                currentFile = currentItem.uri;
            }
        }

		return currentFile;
	}

	/**
	 * Without a bound cache service the status text is left as it was.
	 */
	private void updateCacheStatus(String file) {
        if (cacheService != null) {
            CacheStatus cacheStatus = cacheService.getStatus(file);
            setStatusText(cacheStatus);
        }
	}

    /**
     * Returns the seek bar position in milliseconds, or 0 when there is no seek bar; the play
     * paths send it as the SEEK_TO extra.
     */
    private int getSeekPosition() {
    	if (getSeekBar() != null) {
	        return seekBar.getProgress();
    	}

        return 0;
    }

	/**
	 * Applies audio service broadcasts. State changes update the controls only for this track;
	 * every other state change resets the controls to stopped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app252888.broadcast.STATE_CHANGED".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev137436.app252888.extra.CURRENT_ITEM");
                // Only type-2 broadcasts can concern this screen; any other player type falls
                // through to the reset below.
                boolean isMediaPlayer = playerType == 2;
                    if (isMediaPlayer && playlist != null && audioItem != null) {
                        // This track counts as playing when the playlist's current index is
                        // trackIndex and the broadcast item is the playlist's current item.
                        boolean isPlayingThisTrack = playlist.getCurrentIndex() == trackIndex
                            && audioItem.isSameItem(playlist.getCurrentItem());
                        if (isPlayingThisTrack) {
                            // valueOf throws if the STATE extra is missing or is not a
                            // PlaybackState constant name.
                            PlaybackState status = PlaybackState.valueOf(statusText);
                            updatePlayButtons(status == PlaybackState.Playing);
                            CacheStatus streamStatus = CacheStatus.NONE;
                            if (status == PlaybackState.Playing) {
                                updateSeekBar();
                                stopBlinking();
                                streamStatus = resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING);
                                setStatusText(streamStatus);
                                updateGotoTrackItem();
                            } else if (status == PlaybackState.Paused) {
                                startBlinking();
                                setStatusText(CacheStatus.PAUSED);
                            } else if (status == PlaybackState.Stopped) {
                                resetProgress();
                                stopBlinking();
                                streamStatus = resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED);
                                setStatusText(streamStatus);
                            } else if (status == PlaybackState.Preparing) {
                                stopBlinking();
                                if (playlist != null) {
                                    AudioItem currentItem = playlist.getItem(trackIndex);
                                    if (currentItem != null && currentItem.isRemote()) {
                                        if (cacheService == null || !cacheService.isInCache(currentItem.uri)) {
                                            setStatusMessage(getString(R.string.buffering));
                                        }
                                    }
                                }
                            }
                            // Returning here keeps the reset below from undoing what was just
                            // shown for this track.
                            return;
                        }
                    }

                    resetProgress();
        	        updatePlayButtons(false);
                    stopBlinking();
            } else if ("com.mivorio.dev137436.app252888.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FILE");
                // Position updates are applied only for the file on screen and are also saved, so
                // the cache keeps the latest position.
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app252888.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(file, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev137436.app252888.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// The now-playing text is not shown on this screen
        	} else if ("com.mivorio.dev137436.app252888.broadcast.TRACK_CHANGED".equals(action)) {
            	// Follows the service when it moves to another track, so the screen shows what is
            	// now playing.
            	int index = intent.getIntExtra("com.mivorio.dev137436.app252888.extra.TRACK_INDEX", -1);
            	if (index != trackIndex) {
            		loadTrack(index);
            	}
        	} else if ("com.mivorio.dev137436.app252888.broadcast.ERROR".equals(action)) {
        		// The error label is shown only while the audio service is bound.
        		if (audioService != null) {
        			setStatusText(CacheStatus.ERROR);
	        	}
        	}
        }
    }

    /**
     * Download progress, cancel and error broadcasts, each applied only when its URI is the
     * current file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app252888.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    long progress = intent.getLongExtra("com.mivorio.dev137436.app252888.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev137436.app252888.extra.TOTAL_BYTES", 0);

                    // With a known total, shows "x of y" and a download bar scaled by
                    // toProgressValue. The bar hides once progress reaches the total. When the
                    // total is 0 or unknown, only the downloaded bytes are shown.
                    if (total > 0) {
                        setStatusMessage(TimeFormatter.formatProgressOfTotal(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                		int iProgress = TimeFormatter.toProgressValue(progress);
                		int iTotal = TimeFormatter.toProgressValue(total);

	            		if (downloadProgress == null) {
	            			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	            		}

	            		if (downloadProgress != null) {
	                		downloadProgress.setMax(iTotal);
	                		downloadProgress.setProgress(iProgress);
	                		downloadProgress.setVisibility(iProgress < iTotal ? View.VISIBLE : View.GONE);
	            		}
                    } else {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev137436.app252888.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    setStatusText(CacheStatus.CANCELLED);
                    hideDownloadProgress();
        	        updateMenuItems();
                }
            } else if ("com.mivorio.dev137436.app252888.FileDownloader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String error = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.ERROR_MESSAGE");
        			if (error != null && error.length() > 0) {
        				setStatusMessage(context.getString(R.string.error_message, error));
        			} else {
        				setStatusText(CacheStatus.ERROR);
        			}

        			hideDownloadProgress();
        	        updateMenuItems();
                }
            }
        }
    }

    /**
     * Cache service broadcasts. Every action except LOADED is applied only when its URI is the
     * current file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FILENAME");
                // LOADED counts only for the two cache files selected in onStart and in the cache
                // connection.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast6931_cache.dat"))) {
        	        updateMenuItems();
                }
            } else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
        	        updateMenuItems();
                }
            } else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app252888.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    hideDownloadProgress();
        	        updateMenuItems();
                	// DOWNLOADED and ALREADY_IN_CACHE both mean a local copy now exists, so the
                	// download bar goes, the Delete entry can appear and the status becomes
                	// DOWNLOADED.
                	setStatusText(CacheStatus.DOWNLOADED);
                	if (file != null && cacheService != null && playlist != null) {
            			// The service position is kept with the DOWNLOADED status. It is -1 when no
            			// audio service is bound or it is on another file, in which case only the
            			// status is written.
            			int currentPosition = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) ? audioService.getCurrentPosition() : -1;
            			if (currentPosition != -1) {
                            cacheService.setProgressAndStatus(file, currentPosition, CacheStatus.DOWNLOADED);
            			} else {
                    		cacheService.setStatus(file, CacheStatus.DOWNLOADED);
            			}
                    }
                }
            } else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.DELETED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
        		    // Shows the deleted message for 4500 ms, then puts back a status taken from
        		    // the audio service or, failing that, from the cache.
        		    setStatusMessage(context.getString(R.string.status_deleted));
        			if (handler != null) {
        				handler.postDelayed(new Runnable() {
        					@Override
        					public void run() {
    				        	if (audioService != null) {
    				        		if (audioService.isPlaying()) {
    				        			setStatusText(CacheStatus.PLAYING);
    				        		} else if (audioService.isPaused()) {
    				        			setStatusText(CacheStatus.PAUSED);
    				        		} else if (cacheService != null) {
    				        		    setStatusText(cacheService.getStatus(getCurrentFile()));
    				        		}
    				        	} else if (cacheService != null) {
    			        		    setStatusText(cacheService.getStatus(getCurrentFile()));
    				        	}

            			        updateMenuItems();
        					}

        				}, 4500L);
        			}

        			Toast.makeText(Podcast6931_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                	setStatusText(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String error = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.ERROR_MESSAGE");
        			if (error != null && error.length() > 0) {
        				setStatusMessage(context.getString(R.string.error_message, error));
        			} else {
        				setStatusText(CacheStatus.ERROR);
        			}

	    		    updateMenuItems();
                }
            } else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String statusText = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.STATUS");
                    if (statusText != null) {
                        // valueOf throws if the STATUS extra is not a CacheStatus constant name.
                        CacheStatus status = CacheStatus.valueOf(statusText);
                        setStatusText(status);
            			updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * STOPPED and READY blank the label; every other status shows its own label text.
     */
    private void setStatusText(final CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
	        if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
	        	statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

    /**
     * Writes free text such as buffering, download progress or an error message into the same view
     * that setStatusText uses.
     */
    private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Applies cache state to the three cache menu items. The menu is invalidated only when some
	 * visibility actually changes, so frequent progress broadcasts do not redraw it every time.
	 */
	private void updateMenuItems() {
    	if (cacheService == null || playlist == null) {
	        boolean needsInvalidate = false;

			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needsInvalidate = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needsInvalidate = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needsInvalidate = true;
			}

			if (needsInvalidate) {
				supportInvalidateOptionsMenu();
			}
	
			return;
    	}

    	String file = getCurrentFile();
		boolean needsInvalidate = false;

        boolean addCacheItems = false;
        AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem != null) {
            if (currentItem.isRemote()) {
            	if (!cacheService.isInCache(file)) {
        			addCacheItems = true;
            	}
            }
        }


		if (downloadItem != null) {
			boolean isVisible = downloadItem.isVisible();
			// Download stays visible only for a remote, uncached file whose status still allows a
			// download.
			boolean shouldBeVisible = addCacheItems && canDownload(file);
			if (isVisible != shouldBeVisible) {
				needsInvalidate = true;
			    downloadItem.setVisible(shouldBeVisible);
			}
		}

		if (cancelDownloadItem != null) {
			boolean isVisible = cancelDownloadItem.isVisible();
			// Cancel download here is tied to the DOWNLOADING status alone.
			boolean shouldBeVisible = addCacheItems && isDownloading(file);
			if (isVisible != shouldBeVisible) {
				needsInvalidate = true;
			    cancelDownloadItem.setVisible(shouldBeVisible);
			}
		}

		if (deleteItem != null) {
			boolean isVisible = deleteItem.isVisible();
			boolean shouldBeVisible = cacheService.isInCache(getCurrentFile());
			if (isVisible != shouldBeVisible) {
				needsInvalidate = true;
			    deleteItem.setVisible(shouldBeVisible);
			}
		}

		if (needsInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Visible when the service holds this playlist and the playlist's current index differs from
	 * the track shown. The menu is invalidated only on a change.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
	    	boolean isGotoTrackVisible = gotoTrackItem.isVisible();
	    	
	    	boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlayingPlaylist() && !isCurrentTrack();
	    	if (isGotoTrackVisible != shouldBeVisible) {
				gotoTrackItem.setVisible(shouldBeVisible);
		        supportInvalidateOptionsMenu();
	    	}
		}
	}

	/**
	 * Only a positive saved position moves the bar; 0 or less leaves the bar as it was.
	 */
	private void restoreDownloadProgress(String file) {
        if (cacheService != null) {
        	int position = cacheService.getDownloadProgress(file);
    		if (position > 0) {
    			if (getSeekBar() != null) {
		            seekBar.setProgress(position);
        			setCurrentTime(TimeFormatter.formatMillis(position));
    			}
    		}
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
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist newPlaylist = Podcast6931_PlaylistManager.getLoadedPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int currentIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (currentIndex != -1) {
				loadTrack(currentIndex);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Despite the local variable's name, only the DOWNLOADING status counts; QUEUED does not.
	 */
	private boolean isDownloading(String file) {
    	if (cacheService == null) {
    		return false;
    	}

    	CacheStatus status = cacheService.getStatus(file);
		boolean isQueued = status == CacheStatus.DOWNLOADING;

		return isQueued;
	}

	/**
	 * False without a cache service. Otherwise it is false for QUEUED, DOWNLOADING, DOWNLOADED and
	 * PLAYING, and true for statuses such as NONE or CANCELLED.
	 */
	private boolean canDownload(String file) {
    	if (cacheService == null) {
    		return false;
    	}

    	CacheStatus status = cacheService.getStatus(file);
		boolean isQueuedOrDownloading = status == CacheStatus.QUEUED
				|| status == CacheStatus.DOWNLOADING
				|| status == CacheStatus.DOWNLOADED
				|| status == CacheStatus.PLAYING;

		return !isQueuedOrDownloading;
	}

	/**
	 * True for QUEUED or DOWNLOADING, which is when cancelling a download applies.
	 */
	private boolean isQueuedOrDownloading(String file) {
    	if (cacheService == null) {
    		return false;
    	}

    	CacheStatus status = cacheService.getStatus(file);
		boolean isQueuedOrDownloading = status == CacheStatus.QUEUED
				|| status == CacheStatus.DOWNLOADING;

		return isQueuedOrDownloading;
	}

	/**
	 * NONE stands for an unknown status when no cache service is bound.
	 */
	private CacheStatus getCacheStatus(String file) {
        return cacheService != null ? cacheService.getStatus(file) : CacheStatus.NONE;
	}
}
