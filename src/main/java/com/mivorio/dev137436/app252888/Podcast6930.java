/*
 * Shows one podcast playlist as a scrolling list and drives playback, downloads, ringtone setting
 * and track info for its episodes through bound and started services. The playlist is either built
 * at once from resource arrays or, when expandable, requested from a playlist manager service,
 * whose local broadcasts PlaylistManagerReceiver turns into the playlist field before handing it
 * on to the audio service. onStart binds the audio and cache services and registers four
 * receivers, and onStop saves, cancels the sync task, unbinds and unregisters, so service
 * references and receivers are live only between those two calls. Whenever a service connects or
 * the cache file loads, CacheSyncTask reconciles each item's cached download state with its file
 * on storage and with the player, then redraws the list. Context menu groups, option items and
 * player buttons all route into a few shared helpers: playTrack, setRepeatMode, setShuffleMode,
 * the ringtone permission chain and the two managed dialogs.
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
 * Implements its own click, item click, context menu and adapter callback interfaces, which is why
 * refreshAdapter passes this activity to the PlaylistAdapter constructor three times.
 */
public class Podcast6930
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistItemCallbacks.ItemClickListener,
        PlaylistItemCallbacks.ItemContextMenuListener,
        PlaylistAdapter.PlaylistAdapterListener,
        PlaylistAdapter.PlaylistAdapterCallbacks {

    /**
     * Ids of the two managed dialogs. Showing the spinner makes onPrepareDialog start a metadata
     * fetch for pendingTrackItem, and showTrackInfo later swaps the spinner for the info dialog
     * built in onCreateDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_STATUS_SPINNER = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * stored ringtone request. It lies outside 1 to 3, the codes the storage permission requests
     * use, so the two kinds of result are never mixed up.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Decides in onCreateItemContextMenu whether the download-and-play and download entries are
     * offered for remote items that are not yet cached.
     */
    private static boolean downloadEnabled = true;

    /**
     * One checker shared by every instance; isParentReachable asks it about this activity with the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    //--------------------------------------------------------------------------------------------------
    // Feature flags
    //--------------------------------------------------------------------------------------------------
    private boolean allowRingtone = false;
    /**
     * Together with allowRingtone above, allowNotification and allowAlarm gate context menu groups
     * 1, 2 and 3 in onContextItemSelected. All three start false, so selecting those groups does
     * nothing unless a flag is set to true.
     */
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    /**
     * Controls both the share entry added to every item's context menu (group 4) and whether that
     * group is acted on when selected.
     */
    private boolean shareEnabled = false;
    /**
     * Read by onCreateOptionsMenu: true pins the share item to the toolbar with an icon, false
     * removes the item from the menu.
     */
    private boolean shareMenuVisible = false;

    //--------------------------------------------------------------------------------------------------
    // Private data
    //--------------------------------------------------------------------------------------------------
    private String statusText;

    /**
     * Assigned from the binder in audioConnection.onServiceConnected and cleared in onDestroy.
     * Binding is asynchronous, so every caller checks it for null instead of assuming the service
     * is connected.
     */
    private AudioService audioService;
    /**
     * audioBound turns true once the connection callback runs; audioBindRequested turns true as
     * soon as bindService is called. Both are reset in onStop, and together they keep onStart and
     * playTrack from binding a second time.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Created and registered in onStart, unregistered and set to null in onStop, so a null value
     * means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set when the cache connection arrives and set to null in onStop after unbinding. Code that
     * finds it null either skips cache work or sends the same request as a started-service intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Same pattern as the audio flags: cacheBindRequested is set when bindService is called,
     * cacheBound when the connection arrives, and onStop clears both after unbinding.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * These receivers follow the same create-in-onStart, unregister-in-onStop pattern.
     * localBroadcastManager is fetched once in onCreate, before any of them can be registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the most recently started sync task so that onStop can cancel it; the field is
     * replaced each time a connection or a cache load starts a new one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated content of the track info dialog. onPrepareDialog fills it, and onSaveInstanceState
     * reads the scroll offset from it while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * The track info fields are written by showTrackInfo, read by onPrepareDialog to fill the
     * dialog, saved in onSaveInstanceState and read back in onCreate, so an open dialog survives
     * recreation with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. It is set before the spinner is shown, cleared
     * when showTrackInfo runs or the fetch is cancelled or fails, and saved so a recreated
     * activity knows a fetch was in flight.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so that cancelling the spinner dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask currentMetadataTask;
    /**
     * Saved and restored with the instance state. For live streams, onPrepareDialog passes the
     * item URI to isNewBadHtml, which compares it against this value to choose between a stream
     * metadata fetch and the fallback info runnable.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist the manager must expand. It decides
     * whether onStop saves the playlist, whether onRestart reloads or re-expands it, and it feeds
     * refreshActionNeeded.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Found in onCreate and used without a null check by the receivers, playTrack and onStop, so
     * those paths depend on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item from the last onCreateOptionsMenu, or null while there is no menu or the
     * menu has no refresh item. startRefreshProgress expands its action view to show loading.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner start that was asked for before the menu existed, so onCreateOptionsMenu
     * can replay it; it is also saved across recreation.
     */
    private boolean progressActionPending;
    /**
     * Visibility the next blinkRunner run applies to the time view; each run flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Whether the options menu keeps the refresh item. It is true only for expandable playlists
     * and is saved across recreation.
     */
    private boolean refreshActionNeeded;

    /**
     * True while the track info dialog is meant to be shown. onPrepareDialog fills the view only
     * when it is set, and after recreation it makes onCreate load the playlist with a max age of
     * 0.
     */
    boolean showingTrackInfo;

    /**
     * The list on screen. Receivers replace it with the manager's shared playlist, and
     * onServiceConnected may swap it for the service's own instance when both refer to the same
     * playlist.
     */
    private Playlist playlist;
    private CacheController pendingLoadTask;
    /**
     * Created with the activity, so runnables posted to it run on the main thread, where the
     * dialog calls in showTrackInfo and onPrepareDialog must happen.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private int rotation = -1;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Index of a track to start automatically, or -1 for none. Whichever of refreshAdapter or
     * onServiceConnected first sees both a playlist and a service handles it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private int toolbarColor;

    /**
     * Stays -1 until onCreate asks AnalyticsHelper for the activity index; the value is later
     * passed to getActivityName to build fallback share text.
     */
    int themeColor = -1;
    /**
     * pendingRequestCode and pendingItemId carry one ringtone request (code 1, 2 or 3 and the
     * playlist index) across the rationale dialog, the write-settings screen and the permission
     * callback; -1 in either means no request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackPreference = PlaybackMode.STREAM;
    /**
     * A single toast reused by setRepeatMode, so quick repeated taps replace its text instead of
     * queuing one toast per tap.
     */
    private Toast toast = null;
    private int backgroundColor = -536870913;
    private int textColor = -536870913;

    //--------------------------------------------------------------------------------------------------
    // Inner classes
    //--------------------------------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Mirrors player broadcasts on this screen: state changes redraw the list, position
         * changes move the seek bar and time text, and now-playing text or error messages go to
         * the title view.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Don't display playback status or errors that do not apply to this
                // player (on this page).
                return;
            }
            if ("com.mivorio.dev137436.app252888.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app252888.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is only set between onStart and onStop, so position broadcasts
                // outside that window change nothing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app252888.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    // The time view is looked up on first use and cached; the layout may not
                    // contain it, which is why a second null check follows the lookup.
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
                }
            } else if ("com.mivorio.dev137436.app252888.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null extra is passed on as it is: setStatusText stores null and sets it on the
                // title view.
                setStatusText(intent.getStringExtra("com.mivorio.dev137436.app252888.extra.NOW_PLAYING_TEXT"));
            } else if ("com.mivorio.dev137436.app252888.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("com.mivorio.dev137436.app252888.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the current status text in place.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles cache service broadcasts. Unlike the player receiver above, it does not filter
         * by which playlist is playing, so cache changes for any item redraw the list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any cache status change redraws all rows, since the rows show per-item download
            // state taken from the cache controller.
            if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev137436.app252888.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
                // The deletion toast appears only when the deleted URI belongs to this playlist;
                // deletions of files from other playlists pass silently.
                if (fromUri != null && fromUri.length() > 0) {
                    boolean inPlaylist = playlist != null && playlist.indexOfUri(fromUri) != -1;
                    if (inPlaylist) {
                        Toast toast = Toast.makeText(Podcast6930.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FILENAME");
                if (filename != null) {
                    // Only the shared cache file and this screen's own cache file start a sync;
                    // these are the two names that onStart and cacheConnection ask the cache
                    // service to load.
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast6930_cache.dat")) {
                        // Sync cache with playlist items.
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        // Update UI.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to show.
            } else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.ERROR_MESSAGE");
                // Null and empty error messages are both ignored, so no blank toast is shown.
                if (errorMsg != null && errorMsg.length() > 0) {
                    Toast toast = Toast.makeText(Podcast6930.this, errorMsg, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered for both ringtone service outcomes, but shows nothing for either of them.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app252888.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to show.
            } else if ("com.mivorio.dev137436.app252888.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to show.
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Takes over the playlist the manager publishes after a load or an expand, starts an
         * expand when no saved playlist could be loaded, and stops the refresh spinner when
         * expanding ends or fails.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app252888.Podcast6930.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If the player is using this playlist (or none), hand it the newly
                // loaded playlist afterwards.
                boolean wasThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat is reset to OFF and shuffle taken from getPlayOrder while playlist still
                // holds the old list, so the new list inherits the old list's shuffle mode, or the
                // service's when there was no list, or SEQUENTIAL.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = getPlayOrder();
                // Reads whatever the manager left in its shared slot; a null result leaves the
                // current playlist and the service untouched.
                Playlist newList = Podcast6930_PlaylistManager.getSharedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;

                    // Because playlist already points at the new list, updateServicePlaylist
                    // compares the service's list with the new one and carries the current track
                    // index over when both are the same playlist.
                    updateServicePlaylist(playlist);

                    refreshAdapter();
                    // Only the load path saves right away; the expand path instead asks the
                    // manager to save after expanding through an extra set in expandPlaylist.
                    savePlaylist();

                    // Attach 'new' playlist to AudioService instance.
                    if (wasThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilds the options menu so that goto-current-track visibility follows the
                    // new list.
                    Podcast6930.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev137436.app252888.Podcast6930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand from resource file.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app252888.Podcast6930.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If the player is using this playlist (or none), hand it the newly
                // expanded playlist afterwards.
                boolean wasThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = getPlayOrder();
                Playlist newList = Podcast6930_PlaylistManager.getSharedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;

                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    // Attach 'new' playlist to AudioService instance.
                    if (wasThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    Podcast6930.this.supportInvalidateOptionsMenu();
                }

                // Ends the spinner started by expandPlaylist, whether or not the manager published
                // a playlist.
                stopRefreshProgress();
            } else if ("com.mivorio.dev137436.app252888.Podcast6930.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No visual indication required.
            } else if ("com.mivorio.dev137436.app252888.Podcast6930.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistLoadStatus.valueOf throws IllegalArgumentException when the extra is not
                // the exact name of one of the enum constants.
                String statusCode = intent.getStringExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistLoadStatus status = PlaylistLoadStatus.valueOf(statusCode);
                    switch (status) {
                        // Only an expand failure has a spinner to stop; every other error status
                        // leaves the UI as it is.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            // Other error.
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs the reconciliation off the main thread and returns, as a boxed Boolean, whether any
     * cache entry was changed; onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean dataChanged = false;
            // The services are read once: onStop and onDestroy clear the fields while a run, or an
            // earlier run that was never cancelled, may still be in the loop.
            AudioCacheService audioCacheService = Podcast6930.this.audioCacheService;
            AudioService audioService = Podcast6930.this.audioService;

            // With no playlist or no cache service the task does no work and reports false.
            Playlist playlist = Podcast6930.this.playlist;
            if (playlist != null && audioCacheService != null) {
                // Both storage checks are read once for the whole pass, so every item is judged
                // against the same storage state.
                boolean mountedForWrite = StorageUtils.isExternalStorageAvailable();
                boolean downloadEnabled = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    // The player's current item only counts when the service plays this same
                    // playlist; every check below pairs itemMatch with samePlaylist, so items of
                    // another playlist are never treated as current.
                    boolean samePlaylist = Podcast6930.this.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    // Bring the cached state of each item in line with its file and the player.
                    int itemCount = Podcast6930.this.playlist.size();
                    // The loop also ends early once the task is cancelled, for example by onStop,
                    // leaving the remaining items as they were.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = Podcast6930.this.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean itemMatch = audioItem.isSameItem(currentItem);
                            // Items the cache does not know skip the file checks but can still
                            // receive the player's status further down.
                            if (audioCacheService.hasItem(fromUri)) {
                                // Audio item is known to cache.
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                // A retained entry loses its mark when its file is not found or
                                // storage is not mounted for writing. Example: retained with an
                                // empty fileName gives fileExists false, so the entry is set not
                                // retained and dataChanged becomes true.
                                if (cacheItem.retained) {
                                    // Audio item is marked as downloaded.
                                    boolean fileExists = mountedForWrite
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        audioCacheService.setRetained(fromUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Audio item has been downloaded completely.
                                    boolean fileExists = mountedForWrite
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        // Mark as downloaded.
                                        audioCacheService.setRetained(fromUri, true);
                                    } else {
                                        // Forget the missing file.
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    dataChanged = true;
                                }

                                CacheItem.CacheStatus latentStatus = cacheItem.status;
                                if (downloadEnabled && latentStatus == CacheItem.CacheStatus.QUEUED) {
                                    // Restart downloading if audio item can be downloaded.
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.downloadFile(audioItem.uri, false);
                                    }
                                } else if (latentStatus == CacheItem.CacheStatus.PLAYING
                                        || latentStatus == CacheItem.CacheStatus.STREAMING) {
                                    // Change playing to stopped, unless this item is the one playing.
                                    if (!samePlaylist || !itemMatch) {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // For the item the player holds, its live state overrides the cache:
                            // playing while streaming gives STREAMING, playing otherwise gives
                            // PLAYING, paused gives PAUSED, and a stopped player writes nothing.
                            if (samePlaylist && itemMatch) {
                                // Reflect the player's state.
                                CacheItem.CacheStatus status = audioService.isPlaying()
                                        ? (audioService.isStreaming()
                                            ? CacheItem.CacheStatus.STREAMING
                                            : CacheItem.CacheStatus.PLAYING)
                                        : audioService.isPaused()
                                            ? CacheItem.CacheStatus.PAUSED
                                            : CacheItem.CacheStatus.NONE;
                                if (status != CacheItem.CacheStatus.NONE) {
                                    audioCacheService.setStatus(fromUri, status);
                                    dataChanged = true;
                                }
                            }
                        }
                    }

                } else {
                    // Bring the cached state of each item in line with its file.
                    int itemCount = Podcast6930.this.playlist.size();
                    // With no player connected nothing can be playing, so this pass only checks
                    // files; items whose state already matches are skipped with continue, which
                    // keeps dataChanged false for them.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = Podcast6930.this.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (audioCacheService.hasItem(fromUri)) {
                                // Audio item is known to cache.
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.retained) {
                                    // Audio item is marked as downloaded.
                                    boolean fileExists = mountedForWrite
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    // A retained entry whose file is present needs no change, so
                                    // the loop moves to the next item.
                                    if (fileExists) {
                                        continue;
                                    }
                                    audioCacheService.setRetained(fromUri, false);
                                } else {
                                    // Entries that are neither retained nor DOWNLOADED are left as
                                    // they are.
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    // Audio item has been downloaded completely.
                                    boolean fileExists = mountedForWrite
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        // Mark as downloaded.
                                        audioCacheService.setRetained(fromUri, true);
                                    } else {
                                        // Forget the missing file.
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                // Reached only after one of the setRetained or setStatus calls
                                // above, because each case with nothing to change leaves through
                                // continue first.
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute casts back.
            return dataChanged;
        }

        @Override
        protected void onPostExecute(Object dataChanged) {
            // doInBackground returns a boolean on every path, so this cast receives a Boolean.
            boolean changed = (Boolean) dataChanged;
            // A cancelled task never redraws, even when entries had changed before the
            // cancellation.
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    //--------------------------------------------------------------------------------------------------
    // Private functions
    //--------------------------------------------------------------------------------------------------

    static PendingIntent buildPlayPendingIntent(Context context,
                                                Playlist playlist,
                                                int trackIndex,
                                                String title,
                                                int requestCode) {
        // Wraps the play intent as a service PendingIntent so the cache service can start playback
        // after a download. With flags 0, an existing PendingIntent with the same request code and
        // an equal intent is returned with its old extras, so the request code chosen by the
        // caller keeps them apart.
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
        return pendingIntent;
    }

    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        // An explicit intent to AudioService carrying the track index, player type 2, the playlist
        // id when a playlist is given, and the manager's key prefix.
        Intent audioServiceStartIntent = new Intent("com.mivorio.dev137436.app252888.audio.action.PLAY", null, context,
                AudioService.class);
        audioServiceStartIntent.putExtra("com.mivorio.dev137436.app252888.extra.TRACK_INDEX", trackIndex);
        audioServiceStartIntent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            audioServiceStartIntent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYLIST_ID", playlist.id);
        }
        audioServiceStartIntent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast6930_PlaylistManager.getKeyPrefix());

        // The title extra is left out when the title is null or empty.
        if (title != null && !title.isEmpty()) {
            audioServiceStartIntent.putExtra("com.mivorio.dev137436.app252888.extra.TITLE", title);
        }

        // Let AudioService reload the saved playlist.
        Intent playlistRefreshIntent = Podcast6930_PlaylistManager.createLoadIntent(context, "Podcast6930_playlist.json");
        // A second PendingIntent, nested as an extra, holds the manager's load request for the
        // same playlist file, so the service can have the saved playlist reloaded itself.
        PendingIntent pendingRefreshIntent = PendingIntent.getService(context, RequestCodeGenerator.next(), playlistRefreshIntent, 0);
        audioServiceStartIntent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYLIST_LOAD_INTENT", pendingRefreshIntent);

        return audioServiceStartIntent;
    }

    /**
     * Builds share text of the form title (album, artist, date) URI inside the listening_to
     * string. Example: title "Intro" with only an artist "Host" gives "Intro (Host) " followed by
     * the URI; an item with no title gives just its URI, and a null item gives an empty
     * description.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescription = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                // Compose description.
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // present, and the parts inside are separated by a comma and a space.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // The year string is parsed into a date and shown abbreviated in the
                            // device's date format by DateUtils.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }

                // On this branch the title is never empty, so a space always separates it from the
                // URI.
                if (title.length() > 0) {
                    title += " ";
                }
                title += audioItem.uri;

                trackDescription = title;
            } else {
                // Use the track URI.
                String data = audioItem.uri;
                if (data != null && data.length() > 0) {
                    trackDescription = audioItem.uri;
                }
            }
        }

        // Even with no item the result is the listening_to string with an empty argument, not an
        // empty string.
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Sets the sound only once WRITE_EXTERNAL_STORAGE is granted. Otherwise it stores the request
     * and asks, and onRequestPermissionsResult finishes it under the same request code: 1 for
     * ringtone, 2 for notification, 3 for alarm.
     */
    private void setAsRingtoneWithPermission(int requestCode, int itemId) {
        // Stored first so that the rationale dialog's buttons and the later permission callback
        // can read the request back.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        int permissionCheck = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system reports that an explanation is
            // due. Its OK button requests the permission with the stored code; cancel, any other
            // button and dismissal all clear the stored request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast6930.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {

            // Permission already granted: the sound is set at once. A code outside 1 to 3 sets
            // nothing, and the stored request is cleared in every case.
            switch (requestCode) {
                case 1:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Starts the manager with a LOAD action for the playlist file; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver. onCreate passes a max age
     * of one day or 0, and onRestart one day.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // Ask the playlist manager to load the saved playlist.
        Intent loadFromXmlIntent =
                new Intent("com.mivorio.dev137436.app252888.Podcast6930.PlaylistManager.action.LOAD", null,
                        this,
                        Podcast6930_PlaylistManager.class);
        loadFromXmlIntent.putExtra(
                "com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME",
                "Podcast6930_playlist.json");
        loadFromXmlIntent.putExtra(
                "com.mivorio.dev137436.app252888.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadFromXmlIntent);
    }

    /**
     * Runs when a metadata fetch ends, with listener figures or none. It clears the fetch state at
     * once and posts the dialog switch to the handler, so that dialog calls run on the main
     * thread.
     */
    void showTrackInfo(final AudioItem audioItem,
                               final ListenerStats stats) {
        // Clear track info status.
        currentMetadataTask = null;
        pendingTrackItem = null;

        final Podcast6930 activity = this;
        if (activity.handler != null) {
            activity.handler.post(new Runnable() {
                public void run() {
                    // The spinner is removed from the managed dialogs before the info dialog takes
                    // its place.
                    activity.removeDialog(DIALOG_STATUS_SPINNER);

                    String shoutcastInfo = "";
                    // Listener figures are used only for a real stats object, one that differs by
                    // reference from the ListenerStats.empty() instance.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String lineFeed = System.getProperty("line.separator");
                        // A non-empty song title is placed under the item title after a blank
                        // line.
                        if (stats.getSongTitle().length() > 0) {
                            activity.trackInfoTitle = audioItem.title
                                    + lineFeed + lineFeed
                                    + stats.getSongTitle();
                        } else {
                            activity.trackInfoTitle = audioItem.title;
                        }
                        // Builds five lines: online or offline depending on streamStatus, current
                        // and unique listeners, peak listeners, max listeners, and bitrate.
                        shoutcastInfo =
                                getString(stats.streamStatus != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                        + lineFeed
                                        + getString(R.string.metadata_current_listeners,
                                                stats.currentListeners,
                                                stats.uniqueListeners)
                                        + lineFeed
                                        + getString(R.string.metadata_peak_listeners,
                                        stats.peakListeners)
                                        + lineFeed
                                        + getString(R.string.metadata_max_listeners,
                                        stats.maxListeners)
                                        + lineFeed
                                        + getString(R.string.metadata_bitrate,
                                        stats.bitrate);
                    } else {
                        activity.trackInfoTitle = audioItem.title;
                    }

                    activity.trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared, so onPrepareDialog hides their rows and
                    // only the title, listener block and description can appear.
                    activity.trackInfoArtist = "";
                    activity.trackInfoAlbum = "";
                    activity.trackInfoYear = "";
                    activity.trackInfoDescription = audioItem.description;
                    // A newly shown item always starts scrolled to the top.
                    activity.trackInfoScrollY = 0;

                    // Show the track info dialog.
                    activity.showingTrackInfo = true;
                    // Removing the dialog before showing it makes onCreateDialog inflate a fresh
                    // view, so trackInfoView always refers to the dialog currently on screen.
                    activity.removeDialog(DIALOG_TRACK_INFO);
                    activity.showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, saves its enum name under REPEAT_MODE
     * in the named preferences file, and shows the message as a toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app252888.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes to storage synchronously before returning.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message!=null && message.length()>0) {
                // The toast is created once and reused; each new message replaces the text of the
                // same toast.
                if (toast==null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast!=null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the playlist, which the service plays too. A null message shows
     * no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Unlike setRepeatMode, the shuffle mode is not written to preferences, and a new toast is
        // created for each message.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a back press
     * or a tap outside goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okAndCancelListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okAndCancelListener)
                .setNegativeButton(android.R.string.cancel, okAndCancelListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Returns true only for a non-null URI that differs from lastBadHtml; a null URI always gives
     * false.
     */
    private boolean isNewBadHtml(String fromUri) {
        boolean flag = false;
        if (fromUri != null) {
            if (!fromUri.equals(lastBadHtml)) {
                flag = true;
            }
        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * Explains why write access to system settings is needed, then opens the system screen for it.
     * When that screen returns, onActivityResult checks again and continues the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        this.showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens this app's own write-settings page
                                // directly instead of a general list.
                                writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev137436.app252888"));
                                startActivityForResult(writeSettingsIntent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    private void updateServicePlaylist(Playlist newList) {
        // Replace the playlist in the audio service with the new one,
        // keeping the current track where possible.
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.ensureInitialized();
                // An identical list needs no index work. Otherwise a list that is not the same
                // playlist makes the method return, so the service keeps playing what it already
                // has.
                if (!oldList.isIdentical(playlist)) {
                    if (!oldList.isSamePlaylist(newList)) {
                        return;
                    }
                    // The old index is kept unless it is -1 or no longer points at the service's
                    // current item; then that item is searched in the new list, first as an item
                    // and then by URI. Example: old index -1 while the service still holds an item
                    // at position 2 of the new list gives 2.
                    int trackIndex = oldList.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(oldList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newList.indexOfItem(item);
                            if (trackIndex == -1) {
                                trackIndex = newList.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is not valid for the new list, such as -1, leaves the new
                    // list's current index as it was.
                    if (newList.isValidIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }
                // Whenever the service already had a list, its playback state is copied onto the
                // new list, which the context menu later reads.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text for onSaveInstanceState and shows it at once when the title view exists in
     * the current layout.
     */
    private void setStatusText(String text) {
        statusText = text;

        // Set message direct to window if the player window is displayed.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts one track through a started-service intent, passing the cache's stored progress for
     * the item as SEEK_TO, and binds to the service if not yet bound. Nothing plays without a
     * connected service or when the adapter has no item at that index.
     */
    private void playTrack(int trackIndex) {
        // Make the track current.
        if (playlist != null) {
            // The playlist's current index moves even when nothing is played afterwards.
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }

        if (audioItem != null) {
            if (audioService != null) {
                // The service receives this playlist before the play intent is sent, so
                // TRACK_INDEX refers to it.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setNotifyCache(true);
                Intent audioServiceStartIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioServiceStartIntent.putExtra("com.mivorio.dev137436.app252888.extra.TRACK_INDEX", trackIndex);

                // Get position for audio item, if cached.
                if (audioCacheService != null) {
                    int seekPosition = audioCacheService.getDownloadProgress(audioItem.uri);
                    // Only a progress of 0 or more is passed on; a negative value sends no SEEK_TO
                    // extra, so playback starts from the beginning.
                    if (seekPosition >= 0) {
                        // Pass seek position in intent.
                        audioServiceStartIntent.putExtra("com.mivorio.dev137436.app252888.extra.SEEK_TO", seekPosition);
                    }
                }

                startService(audioServiceStartIntent);

                // Look up the title view again when next needed.
                trackTitleView = null;

                // Bind to AudioService, if not already bound.
                if (!audioBound) {
                    audioBindRequested = true;
                    // Binds with the play intent itself; audioBindRequested then keeps onStart
                    // from binding again.
                    bindService(audioServiceStartIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid and the item
     * is not a live stream, and for a ringtone that the device has phone service; each failure
     * shows a toast, and only the last branch hands the item, folder and type to
     * SetRingtoneService.
     */
    private void setAsRingtone(int itemId, int ringtoneType) {
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(itemId)) {
                    selectedItem = playlist.getItem(itemId);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // Ask SetRingtoneService to set the sound.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev137436.app252888.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev137436.app252888.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev137436.app252888.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException, so callers may pass only the three constants.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Returns "podcast_event"; toLowerCase uses the default locale.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Publishes an empty playlist with this screen's id and modes in the manager's shared slot,
     * asks the manager to fill it from four resource arrays and save it, and shows the spinner
     * until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        // Request expand and save.
        Intent expandIntent = new Intent("com.mivorio.dev137436.app252888.Podcast6930.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast6930_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast6930/podcast_playlist_2";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev137436.app252888.Podcast6930_Episode";
        Playlist emptyInput = builder.build();

        // Placed in the shared slot before the service is started, because the intent below
        // carries only resource ids, the file name and the save flag.
        Podcast6930_PlaylistManager.setSharedPlaylist(emptyInput);

        expandIntent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast6930_track_files);
        expandIntent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast6930_track_titles);
        expandIntent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast6930_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast6930_track_types);
        // Filename of persistent playlist file.
        expandIntent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME", "Podcast6930_playlist.json");
        // Save playlist to permanent store after expanding.
        expandIntent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist and
     * cache service, restores the saved scroll position, and then serves a waiting auto-play
     * request.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast6930));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache service does not clear the adapter's controller here; onStop and
                // the cache disconnect callback do that.
                if (audioCacheService != null) {
                    adapter.setCacheController(audioCacheService);
                }
            }
        }
        restoreScrollPosition();

        // Play a track if requested.
        //
        if (playlist != null && audioService != null) {
            // The requested track starts only when the player is stopped, or paused on another
            // playlist, so it never interrupts this playlist's paused track or anything playing;
            // the request is dropped either way.
            if (autoPlayTrack >= 0) {
                int pos = autoPlayTrack;
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrent)) {
                    playTrack(pos);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            } else {
                // With no request waiting, the method returns here and leaves autoPlayPending
                // unchanged.
                return; // no need to reset
            }
            autoPlayPending = false;
        }
    }

    /**
     * Falls back from the playlist's shuffle mode to the service's, then to SEQUENTIAL; a playlist
     * whose mode is null yields null.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode order = null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Scrolls to the index saved by saveListPosition in this activity's own preferences, or to the
     * top when nothing is saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row together with the playlist's playback state name and
     * current index, in the same preferences restoreScrollPosition reads.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example when one row is taller than the list; the top is saved instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Needs both the service and the playlist, and the service's list must be the same playlist
     * according to isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API level M the write-settings permission is granted at install, so only newer devices
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean writeAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeAllowed = Settings.System.canWrite(this);
        }
        return writeAllowed;
    }

    /**
     * Returns true when no TelephonyManager is available, so only a device that reports
     * PHONE_TYPE_NONE blocks ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            return (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return true;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /**
     * Expands the refresh item's action view to show loading, or, before the menu exists, sets a
     * flag that onCreateOptionsMenu replays.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActionPending = false;
        } else {
            progressActionPending = true;
        }
    }

    /**
     * Collapses the action view and also clears any pending start, so a menu created later does
     * not show the spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActionPending = false;
    }

    /**
     * Puts the current playlist in the manager's shared slot and asks the manager to save it to
     * the playlist file; the PLAYLIST_SAVED reply changes nothing on screen.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev137436.app252888.Podcast6930.PlaylistManager.action.SAVE");
        savePlaylistIntent.setComponent(new ComponentName(this, Podcast6930_PlaylistManager.class));
        savePlaylistIntent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME", "Podcast6930_playlist.json");
        Podcast6930_PlaylistManager.setSharedPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    //--------------------------------------------------------------------------------------------------
    // Protected methods
    //--------------------------------------------------------------------------------------------------

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast6930_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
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

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Keeps the swatch's background color for the toolbar unless it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //--------------------------------------------------------------------------------------------------
    // Public methods
    //--------------------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent intent) {
        // Only the write-settings screen is handled here. The permission is checked again instead
        // of read from resultCode, and when granted the stored request moves on to the storage
        // permission step.
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS:
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        setAsRingtoneWithPermission(pendingRequestCode, pendingItemId);
                    }
                } else {
                    // Permission denied.
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
            default:
                break;
        }
        // The base class still receives every result, including this one.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Routes the player buttons: play, pause and stop go to the service as started intents,
        // prev and next do so only when it plays this playlist, and the shuffle and repeat
        // indicators cycle the modes.
        if (view != null) {

            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, track 0 is requested and the service is handed a null
                    // playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    svcIntent.putExtra("com.mivorio.dev137436.app252888.extra.TRACK_INDEX", trackIndex);
                    svcIntent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 2);
                    startService(svcIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent startServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startServiceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent startServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startServiceIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is on another playlist, prev and next move only this list's
                // current index and redraw, leaving playback alone.
                if (isPlayingThisPlaylist()) {
                    Intent startServiceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(startServiceIntent);
                } else {
                    // Update position display.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent startServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(startServiceIntent);
                } else {
                    // Update position display.
                    if (playlist != null) {
                        playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes; a null play order is not SEQUENTIAL, so
                // it becomes SEQUENTIAL.
                Playlist.ShuffleMode order = (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? Playlist.ShuffleMode.SHUFFLE
                        : Playlist.ShuffleMode.SEQUENTIAL;
                String message = (order == Playlist.ShuffleMode.SHUFFLE)
                        ? getString(R.string.audio_shuffle_is_on)
                        : getString(R.string.audio_shuffle_is_off);
                setShuffleMode(order, message);
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it
                // counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id chooses the action and the item id carries the playlist index, both set by
        // onCreateItemContextMenu; groups not listed go to the base class.
        boolean handled = true;

        int itemId = item.getItemId();

        if (itemId == -1) {
            // No item selected.
            handled = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1:
                    // Set ringtone.
                    if (allowRingtone) {
                        // Ringtone, notification and alarm share one chain: write-settings consent
                        // first, then the storage permission, then setAsRingtone with the matching
                        // RingtoneManager type.
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            setAsRingtoneWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    // Set as notification.
                    if (allowNotification) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            setAsRingtoneWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    // Set as alarm.
                    if (allowAlarm) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            setAsRingtoneWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    // Send intent.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String message = describeTrack(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AnalyticsHelper.getActivityName(this, themeColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast toast = Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // Track info.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Showing the spinner makes onPrepareDialog start the fetch for this
                            // pending item.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_STATUS_SPINNER);
                        }
                    }
                    break;
                case 11:
                    // Download and play.
                    handled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Only remote items that are not live streams can be downloaded; for
                            // any other item the action does nothing.
                            if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                int requestCode = RequestCodeGenerator.next();
                                // The play intent travels with the download, so the cache service
                                // can start playback once the file is complete.
                                PendingIntent pendingIntent =
                                        buildPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
                                if (pendingIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // request goes out as a DOWNLOAD intent, which also starts the
                                    // service.
                                    if (audioCacheService != null) {
                                        // Ask service to start downloading audio.
                                        audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        // Begin downloading audio, use the play intent to
                                        // allow playback to start when downloading has finished.
                                        //
                                        Intent downloadAndPlayIntent =
                                                new Intent("com.mivorio.dev137436.app252888.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadAndPlayIntent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", audioItem.uri);
                                        // Autoplay after download finishes.
                                        downloadAndPlayIntent.putExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY", true);
                                        downloadAndPlayIntent.putExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadAndPlayIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast toast = Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    // Download only.
                    handled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // Same choice as above without a play intent: a direct call when
                                // bound, or a DOWNLOAD intent with AUTOPLAY false.
                                if (audioCacheService != null) {
                                    // Ask service to start downloading audio.
                                    audioCacheService.downloadFile(audioItem.uri, false);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", audioItem.uri);
                                    // Don't autoplay.
                                    downloadIntent.putExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Stop downloading.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Stream only.
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    // Play.
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause.
                    if (audioService != null && playlist != null) {
                        // Pause, stop and rewind act on the player only when it plays this
                        // playlist and this item is its current index.
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean itemMatch = samePlaylist && playlist.isCurrentIndex(itemId);
                        if (samePlaylist && itemMatch) {
                            audioService.playerType = 2;
                            audioService.setNotifyCache(true);

                            Intent startServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(startServiceIntent);

                        }
                    }
                    break;
                case 17:
                    // Stop.
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean itemMatch = samePlaylist && playlist.isCurrentIndex(itemId);
                        if (samePlaylist && itemMatch) {
                            audioService.playerType = 2;
                            audioService.setNotifyCache(true);

                            Intent startServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(startServiceIntent);

                        }
                    }
                    break;
                case 18:
                    // Rewind.
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean itemMatch = samePlaylist && playlist.isCurrentIndex(itemId);
                        boolean updated = false;
                        // Rewinding the player's item seeks it to 0 and resets its cached
                        // progress; for any other item only the cached progress is reset, which
                        // needs the cache service, and the list redraws only when something was
                        // reset.
                        if (samePlaylist && itemMatch) {
                            audioService.playerType = 2;
                            audioService.setNotifyCache(true);

                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            updated = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                updated = true;
                            }
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete downloaded file.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // starts the service with the URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                // Begin deleting.
                                Intent deleteIntent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the list, restores saved fields, reads an auto-play request from a fresh launch,
        // and then asks the manager for the playlist, builds it from resources, or, when the
        // manager is already busy, waits for its broadcast.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast6930_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the index has not been fetched yet.
        if (themeColor == -1) {
            themeColor = AnalyticsHelper.getActivityIndex(this);
        }

        // Tells the playlist load below whether a metadata fetch was in flight before recreation.
        boolean trackInfoTasksPending = false;

        // Restore saved state, if any.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Note whether a track info request was in progress.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoTasksPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title view may not exist yet; setStatusText still keeps the text for later.
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Deal with incoming intent.
        Intent callerIntent = getIntent();
        if (callerIntent != null && savedInstanceState == null) {
            // -1 means no track was requested. The request is served once both the playlist and
            // the service exist. A recreated activity keeps -1, so its launch track is not played
            // again over the current playback.
            autoPlayTrack = callerIntent.getIntExtra("AutoPlayTrack", -1);
            callerIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is neither loading nor expanding, this screen starts the work itself.
        // Otherwise a recreated screen keeps its saved flags, a fresh start recomputes them, and
        // the playlist arrives through PlaylistManagerReceiver.
        if (!Podcast6930_PlaylistManager.isLoadingOrExpanding(this)) {

            // Playlist manager not yet started: load or build the playlist.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast6930_track_types,
                    R.array.Podcast6930_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // Max age is one day on a normal start. It is
                // 0 when the track-info dialog was showing or being fetched before recreation.
                loadPlaylist(!showingTrackInfo && !trackInfoTasksPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build fixed playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast6930/podcast_playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.loadFromResources(this,
                        R.array.Podcast6930_track_files,
                        R.array.Podcast6930_track_titles,
                        R.array.Podcast6930_track_descriptions,
                        R.array.Podcast6930_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getPlayOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = "com.mivorio.dev137436.app252888.Podcast6930_Episode";
                // A fixed playlist is built synchronously, so the adapter can be filled right away
                // without waiting for a broadcast.
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // Playlist manager already started.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast6930_track_types,
                        R.array.Podcast6930_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            // A running expand shows the spinner again; the next PLAYLIST_EXPANDED or expand error
            // stops it.
            if (Podcast6930_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Make sure hardware Volume keys re-direct to music type volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBannerAd(this, adLayout);

        // Remember the display rotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d!=null) {
            rotation = d.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs; their content is filled each time they are shown, in
        // onPrepareDialog.
        Dialog dialog;
        if (id == DIALOG_TRACK_INFO) {
            // Dialog for track info.
            trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            // OK and cancel both clear showingTrackInfo, so the dialog is not filled again after a
            // later recreation.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Podcast6930.this.showingTrackInfo = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Podcast6930.this.showingTrackInfo = false;
                }
            });
            dialog = builder.create();
        } else if (id == DIALOG_STATUS_SPINNER) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the spinner cancels the running fetch and forgets the
                            // item; with no task running the dialog simply closes.
                            if (currentMetadataTask != null) {
                                currentMetadataTask.cancel(true);
                                currentMetadataTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_STATUS_SPINNER);
                            }
                        }
                    });
            dialog = progressDialog;
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, then trims it: share is pinned or removed, and refresh is kept only
        // when refreshActionNeeded is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem
                            .setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Have to find 'refresh' menu item, since
        // can start/stop loading progress spinner.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now that refreshMenuItem is set.
            if (progressActionPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBannerAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled and the service reference dropped before the base
        // class is destroyed.
        if (currentMetadataTask != null) {
            currentMetadataTask.cancel(true);
            currentMetadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored; otherwise the playlist is shared through the manager's
        // slot and the episode screen opens after any interstitial ad.
        if (index >=0) {
            // Show the episode.
            Intent intent = new Intent(this, Podcast6930_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast6930_PlaylistManager.setSharedPlaylist(playlist);
            AdHelper.runAfterInterstitial(this, new StartActivityAction(this, intent));
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Called when the user long-clicks on a list item.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service only share and track info are offered.
            if (audioCacheService != null) {
                // This branch covers remote items that are neither local files nor cached, with
                // download, stream and player entries; the else branch covers local or cached
                // items.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                        && !audioCacheService.isInCache(audioItem.uri)) {
                    // Item can be downloaded or streamed.
                    if (downloadEnabled) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
                        // Download entries are hidden while the item is queued, downloading,
                        // downloaded or playing; download-and-play is also hidden while it
                        // streams.
                        boolean enableAction =
                                (status != CacheItem.CacheStatus.QUEUED)
                                        && (status != CacheItem.CacheStatus.DOWNLOADING)
                                        && (status != CacheItem.CacheStatus.DOWNLOADED)
                                        && (status != CacheItem.CacheStatus.PLAYING);
                        if (enableAction) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                // Play after downloading.
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            // Just download.
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean downloading = audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (downloading) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(audioItem.uri);
                    // Streaming is offered only when the item is not already streaming,
                    // downloading, downloaded or playing.
                    boolean canStream =
                            (streamStatus != CacheItem.CacheStatus.STREAMING)
                                    && (streamStatus != CacheItem.CacheStatus.DOWNLOADING)
                                    && (streamStatus != CacheItem.CacheStatus.DOWNLOADED)
                                    && (streamStatus != CacheItem.CacheStatus.PLAYING);
                    if (canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    boolean samePlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean itemMatch = samePlaylist && playlist.isCurrentIndex(index);
                    // Pause needs the item to be the player's current item and playing; stop needs
                    // playing or paused, and rewind also a position above 0.
                    if (itemMatch && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (itemMatch && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null
                                && audioService.getCurrentPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getDownloadProgress(audioItem.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean samePlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean itemMatch = samePlaylist && playlist.isCurrentIndex(index);
                    // This branch reads the playlist's stored playbackState, which
                    // updateServicePlaylist copies from the service, instead of asking the
                    // service.
                    AudioService.PlaybackState state = playlist.playbackState;

                    // Play is offered unless this item is current and Playing; pause also covers
                    // Preparing, and stop covers every state except Stopped.
                    if (!itemMatch || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (itemMatch) {
                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null
                                && audioService.getCurrentPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getDownloadProgress(audioItem.uri) > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only for items whose file the cache holds.
                    if (audioItem != null) {
                        if (audioCacheService.isInCache(audioItem.uri)) {
                            menu.add(19, index, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // The item's tags, or a stream's listener figures: see onContextItemSelected.
            menu.add(6, index, 0, R.string.track_info_dialog_title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result 1 marks an item as handled here and 0 hands it to the base class; the preferences
        // item keeps result 1 but starts its activity only after the switch.
        boolean handled;

        Intent startIntent = null;

        int result = 1;

        int optionId = item.getItemId();
        switch (optionId) {
            case R.id.refresh:
                // The scroll position is saved before the expand replaces the list, so
                // refreshAdapter can restore it afterwards.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = 1;
                break;
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    // Opens the episode screen only when the service plays this playlist and a
                    // current index exists; otherwise a toast says there is no current track.
                    if (isCurrent && trackIndex != -1) {
                        Intent intent = new Intent(this, Podcast6930_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast6930_PlaylistManager.setSharedPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                    toast.show();
                }
                result = 1;
                break;
            case R.id.preferences:
                startIntent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(playOrder, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(playOrder, null);
                break;
            }
            // Each repeat item needs a playlist; without one result is 0 and the item goes to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = 0;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = 0;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = 0;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                result = 1;
                break;
            case R.id.share:
                String shareText = "";
                // Share text prefers the service's now-playing text plus the item URI, ignoring
                // the no_track text; otherwise the playlist's current item via describeTrack;
                // otherwise the activity name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    // Append URI of track.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = describeTrack(audioItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AnalyticsHelper.getActivityName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            default:
                result = 0;
                break;
        }
        boolean overridden = result != 0;
        if (startIntent != null) {
            startActivity(startIntent);
        }
        handled = overridden || super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public void onPause() {
        // Saves the scroll position and playback index each time the screen leaves the foreground.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Fills the info view only while showingTrackInfo is set. Each optional field shows
            // its heading, divider and text together, or hides all three when the field is null or
            // empty.
            if (showingTrackInfo && trackInfoView != null) {
                // Display track information.
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                boolean artistNeeded = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                if (artistNeeded) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                boolean albumNeeded = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                if (albumNeeded) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                boolean yearNeeded = (trackInfoYear != null && trackInfoYear.length() > 0);
                if (yearNeeded) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                boolean shoutcastNeeded = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                if (shoutcastNeeded) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                boolean trackInfoNeeded = trackInfoDescription != null && trackInfoDescription.length() > 0;
                if (trackInfoNeeded) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after layout, when the restored
                        // offset can actually be reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_STATUS_SPINNER) {
            // Showing the spinner starts the fetch: live streams use StreamMetadataTask or, when
            // isNewBadHtml is false, the fallback runnable; assets open a descriptor; any other
            // item goes to FileMetadataTask with its URI.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                String fromUri = audioItem.uri;
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(fromUri)) {
                        pendingTrackItem = audioItem;
                        StreamMetadataTask.StreamListener listener = new Podcast6930_StreamStatsListener(this, audioItem);

                        StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                        currentMetadataTask = streamTask;
                        streamTask.execute(fromUri);
                    } else {
                        handler.post(new Podcast6930_FallbackTrackInfo(this, audioItem));
                    }
                } else {
                    pendingTrackItem = audioItem;
                    TrackInfoListener listener = new Podcast6930_TrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        currentMetadataTask = assetTask;
                        try {
                            String filename = audioItem.uri;
                            String folder = playlist.folder;
                            // A non-empty folder is joined with a slash. Example: folder "audio"
                            // and URI "ep1.mp3" open "audio/ep1.mp3" from the assets.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentMetadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Podcast6930_TrackInfoFailure(this));
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        currentMetadataTask = fileTask;
                        fileTask.execute(fromUri);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the spinner is removed
                // through the handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_STATUS_SPINNER);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto current track is visible only when the service plays this playlist and the list has
        // a current index, the same test onOptionsItemSelected applies.
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            // Enable if current playlist is playing.
            boolean isCurrent = playlist != null && audioService != null;
            if (isCurrent) {
                isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            }
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : -1;
            gotoCurrentTrackItem.setVisible(isCurrent && trackIndex != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the storage permission requests from setAsRingtoneWithPermission; a
        // grant sets the stored item's sound, a denial or empty result does nothing, and the
        // stored request is cleared for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        // When the screen comes back from stopped, an expandable playlist is refreshed by the
        // status the manager last recorded: EXPANDED re-expands, SAVED reloads with a one-day max
        // age, any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resetInterstitial();

            PlaylistLoadStatus status = Podcast6930_PlaylistManager.readStatus(this);
            if (status == PlaylistLoadStatus.EXPANDED) {
                // Expand from resource - refresh.
                expandPlaylist();
            } else if (status == PlaylistLoadStatus.SAVED) {
                // Reload.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Mandatory call to base class.
        super.onSaveInstanceState(savedInstanceState);

        // Saves the fetch state, dialog fields and menu flags that onCreate reads back; the scroll
        // offset comes from the live dialog when it is showing.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActionPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Called when the Activity is becoming visible to the user.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackPreference = PodcastPreferences.getDefaultPlayMode(this);

        // The elapsed time follows the player through the seek bar, which onStop drops.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Connect/bind AudioService, if not already connected (bound)
        //
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            // Connect to AudioService instance.
            Intent bindIntent = new Intent("com.mivorio.dev137436.app252888.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect/bind AudioCacheService, if not already connected (bound)
        //
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            // Connect to AudioCacheService instance.
            Intent bindIntent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(bindIntent);
            bindService(bindIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        } else if (cacheBound && audioCacheService != null) {
            // Load file cache: general cache for other audio packs to share.
            audioCacheService.switchFile("audio_cache.dat");
            // Try to ensure app-specific file is loaded.
            audioCacheService.ensureLoaded("Podcast6930_cache.dat");
        }

        // Receivers go through LocalBroadcastManager, so they only see broadcasts sent within this
        // process.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252888.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252888.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app252888.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app252888.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app252888.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app252888.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252888.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app252888.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252888.Podcast6930.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app252888.Podcast6930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app252888.Podcast6930.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app252888.Podcast6930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app252888.Podcast6930.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Called when the Activity is no longer visible to the user.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist.
        if (playlistExpandable && !Podcast6930_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling before unbinding makes the sync loop stop at its next item check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is guarded by the request flag, because unbindService throws
        // IllegalArgumentException for a connection that is not bound.
        if (audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // The adapter drops its cache controller before the service is unbound, so rows stop
        // reading it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheController(null);
        }

        // Called before the reference is cleared below, so the save request still receives the
        // bound instance when there is one.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views looked up lazily are dropped, so the next start finds them again and position
        // broadcasts stop moving the seek bar.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    //--------------------------------------------------------------------------------------------------
    // ServiceConnection implementation
    //--------------------------------------------------------------------------------------------------

    /**
     * Defines callbacks for audioService binding, passed to bindService()
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Invoked when the AudioService has been connected.
        //
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Get the AudioService instance from the binder.
            ServiceBinder binder = (ServiceBinder) service;
            // A null from get() leaves audioService null, so the playlist work below is skipped,
            // although audioBound is still set.
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                // Reattach to ongoing Playlist, if the service has a non-empty one.
                Playlist realPlaylist = audioService.getPlaylist();
                // A non-empty service playlist is kept: if it is this playlist, the screen adopts
                // the service's instance so both hold one object; if it is another, neither
                // changes. An empty or missing one receives this screen's list.
                boolean sameList = realPlaylist != null && realPlaylist.size() != 0;

                if (sameList) {
                    if (playlist.isSamePlaylist(realPlaylist)) {
                        // Reconnect events to 'old' version of playlist.
                        playlist = realPlaylist;
                        audioService.playerType = 2;
                        audioService.setNotifyCache(true);
                        // Update GUI only.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(realPlaylist);
                        }
                    }
                } else {
                    // Hand this activity's playlist to the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setNotifyCache(true);
                }

                // Synchronize UI cache state for this activity with
                // audio cache state persisted in the database.
                cacheSyncTask = new CacheSyncTask();
                // A sync runs on every audio connection, since the player's state feeds the item
                // statuses.
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // Respond to autoplay requests.
                //
                if (autoPlayTrack >= 0) {
                    int pos = autoPlayTrack;
                    playTrack(pos);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so goto-current-track reflects the newly connected
            // service.
            Podcast6930.this.supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Defines callbacks for cacheService binding, passed to bindService()
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Invoked when the AudioCacheService has been connected.
        //
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Get the AudioCacheService instance from the binder.
            ServiceBinder binder = (ServiceBinder) service;
            // The shared cache file is switched in first, then this screen's own file is loaded if
            // needed; a LOADED broadcast for either name starts another sync in
            // AudioCacheServiceReceiver.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Load default file cache: general cache for other audio packs to share.
            audioCacheService.switchFile("audio_cache.dat");
            // Try to ensure app-specific file is loaded.
            audioCacheService.ensureLoaded("Podcast6930_cache.dat");

            // The service is told to report to the cache only when it plays this playlist.
            if (audioService != null
                    && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setNotifyCache(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(audioCacheService);
            }

            // Synchronize UI cache state for this activity with
            // audio cache state persisted in the database.
            cacheSyncTask = new CacheSyncTask();
            // A sync runs on every cache connection, since it is the first moment item statuses
            // can be read.
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // On an unexpected disconnect the adapter loses its controller, but audioCacheService
            // keeps its reference until onStop.
            cacheBound = false;
            pendingLoadTask = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(null);
            }
        }
    };

    /**
     * Blinks the current time display.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        // Each run flips the time view between visible and invisible; it does nothing until the
        // view has been looked up.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    //--------------------------------------------------------------------------------------------------
    // Playback progress
    //--------------------------------------------------------------------------------------------------

    private Runnable progressRunner = new Runnable() {
        // Copies the player position to the seek bar and time text, reposting itself on the seek
        // bar every second while playing; a position of -1 shows "0:00" and passes -1 to
        // setProgress, which clamps it to the bar's minimum.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatMillis(seekPosition));
                        }
                    } else {
                        seekBar.setProgress(seekPosition);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }
                    // Keep updating while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                }
            }
        }
    };

}
