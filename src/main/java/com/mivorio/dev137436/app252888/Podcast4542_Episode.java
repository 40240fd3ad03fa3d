/*
 * Shows one episode of a podcast playlist and controls its playback and download through two bound
 * services: AudioService plays audio, and AudioCacheService tracks downloads, statuses and saved
 * positions. The playlist comes from Podcast4542_PlaylistManager.getLastPlaylist() or from a
 * service playlist addressed to this activity, and currentIndex picks the episode that showTrack
 * renders. onStart binds both services and registers three local broadcast receivers. onStop
 * unbinds and unregisters them and nulls the service references, so uses of those references check
 * for null. Clicks and menu choices become service calls or start intents, and the receivers turn
 * service broadcasts back into seek bar, button, status and menu updates.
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

import java.util.Date;

/**
 * Subclass of MivorioActivity whose overridden hooks below configure it as a detail screen with a
 * toolbar and analytics names.
 */
public class Podcast4542_Episode extends MivorioActivity {
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string-array resource of the
        // current configuration.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker, passing this activity and the fixed
        // argument "material".
        return Podcast4542_Episode.parentReachability.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title uses the same string resource as the toolbar title set in onCreate,
        // so both always read alike.
        return getString(R.string.Podcast4542_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Episode list for this screen. It is null until filled by onStart, onNewIntent or the audio
     * service connection, and it is replaced by the service's own copy when isSamePlaylist says
     * both describe the same list.
     */
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen; -1 means none. showTrack assigns it only after
     * the index resolves to an item, and onSaveInstanceState stores it under "Track".
     */
    private int currentIndex = -1;
    /**
     * When true, onCreateOptionsMenu keeps the share item as an always-shown toolbar action; when
     * false, the item is removed from the menu.
     */
    private boolean shareEnabled = false;
    /**
     * Last swatch colour passed to onToolbarSwatchReady, painted onto the controls strip and the
     * episode header.
     */
    private int toolbarSwatch;
    /**
     * Static flag checked before the download entries are offered in onPrepareOptionsMenu and in
     * the long-press context menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Analytics index for the podcast screen, looked up once in onCreate while it still holds -1.
     */
    int podcastId = -1;
    /**
     * Mode used by the play button and the play context entry; onStart overwrites it with the
     * user's default from PodcastPreferences. In playOrDownload, STREAM plays an uncached episode
     * from its uri and any other mode downloads it first.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * Local broadcast manager that the three receivers are registered with in onStart and removed
     * from in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here so it is ready when onStart registers the receivers, which always runs
        // after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast4542_activity_title);

        // The episode controls are inflated into a ViewStub; setInflatedId(View.NO_ID) makes the
        // inflated view keep the id from its own layout instead of taking a new one.
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            final View musicControlsView = musicControlsStub.inflate();
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached. Each click target is registered for
        // a context menu, so a long press opens the audio menu built in onCreateContextMenu.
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
        // The buttons area gets a context menu here; its click listener is chosen later by
        // updatePlayButtons, switching between play and pause.
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // The index is looked up by the class name of Podcast4542, not of this episode activity.
        if (podcastId == -1) {
            podcastId = AnalyticsHelper.getActivityIndex(this, Podcast4542.class.getName());
        }
        // Restores the index saved by onSaveInstanceState; the track is rendered here only if a
        // playlist is already held, otherwise onStart renders it.
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("Track");
            if (playlist != null && currentIndex != -1) {
                showTrack(currentIndex);
            }
        }
        // Runs only when a playlist is held and no index was restored. The intent's TRACK_INDEX,
        // with -1 as default, is shown against the manager's last playlist, and showTrack ignores
        // an index that has no item.
        if (playlist != null && currentIndex == -1) {
            // only restore from intent and playlist if we did not already restore them from saved state
            final Intent intent = getIntent();
            if (intent != null) {
                final int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast4542_PlaylistManager.getLastPlaylist();
                showTrack(index);
            }
        }

		// The banner ad goes into contentAdLayout; onDelayedAdLoad repeats the same load into the
		// same layout.
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBannerAd(this, adLayout);
		
        // hardware volume buttons adjust the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 makes applyThemeColor read the text colour from the toolbar theme instead of
        // using a given value.
        applyThemeColor(-1);
    }

    /**
     * Tint for the play and pause icons and for the time, status, track and date texts; it keeps
     * this initial value if the toolbar theme attribute is missing on the first call.
     */
    private int themeColor = 0xDFFFFFFF;

    // -1 takes the color from the toolbar theme
    private void applyThemeColor(int color) {
        // With -1 the colour is the text colour of a context themed with the toolbar_theme
        // attribute; if that attribute resolves to 0, the previous themeColor is reused. Any other
        // value is stored as given.
        if (color == -1) {
            final int themeToPull = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeToPull != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeToPull));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        // SRC_IN keeps each icon's shape but replaces its pixels with themeColor. Every view is
        // looked up on each call and simply skipped when the layout lacks it.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView time_current = (TextView) findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(themeColor);
        }
        TextView status_text = (TextView) findViewById(R.id.status_text);
        if (status_text != null) {
            status_text.setTextColor(themeColor);
        }
        TextView time_total = (TextView) findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(themeColor);
        }
        TextView track_text = (TextView) findViewById(R.id.track_text);
        if (track_text != null) {
            track_text.setTextColor(themeColor);
        }
        TextView date_text = (TextView) findViewById(R.id.date_text);
        if (date_text != null) {
            date_text.setTextColor(themeColor);
        }
    }

    @Override
    protected void setContentView() {
        // Hook through which the base activity sets audio_episode_main as the content view that
        // every findViewById in this class searches.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * True from the moment bindService is called until onStop; together with serviceBound it keeps
     * onStart from binding a second time while a connection is pending.
     */
    private boolean serviceBinding;
    /**
     * Set once onServiceConnected obtains the service; cleared by onServiceDisconnected and
     * onStop.
     */
    private boolean serviceBound;
    /**
     * Bound playback service; null before the connection completes, after disconnection and after
     * onStop.
     */
    private AudioService audioService;

    /**
     * View references are filled lazily from findViewById; statusText and seekBar are cleared in
     * onStop, so they are looked up again after a restart.
     */
    private View buttonsView;
    private ImageButton pauseButton;
    private ImageButton playButton;

    private TextView timeCurrent;
    private TextView timeTotal;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView statusText;

    /**
     * Options menu items kept from onCreateOptionsMenu so their visibility can be changed later
     * without a Menu; each is null until the menu has been created.
     */
    private MenuItem goToCurrentItem;

    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Single listener instances, reused so updatePlayButtons can switch the buttons area between
     * them by identity.
     */
    private final PlayClickListener playClickListener = new PlayClickListener();
    private final PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Connection to AudioService; on connect it reconciles the service's playlist with this
     * screen's playlist in one of three ways: adopt the service copy, replace it with ours, or
     * leave it alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder carries a reference to the service; if that reference yields null, the
            // connection is treated as not bound and nothing else happens.
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            // Refreshes the seek bar now that position and duration can be read from the service.
            updateSeekBar();
            if (playlist != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist counts as present only if it is non-null and has at least one
                // item.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // service already has a playlist

                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // service playlist is the current one; take the service's copy
                        playlist = servicePlaylist;
                    } else {
                        // the service has a different playlist

                        if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                                servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                                servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            // not playing, so replace it with ours
                            audioService.setPlaylist(playlist);
                            // Whenever this activity hands its playlist to the service it also
                            // sets playerType to 2, the value that the unbound branch below and
                            // AudioServiceReceiver compare against to recognise playback started
                            // from this screen.
                            audioService.playerType = 2;
                        } else {
                            // we don't touch the service playlist, since it's playing something else
                        }
                    }
                } else {
                    // service has no playlist, so we set it to ours
                    audioService.setPlaylist(playlist);
                    // Same hand-over as in the branch above: our playlist goes to the service
                    // together with playerType 2.
                    audioService.playerType = 2;
                }
                // Menu visibility depends on the bound service and its playlist, so the options
                // menu is rebuilt.
                supportInvalidateOptionsMenu();
                // If the service is paused on the shown track and its item matches the playlist's
                // item, the current time starts blinking. Example: playlist current index 3, shown
                // index 3, state Paused and same item gives a blink; shown index 4 does not.
                if (audioService != null && (playlist.getCurrentIndex() == currentIndex) && audioService.state == AudioService.PlaybackState.Paused) {
                    final AudioItem playlistItem = playlist.getCurrentItem();
                    if (playlistItem != null) {
                        final AudioItem serviceItem = audioService.getCurrentItem();
                        if (playlistItem.isSameItem(serviceItem)) {
                            startBlink();
                        }
                    }
                }
            } else {
                // we don't have a playlist; so we use any that might be playing
                final Playlist servicePlaylist = audioService.getPlaylist();
                // Without a playlist of its own, the screen adopts the service's playlist only if
                // it has items, the player type is 2, and this class name equals
                // detailActivityClassName or contains detailActivityClassNameFragment; it then
                // shows the service's current track.
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        final String ourClassName = getClass().getName();
                        if (ourClassName.equals(servicePlaylist.detailActivityClassName) || ourClassName.contains(servicePlaylist.detailActivityClassNameFragment)) {
                            // it's meant for this activity
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        } else {
                            // playing some other playlist
                        }
                    } else {
                        // playing some other kind of playlist
                    }
                } else {
                    // nothing in playlist
                }
            }
        }

        public void onServiceDisconnected(final ComponentName className) {
            // Only the playback references are cleared; serviceBinding keeps its value until
            // onStop.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Bound cache service and its flags, paired like the audio service fields; cacheBinding is set
     * in onStart and cleared only in onStop.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBinding;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            // Unlike the audio connection, cacheBound is set even when the reference yields null,
            // so onStart will not rebind while it stays true.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // Selects audio_cache.dat as the active cache file and then ensures
                // Podcast4542_cache.dat is loaded; onStart repeats this pair when already bound,
                // and LOADED broadcasts for either name refresh the download menu.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.ensureLoaded("Podcast4542_cache.dat");
                if (playlist != null) {
                    // With a playlist, status text and download menu for the shown item are
                    // refreshed now that cache data can be read.
                    final AudioItem item = playlist.getItem(currentIndex);
                    if (item != null) {
                        updateStatus(item.uri);
                        // The position saved in the cache is applied only when the audio service
                        // is not on this exact playlist and track; when it is, updateSeekBar shows
                        // the live position instead. A null audioService counts as not playing it.
                        if (audioService == null || !(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentIndex)) {
                            restoreProgress(item.uri);
                        }
                    }
                    updateDownloadMenu();
                }
            }
        }

        public void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * startService keeps the service running after this activity unbinds. Binding happens only if
     * not bound yet; otherwise the seek bar is refreshed at once from the already bound service.
     */
    private void startAudioService(final Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, 1);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Visibility state flipped on each blink tick.
     */
    private boolean blinkOn;
    /**
     * Each tick toggles the current-time view, making it blink while paused; the tick does nothing
     * before timeCurrent has been looked up.
     */
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Main-thread handler used to delay restoring the status after a deletion broadcast.
     */
    private final Handler handler = new Handler();

    /**
     * Looks the view up once and then reuses it; does nothing if the layout lacks the view.
     * setCurrentTime below works the same way.
     */
    private void setTotalTime(final String time) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(time);
        }
    }

    private void setCurrentTime(final String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    /**
     * Called for the paused state, both from the service connection and from the state broadcasts.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Also forces the time visible, so it never stays hidden after the blink stops mid-cycle; does
     * nothing while timeCurrent has not yet been looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-reads the seek bar and, when the bound service has prepared the shown track, shows its
     * live position and duration; otherwise it shows the position saved in the cache. It also
     * installs the drag listener and sets the play and pause buttons. Without a bound service or a
     * seek bar it does nothing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            final boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == currentIndex;
            // Live values are used only when the service is prepared and holds the same playlist
            // at the same index as the screen.
            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of zero or less shows as 0:00 with the bar at 0.
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                final int duration = audioService.getDuration();
                setTotalTime((duration > 0) ? TimeFormatter.formatMillis(duration) : "0:00");
                // While playing, progressUpdater is scheduled one second later and then re-posts
                // itself each second.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Fallback to the cache's saved position for the item's uri, read through
                // getDownloadProgress; with no item or no cache the bar just goes to 0.
                final AudioItem item = playlist != null ? playlist.getItem(currentIndex) : null;
                if (audioCacheService != null && item != null) {
                    int cachedCurrentPosition = audioCacheService.getDownloadProgress(item.uri);
                    if (cachedCurrentPosition > 0) {
                        seekBar.setProgress(cachedCurrentPosition);
                        setCurrentTime(TimeFormatter.formatMillis(cachedCurrentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A new listener is installed on every call, replacing the previous one; only
            // onProgressChanged does anything.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    // Only user drags act. The service seeks only when it is on the shown track,
                    // but the time label and the cache's saved position change for any shown
                    // track, so a later play starts from the dragged position.
                    if (fromUser && audioService != null) {
                        boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && audioService.currentTrackIndex == currentIndex) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }
            });
            // The pause button appears only when the service is playing the shown track; otherwise
            // the play button is shown.
            updatePlayButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * One-second polling loop: it moves the bar while the service is on the shown track and stops
     * re-posting once the service is no longer playing, so a paused service gets one final update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // A null seekBar, as after onStop, ends the loop without re-posting.
            if (seekBar != null) {
                if (audioService != null) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        final boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == currentIndex;
                        if (isCurrentTrack) {
                            final int currentPosition = audioService.getCurrentPosition();
                            if (currentPosition > 0) {
                                seekBar.setProgress(currentPosition);
                                setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                            } else {
                                seekBar.setProgress(0);
                                setCurrentTime("0:00");
                            }
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflates the menu and keeps handles to the four items whose visibility later follows
        // playback and cache state.
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // When sharing is enabled the share item becomes an always-visible action with the share
        // icon.
        if (shareEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Intent intent;
        // Each handled case returns true to consume the choice; unmatched ids go to the base
        // class.
        switch (item.getItemId()) {
            case R.id.stop:
                // Stop is sent only if the service holds this playlist, so playback of a different
                // playlist is left running.
                if (isPlaybackActive()) {
                    intent = new Intent("com.mivorio.dev137436.app252888.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumps to the playlist's own current index; -1 means no current track and
                    // shows a toast instead.
                    final int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                // With the cache bound the download goes straight to it; otherwise a DOWNLOAD
                // intent carrying the uri and AUTOPLAY false starts the cache service to perform
                // it.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                // Cancelling needs the bound cache; without it the choice is still consumed with
                // no effect.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                // Delete follows the download pattern: a direct call when bound, otherwise a
                // DELETE intent carrying the uri.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                // Rewind seeks the service to 0 and clears the saved position of the playlist's
                // current item, which may differ from the shown one; the seek bar resets only when
                // the shown track is the one playing.
                if (isPlaybackActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.share:
                // The share text is the title, an optional parenthesised artist, album and date, a
                // space and the uri. Example: title T, artist A, no album, parsable date D gives
                // "T (A, D) uri". A date that fails to parse is left out.
                String shareInfo = "";
                String podcastTitle = getTitle().toString();
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(currentIndex);
                    if (currentItem != null) {
                        shareInfo = currentItem.title;
                        final String artist = currentItem.artist;
                        final String album = currentItem.album;
                        final String pubdate = currentItem.publishDate;
                        final boolean addArtist = artist != null && artist.length() > 0;
                        final boolean addAlbum = album != null && album.length() > 0;
                        final boolean addPubdate = pubdate != null && pubdate.length() > 0;
                        // The parenthesis is opened only when at least one of artist, album or
                        // date is non-empty; the first present part has no leading comma.
                        if (addArtist || addAlbum || addPubdate) {
                            shareInfo += " (";
                            if (addArtist) {
                                shareInfo += artist;
                                if (addAlbum) {
                                    shareInfo += ", " + album;
                                }
                                if (addPubdate) {
                                    final Date pubdateParsed = DateParser.parse(pubdate);
                                    if (pubdateParsed != null) {
                                        // The date is formatted as an abbreviated calendar date
                                        // without a time.
                                        shareInfo += ", " + DateUtils.formatDateTime(
                                                this, pubdateParsed.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (addAlbum) {
                                shareInfo += album;
                                if (addPubdate) {
                                    final Date pubdateParsed = DateParser.parse(pubdate);
                                    if (pubdateParsed != null) {
                                        shareInfo += ", " + DateUtils.formatDateTime(
                                                this, pubdateParsed.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (addPubdate) {
                                final Date pubdateParsed = DateParser.parse(pubdate);
                                if (pubdateParsed != null) {
                                    shareInfo += DateUtils.formatDateTime(
                                            this, pubdateParsed.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            shareInfo += ")";
                        }
                        shareInfo += " ";
                        shareInfo += currentItem.uri;
                    }
                    // With a playlist the built text replaces the activity title, even when it
                    // stayed empty because the shown index had no item.
                    podcastTitle = shareInfo;
                }
                final Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                // The text goes through the listening_to format string, and the ACTION_SEND intent
                // is started directly without a chooser.
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, podcastTitle));
                startActivity(i);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Go-to-current is visible only when the service holds this playlist and the playlist's
        // current index is a real track other than the one shown.
        if (goToCurrentItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int index = playlist.getCurrentIndex();
                if (isCurrentPlaylist) {
                    if (index != -1 && index != currentIndex) {
                        visible = true;
                    }
                }
            }
            goToCurrentItem.setVisible(visible);
        }
        // Download items are evaluated only with downloads enabled, the cache bound and a
        // playlist, otherwise all three are hidden. Download needs a downloadable uncached item
        // whose status allows it; cancel needs it queued or downloading; delete needs it cached.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            final String currentFile = getCurrentFile();
            final AudioItem item = playlist.getItem(currentIndex);
            boolean supportsDownload = item != null && item.isDownloadable() && !audioCacheService.isInCache(currentFile);
            if (downloadItem != null) {
                downloadItem.setVisible(supportsDownload && isDownloadable(currentFile));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(supportsDownload && isQueuedOrDownloading(currentFile));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isInCache(getCurrentFile()));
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

    /**
     * Renders the item at index and makes it the shown track; a null playlist or an index with no
     * item leaves the screen unchanged. After the texts it refreshes status, download progress,
     * saved position, duration, both menus and the playback state.
     */
    private void showTrack(final int index) {
        if (playlist == null) {
            return;
        }
        final AudioItem playlistItem = playlist.getItem(index);
        if (playlistItem == null) {
            return;
        }
        this.currentIndex = index;
        final String title = playlistItem.title;
        final String description = playlistItem.description;
        String dateText = "";

        // An empty or missing publishDate leaves dateText empty, which hides the date view further
        // down.
        if (playlistItem.publishDate != null) {
            if (playlistItem.publishDate.length() > 0) {
                final Date pubDate = DateParser.parse(playlistItem.publishDate);
                final Date now = new Date();
                if (pubDate != null) {
                    // relative time with minute resolution
                    dateText = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                } else {
                    // the date could not be parsed; show it as it is in the feed
                    dateText = playlistItem.publishDate;
                }
            }
        }
        TextView titleTextView = (TextView) findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(title);
        }

        // The counter is one-based: index 0 of a 12-item playlist passes 1 and 12 to the x_of_y
        // string.
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (currentIndex != -1 && playlist != null) {
            String indexString = getString(R.string.x_of_y, currentIndex + 1, playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(indexString);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackTextView != null) {
                trackTextView.setVisibility(View.GONE);
            }
        }

        // The date view is shown only when a non-empty date text was produced above.
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(dateText);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }

        TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
        if (descriptionTextView != null) {
            // A null description shows the no_description string instead.
            descriptionTextView.setText(description != null ? description : getString(R.string.no_description));
        }

        // The artist heading, divider line and text are shown or hidden together, depending on
        // whether artist holds text.
        TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        final String artist = "";
        if (artist.length() > 0) {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        // The download progress bar is hidden unless the cache reports this uri as downloading;
        // without a bound cache the status is NONE, so it is hidden.
        updateStatus(playlistItem.uri);
        if (getDownloadStatus(playlistItem.uri) != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }
        // The cached position is applied first; then a positive duration in seconds sets the total
        // label and the bar maximum in milliseconds, so 125 seconds gives a max of 125000.
        restoreProgress(playlistItem.uri);
        final int duration = playlistItem.durationSeconds;
        if (duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(duration));
            if (getSeekBar() != null) {
                seekBar.setMax(duration * 1000);
            }
        }
        // Menus and play controls are synced with the bound service right away rather than waiting
        // for a broadcast.
        updateGoToCurrentItem();
        updateDownloadMenu();
        syncWithService();
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AnalyticsHelper.getActivityName(this, podcastId)).append(")");
    }

    /**
     * Adds an entry only if its id is not already in the menu, so repeated calls never duplicate
     * it; group and order are both 0.
     */
    private static void addMenuItem(final ContextMenu menu, final int menuId, final int stringResource) {
        MenuItem item = menu.findItem(menuId);
        if (item == null) {
            menu.add(0, menuId, 0, stringResource);
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(currentIndex);
                // Branch for a downloadable item not yet cached: download-and-play (11) and
                // download (12) when allowed, cancel (13) while queued or downloading, stream
                // (14), and pause (16) and stop (17) for the track being played.
                if (item != null && item.isDownloadable() && !audioCacheService.isInCache(getCurrentFile())) {
                    if (downloadEnabled && isDownloadable(getCurrentFile())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentFile())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    final String currentFile = getCurrentFile();
                    CacheItem.CacheStatus status;
                    // status is assigned inside the first comparison, so the later comparisons
                    // test that same value; stream is offered only when the status is none of the
                    // five listed.
                    boolean supportsStream = audioCacheService != null
                            && (status = audioCacheService.getStatus(currentFile)) != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING
                            && status != CacheItem.CacheStatus.PAUSED;
                    if (supportsStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isPlayingCurrent() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // Branch for a cached or non-downloadable item. With no audio service
                    // isPlayingCurrent is false, so the condition is true before audioService is
                    // read and play (15) is added.
                    if (audioService == null) {
                        // no audio service; show play
                        if (!isPlayingCurrent() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    } else {
                        // With a service, play (15) appears unless the shown track is playing;
                        // pause (16) while it plays; stop (17) while it plays or is paused.
                        if (!isPlayingCurrent() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isPlayingCurrent() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                }
                // Rewind (18) needs a seek position above zero; delete (19) needs the file in the
                // cache.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                if (audioCacheService.isInCache(getCurrentFile())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        Intent intent;
        // Ids match the entries added in onCreateContextMenu.
        switch (item.getItemId()) {
            case 11:
                // Download-and-play builds a PendingIntent from Podcast4542.pendingPlayIntent for
                // this playlist and index, with a request code from RequestCodeGenerator.next(),
                // and hands it to the download so playback can start when it finishes.
                if (playlist != null) {
                    final AudioItem playlistItem = playlist.getItem(currentIndex);
                    if (playlistItem != null) {
                        final int requestCode = RequestCodeGenerator.next();
                        final PendingIntent autoplayIntent = Podcast4542.pendingPlayIntent(this, playlist, currentIndex, playlistItem.title, requestCode);
                        if (audioCacheService != null) {
                            // Without the bound cache the same request travels as a DOWNLOAD
                            // intent with AUTOPLAY true and the pending intent as an extra.
                            audioCacheService.startDownload(getCurrentFile(), false, true, autoplayIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                // Same handling as the download options item.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 14:
                // Stream forces PlaybackMode.STREAM; play (15) below uses the preferred playerType
                // instead.
                playOrDownload(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15:
                playOrDownload(playerType);
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause acts only on the track the service is playing.
                if (isPlayingCurrent()) {
                    pausePlayback();
                }
                return true;
            case 17:
                // Stop goes to the service only when it holds this playlist.
                if (isPlaybackActive()) {
                    intent = new Intent("com.mivorio.dev137436.app252888.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // Same steps as the rewind options item.
                if (isPlaybackActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                // Same handling as the delete options item.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * True when the bound service holds this playlist, whatever track it is on.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Null or empty names never match, so the empty result of getCurrentFile cannot match either.
     */
    private boolean isCurrentFile(final String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    /**
     * Compares the playlist's own current index with the shown index; it does not consult the
     * service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == currentIndex;
    }

    /**
     * Strictest check: bound service, same playlist, and the service's track index equals the
     * shown index.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentIndex;
    }

    /**
     * Returns NONE when the cache is not bound.
     */
    private CacheItem.CacheStatus getDownloadStatus(final String url) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(url);
        } else {
            return CacheItem.CacheStatus.NONE;
        }
    }

    /**
     * Downloading is allowed unless the status is queued, downloading, downloaded or playing; it
     * is never allowed while the cache is unbound.
     */
    private boolean isDownloadable(final String url) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheStatus status = audioCacheService.getStatus(url);
        final boolean result = (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
        return result;
    }

    private boolean isDownloading(final String url) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheStatus status = audioCacheService.getStatus(url);
        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Drives the cancel entries in the options and context menus.
     */
    private boolean isQueuedOrDownloading(final String url) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheStatus status = audioCacheService.getStatus(url);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Returns the cached seek bar, looking it up again after onStop cleared it; callers that then
     * read the seekBar field depend on this call having filled it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * STOPPED and READY clear the status text; every other status shows the label from getLabel.
     */
    private void setStatusIcon(final CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
                    ? true
                    : false) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Uri of the shown item, or an empty string when there is no playlist or no item; the
     * receivers never treat an empty uri as a match.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(currentIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Free text in the same view the status labels use, so the next status update overwrites it.
     */
    private void setStatusMessage(final String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Shows the cache's saved position for uri; zero or less leaves the bar untouched, unlike
     * updateSeekBar, which resets it to 0.
     */
    private void restoreProgress(final String uri) {
        if (audioCacheService != null) {
            int cachedCurrentPosition = audioCacheService.getDownloadProgress(uri);
            if (cachedCurrentPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(cachedCurrentPosition);
                setCurrentTime(TimeFormatter.formatMillis(cachedCurrentPosition));
            }
        }
    }

    /**
     * Seek bar position in milliseconds, sent as SEEK_TO when playback starts; 0 when the bar is
     * absent.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Without the cache this does nothing, leaving the previous status text in place.
     */
    private void updateStatus(final String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
            setStatusIcon(status);
        }
    }

    /**
     * Puts bar and time back to zero; used when playback stops or other playback is reported.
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
     * Shown when the service holds this playlist, an index is shown, and the playlist's current
     * index differs from it; the item changes and the menu is invalidated only when visibility
     * actually flips.
     */
    private void updateGoToCurrentItem() {
        if (goToCurrentItem != null) {
            final boolean visible = goToCurrentItem.isVisible();
            final boolean shouldShow = audioService != null && (currentIndex != -1) && isPlaybackActive() && !isCurrentTrack();
            if (visible != shouldShow) {
                goToCurrentItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the download visibility rules to the kept menu items, changing only items whose
     * visibility differs and invalidating the menu at most once. Here cancel follows isDownloading
     * alone.
     */
    private void updateDownloadMenu() {
        if (audioCacheService != null && playlist != null) {
            boolean needsSupportInvalidate = false;
            final String currentFile = getCurrentFile();
            final AudioItem item = playlist.getItem(currentIndex);
            boolean supportsDownload = item != null && item.isDownloadable() && !audioCacheService.isInCache(currentFile);
            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean shouldShow = supportsDownload && isDownloadable(currentFile);
                if (wasVisible != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    needsSupportInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean shouldShow = supportsDownload && isDownloading(currentFile);
                if (wasVisible != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    needsSupportInvalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean shouldShow = item != null && item.isDownloadable() && audioCacheService.isInCache(getCurrentFile());
                if (wasVisible != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    needsSupportInvalidate = true;
                }
            }
            if (needsSupportInvalidate) {
                supportInvalidateOptionsMenu();
            }
        } else {
            // Without cache or playlist every visible download item is hidden.
            boolean mustInvalidate = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                mustInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                mustInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                mustInvalidate = true;
            }
            if (mustInvalidate) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Starts the shown item by kind: local files and live streams play at once; downloadable items
     * play from cache when cached, otherwise stream or download according to playbackMode. Items
     * with no media, and any invalid index, do nothing.
     */
    private void playOrDownload(final PlaybackMode playbackMode) {
        if (playlist != null && playlist.isValidIndex(currentIndex)) {
            // The playlist goes to the service first, with playerType 2 and cache notification on,
            // so the TRACK_INDEX in the PLAY intent refers to this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setNotifyCache(true);
            }
            AudioItem item = playlist.getItem(currentIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isLiveStream()) {
                    // The PLAY intent carries the track index, player type 2 and the current seek
                    // position, which is also written to the cache as the saved position.
                    final Intent intent = new Intent("com.mivorio.dev137436.app252888.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev137436.app252888.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 2);
                    final int seek = getSeekPosition();
                    intent.putExtra("com.mivorio.dev137436.app252888.extra.SEEK_TO", seek);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seek);
                    }
                    setStatusIcon(CacheItem.CacheStatus.PLAYING);
                    startAudioService(intent);
                } else if (item.hasNoMedia()) {
                } else if (item.isDownloadable()) {
                    // Downloadable items need the bound cache to decide between cached, stream and
                    // download.
                    if (audioCacheService != null) {
                        if (audioCacheService.isInCache(item.uri)) {
                            final Intent intent = new Intent("com.mivorio.dev137436.app252888.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev137436.app252888.extra.TRACK_INDEX", currentIndex);
                            intent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 2);
                            final int seek = getSeekPosition();
                            intent.putExtra("com.mivorio.dev137436.app252888.extra.SEEK_TO", seek);
                            audioCacheService.setProgress(item.uri, seek);
                            // A cached file shows STREAMING when the service is already streaming
                            // this same file, otherwise PLAYING. The stream branch below mirrors
                            // this using isPlayingLocalFile.
                            setStatusIcon(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                                    ? CacheItem.CacheStatus.STREAMING
                                    : CacheItem.CacheStatus.PLAYING);
                            startAudioService(intent);
                        } else {
                            // not available locally; stream or download based on preference
                            if (playbackMode == PlaybackMode.STREAM
                            ) {
                                final Intent intent = new Intent("com.mivorio.dev137436.app252888.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev137436.app252888.extra.TRACK_INDEX", currentIndex);
                                intent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 2);
                                final int seek = getSeekPosition();
                                intent.putExtra("com.mivorio.dev137436.app252888.extra.SEEK_TO", seek);
                                audioCacheService.setProgress(item.uri, seek);
                                // Shows PLAYING when the service is already on this file from a
                                // local copy, otherwise STREAMING.
                                setStatusIcon(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
                                        ? CacheItem.CacheStatus.PLAYING
                                        : CacheItem.CacheStatus.STREAMING);
                                startAudioService(intent);
                            } else {
                                // download and play when done
                                final String from = item.uri;
                                // A download needs a status that allows it, a non-empty uri and
                                // available storage. The seek position is saved before the
                                // download starts, and the download plays the episode once it ends.
                                // A false return from startDownload means the
                                // download did not start.
                                if (isDownloadable(from)) {
                                    if (from != null && from.length() > 0) {
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            audioCacheService.setProgress(item.uri, getSeekPosition());
                                            // The play PendingIntent goes to the cache with the
                                            // download, using a request code from
                                            // RequestCodeGenerator.next().
                                            if (!audioCacheService.startDownload(from, false, true, Podcast4542.pendingPlayIntent(this, playlist, currentIndex, item.title, RequestCodeGenerator.next()))) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Without the bound cache a downloadable item only shows a toast.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Marks the cache entry PAUSED and sends PAUSE only when the service is on the shown track;
     * otherwise nothing happens.
     */
    private void pausePlayback() {
        final boolean isCurrentPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        final boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == currentIndex;
        if (isCurrentTrack) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }
            startService(new Intent("com.mivorio.dev137436.app252888.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Exactly one of play and pause is visible, and the buttons area gets the matching listener:
     * pause while playing, play otherwise.
     */
    private void updatePlayButtons(final boolean playing) {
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
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * This copies the service state onto the screen without waiting for a broadcast, for tracks
     * shown while already bound. The branches match those in AudioServiceReceiver, which also shows
     * a track the service is not on as stopped.
     */
    private void syncWithService() {
        // With no bound service the screen keeps whatever it shows.
        if (audioService == null) {
            return;
        }
        final boolean isCurrent = isPlayingCurrent();
        updatePlayButtons(isCurrent && audioService.isPlaying());
        final AudioService.PlaybackState serviceState = isCurrent ? audioService.getPlaybackState() : AudioService.PlaybackState.Stopped;
        if (serviceState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlink();

            final String uri = getCurrentFile();
            final CacheItem.CacheStatus playingStatus = CacheItem.CacheStatus.PLAYING;
            // A cache status other than NONE wins over PLAYING, so for instance DOWNLOADED stays
            // shown during playback.
            CacheItem.CacheStatus status = resolveStatus(uri, playingStatus);
            setStatusIcon(status);
        } else if (serviceState == AudioService.PlaybackState.Paused) {
            startBlink();
            final CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
            setStatusIcon(status);
        } else if (serviceState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlink();
            final String uri = getCurrentFile();
            final CacheItem.CacheStatus stoppedStatus = CacheItem.CacheStatus.STOPPED;
            CacheItem.CacheStatus status = resolveStatus(uri, stoppedStatus);
            setStatusIcon(status);
        } else if (serviceState == AudioService.PlaybackState.Preparing) {
            // The buffering text is shown only for a downloadable item that is not yet in the
            // cache.
            stopBlink();
            if (playlist != null) {
                final AudioItem item = playlist.getItem(currentIndex);
                if (item != null && item.isDownloadable()) {
                    boolean shouldUpdate = true;
                    if (audioCacheService != null) {
                        if (audioCacheService.isInCache(item.uri)) {
                            shouldUpdate = false;
                        }
                    }
                    if (shouldUpdate) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Cache status for uri, or defaultStatus when the cache is unbound or reports NONE.
     */
    private CacheItem.CacheStatus resolveStatus(final String uri, final CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus status = (audioCacheService != null) ?
                audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
        if (status == CacheItem.CacheStatus.NONE) {
            status = defaultStatus;
        }
        return status;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same "Track" key.
        outState.putInt("Track", currentIndex);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Handles a re-delivered intent: takes the manager's last playlist when there is one and shows
     * TRACK_INDEX; -1 keeps the current track.
     */
    @Override
    public void onNewIntent(final Intent intent) {
        if (intent != null) {
            // setIntent makes the later getIntent call in onStart see this intent rather than the
            // first one.
            setIntent(intent);
            final Playlist intentPlaylist = Podcast4542_PlaylistManager.getLastPlaylist();
            if (intentPlaylist != null) {
                playlist = intentPlaylist;
            }
            final int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A missing playlist is fetched here so a fresh activity has one before the services are
        // bound.
        if (playlist == null) {
            playlist = Podcast4542_PlaylistManager.getLastPlaylist();
        }
        if (playlist != null) {
            int index;
            // An index already shown takes priority over the intent's index; either way the track
            // is rendered again on each start.
            if (currentIndex != -1) {
                index = currentIndex;
                showTrack(index);
            } else {
                final Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }
        // Read on every start, so a default changed in PodcastPreferences applies on return to
        // this screen.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The START intent is only bound, not started; startAudioService starts the service once
        // playback begins.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev137436.app252888.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, 1);
        }
        // The cache service is started as well as bound, so it keeps running after unbinding; if
        // already bound, its cache files are only reselected.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            final Intent intent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.ensureLoaded("Podcast4542_cache.dat");
        }

        // Receivers are created and registered only while null, and onStop unregisters and nulls
        // them, so each start registers one of each.
        if (audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app252888.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app252888.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app252888.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app252888.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app252888.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (downloadReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app252888.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev137436.app252888.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev137436.app252888.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app252888.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, intentFilter);
            }
        }

        if (audioCacheReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app252888.AudioCache.broadcast.DOWNLOADED");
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
                broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }
        // Refreshed last; does nothing until the audio service has connected.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved before unbinding, while audioCacheService still refers to the bound
        // service.
        AudioCacheService.requestSave(this, audioCacheService);
        // A pending binding counts too, so it is released along with a completed one.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        // cacheBinding is cleared as well, so the next onStart binds afresh.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // View references are cleared so they are looked up again; a null seekBar also ends the
        // progressUpdater loop.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Receivers live from onStart to onStop; null means not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Same ad load as in onCreate.
		AdHelper.loadBannerAd(this, adLayout);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        // -1 means no swatch, so the backgrounds stay as they are, but the text colour is still
        // applied; a textColor of -1 makes applyThemeColor use the toolbar theme.
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatch);
            }
            final LinearLayout layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyThemeColor(textColor);
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(final View view) {
            // Uses the preferred mode read in onStart.
            playOrDownload(playerType);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(final View view) {
            pausePlayback();
        }
    }

    /**
     * Handles AudioService broadcasts. State changes apply only when they describe this screen's
     * track; any other state change shows the screen as stopped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app252888.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app252888.extra.CURRENT_ITEM");
                // This screen's playback means player type 2, a carried item equal to the
                // playlist's current item, and that index being the shown one.
                if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == currentIndex &&
                        currentItem.isSameItem(playlist.getCurrentItem())) {
                    // valueOf needs the exact name of a PlaybackState constant.
                    final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    updatePlayButtons(playbackState == AudioService.PlaybackState.Playing);
                    // Playing also refreshes go-to-current and returns early; the other states
                    // fall through to the end.
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        final String uri = getCurrentFile();
                        final CacheItem.CacheStatus playingStatus = CacheItem.CacheStatus.PLAYING;
                        CacheItem.CacheStatus status = resolveStatus(uri, playingStatus);
                        setStatusIcon(status);
                        updateGoToCurrentItem();
                        return;
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlink();

                        final CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                        setStatusIcon(status);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();

                        final String uri = getCurrentFile();
                        final CacheItem.CacheStatus stoppedStatus = CacheItem.CacheStatus.STOPPED;
                        CacheItem.CacheStatus status = resolveStatus(uri, stoppedStatus);
                        setStatusIcon(status);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(currentIndex);
                            if (item != null && item.isDownloadable()) {
                                boolean shouldUpdate = true;
                                if (audioCacheService != null) {
                                    if (audioCacheService.isInCache(item.uri)) {
                                        shouldUpdate = false;
                                    }
                                }
                                if (shouldUpdate) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                } else {
                    // Other playback resets the bar, shows the play button and stops blinking.
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev137436.app252888.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for the shown file move the bar and save the position in the
                // cache.
                final String file = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FILE");
                if (isCurrentFile(file)) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app252888.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev137436.app252888.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev137436.app252888.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track; -1 reaches showTrack, which ignores an
                // index with no item.
                final int trackIndex = intent.getIntExtra("com.mivorio.dev137436.app252888.extra.TRACK_INDEX", -1);
                if (trackIndex != currentIndex) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev137436.app252888.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the service is bound.
                if (audioService != null) {
                    setStatusIcon(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles FileDownloader progress, cancel and error broadcasts; each one applies only when its
     * uri is the shown file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app252888.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    final long progress = intent.getLongExtra("com.mivorio.dev137436.app252888.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.mivorio.dev137436.app252888.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows progress of total and the bar uses values
                    // scaled by toProgressValue, hiding once progress reaches max; without a total
                    // only the byte count is shown.
                    if (total > 0) {
                        setStatusMessage(TimeFormatter.formatProgressOfTotal(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int percentComplete = TimeFormatter.toProgressValue(progress);
                        int max = TimeFormatter.toProgressValue(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(percentComplete);
                            downloadProgress.setVisibility(percentComplete < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev137436.app252888.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download hides the bar and refreshes the menu.
                final String from = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    setStatusIcon(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev137436.app252888.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    // A non-empty message is shown through error_message; otherwise the ERROR
                    // status label is used.
                    final String message = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusIcon(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            }
        }
    }

    /**
     * Handles AudioCacheService broadcasts, keeping the status text and download menu in step with
     * the cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FILENAME");
                if (filename != null) {
                    // Only loads of the two cache files selected by this screen refresh the menu.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast4542_cache.dat")) {
                        updateDownloadMenu();
                    }
                }
            } else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A download that started changes which download items apply.
                final String from = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app252888.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String from = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateDownloadMenu();
                    setStatusIcon(CacheItem.CacheStatus.DOWNLOADED);
                    if (audioCacheService != null && playlist != null) {
                        // -1 stands for no bound audio service, or one on another file. In that
                        // case only the status is written, and the saved position is kept.
                        final int currentPosition = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) ? audioService.getCurrentPosition() : -1;
                        if (currentPosition != -1) {
                            audioCacheService.setProgressAndStatus(from, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.DELETED".equals(action)) {
                final String from = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // The deleted message stays for 4500 ms; then the status shows playing,
                        // paused or the cache status, and the menu is refreshed.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusIcon(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusIcon(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusIcon(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        setStatusIcon(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                }
                                updateDownloadMenu();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast4542_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancel from the cache shows CANCELLED and refreshes the menu.
                final String from = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    setStatusIcon(CacheItem.CacheStatus.CANCELLED);
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.ERROR".equals(action)) {
                final String from = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    final String message = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusIcon(CacheItem.CacheStatus.ERROR);
                    }
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The status text must be a CacheStatus constant name for valueOf to accept it.
                final String file = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    final String statusString = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.STATUS");
                    if (statusString != null) {
                        final CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                        setStatusIcon(status);
                        updateDownloadMenu();
                    }
                }
            }
        }
    }
}
