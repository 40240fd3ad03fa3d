/*
 * Shows the podcast's episode list and drives playback, downloads and track info for it. onCreate
 * either builds the playlist straight from resource arrays or asks Podcast6931_PlaylistManager to
 * load or expand it; the manager's broadcasts then hand the list over through its static
 * loaded-playlist slot. onStart binds AudioService and AudioCacheService and registers four local
 * receivers, and onStop undoes all of it, so the service fields and receivers are live only
 * between the two. On each bind the playlist is reconciled with the one the service holds,
 * CacheSyncTask realigns cache entries and pending autoplay runs. Per-track actions travel as
 * context-menu group ids, and track info is fetched by background tasks behind two managed
 * dialogs.
 */
package com.mivorio.dev137436.app252888;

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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click, context-menu and adapter listener, so the PlaylistAdapter created
 * in refreshList calls straight back into onItemClick and onCreateItemContextMenu with a track
 * index.
 */
public class Podcast6931 extends MivorioActivity implements View.OnClickListener, PlaylistItemCallbacks.ItemClickListener, PlaylistItemCallbacks.ItemContextMenuListener, PlaylistAdapter.PlaylistAdapterListener, PlaylistAdapter.PlaylistAdapterCallbacks
{
    /**
     * Static and shared by every instance; when false, onCreateItemContextMenu leaves out both
     * download entries (groups 11 and 12) but still offers cancel, stream and rewind.
     */
    private static boolean allowDownloadOption = true;

	/**
	 * One helper for all instances; isParentReachable passes it this activity and the "material"
	 * key.
	 */
	private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * When true, whichever of onServiceConnected or refreshList first has both a playlist and a
     * bound service plays track 0 and clears it; onCreate starts it at false.
     */
    private boolean refreshPending;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is found; it is saved and restored across
     * recreation.
     */
    private boolean progressShown;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false. It is set only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True when the list comes through the playlist manager (load or expand) instead of being
     * built in place; it also makes onStop save the list and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Holds the last primary colour reported through onToolbarSwatchReady; a reported -1 leaves it
     * as it was.
     */
    private int toolbarColor;
    /**
     * Last text given to setStatusText, saved in onSaveInstanceState so a recreated activity puts
     * the same text back into the title view.
     */
    private String statusText;


	/**
	 * The track-info dialog's contents live in these fields rather than in the dialog, so
	 * onSaveInstanceState can store them and onPrepareDialog can refill a dialog rebuilt after
	 * rotation.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel clears it; onPrepareDialog
	 * fills the view only while it is set, and onCreate uses it to ask for a fresh playlist load.
	 */
	boolean trackInfoShowing;


	/**
	 * Each receiver field is non-null only between onStart and onStop; onStart checks for null so
	 * a receiver is never registered twice.
	 */
	private Podcast6931.AudioServiceReceiver audioServiceReceiver;
	private Podcast6931.SetRingtoneReceiver ringtoneReceiver;
	private Podcast6931.PlaylistManagerReceiver playlistReceiver;

    /**
     * Local broadcasts stay inside this process, which is where the services and playlist manager
     * post their updates.
     */
    private LocalBroadcastManager broadcastManager;

	// Used while track info is being loaded
	AudioItem pendingTrack;
	/**
	 * The metadata task currently running for the loading dialog; cancelling that dialog or
	 * destroying the activity cancels it with interruption and clears it.
	 */
	TrackInfoTask loadTask;
	/**
	 * A stream URI equal to this value makes hasNewStatus false, so no stats fetch is started for
	 * it. It is declared volatile, so any thread's write is seen by the UI thread's reads, and it
	 * is saved across recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * Starts at -1 and is filled once in onCreate from AnalyticsHelper.getActivityIndex; share
	 * messages pass it to AnalyticsHelper.getActivityName when no track text is available.
	 */
	int defaultColor = -1;
	/**
	 * Together with the index below, remembers which sound type (request code 1, 2 or 3) and which
	 * track to finish once a permission flow returns; -1 means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestIndex = -1;

    /**
     * Created lazily and reused, so each new repeat or shuffle message replaces the text of the
     * same toast.
     */
    private Toast toast = null;

	private int savedTrackIndex = -536870913;
	private int savedSeekOffset = -536870913;

	// Set once the audio service is bound; serviceStarting marks a bind that is still pending.
	private boolean serviceBound = false;

	/**
	 * Set whenever bindService is called for the audio service, and onStop unbinds only when it is
	 * set; onServiceConnected leaves it set, so it also marks an active binding.
	 */
	private boolean serviceStarting = false;

	// These are used to set what is available in the context menu
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	/**
	 * Gates the share entry, group 4, both when the context menu is built and when an item in that
	 * group is handled.
	 */
	private boolean shareAllowed = false;
	/**
	 * Decides in onCreateOptionsMenu whether the share item stays in the toolbar, always shown
	 * with its icon, or is removed.
	 */
	private boolean shareMenuVisible = false;

	/**
	 * Flipped on each blinkTimer tick so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * The activity is constructed on the main thread, so this no-argument Handler posts to the UI
	 * thread; showTrackInfo and the load fallbacks rely on that.
	 */
	private final Handler uiHandler = new Handler();


	/**
	 * Bound is set when the cache connection arrives; Started is set as soon as the bind is
	 * requested, so onStart does not bind twice and onStop knows to unbind.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarted;

	private AudioCacheService audioCache;
	private Podcast6931.AudioCacheServiceReceiver audioCacheReceiver;
	private CacheSyncTask cacheSyncTask;
	private CacheController cacheController;

	/**
	 * Non-null only while the refresh item is in the options menu; showRefreshProgress expands it
	 * as the spinner and hideRefreshProgress collapses it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Track index to play once a playlist and a bound service are both present; -1 means none, and
	 * it is reset to -1 after use.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Read once in onCreate from the default display.
	 */
	private int displayRotation = -1;

	/**
	 * Looked up in onStart and cleared in onStop; its maximum is set from the service's duration
	 * on each state change.
	 */
	private SeekBar seekBar;

	/**
	 * Found lazily the first time a position is shown, then kept.
	 */
	private TextView timeCurrentView;

	/**
	 * Found lazily in setStatusText; playTrack and onStop clear it so the next status update looks
	 * the view up again.
	 */
	private TextView titleView;

    /**
     * Refreshed in onStart from PodcastPreferences; the service intents built in this class pass
     * player type 2 as a literal instead.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;


	/**
	 * Set from the binder on connect and cleared only in onDestroy, so it can still point at the
	 * service after a disconnect.
	 */
	private AudioService audioService;


	/**
	 * Code 50 comes back through onActivityResult from the system write-settings screen; codes 1
	 * to 3 come back through onRequestPermissionsResult and also choose ringtone, notification or
	 * alarm.
	 */
	static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
	static final int REQUEST_CODE_WRITE_STORAGE_RINGTONE_PERMISSION = 1;
	static final int REQUEST_CODE_WRITE_STORAGE_NOTIFICATION_PERMISSION = 2;
	static final int REQUEST_CODE_WRITE_STORAGE_ALARM_PERMISSION = 3;

    /**
     * Managed dialog ids for showDialog and removeDialog; the loading dialog is the one after the
     * info dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_LOADING = DIALOG_TRACK_INFO + 1;


	// Service and connection to it
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Reconciles the two playlists: a non-empty service list that is the same playlist
		// replaces ours so both share one object; an empty or missing one is given ours; a
		// different non-empty one is left untouched. Then cache sync and any pending autoplay
		// follow.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceReference. audioService stays null if that
            // reference yields nothing, and the block below is then skipped.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Set before the playlist checks, so later code sees the service as bound even when
            // the binder gave no service object.
            Podcast6931.this.serviceBound = true;

			if (playlist != null && audioService != null)
			{
				// Did somebody else already start the service with a playlist?
				Playlist fromService = audioService.getPlaylist();

				// A non-empty service playlist that is a different list falls through with nothing
				// handed over, so this screen does not take over another list's playback.
				if (fromService != null && fromService.size() != 0)
				{
					// Yes. Is it the same as ours?
					if (playlist.isSamePlaylist(fromService))
					{
						// Yes. Make our copy become this one.
						playlist = fromService;

						// Same pair of settings playTrack applies before every play command.
						audioService.playerType = 2;
						audioService.setNotifyCache(true);

						// Refresh any connected adapter
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (playlistAdapter != null)
							playlistAdapter.setPlaylist(fromService);
					}
				} else
				{
					// No. Give the service our playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setNotifyCache(true);
				}

				// Sync the audio cache state with the list
				cacheSyncTask = new CacheSyncTask();
				// The field keeps only the newest task, which is the one onStop cancels; an older
				// sync still running is not cancelled here.
				if (cacheSyncTask != null)
					cacheSyncTask.execute();

				// Autoplay wins over a pending refresh, and both flags are cleared so refreshList
				// will not play again. Example: opened with AutoPlayTrack 3 and a list built in
				// onCreate, refreshList found no service yet, so track 3 starts here.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending)
				{
					// We are refreshing, play the first item
					playTrack(0);
					refreshPending = false;
				}
			}

			// Update activity action bar to match service state
			supportInvalidateOptionsMenu();
		}


		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			Podcast6931.this.serviceBound = false;
		}
	};


    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Unlike the audio connection, the service from the binder is used without a null
            // check.
            audioCache = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Podcast6931.this.audioCacheBound = true;

            // Selects the shared cache file, then makes sure this activity's own cache file is
            // loaded; onStart repeats the same pair when the cache is already bound, and a LOADED
            // broadcast for either name triggers a resync.
            audioCache.switchFile("audio_cache.dat");
            audioCache.ensureLoaded("Podcast6931_cache.dat");

            // Cache notification is switched on only when the service is playing this list.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                audioService.setNotifyCache(true);

            // Let the adapter ask the cache for download progress
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            // The adapter may not exist yet; refreshList passes the cache itself when it creates
            // or updates the adapter.
            if (playlistAdapter != null)
                playlistAdapter.setCacheController(audioCache);

            // Sync the audio cache state with the list
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute();
        }


        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            Podcast6931.this.audioCacheBound = false;
            // The adapter is detached from the cache so rows stop asking a disconnected service
            // for progress.
            cacheController = null;

            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setCacheController((CacheController) null);
        }
    };


	/**
	 * Each tick toggles the current-time text and flips blinkOn; it does nothing until
	 * timeCurrentView has been found.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});


	// Progress bar
	private Runnable progressUpdater = new Runnable()
	{
		// Shows the service's position on the seek bar and in the time label, then re-posts itself
		// every 1000 ms while playing, so it stops by itself once playback stops.
		@Override
		public final void run()
		{
			if (audioService != null && seekBar != null)
			{
                int currentPosition = audioService.getCurrentPosition();

				// A position of -1 still goes to the seek bar, but the label shows "0:00" instead
				// of a formatted time.
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);

					if (timeCurrentView == null)
					{
						timeCurrentView = (TextView) findViewById(R.id.time_current);
					}

					if (timeCurrentView != null)
						timeCurrentView.setText(TimeFormatter.formatMillis(currentPosition));
				} else
				{
					seekBar.setProgress(currentPosition);

					if (timeCurrentView == null)
					{
						timeCurrentView = (TextView) findViewById(R.id.time_current);
					}

					if (timeCurrentView != null)
						timeCurrentView.setText("0:00");
				}

				// Posting on the seek bar uses that view's message queue; when not playing nothing
				// is posted and the loop ends.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		// Must be set before any receiver is registered in onStart.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast6931_activity_title);

        // A fixed-size RecyclerView with a vertical LinearLayoutManager; saveListState and
        // restoreScrollPosition work through this layout manager.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Filled only while still -1, so the first value obtained is kept.
        if (this.defaultColor == -1)
            this.defaultColor = AnalyticsHelper.getActivityIndex(this);


		// Restore instance state if there is one
        boolean trackInfoAlreadyQueued = false;

        // Restores what onSaveInstanceState wrote, under the same keys. trackInfoAlreadyQueued
        // becomes true if the info dialog was open or a track was waiting for its info, and a
        // pending track is what makes onPrepareDialog restart the load.
        if (savedInstanceState != null)
        {
            this.trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoAlreadyQueued = this.trackInfoShowing;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null)
                trackInfoAlreadyQueued = true;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);


			// Status widget
            this.statusText = savedInstanceState.getString("StatusText");
            // Pushes the restored text into the title view right away.
            if (this.statusText != null)
                setStatusText(this.statusText);


			// Spinner action bar item
            this.progressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


		// Is the activity being created because a track should be autoplayed?
		Intent sourceIntent = getIntent();
        if (sourceIntent != null && savedInstanceState == null)
        {
            // -1 means no autoplay. The index is used when the service connects or in refreshList,
            // whichever has both a playlist and a service first. A recreated activity keeps -1, so
            // its launch track is not played again over the current playback.
            this.autoPlayTrack = sourceIntent.getIntExtra("AutoPlayTrack", -1);

            sourceIntent.getBooleanExtra("fromNotification", false);
        }


        // No refresh is pending at creation, whatever state the activity is rebuilt from.
        this.refreshPending = false;


		// While the playlist manager is busy, its broadcast delivers the playlist.
        if (!Podcast6931_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is decided from the track type and file arrays alone.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast6931_track_types, R.array.Podcast6931_track_files);
            if (this.playlistExpandable)
            {
                // An expandable list shows the refresh item, and the manager's LOADED or
                // NOT_LOADED broadcast supplies the playlist later.
                this.refreshNeeded = true;

                // Force a fresh load when track info was showing or queued
                loadPlaylistService(!this.trackInfoShowing && !trackInfoAlreadyQueued ? DateUtils.DAY_IN_MILLIS : 0L);
            } else
            {
                // Not expandable, so build the playlist right now
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id, source, modes and detail class that expandPlaylist uses, so both paths
                // describe one playlist.
                builder.id = "Podcast6931/podcast_playlist_3";
                Playlist.PlaylistBuilder filledBuilder = builder.loadFromResources(this, R.array.Podcast6931_track_files, R.array.Podcast6931_track_titles, R.array.Podcast6931_track_descriptions, R.array.Podcast6931_track_types);
                filledBuilder.source = Playlist.PlaylistSource.MANUAL;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = Playlist.RepeatMode.OFF;
                filledBuilder.detailActivityClassName = "com.mivorio.dev137436.app252888.Podcast6931_Episode";
                // Shuffle comes from getShuffleMode; with no playlist yet that means the service's
                // mode, or SEQUENTIAL before any bind.
                this.playlist = filledBuilder.build();

                // The service is normally not bound yet here, so refreshList only builds the
                // adapter and any autoplay waits for onServiceConnected.
                refreshList();
            }
        } else
        {
            // A fresh start works out expandability; a recreated activity keeps the flags restored
            // from its bundle.
            if (savedInstanceState == null)
            {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast6931_track_types, R.array.Podcast6931_track_files);
            }

            // The spinner is shown only while the manager is expanding, not while it is only
            // loading.
            if (Podcast6931_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }


        // Lets the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));


        // Find out what the rotation is.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The window manager may return no default display; the rotation then stays -1.
        if (display != null)
            this.displayRotation = display.getRotation();
    }


    /**
     * Wraps buildPlayIntent in a service PendingIntent. PendingIntents that differ only in extras
     * are matched as the same, so each caller passes a fresh request code to keep one track's
     * intent from replacing another's.
     */
    static PendingIntent buildPendingPlayIntent(Context context, Playlist playlist, int value, String title, int requestCode)
    {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, value, title), 0);
    }


    /**
     * Builds the PLAY command for AudioService: track index, player type 2, the playlist id when
     * there is a playlist, the manager's key prefix, an optional non-empty title, and a
     * PendingIntent that starts the manager's load of the saved JSON file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int value, String title)
    {
        Intent intent = new Intent("com.mivorio.dev137436.app252888.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev137436.app252888.extra.TRACK_INDEX", value);
        intent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 2);

        if (playlist != null)
            intent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYLIST_ID", playlist.id);

        intent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYLIST_MANAGER_PREFIX", Podcast6931_PlaylistManager.getKeyPrefix());

        if (title != null && !title.isEmpty())
            intent.putExtra("com.mivorio.dev137436.app252888.extra.TITLE", title);

        // And where to find the list
        Intent loadIntent = Podcast6931_PlaylistManager.createLoadIntent(context, "Podcast6931_playlist.json");
        // A fresh request code keeps this load PendingIntent from being matched to an earlier one.
        intent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, 0));

        return intent;
    }


    /**
     * Builds the share text from a track. Example: title "Ep 1", no album, artist "Ann", publish
     * date "2020-01-01" gives "Ep 1 (Ann, <formatted date>) <uri>". With no title only the URI is
     * used, and with neither the description stays empty before going into listening_to.
     */
    private String describeTrack(AudioItem track)
    {
        // Piece together the title
        String description = "";
        if (track != null)
        {
            String trackTitle = track.title;
            String uri = track.uri;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String album = track.album;
                String artist = track.artist;
                String year = track.publishDate;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Album, artist and date fill the brackets in that order, joined by ", "; the date
                // is parsed by DateParser and shown abbreviated with DateUtils.
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackTitle += " (";

                    if (hasAlbum)
                    {
                        trackTitle += album;
                        if (hasArtist)
                            trackTitle += ", " + artist;
                        if (hasYear)
                        {
                            Date date = DateParser.parse(year);
                            trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist)
                    {
                        trackTitle += artist;
                        if (hasYear)
                        {
                            Date date = DateParser.parse(year);
                            trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear)
                    {
                        Date date = DateParser.parse(year);
                        trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    trackTitle += ")";
                }

                // The title is non-empty in this branch, so the URI always follows a space.
                description = trackTitle.length() > 0 ? trackTitle + " " : trackTitle;
                description = description + track.uri;
            } else
            {
                if (uri != null && uri.length() > 0)
                    description = track.uri;
            }
        }

        // Even an empty description is placed into the listening_to string.
        return getString(R.string.listening_to, description);
    }


    /**
     * Returns "podcast_event".
     */
    private static String getEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }


	@Override
	protected boolean isParentReachable()
	{
		return navHelper.isParentReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}


	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast6931_activity_title);
	}


	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}


	/**
	 * Parent class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryColorDark) {
		// -1 means no colour was supplied, so the earlier value stays.
		if (primaryColor != -1)
			this.toolbarColor = primaryColor;
	}

	/**
	 * The audio_main layout supplies the recycler, seekbar, time_current and track_title views
	 * that later code looks up.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}


	/**
	 * Handles an action picked from a track's context menu; most cases either call a bound service
	 * directly or build a service intent that is started after the switch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id is the track index and the group id selects the action. The two must
		// stay in step with the menu.add calls in onCreateItemContextMenu.
		int trackIndex = item.getItemId();
		// An item id of -1 carries no track index and goes to the superclass.
		if (trackIndex != -1) {
			int groupId = item.getGroupId();

			// Group 6 shows the track info
			if (groupId == 6) {
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						pendingTrack = track;
						// onPrepareDialog for the loading dialog reads pendingTrack to choose and
						// start the right metadata task.
						showDialog(DIALOG_LOADING);
					}
				}
				return true;
			}

			// Cases that need a plain service command leave it here so one startService call after
			// the switch sends it.
			Intent serviceIntent = null;
			boolean logEvent = false;

			switch (groupId) {
				// Setting a sound first needs system write-settings access; without it
				// requestWriteSettings sends the user to settings, and onActivityResult resumes
				// with requestRingtonePermission using the saved code and index.
				case 1:
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(REQUEST_CODE_WRITE_STORAGE_RINGTONE_PERMISSION, trackIndex);
						} else
                        {
                            requestWriteSettings(REQUEST_CODE_WRITE_STORAGE_RINGTONE_PERMISSION, trackIndex);
                        }
					}
					break;

				case 2:
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(REQUEST_CODE_WRITE_STORAGE_NOTIFICATION_PERMISSION, trackIndex);
						} else
                        {
                            requestWriteSettings(REQUEST_CODE_WRITE_STORAGE_NOTIFICATION_PERMISSION, trackIndex);
                        }
					}
					break;

				case 3:
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(REQUEST_CODE_WRITE_STORAGE_ALARM_PERMISSION, trackIndex);
						} else
                        {
                            requestWriteSettings(REQUEST_CODE_WRITE_STORAGE_ALARM_PERMISSION, trackIndex);
                        }
					}
					break;

				// Share sends the track's describeTrack text as plain text, with toasts when the
				// playlist or the item is missing.
				case 4:
					if (shareAllowed)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem track = playlist.getItem(trackIndex);
							if (track != null) {
								// Get message for this track
								String message = describeTrack(track);
								// Fallback text names the activity through AnalyticsHelper when
								// the track text is empty.
								if (message.length() == 0) {
									message = getString(R.string.listening_to, AnalyticsHelper.getActivityName(this, defaultColor));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;

				// Delete works even without a bound cache, by sending a DELETE intent with the
				// track's URI to the cache service.
				case 19:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null)
						{
							if (audioCache == null)
							{
								serviceIntent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.DELETE",
								        null,
								        getApplicationContext(),
								        AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", track.uri);
							} else
                            {
                                audioCache.deleteCachedFile(track.uri);
                            }
						}
					}
					break;

				// Download-and-play for a remote, non-live track: a PendingIntent that plays this
				// index is handed to the cache, directly or through a DOWNLOAD intent with
				// AUTOPLAY set, so playback starts once the file is in.
				case 11:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null && track.isRemote() && !track.type.isLiveStream())
						{
							// Play automatically once the download completes
							int requestCode = RequestCodeGenerator.next();
							PendingIntent intent = buildPendingPlayIntent(this, playlist, trackIndex, track.title, requestCode);
							// buildPendingPlayIntent can return null, in which case the
							// service-error toast is shown and no download starts.
							if (intent != null)
							{
								if (audioCache == null)
								{
									Intent downloadIntent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.DOWNLOAD",
									        null,
									        getApplicationContext(),
									        AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", track.uri);
									downloadIntent.putExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY_INTENT", intent);
									startService(downloadIntent);
								} else
                                {
                                    audioCache.startDownload(track.uri, false, true, intent);
                                }
								logEvent = true;
							} else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
						}
					}
					break;
                // Download only, with AUTOPLAY false when going through the service intent; live
                // streams and local tracks are ignored.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null && track.isRemote() && !track.type.isLiveStream())
                        {
                            if (audioCache == null)
                            {
                                serviceIntent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY", false);
                            } else
                            {
                                audioCache.downloadFile(track.uri, false);
                            }
                        }
                    }
                    break;
				// Cancelling needs a bound cache; without one the selection does nothing.
				case 13:
					if (playlist != null && audioCache != null)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null)
							audioCache.cancelDownload(track.uri);
					}
					break;
				// Pause is sent only if the service plays this list and the chosen track is its
				// current one; otherwise the selection is ignored.
				case 16:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 2;
							audioService.setNotifyCache(true);
							serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						}
					}
					break;

				case 17:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 2;
							audioService.setNotifyCache(true);
							serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						}
					}
					break;

				// Stream and play share playTrack; the cache decides whether the track is streamed
				// or played from a file.
				case 14:
				case 15:
					playTrack(trackIndex);
					logEvent = true;
					break;

				// Rewind on the current track seeks the service to 0 and stores progress 0 for its
				// URI; on any other track only the stored progress is reset, and playTrack later
				// uses getDownloadProgress as its SEEK_TO value. Either way the list is redrawn.
				case 18: {
					boolean updateView = false;

					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 2;
							audioService.setNotifyCache(true);
							audioService.seekTo(0);
							if (audioCache != null)
								audioCache.setProgress(playlist.getUri(trackIndex), 0);
							updateView = true;
						} else if (audioCache != null) {
							// Reset the saved position for this track
							audioCache.setProgress(playlist.getUri(trackIndex), 0);
							updateView = true;
						}

						if (updateView) {
							RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
							if (playlistAdapter != null)
                                playlistAdapter.notifyDataSetChanged();
						}
					}

				}
					break;
				// Unknown group ids are left to the superclass.
				default:
					return super.onContextItemSelected(item);
			}

			if (serviceIntent != null)
			{
				startService(serviceIntent);
			}

			if (logEvent)
			{
				getEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		}
		// Reached only for an item id of -1.
		return super.onContextItemSelected(item);
	}


	/**
	 * Builds the per-track menu. The group id names the action and the item id carries the track
	 * index. With no bound cache only share and track info appear; otherwise the actions depend on
	 * whether the track still has to come over the network and on the player's state.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int id)
	{
		// Invalid indexes give no menu entries at all, not even a header.
		if (playlist != null && playlist.isValidIndex(id))
		{
			AudioItem track = playlist.getItem(id);

			// Set title if possible
			if (track != null)
				menu.setHeaderTitle(track.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Make sure we have an audio cache
			if (audioCache != null)
			{
				// Can this track be downloaded?
				if (track != null && track.isRemote() && !track.isLocalFile() && !audioCache.isInCache(track.uri))
				{
					// This branch is for remote tracks that are neither local files nor already in
					// the cache.
					if (allowDownloadOption)
					{
						// Can it be downloaded?
						CacheItem.CacheStatus status = audioCache.getStatus(track.uri);
						// Download is offered unless the track is queued, downloading, downloaded
						// or playing. Example: status STREAMING gives only the plain download
						// entry, because download-and-play is also hidden while streaming.
						boolean canDownload = status != CacheItem.CacheStatus.QUEUED &&
									          status != CacheItem.CacheStatus.DOWNLOADING &&
									          status != CacheItem.CacheStatus.DOWNLOADED &&
									          status != CacheItem.CacheStatus.PLAYING;
						if (canDownload)
						{
							if (audioCache.getStatus(track.uri) != CacheItem.CacheStatus.STREAMING)
                                menu.add(11, id, Menu.NONE, R.string.audio_context_menu_download_and_play);
							menu.add(12, id, Menu.NONE, R.string.audio_context_menu_download);
						}
					}


					// Can we stop a running download?
					boolean isDownloading = audioCache.getStatus(track.uri) == CacheItem.CacheStatus.DOWNLOADING;
					// Cancel appears only while the cache reports DOWNLOADING.
					if (isDownloading)
						menu.add(13, id, Menu.NONE, R.string.audio_context_menu_cancel_download);


					// Can we stream it?
					CacheItem.CacheStatus status = audioCache.getStatus(track.uri);
					// Stream is offered unless the track is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = status != CacheItem.CacheStatus.STREAMING &&
										status != CacheItem.CacheStatus.DOWNLOADING &&
			                            status != CacheItem.CacheStatus.DOWNLOADED &&
	                                    status != CacheItem.CacheStatus.PLAYING;
					if (canStream)
						menu.add(14, id, Menu.NONE, R.string.audio_context_menu_stream);


					// Can we pause, stop, or rewind it?
					boolean playlistIsSame = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					// A track counts as current only when the service plays this same playlist and
					// the playlist's current index is this track.
					boolean currentTrack = playlistIsSame && playlist.isCurrentIndex(id);

					// Pause needs the service to be playing; stop also allows paused, and rewind
					// needs a position above 0.
					if (currentTrack && audioService.isPlaying())
						menu.add(16, id, Menu.NONE, R.string.audio_context_menu_pause);

					if (currentTrack && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, id, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0)
							menu.add(18, id, Menu.NONE, R.string.audio_context_menu_rewind);
					} else if (audioCache.getDownloadProgress(track.uri) > 0)
					{
						// A track that is not current can still be rewound when the cache holds
						// progress above 0 for it.
						menu.add(18, id, Menu.NONE, R.string.audio_context_menu_rewind);
					}

				} else
				{
					// Is the player playing the same playlist and the same track?
					boolean playlistIsSame = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					// This branch covers local files and tracks already in the cache, so play
					// replaces download and stream.
					boolean currentTrack = playlistIsSame && playlist.isCurrentIndex(id);

                    // Reads the playlist's own playbackState, which applyServiceState copies from
                    // the service, instead of asking the service as the branch above does.
                    AudioService.PlaybackState state = playlist.playbackState;

					// Play is offered unless this is the current track and it is already Playing.
					if (!currentTrack || state != AudioService.PlaybackState.Playing)
						menu.add(15, id, Menu.NONE, R.string.audio_context_menu_play);


					// Pause appears while Playing or Preparing, stop in any state but Stopped, and
					// rewind when the service position is above 0.
					if (currentTrack)
					{
						// Is it playing or preparing?
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
							menu.add(16, id, Menu.NONE, R.string.audio_context_menu_pause);
						if (state != AudioService.PlaybackState.Stopped)
							menu.add(17, id, Menu.NONE, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, id, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					} else {
						if (audioCache.getDownloadProgress(track.uri) > 0)
							menu.add(18, id, Menu.NONE, R.string.audio_context_menu_rewind);
					}


					// Delete is offered only for tracks the cache says it holds.
					if (track != null && audioCache.isInCache(track.uri))
						menu.add(19, id, Menu.NONE, R.string.audio_context_menu_delete);
				}
			}


			// Track info is added for every valid index, with or without a cache.
			if (shareAllowed)
				menu.add(4, id, Menu.NONE, R.string.audio_context_menu_share);

			// The item's tags, or a stream's listener figures: see onContextItemSelected.
			menu.add(6, id, Menu.NONE, R.string.audio_context_menu_track_info);
		}
	}


    /**
     * A tap opens the episode screen for that index; negative indexes are ignored.
     */
    @Override
    public void onItemClick(int episodeIndex)
    {
        if (episodeIndex < 0) {
            return;
        }

        // CLEAR_TOP reuses an episode screen already in the back stack instead of stacking
        // another.
        Intent intent = new Intent(this, Podcast6931_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", episodeIndex);
        // The playlist reaches the episode screen through the manager's static slot, not through
        // the intent.
        Podcast6931_PlaylistManager.setLoadedPlaylist(this.playlist);

        // The episode screen opens only after AdHelper's interstitial step has run.
        AdHelper.runAfterInterstitial(this, new StartActivityAction(this, intent));
    }


    /**
     * Asks the manager to load the saved JSON playlist; the answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast in PlaylistManagerReceiver.
     */
    private void loadPlaylistService(long maxAgeMillis)
    {
        Intent serviceIntent = new Intent("com.mivorio.dev137436.app252888.Podcast6931.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast6931_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME", "Podcast6931_playlist.json");
        // onCreate passes DateUtils.DAY_IN_MILLIS (86,400,000 ms) here, or 0 when track info was
        // showing or queued.
        serviceIntent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }


    /**
     * Receives the loaded info for a track. Clearing loadTask and pendingTrack at once means
     * onSaveInstanceState no longer stores the track, so a rotation does not start the load again.
     * The dialog work is posted to the UI thread.
     */
    void showTrackInfo(final AudioItem track, final ListenerStats stats) {
        loadTask = null;
        pendingTrack = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {

                    // The loading dialog is removed before the info dialog is built.
                    removeDialog(DIALOG_LOADING);

                    String shoutcast;

                    // The stats object is compared by reference with ListenerStats.empty(), so
                    // only real stats build the listener text.
                    if (stats != null && stats != ListenerStats.empty()) {
                        final String EOL = System.getProperty("line.separator");

                        // A song title is put under the track title after a blank line. Example:
                        // "Live" and "Tune" give "Live", an empty line, then "Tune".
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + EOL + EOL
                                    + stats.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        StringBuilder sb = new StringBuilder();

                        // Any non-zero streamStatus reads as online; listener counts, peak,
                        // maximum and bitrate follow, one per line.
                        sb.append(getString(stats.streamStatus != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)).append(EOL);
                        sb.append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)).append(EOL);
                        sb.append(getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(EOL);
                        sb.append(getString(R.string.metadata_max_listeners, stats.maxListeners)).append(EOL);
                        sb.append(getString(R.string.metadata_bitrate, stats.bitrate));
                        shoutcast = sb.toString();
                    } else {
                        trackInfoTitle = track.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections;
                    // only title, stats and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    // Keeps the dialog showing across a rotation
                    trackInfoShowing = true;
                    // Removing first makes showDialog build a new dialog and view, and
                    // onPrepareDialog then fills it from the fields.
                    removeDialog(DIALOG_TRACK_INFO);
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewStatus(track.uri);

                }
            });
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flags that the instance is being kept across a configuration change; onPause clears the
        // flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * True only while the service is bound and its playlist is the same list as this screen's.
     */
    private boolean isPlayingPlaylist()
    {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService
				.getPlaylist());
    }


    /**
     * Saves the list position and the playlist's player state to the activity preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, for example on an empty list, is stored as 0.
            int visible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visible == RecyclerView.NO_POSITION)
                visible = 0;

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before a refresh or
                    // pause goes on.
                    editor.commit();
                }
            }
        }
    }


    /**
     * Restores stored list position.
     */
    private void restoreScrollPosition() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            // Defaults to the top of the list when nothing was saved.
            int position = pref.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }


    private void showRefreshProgress() {
        // Start the progress later if the menu item isn't there yet
        progressShown = true;
        // With the menu item present the spinner starts now and the pending flag is dropped, so
        // onCreateOptionsMenu does not start it a second time.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressShown = false;
        }
    }


    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even when no menu item exists, so a later menu build does not restart the
        // spinner.
        this.progressShown = false;
    }


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Loads the same banner as onCreate into the content ad layout.
		AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;

		// Whatever this switch does not mark as handled goes to the superclass at the end.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
			{
				// Does the current track match what we've got?
				boolean matches = false;
				int currentTrack = -1;

				// The current track is offered only when the service plays this same list and the
				// list has a current index.
				if (playlist != null && audioService != null) {
					matches = playlist.isSamePlaylist(audioService.getPlaylist());
					currentTrack = playlist.getCurrentIndex();
				}

				if (matches && currentTrack != -1)
				{
					intent = new Intent(this, Podcast6931_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);
					// The episode screen reads the playlist from the manager's static slot.
					Podcast6931_PlaylistManager.setLoadedPlaylist(playlist);
				} else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					intent = null;
				}

				handled = true;
				break;
			}
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				handled = true;
				break;
			// The list position is saved before expanding, so restoreScrollPosition in refreshList
			// returns to it when the rebuilt list arrives.
			case R.id.refresh:
			{
				saveListState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
			}
			break;
			// Share prefers the service's now-playing text plus the current item's URI, and falls
			// back to describeTrack on this list's current item.
			case R.id.share:
			{
				String message = "";

				if (audioService != null && audioService.hasCurrentTrack())
				{
					String serviceTitle = audioService.getNowPlayingText();
					// The no_track text is the service's empty placeholder and is not shared.
					if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, serviceTitle);

					AudioItem track = audioService.getCurrentItem();
					if (track != null)
					{
						if (message.length() > 0)
							message += " ";
						message += track.uri;
					}
				} else if (playlist != null)
				{
					// Get selected item
					if (playlist.getCurrentIndex() != -1)
					{
						AudioItem current = playlist.getCurrentItem();
                        message = describeTrack(current);
					}
				}


				// With nothing else to say, the message names the activity instead.
				if (message.length() == 0)
					message = getString(R.string.listening_to, AnalyticsHelper.getActivityName(this, defaultColor));


				Intent newIntent = new Intent(Intent.ACTION_SEND);
				newIntent.setType("text/plain");
				newIntent.putExtra(Intent.EXTRA_TEXT, message);
				this.startActivity(newIntent);

				handled = true;
			}
		    break;
			// Repeat items pass a null message, so no toast is shown; all three need a playlist.
			case R.id.repeat_mode_all:
			    if (playlist != null)
			    {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
			    }
                break;
			case R.id.repeat_mode_off:
			    if (playlist != null)
			    {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
			    }
                break;
			case R.id.repeat_mode_single:
			    if (playlist != null)
			    {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
			    }
			    break;
			// Shuffle changes need a playlist too.
			case R.id.shuffle_mode_off:
			case R.id.shuffle_mode_on:
			    if (playlist != null)
			    {
                    // shuffle_mode_on selects SHUFFLE and shuffle_mode_off selects SEQUENTIAL.
                    setShuffleMode(item.getItemId() == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, null);
                    handled = true;
			    }
			    break;
			// Stop counts as handled even when no service is bound.
			case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
			default:
				break;
		}

		if (intent != null) {
			startActivity(intent);
			handled = true;
		}

		return handled || super.onOptionsItemSelected(item);
	}


	/**
	 * Applies player broadcasts to the screen. Every broadcast is ignored unless the service plays
	 * this list, and that same check guarantees audioService is non-null below.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist())
				return;

			if ("com.mivorio.dev137436.app252888.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev137436.app252888.extra.STATE");
				intent.getIntExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 0);
				// The seek bar's range follows the current track's duration from the service.
				if (seekBar != null)
					seekBar.setMax(audioService.getDuration());

				// Redraw everything on a state change
				RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
				// Every row is redrawn because any row's play state may have changed.
				if (playlistAdapter != null)
                    playlistAdapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev137436.app252888.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				setStatusText(intent.getStringExtra("com.mivorio.dev137436.app252888.extra.NOW_PLAYING_TEXT"));
			} else if ("com.mivorio.dev137436.app252888.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the progress bar
				if (seekBar != null) {
					// The position extra defaults to 0 and is shown both on the seek bar and as
					// formatted text.
					int value = intent.getIntExtra("com.mivorio.dev137436.app252888.extra.SEEK_POSITION", 0);
					seekBar.setProgress(value);

					// Update text too
					if (timeCurrentView == null)
						timeCurrentView = (TextView) findViewById(R.id.time_current);

					if (timeCurrentView != null)
						timeCurrentView.setText(TimeFormatter.formatMillis(value));
				}
			} else if ("com.mivorio.dev137436.app252888.broadcast.ERROR".equals(action)) {
				// Only a non-null error message replaces the status text.
				String message = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.ERROR_MESSAGE");
				if (message != null)
					setStatusText(message);
			}
		}
	}


	/**
	 * Takes the manager's results: loaded or expanded playlists replace this list, a failed load
	 * triggers expansion, and expansion errors stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev137436.app252888.Podcast6931.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Only hand the new playlist to the service if it isn't playing a different one
				boolean replaceTrackIfAlreadyPlaying = true;
				// && binds tighter than ||, so replacement is off when no service is bound or when
				// the service holds a playlist that is not this list. Example: a bound service
				// with no playlist gives true.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist()
						.isSamePlaylist(playlist))
                {
					replaceTrackIfAlreadyPlaying = false;
				}

                // Repeat is reset to OFF, and shuffle is read before the list is replaced, so the
                // user's shuffle choice survives a reload.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The new list comes from the manager's static slot; a null there leaves
				// everything as it was.
				Playlist tempPlaylist = Podcast6931_PlaylistManager.getLoadedPlaylist();

				if (tempPlaylist != null)
				{
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Must run before refreshList, so the adapter shows the service's current
					// track and state on the new list.
					applyServiceState(playlist);

					refreshList();

                    // The loaded list is saved back through the manager; the expanded case below
                    // does not do this, because the expand request already asks the manager to
                    // save.
                    savePlaylist();

					// setPlaylist is called again here only when no other list is in the service.
					if (replaceTrackIfAlreadyPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev137436.app252888.Podcast6931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing could be loaded, so expand the playlist instead
				expandPlaylist();
			} else if ("com.mivorio.dev137436.app252888.Podcast6931.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same replacement rule as the loaded case.
				boolean replaceTrackIfAlreadyPlaying = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist()
						.isSamePlaylist(playlist))
                {
					replaceTrackIfAlreadyPlaying = false;
				}

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist tempPlaylist = Podcast6931_PlaylistManager.getLoadedPlaylist();

				if (tempPlaylist != null)
				{
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyServiceState(playlist);

					refreshList();

					if (replaceTrackIfAlreadyPlaying)
                    {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// The spinner stops once expansion reports back, even if no playlist was
				// delivered.
				hideRefreshProgress();
			} else if (!"com.mivorio.dev137436.app252888.Podcast6931.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev137436.app252888.Podcast6931.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusCode = intent.getStringExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.STATUS");

				if (statusCode != null) {
					// The status extra must be a PlaylistLoadStatus constant name, since
					// Enum.valueOf throws IllegalArgumentException for any other string.
					PlaylistLoadStatus status = PlaylistLoadStatus.valueOf(statusCode);
					switch (status)
					{
						case ERROR_EXPANDING:
							// Remove the spinner
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}


	/**
	 * Keeps the service's current track and state when a new copy of its playlist arrives,
	 * then hands the playlist to the service.
	 */
	private void applyServiceState(Playlist newPlaylist)
	{
		// Nothing happens without a bound service or a new list; without a service playlist the
		// new list is simply handed over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				Playlist.ensureInitialized();
				// When the service list is not identical to this screen's list, but is the same
				// playlist, the service's current track is found in the new copy; a different
				// playlist makes the method return without touching the service.
				if (!audioServicePlaylist.isIdentical(this.playlist))
				{
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
						return;

					int index = audioServicePlaylist.getCurrentIndex();
					// The stored index is kept only if it still points at the item the service is
					// playing. Example: the service plays the item at index 4 and the new copy has
					// one more episode at the top; indexOfItem finds it at 5, and only then does
					// the URI lookup run.
					if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem audioServiceTrack = audioService.getCurrentItem();
						if (audioServiceTrack != null)
						{
							// Fall back to matching by URI
							index = newPlaylist.indexOfItem(audioServiceTrack);
							if (index == -1)
								index = newPlaylist.indexOfUri(audioServiceTrack.uri);
						} else
						{
							index = -1;
						}
					}

					// An index not found stays -1 and is rejected here, leaving the new list's
					// current index as it came.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The state is copied even when the lists are identical, which is what
				// onCreateItemContextMenu reads as playlist.playbackState.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}


	/**
	 * Applies cache service broadcasts: status changes redraw the list, loads resync, and
	 * deletions of this list's tracks and errors are told through toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Any status change redraws every row so download progress and state icons update.
			if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Redraw the list to show the download status
				RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
				if (playlistAdapter != null)
                    playlistAdapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app252888.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(fromUri);
				}
			} else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.DELETED".equals(action)) {
				// Tell the user when one of our tracks got deleted
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
				// The deletion toast appears only when the deleted URI belongs to this playlist.
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					int result = playlist.indexOfUri(fromUri);
					if (result != -1) {
						Toast.makeText(Podcast6931.this, R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FILENAME");
				if (fileName != null)
				{
					// Either the main cache or this activity's cache was loaded
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast6931_cache.dat"))
					{
						// Either cache file finishing its load starts a new sync and a redraw;
						// other file names are ignored.
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null)
							cacheSyncTask.execute();

						RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
						if (playlistAdapter != null)
							playlistAdapter.notifyDataSetChanged();
					}
				}

			} else if (!"com.mivorio.dev137436.app252888.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.mivorio.dev137436.app252888.AudioCache.broadcast.ERROR".equals(action)) {
				// Cancelled broadcasts are ignored; errors are toasted only when they carry a
				// non-empty message.
				String message = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast6931.this, message,
							Toast.LENGTH_LONG).show();
				}

			}
		}
	}


	/**
	 * Brings the audio cache entries in line with the files on storage and the player state.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Runs on an AsyncTask worker thread and returns whether any cache entry changed, so
		 * onPostExecute redraws only when needed.
		 */
		@Override
		protected final Boolean doInBackground(Void... params)
		{
		  boolean changed = false;
		  // The fields are read once: the UI thread may swap the playlist, and onStop or onDestroy
		  // null the services, while this runs.
		  final Playlist playlist = Podcast6931.this.playlist;
		  final AudioCacheService audioCache = Podcast6931.this.audioCache;
		  final AudioService audioService = Podcast6931.this.audioService;

          if (playlist != null && audioCache != null)
		  {
			  // Both checks are made once for the whole pass.
			  boolean hasExternalStorage = StorageUtils.isExternalStorageAvailable();

			  boolean processQueued = StorageUtils.isDownloadAllowed();

			  // With a bound service, play states are also reconciled; the branch without one only
			  // checks files.
			  if (audioService != null)
			  {
				  // Is our list the one currently playing?
				  boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

				  AudioItem serviceItem;
				  // When the service plays another list, an empty placeholder stands in for its
				  // current item so matching is done against it instead.
				  if (isPlaying)
                  {
					  serviceItem = audioService.getCurrentItem();
				  } else
				  {
					  serviceItem = AudioItem.empty();
				  }

				  int count = playlist.size();
				  changed = false;

				  // isCancelled is checked on every item, so onStop's cancel(true) ends the pass
				  // between items.
				  for (int i = 0; i < count && !isCancelled(); i++)
				  {
					  AudioItem listItem = playlist.getItem(i);
					  if (listItem != null)
                      {
						  String fromUri = listItem.uri;
						  boolean isMatchingTrack = listItem.isSameItem(serviceItem);

						  if (audioCache.hasItem(fromUri))
						  {
							  CacheItem cacheItem = audioCache.getCacheItem(fromUri);

							  // A retained entry whose file has gone, or whose storage is
							  // unavailable, loses its retained flag. A downloaded but unretained
							  // entry becomes retained if the file exists, otherwise its status
							  // drops to NONE.
							  if (cacheItem.retained)
							  {
								  if (!(hasExternalStorage && isCachedFilePresent(audioCache, cacheItem.fileName)))
								  {
									  // The file was removed externally
									  audioCache.setRetained(fromUri, false);
									  changed = true;
								  }
							  } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                              {
								  if (hasExternalStorage && isCachedFilePresent(audioCache, cacheItem.fileName))
								  {
									  audioCache.setRetained(fromUri, true);
								  } else
                                  {
                                      audioCache.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                  }

								  changed = true;
							  }

							  // The status is read from the cache item fetched before the retained
							  // and status updates above.
							  CacheItem.CacheStatus status = cacheItem.status;

							  // Queued remote, non-live tracks start downloading only when
							  // StorageUtils allows downloads; otherwise they stay queued.
							  if (processQueued && status == CacheItem.CacheStatus.QUEUED)
							  {
								  if (listItem.isRemote() && !listItem.type.isLiveStream())
								  {
									  audioCache.downloadFile(listItem.uri, false);
								  }
							  } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
									  && (!isPlaying || !isMatchingTrack))
							  {
								  // No longer playing, mark it as stopped
								  audioCache.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
								  changed = true;
							  }
						  }

						  // Mirror the player state for the current track
						  if (isPlaying && isMatchingTrack)
						  {
							  // The service's current track gets STREAMING, PLAYING or PAUSED to
							  // match the player, whether or not the cache already had an entry
							  // for its URI.
							  if (audioService.isPlaying())
							  {
								  if (audioService.isStreaming())
                                  {
                                      audioCache.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                  } else
                                  {
                                      audioCache.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                  }

								  changed = true;
							  } else if (audioService.isPaused())
							  {
								  audioCache.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
								  changed = true;
							  }
						  }
					  }
				  }
			  } else
              {
				  // Without a service only the file-presence rules run; play states in the cache
				  // are left alone.
				  int count = playlist.size();
				  changed = false;

				  for (int i = 0; i < count && !isCancelled(); i++)
				  {
					  AudioItem listItem = playlist.getItem(i);
					  if (listItem != null)
                      {
						  String fromUri = listItem.uri;

						  if (audioCache.hasItem(fromUri))
						  {
							  CacheItem cacheItem = audioCache.getCacheItem(fromUri);

							  if (cacheItem.retained)
							  {
								  if (!(hasExternalStorage && isCachedFilePresent(audioCache, cacheItem.fileName)))
								  {
									  // The file was removed externally
									  audioCache.setRetained(fromUri, false);
									  changed = true;
								  }
							  } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                              {
								  if (hasExternalStorage && isCachedFilePresent(audioCache, cacheItem.fileName))
								  {
									  audioCache.setRetained(fromUri, true);
								  } else
                                  {
                                      audioCache.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                  }

								  changed = true;
							  }
						  }
					  }

				  }
			  }
		  }


		  // False when the playlist or cache was missing, so nothing is redrawn.
		  return changed;
		}


		@Override
		protected final void onPostExecute(Boolean result)
		{
		  // A cancelled task, or a pass with no changes, leaves the list as it is.
		  if (!isCancelled() && result && recyclerView != null)
          {
			  RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
			  if (playlistAdapter != null)
                  playlistAdapter.notifyDataSetChanged();
		  }
		}


		@Override
		protected final void onCancelled()
		{
		}
	}


	private boolean isCachedFilePresent(AudioCacheService audioCache, String fileName)
	{
		// Null or empty file names count as missing; otherwise the path comes from the cache's
		// getFilePath and is checked on disk.
		return audioCache != null && fileName != null && fileName.length() > 0
				&& new File(audioCache.getFilePath(fileName)).exists();
	}


	/**
	 * Finishes a set-sound request once WRITE_EXTERNAL_STORAGE is granted. Without it, the system
	 * request (after an explanation dialog when the platform asks for one) leads to
	 * onRequestPermissionsResult with the same code; with it, the sound is set now.
	 */
	private void requestRingtonePermission(int requestCode, int position)
	{
		// Save what we're going to finish-off if things go OK
		permissionRequestCode = requestCode;
		permissionRequestIndex = position;

		// The code and index are stored first, so the dialog and the system request can finish the
		// job later from the fields.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission
				.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest
					.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionRequestIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// The stored code is sent, which is what
								// onRequestPermissionsResult maps back to a sound type.
								ActivityCompat.requestPermissions(Podcast6931.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								return;
							default:
								permissionRequestCode = -1;
								permissionRequestIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener()
                {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionRequestIndex = -1;
					}
				});
				return;
			}

			ActivityCompat.requestPermissions(this,
											  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
											  requestCode);
			return;
		}

		// Permission already granted
        switch (requestCode)
        {
            // Code 1 sets the ringtone, 2 the notification sound, 3 the alarm sound; any other
            // code does nothing.
            case REQUEST_CODE_WRITE_STORAGE_RINGTONE_PERMISSION:
                setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_WRITE_STORAGE_NOTIFICATION_PERMISSION:
                setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_WRITE_STORAGE_ALARM_PERMISSION:
                setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

		// The pending request is finished, so the fields go back to -1.
		permissionRequestCode = -1;
		permissionRequestIndex = -1;
	}


	private static boolean isExternalStorageMounted()
    {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}


	/**
	 * Only PHONE_TYPE_NONE, for example a device without a phone radio, reports false; a missing
	 * TelephonyManager counts as telephony present.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	/**
	 * Maps the three RingtoneManager types to their names for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int id;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(id);
	}


	/**
	 * Sends the track to SetRingtoneService as the chosen sound type. It needs mounted external
	 * storage, a playlist, a valid index and a track that is not a live stream, and each failure
	 * ends with its own toast.
	 */
	private void setRingtoneOrSound(int position, int ringtoneType)
	{
		// The ringtone is copied by SetRingtoneService, which needs external storage
		if (isExternalStorageMounted())
		{

			if (playlist == null)
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			AudioItem track = null;
			// Out-of-range positions, including the -1 left by a cleared request, give no track
			// and end in the could-not-get-item toast.
			if (playlist.isValidIndex(position))
			{
				track = playlist.getItem(position);
			}

			if (track != null)
			{
				// A live stream can't be used as a sound
				if (track.type.isLiveStream())
				{
					String message = getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeName(ringtoneType));

					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}

				// A ringtone also needs telephony; notification and alarm sounds are set on any
				// device.
				if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
					// The service gets the track, the playlist's folder and the sound type, and
					// its results come back as SetRingtoneService broadcasts.
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.mivorio.dev137436.app252888.SetRingtoneService.AUDIO_ITEM", track);
					serviceIntent.putExtra("com.mivorio.dev137436.app252888.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.mivorio.dev137436.app252888.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(serviceIntent);
				} else {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG)
							.show();
					return;
				}
			} else
			{
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG)
						.show();
			}
		} else
        {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));

			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}


	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons, so each caller tells them apart by the which argument;
		// cancel goes to the separate cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}


	/**
	 * Completes a storage permission request from the saved track index. An empty grantResults, as
	 * when the request is interrupted, or a denial sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_WRITE_STORAGE_RINGTONE_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_WRITE_STORAGE_NOTIFICATION_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_CODE_WRITE_STORAGE_ALARM_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				// Codes this class does not own are passed to the superclass.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear previous request
		permissionRequestCode = -1;
		// Cleared for every code, including ones handed to the superclass.
		permissionRequestIndex = -1;
	}


	/**
	 * Registered for RINGTONE_SET and ERROR from SetRingtoneService, but neither result changes
	 * anything here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Results of setting a ringtone need no handling here
			intent.getAction();
		}
	}


	private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            // Shuffle comes from this list first, then from the service, and defaults to
            // SEQUENTIAL when neither exists.
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }


    /**
     * Applies the repeat mode to the service and to this list, stores it under REPEAT_MODE in a
     * named preferences file, and shows the message only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }


        if (playlist != null)
            playlist.repeatMode = repeatMode;


        // Remember the choice
        SharedPreferences shared = getSharedPreferences("com.mivorio.dev137436.app252888.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (shared != null)
        {
            SharedPreferences.Editor editor = shared.edit();
            if (editor != null)
            {
                // The enum name is stored, so the reading side must turn it back with
                // Playlist.RepeatMode.valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Tell the user what to expect
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // The single toast is created on first use and then only given new text.
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }

    }


    /**
     * The list's own playlist is the one the service plays while it plays this list, so the new
     * order applies to the next track.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is set on this list only; nothing is stored in preferences and no service call
        // is made.
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        // A null message shows nothing; unlike setRepeatMode, an empty message is still shown.
        if (message != null) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            toast.setText(message);
            toast.show();
        }
    }


    private void setStatusText(String text)
    {
        this.statusText = text;
        // The view is looked up only when the cached reference was cleared.
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }


    /**
     * Puts the current playlist into the adapter, creating it on first use, restores the saved
     * scroll position, then runs pending autoplay or refresh playback once a service is bound.
     */
    private void refreshList()
    {
        if (this.recyclerView != null)
        {
            if (this.recyclerView.getAdapter() == null)
            {
                // The adapter gets the activity as its listeners, this playlist, the cache
                // (possibly still null) and the row layout.
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCache, R.layout.podcast_list_row_podcast6931));
            } else
            {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);

                    if (this.audioCache != null)
                        playlistAdapter.setCacheController(this.audioCache);
                }
            }

            // Restored on every refresh, so a refresh returns to the position saveListState
            // stored.
            restoreScrollPosition();

            if (playlist != null && audioService != null) {
                // Autoplay does not interrupt other playback: it runs only if the service is
                // stopped, or paused on a different list. Either way autoPlayTrack is cleared.
                // Example: service playing another podcast, request for track 2; nothing plays and
                // the request is dropped.
                if (autoPlayTrack >= 0) {
                    // Autoplay the track asked for by the intent
                    boolean matchesExisting = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !matchesExisting))
                        playTrack(autoPlayTrack);

                    autoPlayTrack = -1;

                } else if (refreshPending)
                {
                    // We are refreshing, play the first item
                    boolean matchesExisting = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Same rule for a pending refresh, which plays track 0.
                    if (audioService.isStopped() || (audioService.isPaused() && !matchesExisting))
                        playTrack(0);
                } else
                {
                    // With nothing pending there is nothing to clear.
                    return;
                }

                refreshPending = false;
            }
        }
    }


    /**
     * Saved state is read in onCreate, so only the superclass restore runs here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

        if (this.playlistExpandable)
        {
            // Coming back to a screen with an expandable list resets AdHelper's interstitial state
            // before the playlist checks.
            AdHelper.resetInterstitial();

            // Ask the manager what state the playlist is in
            PlaylistLoadStatus status = Podcast6931_PlaylistManager.readStatus(this);
            // An expanded but unsaved list is expanded again. A saved one is reloaded if it is at
            // most a day old.
            if (status == PlaylistLoadStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistLoadStatus.SAVED)
                loadPlaylistService(DateUtils.DAY_IN_MILLIS);
        }
    }


    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
     * The static slot is first given a playlist carrying only this list's id and settings; the
     * arrays themselves travel as resource ids.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("com.mivorio.dev137436.app252888.Podcast6931.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast6931_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast6931/podcast_playlist_3";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev137436.app252888.Podcast6931_Episode";
        Podcast6931_PlaylistManager.setLoadedPlaylist(builder.build());

        serviceIntent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast6931_track_files);
        serviceIntent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast6931_track_titles);
        serviceIntent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast6931_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast6931_track_types);
        serviceIntent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME", "Podcast6931_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not save
        // again.
        serviceIntent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The result comes back as PLAYLIST_EXPANDED or as an ERROR with status ERROR_EXPANDING,
        // and both stop the spinner.
        startService(serviceIntent);

        // Start showing the spinner
        showRefreshProgress();
    }


    /**
     * Saves the current list to the JSON file through the manager; the list goes through the
     * static slot, which must be filled before the service handles the SAVE intent.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.mivorio.dev137436.app252888.Podcast6931.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast6931_PlaylistManager.class);

        serviceIntent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME", "Podcast6931_playlist.json");
        Podcast6931_PlaylistManager.setLoadedPlaylist(this.playlist);

        startService(serviceIntent);
    }


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The system write-settings screen gives no useful result code, so access is checked again
		// with canWriteSettings.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION)
		{
			// Did we get permission?
			if (canWriteSettings())
			{
				// With access granted the saved request moves on to the storage permission step;
				// with it refused the request is dropped.
				if (permissionRequestCode != -1 && permissionRequestIndex != -1)
				{
					requestRingtonePermission(permissionRequestCode, permissionRequestIndex);
				}
			} else
			{
				permissionRequestCode = -1;
				permissionRequestIndex = -1;
			}
		}

		// The superclass still sees every result, including this one.
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Explains why access is needed, then opens this package's system write-settings page;
	 * onActivityResult picks up from there with request code 50.
	 */
	private void requestWriteSettings(int requestCode, int position)
	{
		// Save what we're going to finish-off if things go OK
		permissionRequestCode = requestCode;
		permissionRequestIndex = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						permissionRequestIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The data URI names this app's package, so the settings screen opens on
						// its own entry.
						intent.setData(Uri.parse("package:com.mivorio.dev137436.app252888"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
						return;
					default:
						permissionRequestCode = -1;
						permissionRequestIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionRequestIndex = -1;
			}
		});
	}


	private boolean canWriteSettings()
	{
		boolean canWriteSettings;

		// Below Android M (API 23), write-settings access is granted at install, so it counts as
		// available.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		} else
        {
			canWriteSettings = true;
		}

		return canWriteSettings;
	}


	/**
	 * Starts playing the given track through the audio service.
	 */
	private void playTrack(int index)
	{
        if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioItem track = null;
		// The track is looked up through the adapter, so the index must match the adapter's rows.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (playlistAdapter != null)
			track = playlistAdapter.getItem(index);

        if (track != null && audioService != null)
        {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setNotifyCache(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			// The index also goes with the command, so the service plays that track even if it
			// reads its own list differently.
			intent.putExtra("com.mivorio.dev137436.app252888.extra.TRACK_INDEX", index);

            if (audioCache != null)
            {
                // Resume from the saved position if there is one
                int seekTo = audioCache.getDownloadProgress(track.uri);
                // The cache's stored progress becomes the start position. Example: 30000 for the
                // track's URI gives SEEK_TO 30000, while a negative value sends no seek.
                if (seekTo >= 0)
                    intent.putExtra("com.mivorio.dev137436.app252888.extra.SEEK_TO", seekTo);
            }

            startService(intent);

            // The title view is looked up again on the next status update.
            titleView = null;

            // Bind to the service if there isn't already a binding
            if (!serviceBound) {
				// When not yet bound, the play intent itself is used to bind, and serviceStarting
				// makes onStop unbind it.
				serviceStarting = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}


    /**
     * Creates the two managed dialogs; their contents are filled each time in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(
                        this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        trackInfoShowing = false;
                    }
                }).create();
				break;
			case DIALOG_LOADING:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the loading dialog cancels the running task and drops the pending
				// track; without a task the dialog simply closes.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancel the loadTask
						if (loadTask != null)
						{
							loadTask.cancel(true);
							loadTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_LOADING);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;

	}


    /**
     * Fills the info dialog from the trackInfo fields, or starts the load behind the loading
     * dialog. Runs on every showDialog, including the re-show after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		View head;
		TextView textView;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				View view = this.trackInfoView;
				// A rebuilt dialog is filled only if trackInfoShowing was restored as true.
				if (this.trackInfoShowing && view != null)
				{
					textView = (TextView)view.findViewById(R.id.title_text);
					if (textView != null)
					{
						String title = this.trackInfoTitle;
						// An empty title is shown as the track_has_no_title text.
						if (title == null || title.length() <= 0)
							title = getString(R.string.track_has_no_title);

						textView.setText(title);
					}

					// Artist
					head = view.findViewById(R.id.artist_heading);
					View line = view.findViewById(R.id.artist_line);
					textView = (TextView)view.findViewById(R.id.artist_text);
					String text = this.trackInfoArtist;
					// Each section's heading, divider line and text are shown together when its
					// text is non-empty and hidden together otherwise; album, year, stats and
					// description follow the same pattern.
					if (text != null && text.length() > 0)
					{
						if (head != null)
							head.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (head != null)
							head.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// Album
					head = view.findViewById(R.id.album_heading);
					line = view.findViewById(R.id.album_line);
					textView = (TextView)view.findViewById(R.id.album_text);
					text = this.trackInfoAlbum;
					if (text != null && text.length() > 0)
					{
						if (head != null)
							head.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (head != null)
							head.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// Year
					head = view.findViewById(R.id.year_heading);
					line = view.findViewById(R.id.year_line);
					textView = (TextView)view.findViewById(R.id.year_text);
					text = this.trackInfoYear;
					if (text != null && text.length() > 0)
					{
						if (head != null)
							head.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (head != null)
							head.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}


					// Shoutcast info
					head = view.findViewById(R.id.shoutcast_heading);
					line = view.findViewById(R.id.shoutcast_line);
					textView = (TextView)view.findViewById(R.id.shoutcast_text);
					text = this.trackInfoShoutcast;
					if (text != null && text.length() > 0)
					{
						if (head != null)
							head.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (head != null)
							head.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}


					// Description
					head = view.findViewById(R.id.description_heading);
					line = view.findViewById(R.id.description_line);
					textView = (TextView)view.findViewById(R.id.description_text);
					text = this.trackInfoDescription;
					if (text != null && text.length() > 0)
					{
						if (head != null)
							head.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);

							// Restore the scroll position
							final ScrollView scrollView = (ScrollView)view.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll is applied after the new text has been laid
								// out; the saved offset would otherwise be clamped against an
								// empty view.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else
					{
						if (head != null)
							head.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}


				}
				break;


			case DIALOG_LOADING:
				// Starting the load here means a loading dialog shown again after recreation, with
				// pendingTrack restored, starts a new load.
				final AudioItem track = pendingTrack;
				if (track != null)
				{
					// A live stream, an asset, or a file?
					if (track.type.isLiveStream())
					{
						String url = track.uri;

						// A URI equal to lastBadHtml, or a null URI, skips the network fetch and
						// opens the dialog with only the title and description.
						if (hasNewStatus(url))
						{
							// The stats task reports through Podcast6931_StreamStatsListener.
							pendingTrack = track;

							StreamMetadataTask task = new StreamMetadataTask(new Podcast6931_StreamStatsListener(this, track));
							loadTask = task;

							task.execute(url);
						} else
						{
							// The fallback is posted to the UI thread instead of running inside
							// onPrepareDialog.
							uiHandler.post(new Podcast6931_FallbackTrackInfo(this, track));
						}
						break;
					}

					// Asset and file loads both report through Podcast6931_TrackInfoListener.
					pendingTrack = track;

					TrackInfoListener callback = new Podcast6931_TrackInfoListener(this, track);

					if (track.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(callback);
						loadTask = task;
						try
						{
							String fileName = track.uri;

							// Prefix the playlist's folder
							String path = playlist.folder;
							// The playlist folder, when set, is put in front of the asset name.
							// Example: folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
							if (path != null && !"".equals(path)) {
								fileName = path + "/" + fileName;
							}

							task.execute(getAssets().openFd(fileName));
						} catch (IOException e)
						{
							// If the asset cannot be opened, the pending load is dropped, the
							// loading dialog removed and the failure told. No info dialog follows.
							e.printStackTrace();

							loadTask = null;
							pendingTrack = null;

							if (uiHandler != null)
							{
								uiHandler.post(new Podcast6931_TrackInfoFailure(this));
							}
						}
						break;
					}

					// A file on disk
					FileMetadataTask task = new FileMetadataTask(callback);
					loadTask = task;
					task.execute(track.uri);
				} else
				{
					// With no pending track the loading dialog is removed, posted so it runs after
					// onPrepareDialog returns.
					if (uiHandler != null)
					{
						uiHandler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(DIALOG_LOADING);
							}
						});
					}
				}
				break;


			default:
				break;
		}
	}

	/**
	 * False for a null URI and for the URI held in lastBadHtml.
	 */
	private boolean hasNewStatus(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            int trackIndex = -1;
            boolean matchesPlaylist = false;

            if (this.playlist != null && this.audioService != null)
            {
                matchesPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                trackIndex = this.playlist.getCurrentIndex();
            }

            // Go-to-current-track is visible only while the service plays this list and it has a
            // current index.
            item.setVisible(matchesPlaylist && trackIndex != -1);
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Binds both services and registers the receivers for the visible lifetime; onStop undoes each
     * step.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Re-read on every start, so a change made in preferences applies when the user returns.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // onStop dropped the seek bar, so it is looked up again here.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

		// Both flags are checked, so a bind that is still pending is not requested again.
		if (!this.serviceBound && !this.serviceStarting)
		{
			this.serviceStarting = true;

			Intent intent = new Intent("com.mivorio.dev137436.app252888.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 2);
            // Bound without startService; BIND_AUTO_CREATE creates the service if needed.
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, with BIND_IMPORTANT, so it is not left
        // relying on this binding alone.
        if (!this.audioCacheBound && !this.audioCacheStarted)
        {
            this.audioCacheStarted = true;

            // Start and bind to AudioCacheService
            Intent intent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, this.audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (this.audioCacheBound && audioCache != null)
        {
			audioCache.switchFile("audio_cache.dat");
			audioCache.ensureLoaded("Podcast6931_cache.dat");
		}

        if (this.audioCacheReceiver == null)
        {
            IntentFilter functionFilter = new IntentFilter("com.mivorio.dev137436.app252888.AudioCache.broadcast.DOWNLOADED");
            functionFilter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.STATUS_CHANGE");
            functionFilter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.ALREADY_IN_CACHE");
            functionFilter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.DELETED");
			functionFilter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.LOADED");
			functionFilter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.CANCELLED");
            functionFilter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.ERROR");
            // Every filter also carries CATEGORY_DEFAULT.
            functionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheReceiver = new Podcast6931.AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null)
                this.broadcastManager.registerReceiver(this.audioCacheReceiver, functionFilter);
        }

        // The player filter includes TRACK_CHANGED, which AudioServiceReceiver has no branch for.
        if (this.audioServiceReceiver == null)
        {
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev137436.app252888.broadcast.STATE_CHANGED");
			statusIntentFilter.addAction("com.mivorio.dev137436.app252888.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusIntentFilter.addAction("com.mivorio.dev137436.app252888.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev137436.app252888.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev137436.app252888.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Podcast6931.AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, statusIntentFilter);
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev137436.app252888.SetRingtoneService.RINGTONE_SET");
            statusIntentFilter.addAction("com.mivorio.dev137436.app252888.SetRingtoneService.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new Podcast6931.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, statusIntentFilter);
        }

        if (this.playlistReceiver == null)
        {
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev137436.app252888.Podcast6931.PlaylistManager.broadcast.PLAYLIST_LOADED");
            statusIntentFilter.addAction("com.mivorio.dev137436.app252888.Podcast6931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusIntentFilter.addAction("com.mivorio.dev137436.app252888.Podcast6931.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusIntentFilter.addAction("com.mivorio.dev137436.app252888.Podcast6931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusIntentFilter.addAction("com.mivorio.dev137436.app252888.Podcast6931.PlaylistManager.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new Podcast6931.PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                this.broadcastManager.registerReceiver(this.playlistReceiver, statusIntentFilter);
        }
    }


	/**
	 * Handles the transport and mode buttons. Play, pause and stop go to the service; previous and
	 * next go to the service only when it plays this list, and otherwise just move this list's
	 * current index.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
            {
				if (this.audioService != null)
				{
					// Tell what playlist we should be using
					this.audioService.setPlaylist(playlist);
					// The play button gives the service this list, then sends the current index,
					// or 0 without a list.
					this.audioService.playerType = 2;

					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

					intent.putExtra("com.mivorio.dev137436.app252888.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
			} else if (id == R.id.pause)
            {
				if (this.audioService != null)
				{
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
			} else if (id == R.id.stop)
            {
				if (this.audioService != null)
				{
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
			} else if (id == R.id.prev)
			{
				// Without this list in the service, previous only moves the selection and redraws;
				// nothing starts playing.
				if (isPlayingPlaylist())
				{
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (playlist != null)
				{
					// Move current song back by one
					playlist.previous();

					RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
					if (playlistAdapter != null)
                        playlistAdapter.notifyDataSetChanged();
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (playlist != null)
				{
					// Move current song forward by one
					playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);

					RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
					if (playlistAdapter != null)
                        playlistAdapter.notifyDataSetChanged();
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
                Playlist.ShuffleMode mode = getShuffleMode();

                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // turns it off.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
			}
            else if (id == R.id.indicator_repeat)
			{
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it
                // starts from OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				String message = null;

                switch (mode)
                {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                    default:
                        break;
                }

                if (mode != null)
                {
                    setRepeatMode(mode, message);
                }
            }
		}
	}


	@Override
	public void onPause()
	{
		super.onPause();

		// Stores the list position and player state each time the screen leaves the foreground.
		saveListState();

		this.retainingInstance = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Writes the keys onCreate reads back; each key name must match on both sides.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending track is stored only while its info is still loading, and its presence makes
		// the recreated activity restart the load.
		AudioItem track = this.pendingTrack;
		if (track != null)
            outState.putParcelable("GettingTrackInfo", track);

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
		// The scroll offset is read only while the info dialog and its view exist; otherwise the
		// last stored value is kept.
		if (this.trackInfoShowing && this.trackInfoView != null)
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressShown);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        // Status widget
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Releases everything onStart set up: saves an expandable list unless the manager is busy,
     * cancels the sync, unbinds both services and unregisters the receivers.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (this.playlistExpandable && !Podcast6931_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelling with interruption also stops doInBackground at its next isCancelled check.
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }


		// Only a bind this activity requested is released, and both flags are reset so onStart
		// binds again.
		if (this.serviceStarting)
		{
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceStarting = false;
		}

		// The adapter stops using the cache before the cache is unbound.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (playlistAdapter != null)
            playlistAdapter.setCacheController((CacheController) null);

        // Must run before audioCache is cleared a few lines below, because it is given the current
        // cache reference.
        AudioCacheService.requestSave(this, this.audioCache);


        // Unbinding does not stop the cache service, which onStart also started.
        if (this.audioCacheStarted)
        {
            unbindService(this.audioCacheConnection);
			this.audioCacheBound = false;

			this.audioCacheStarted = false;
			this.audioCache = null;
		}


		// Only want the receivers doing work when we're running
		if (this.audioCacheReceiver != null)
        {
			// Unregistered in onStop, so no broadcast reaches a stopped activity.
			this.broadcastManager.unregisterReceiver(this.audioCacheReceiver);
			this.audioCacheReceiver = null;
		}

        if (this.audioServiceReceiver != null)
        {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

        if (this.ringtoneReceiver != null)
        {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

        if (this.playlistReceiver != null)
        {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// These views are looked up again on the next start or status update.
		this.titleView = null;
		this.seekBar = null;

        // The spinner is stopped and its pending flag cleared.
        hideRefreshProgress();
    }


	@Override
	public void onDestroy()
	{
		// A load still running is cancelled, so no info arrives for a destroyed activity.
		if (this.loadTask != null)
		{
			this.loadTask.cancel(true);
			this.loadTask = null;
		}
        this.pendingTrack = null;

		// The service reference is dropped here, not in onStop.
		this.audioService = null;
		super.onDestroy();
	}


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When visible, the share item is always in the toolbar with the share icon; otherwise it
        // is removed.
        if (this.shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered only for expandable lists, and a spinner that
        // was asked for before the menu existed starts now.
        if (this.refreshNeeded)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressShown)
            {
                showRefreshProgress();
            }
        }
		else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The menu is finished by the superclass's three-argument onCreateOptionsMenu, given the
        // inflater, the menu and true.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

}
