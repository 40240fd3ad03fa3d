/*
 * Runs a podcast episode list: it gets a playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives playback and downloads through a bound AudioService and
 * AudioCacheService. onStart binds both services and registers four local broadcast receivers;
 * onStop cancels the cache sync, unbinds, unregisters and may save the playlist, so the service
 * fields can be null outside that window. The playlist is either built from resource arrays in
 * onCreate or delivered by Podcast4542_PlaylistManager broadcasts after a load or expand request,
 * and each new copy is synced into the audio service. CacheSyncTask reconciles cache entries with
 * files on storage and with what the service is playing, while row context menus dispatch play,
 * download, rewind, delete, share and track info actions.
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
import android.content.res.Resources;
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
 * Implements the adapter callbacks so each row reports clicks and context menu requests back here.
 * The playlist field is shared by the receivers, the sync task, the menus and the service
 * connection, and it is replaced wholesale whenever a newer copy arrives rather than edited in
 * place.
 */
public class Podcast4542 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistItemCallbacks.ItemClickListener,
        PlaylistItemCallbacks.ItemContextMenuListener,
        PlaylistAdapter.PlaylistAdapterListener,
        PlaylistAdapter.PlaylistAdapterCallbacks {

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop; onReceive compares the action but leaves the screen as it is in both
     * cases.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev137436.app252888.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app252888.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Handles cache service broadcasts while the activity is started: a status change redraws the
     * list, a LOADED for either of this screen's cache files starts a new sync and redraws,
     * deleting a file of this playlist shows a toast, and ERROR shows the service's message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg;
            String action = intent.getAction();

            // A status change names no single item, so the whole adapter is rebound instead of one
            // row.
            if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast4542.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev137436.app252888.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
                if ((filename != null) && (filename.length() > 0) && (Podcast4542.this.playlist != null)) {
                    Podcast4542.this.playlist.indexOfUri(filename);
                }
            } else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.DELETED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
                if ((filename != null) && (filename.length() > 0)) {
                    if (Podcast4542.this.playlist != null) {
                        // indexOfUri gives -1 for a URI outside this playlist, so deletions of
                        // files that belong to other screens' playlists stay silent here.
                        if (Podcast4542.this.playlist.indexOfUri(filename) != -1) {
                            Toast.makeText(Podcast4542.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FILENAME");
                if (fileName != null) {
                    // These are the two names the cache connection switches to and loads, so only
                    // loads of this screen's cache files trigger the resync; a LOADED broadcast
                    // for any other file name is ignored.
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast4542_cache.dat")) {
                        // A fresh CacheSyncTask runs because the cache content it compares against
                        // the playlist has just been replaced.
                        Podcast4542.this.startCacheSync();
                        RecyclerView.Adapter adapter = Podcast4542.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (!"com.mivorio.dev137436.app252888.AudioCache.broadcast.CANCELLED".equals(action) &&
                    "com.mivorio.dev137436.app252888.AudioCache.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; the CANCELLED test excludes nothing
                // ERROR could match, so a CANCELLED broadcast takes no step at all. An empty or
                // missing message shows no toast.
                msg = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.ERROR_MESSAGE");
                if ((msg != null) && (msg.length() > 0)) {
                    Toast.makeText(Podcast4542.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /**
     * Mirrors audio service broadcasts onto the seek bar, the elapsed time text and the track
     * title, but only while the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist would otherwise move this screen's seek bar and
            // title; the same check also returns while audioService or playlist is still null
            // before the connection completes.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev137436.app252888.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev137436.app252888.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 0);
                if (Podcast4542.this.seekBar != null) {
                    // The seek bar range is reread from the service on every state change, since a
                    // new track or a newly prepared player changes the duration.
                    Podcast4542.this.seekBar.setMax(Podcast4542.this.audioService.getDuration());
                }

                RecyclerView.Adapter adapter = Podcast4542.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app252888.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast4542.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app252888.extra.SEEK_POSITION", 0);
                    Podcast4542.this.seekBar.setProgress(seekPosition);
                    // The view is looked up lazily and then kept; onStop clears seekBar and
                    // trackTitleView but not this field.
                    if (Podcast4542.this.timeCurrentView == null) {
                        Podcast4542.this.timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }
                    if (Podcast4542.this.timeCurrentView != null) {
                        // One value feeds both the seek bar progress and formatMillis, so the
                        // range set from getDuration has to be in the same milliseconds that
                        // formatMillis takes.
                        String s = TimeFormatter.formatMillis(seekPosition);
                        Podcast4542.this.timeCurrentView.setText(s);
                    }
                }
            } else if ("com.mivorio.dev137436.app252888.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                setTrackTitle(intent.getStringExtra("com.mivorio.dev137436.app252888.extra.NOW_PLAYING_TEXT"));
            } else if (!"com.mivorio.dev137436.app252888.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.mivorio.dev137436.app252888.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; TRACK_CHANGED is registered in
                // onStart but takes no step in this receiver. The error text replaces the title,
                // and setTrackTitle also stores it so it survives recreation.
                String msg = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }
    /**
     * Receives the answers to the load, expand and save requests sent to
     * Podcast4542_PlaylistManager. The playlist is not carried in the intent; it is fetched from
     * the manager's static last playlist, which the manager is expected to have filled before
     * broadcasting.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced: true when the service holds no
                // playlist or already holds the old copy of this one. It later decides whether the
                // service is pointed at the new copy.
                boolean playing = (Podcast4542.this.audioService != null) &&
                        ((Podcast4542.this.audioService.getPlaylist() == null) ||
                            (Podcast4542.this.audioService.getPlaylist().isSamePlaylist(Podcast4542.this.playlist)));
                // Repeat is forced to OFF on every arrival, while shuffle is carried over through
                // getShuffleMode from the old copy, or from the service, or SEQUENTIAL when
                // neither exists.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast4542.this.getShuffleMode();
                Playlist playlist = Podcast4542_PlaylistManager.getLastPlaylist();
                if (playlist != null) {
                    Podcast4542.this.playlist = playlist;
                    Podcast4542.this.playlist.repeatMode = repeatMode;
                    Podcast4542.this.playlist.shuffleMode = shuffleMode;
                    // By this point this.playlist already points at the new copy. So inside
                    // syncPlaylist, isIdentical(this.playlist) compares the service's playlist with
                    // the new copy.
                    Podcast4542.this.syncPlaylist(Podcast4542.this.playlist);
                    Podcast4542.this.refreshList();
                    // Only the LOADED path writes the playlist back; the EXPANDED path relies on
                    // the SAVE_AFTER_EXPANDING extra that expandPlaylist puts on its request.
                    Podcast4542.this.savePlaylist();

                    // Because playing was taken from the old copy, a service that was idle or
                    // already on this playlist moves to the new copy, and playback of another
                    // screen's playlist is left alone.
                    if (playing) {
                        Podcast4542.this.audioService.setPlaylist(Podcast4542.this.playlist);
                        Podcast4542.this.audioService.playerType = 2;
                    }

                    // Rebuilds the options menu so the go-to-current-track item reflects the new
                    // copy's current index.
                    Podcast4542.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded the resource arrays are expanded instead;
                // expandPlaylist shows refresh progress until EXPANDED or an ERROR arrives.
                Podcast4542.this.expandPlaylist();
            } else if ("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = (Podcast4542.this.audioService != null) &&
                    ((Podcast4542.this.audioService.getPlaylist() == null) ||
                     (Podcast4542.this.audioService.getPlaylist().isSamePlaylist(Podcast4542.this.playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast4542.this.getShuffleMode();
                Playlist playlist = Podcast4542_PlaylistManager.getLastPlaylist();
                if (playlist != null) {
                    Podcast4542.this.playlist = playlist;
                    Podcast4542.this.playlist.repeatMode = repeatMode;
                    Podcast4542.this.playlist.shuffleMode = shuffleMode;
                    Podcast4542.this.syncPlaylist(Podcast4542.this.playlist);
                    Podcast4542.this.refreshList();

                    if (playing) {
                        Podcast4542.this.audioService.setPlaylist(Podcast4542.this.playlist);
                        Podcast4542.this.audioService.playerType = 2;
                    }

                    Podcast4542.this.supportInvalidateOptionsMenu();
                }
                // The refresh progress shown by expandPlaylist is collapsed whether or not a
                // playlist came back.
                Podcast4542.this.hideRefresh();
            } else if (!"com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; a PLAYLIST_SAVED broadcast takes no step. A
                // missing status extra also does nothing.
                String statusString = intent.getStringExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum valueOf throws IllegalArgumentException when the string names no
                    // PlaylistLoadStatus constant, so the manager has to send an exact constant
                    // name.
                    PlaylistLoadStatus status = PlaylistLoadStatus.valueOf(statusString);
                    switch (status) {
                        // Only a failed expand stops the refresh progress; other error statuses
                        // leave the indicator as it is.
                        case ERROR_EXPANDING:
                            Podcast4542.this.hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry off the UI thread: a retained entry whose file
     * is gone loses the flag, a downloaded entry becomes retained or is reset to NONE, queued
     * downloads start when allowed, and the service's current item gets a playing, streaming or
     * paused status. doInBackground returns true when anything changed so onPostExecute can rebind
     * the list. AsyncTask.execute queues runs on its serial executor, so runs started by
     * startCacheSync follow one another rather than overlapping.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks every index of the playlist, checking isCancelled before each item; the result is
         * true if at least one setStatus or setRetained call was made.
         */
        @Override
        protected final Boolean doInBackground(Void[] parms) {
            // The services are read once: onStop and onDestroy clear the fields while a run, or an
            // older queued run that was never cancelled, may still be in the loop.
            AudioCacheService audioCacheService = Podcast4542.this.audioCacheService;
            AudioService audioService = Podcast4542.this.audioService;
            Playlist currentPlaylist = Podcast4542.this.playlist;
            boolean synced = false;
            // Nothing is reconciled until both a playlist and a cache service exist; the task then
            // returns false and onPostExecute leaves the list alone.
            if ((currentPlaylist != null) && (audioCacheService != null)) {
                // Storage availability and download permission are sampled once per run rather
                // than per item, so a change during the walk is picked up by the next run.
                boolean hasSdCard = StorageUtils.isExternalStorageAvailable();
                boolean isWifi = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    // When the service plays another playlist, currentItem is the item returned by
                    // AudioItem.empty() rather than the service's track, and it is what every row
                    // is compared against below.
                    boolean isPlayingPlaylist = Podcast4542.this.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int n = Podcast4542.this.playlist.size();
                    // The cancel(true) in onStop ends the walk at the next item boundary instead
                    // of waiting for the whole list.
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem item = Podcast4542.this.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            if (audioCacheService.hasItem(filename)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(filename);
                                // A retained entry loses the flag when its file no longer exists,
                                // and every retained entry loses it while external storage is
                                // unavailable.
                                if (cacheItem.retained) {
                                    if (!(hasSdCard && Podcast4542.this.hasCachedFile(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setRetained(filename, false);
                                        synced = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A downloaded entry not yet retained becomes retained when
                                    // its file exists, or is reset to NONE when it does not;
                                    // either outcome counts as a change.
                                    if (hasSdCard && Podcast4542.this.hasCachedFile(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setRetained(filename, true);
                                    } else {
                                        audioCacheService.setStatus(filename, CacheItem.CacheStatus.NONE);
                                    }
                                    synced = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Example: a QUEUED remote episode on an allowed connection starts
                                // downloading here without autoplay, while a live stream entry is
                                // never downloaded even when queued.
                                if (isWifi && (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.downloadFile(item.uri, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING) || (cacheStatus == CacheItem.CacheStatus.STREAMING)) {
                                    // A PLAYING or STREAMING entry becomes STOPPED unless it is
                                    // the service's current item of this same playlist, clearing
                                    // marks left by earlier playback of another track or list.
                                    if ((!isPlayingPlaylist) || (!isCurrentItem)) {
                                        audioCacheService.setStatus(filename, CacheItem.CacheStatus.STOPPED);
                                        synced = true;
                                    }
                                }
                            }

                            // The current item follows the service whether or not it already had a
                            // cache entry: STREAMING or PLAYING while playing, PAUSED while
                            // paused, and any other service state leaves the entry unchanged.
                            if (isPlayingPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(filename, CacheItem.CacheStatus.STREAMING);
                                        synced = true;
                                    } else {
                                        audioCacheService.setStatus(filename, CacheItem.CacheStatus.PLAYING);
                                        synced = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(filename, CacheItem.CacheStatus.PAUSED);
                                    synced = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the retained and downloaded checks run;
                    // queued downloads and playing states are handled by a later run once the
                    // service connects.
                    int n = Podcast4542.this.playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem item = Podcast4542.this.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (audioCacheService.hasItem(filename)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(filename);
                                if (cacheItem.retained) {
                                    if (!(hasSdCard && Podcast4542.this.hasCachedFile(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setRetained(filename, false);
                                        synced = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (hasSdCard && Podcast4542.this.hasCachedFile(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setRetained(filename, true);
                                    } else {
                                        audioCacheService.setStatus(filename, CacheItem.CacheStatus.NONE);
                                    }
                                    synced = true;
                                }
                            }
                        }
                    }
                }
            }

            return synced;
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // A cancelled task skips the redraw, and an unchanged result never rebinds the
            // adapter.
            if (!isCancelled() && updated && (Podcast4542.this.recyclerView != null)) {
                RecyclerView.Adapter adapter = Podcast4542.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // ----------------------------------------------------------------------
    // member variables
    // ----------------------------------------------------------------------

    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * Together with PERMISSION_REQUEST_RINGTONE these codes serve both as the type given to
     * setSoundWithPermission and as the request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code of the system write settings screen, matched in onActivityResult to resume the
     * pending sound request.
     */
    private static final int PERMISSION_GO_SETTINGS = 50;

    /**
     * Managed dialog ids: GET is an indeterminate progress dialog whose onPrepareDialog starts the
     * metadata lookup, and SHOW displays the collected track info fields.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Static, so it is shared by every instance of this activity; it gates the download items
     * offered in the row context menu.
     */
    private static boolean downloadEnabled = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The sound type and track index waiting on a permission or settings answer; -1 marks nothing
     * pending, and each outcome path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Filled from AnalyticsHelper in onCreate while still -1, and used to name the activity in
     * fallback share text.
     */
    int podcastId = -1;
    /**
     * pendingPlay asks for track 0 once the service connects; autoPlayTrack holds the launch
     * intent's track index, -1 for none, and takes precedence over pendingPlay wherever both are
     * checked.
     */
    private boolean pendingPlay;
    private int autoPlayTrack = -1;

    /**
     * refreshItem is the menu's refresh action, null while there is no menu or the item was
     * removed; progressWhenReady records a refresh request made before the menu existed so
     * onCreateOptionsMenu can expand the action once it does.
     */
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    /**
     * needRefreshAction keeps the refresh item in the menu and playlistExpandable decides loading,
     * saving and restart handling; both are saved and restored across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;


    /**
     * serviceBinding is set when bindService is called and serviceBound once the connection
     * reports; onStop unbinds whenever serviceBinding is set and clears both. cacheBound and
     * cacheBinding follow the same pattern for the cache service.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean cacheBinding;

    /**
     * True while the track info dialog should be showing; it is saved so a recreated screen
     * restores the dialog, and both dialog buttons clear it.
     */
    boolean showingTrackInfo;
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Values shown in the track info dialog, filled by the metadata listeners or fillTrackInfo and
     * saved across recreation; trackInfoItem is non-null only while a lookup is pending.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewBadHtml against a live stream's URI: a stream whose URI equals this value
     * skips the listener stats request and shows empty stats instead.
     */
    volatile String lastBadHtml;

    /**
     * The last text given to the title view, kept even when the view is missing so onCreate can
     * restore it from the saved state.
     */
    private String statusText;

    /**
     * Set from onToolbarSwatchReady whenever a colour other than -1 arrives.
     */
    private int toolbarColor;

    private int flagsA = -536870913;
    private int flagsB = -536870913;

    /**
     * Views are looked up lazily and kept; onStop clears seekBar and trackTitleView so they are
     * looked up again after the next start.
     */
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private boolean shareVisible = false;
    private boolean blinkOn = false;
    /**
     * Created while the activity is built on the main thread, so the runnables posted to it run on
     * the UI thread, where the dialog calls must happen.
     */
    private final Handler handler = new Handler();
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retaining;

    /**
     * Display rotation read at the end of onCreate; it stays -1 when no default display is
     * available.
     */
    private int rotation = -1;

    // ------------------------------------------------------------------
    // Create the Intent used to request playing a track.
    // ------------------------------------------------------------------
    //region private static PendingIntent pendingPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int id)
    static PendingIntent pendingPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int id) {
        // Wraps the play intent as a service PendingIntent. Extras do not distinguish
        // PendingIntents and flags 0 returns an existing match, so callers pass a fresh id from
        // RequestCodeGenerator; reusing an id with the same action would hand back an earlier
        // PendingIntent carrying its old track index.
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        PendingIntent result = PendingIntent.getService(context, id, intent, 0);
        return result;
    }

    /**
     * Builds an AudioService PLAY intent that carries everything the service needs even after this
     * activity is gone: the track index, player type 2, playlist id, manager prefix, title, and a
     * PendingIntent that reloads the saved playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        // Create the basic Intent.
        Intent result = new Intent("com.mivorio.dev137436.app252888.audio.action.PLAY", null, context, AudioService.class);

        // Tell the service which track to play.
        result.putExtra("com.mivorio.dev137436.app252888.extra.TRACK_INDEX", trackIndex);

        // Type 2 matches the playerType this screen sets on the service everywhere it hands over
        // its playlist.
        result.putExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 2);

        // Identify the playlist to whoever cares.
        if (playlist != null) {
            result.putExtra("com.mivorio.dev137436.app252888.extra.PLAYLIST_ID", playlist.id);
        }

        // Tell who can load the playlist if necessary.
        result.putExtra("com.mivorio.dev137436.app252888.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast4542_PlaylistManager.getPrefix());

        // Tell who else needs to know the playlist title, if necessary.
        if ((title != null) && !title.isEmpty()) {
            result.putExtra("com.mivorio.dev137436.app252888.extra.TITLE", title);
        }

        // Give them a way to reload the playlist if necessary.
        Intent loadIntent = Podcast4542_PlaylistManager.buildLoadIntent(context, "Podcast4542_playlist.json");
        // A new request code per call keeps this load PendingIntent from being matched with ones
        // created by earlier calls.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, 0);
        result.putExtra("com.mivorio.dev137436.app252888.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return result;
    }
    //endregion

    // ------------------------------------------------------------------
    // Indicate audio service is bound, etc.
    // ------------------------------------------------------------------
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Podcast4542.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Podcast4542.this.serviceBound = true;

            // Nothing below runs until both the playlist and the service exist; when the playlist
            // arrives later, PlaylistManagerReceiver and syncPlaylist hand it to the service
            // instead.
            if ((Podcast4542.this.playlist != null) && (Podcast4542.this.audioService != null)) {

                // Connected to audio service, check if already
                // playing (e.g. screen orientation change).
                Playlist currentPlaylist = Podcast4542.this.audioService.getPlaylist();
                // A null or empty service playlist counts as idle, so this screen's playlist
                // replaces it; a non-empty one is adopted only when it is the same playlist.
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
                    // Already playing this playlist, adopt the service's copy.
                    if (Podcast4542.this.playlist.isSamePlaylist(currentPlaylist)) {
                        // Adopting the service's object means the current index and playback state
                        // live in one shared playlist instead of two copies that drift apart.
                        Podcast4542.this.playlist = currentPlaylist;
                        Podcast4542.this.audioService.playerType = 2;
                        Podcast4542.this.audioService.setNotifyCache(true);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast4542.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // Nothing playing, use this activity's playlist.
                    Podcast4542.this.audioService.setPlaylist(Podcast4542.this.playlist);
                    Podcast4542.this.audioService.playerType = 2;
                    Podcast4542.this.audioService.setNotifyCache(true);
                }

                Podcast4542.this.startCacheSync();

                // A launch track plays first and pendingPlay starts track 0 only when no specific
                // track was asked for; both are cleared so a later reconnect does not replay them.
                if (Podcast4542.this.autoPlayTrack >= 0) {
                    // Intent requested autoplay, do it now.
                    Podcast4542.this.playTrack(Podcast4542.this.autoPlayTrack);
                    Podcast4542.this.autoPlayTrack = -1;
                    Podcast4542.this.pendingPlay = false;
                } else if (Podcast4542.this.pendingPlay) {
                    Podcast4542.this.playTrack(0);
                    Podcast4542.this.pendingPlay = false;
                }
            }

            // Runs even when the playlist is still missing, so the go-to-current-track item
            // reflects the new connection either way.
            Podcast4542.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy sets
            // it to null.
            Podcast4542.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Podcast4542.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Podcast4542.this.cacheBound = true;

            // The shared cache file is selected and this screen's cache file loaded; a LOADED
            // broadcast naming either file makes AudioCacheServiceReceiver resync and redraw.
            Podcast4542.this.audioCacheService.switchFile("audio_cache.dat");
            Podcast4542.this.audioCacheService.ensureLoaded("Podcast4542_cache.dat");

            // Only when the service plays this screen's playlist is it told to notify the cache,
            // so another playlist's playback is not redirected here.
            if ((Podcast4542.this.audioService != null) && (Podcast4542.this.playlist != null)) {
                if (Podcast4542.this.playlist.isSamePlaylist(Podcast4542.this.audioService.getPlaylist())) {
                    Podcast4542.this.audioService.setNotifyCache(true);
                }
            }

            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast4542.this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheController(Podcast4542.this.audioCacheService);
            }

            Podcast4542.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheController is cleared here, while audioCacheService keeps its reference until
            // onStop sets it to null.
            Podcast4542.this.cacheBound = false;
            Podcast4542.this.cacheController = null;
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast4542.this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheController(null);
            }
        }
    };
    /**
     * Gate the ringtone, notification, alarm and share actions in onContextItemSelected; all four
     * start false, and shareEnabled also decides whether the row menu offers Share.
     */
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean shareEnabled = false;
    /**
     * One Toast is reused by setRepeatMode, so quick repeated taps replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private Playlist playlist;
    private CacheController cacheController;
    private View trackInfoView;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Each run flips the elapsed time view between visible and invisible; blinkOn holds the state
     * applied next, and nothing changes while the view is missing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast4542.this.timeCurrentView != null) {
                Podcast4542.this.timeCurrentView.setVisibility(Podcast4542.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                Podcast4542.this.blinkOn = !Podcast4542.this.blinkOn;
            }
        }
    });

    /**
     * Polls the service's position about once a second, writes it to the seek bar and elapsed
     * text, and reposts itself only while the service is playing, so the chain ends by itself on
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (Podcast4542.this.seekBar != null) {
                    int delay = 1000;
                    int position = Podcast4542.this.audioService.getCurrentPosition();
                    // A position of -1 means the service reports none; the seek bar still receives
                    // -1, and the elapsed text shows 0:00 instead of a formatted time.
                    if (position != -1) {

                        Podcast4542.this.seekBar.setProgress(position);
                        if (Podcast4542.this.timeCurrentView == null) {
                            Podcast4542.this.timeCurrentView = (TextView)Podcast4542.this.findViewById(R.id.time_current);
                        }
                        if (Podcast4542.this.timeCurrentView != null) {
                            String s = TimeFormatter.formatMillis(position);
                            Podcast4542.this.timeCurrentView.setText(s);
                        }
                    } else {
                        Podcast4542.this.seekBar.setProgress(position);
                        if (Podcast4542.this.timeCurrentView == null) {
                            Podcast4542.this.timeCurrentView = (TextView) Podcast4542.this.findViewById(R.id.time_current);
                        }
                        if (Podcast4542.this.timeCurrentView != null) {
                            Podcast4542.this.timeCurrentView.setText("0:00");
                        }
                    }

                    // postDelayed on the seek bar runs the next poll on the UI thread after the
                    // delay of 1000 ms.
                    if (Podcast4542.this.audioService.isPlaying()) {
                        Podcast4542.this.seekBar.postDelayed(progressUpdater, delay);
                    }
                }
            }
        }
    };

    // ----------------------------------------------------------------------=
    // Adapter listener implementation
    // ----------------------------------------------------------------------=

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored and open nothing.
        if (position < 0) {
            return;
        }
        // CLEAR_TOP reuses an episode screen already in the task and finishes anything above it;
        // the episode screen reads the playlist from the manager's static last playlist, which is
        // set just before launching.
        Intent intent = new Intent(this, Podcast4542_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast4542_PlaylistManager.setLastPlaylist(playlist);
        // The episode screen starts through AdHelper after its interstitial step rather than
        // directly.
        AdHelper.runAfterInterstitial(this, new StartActivityAction(this, intent));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Builds the per-row menu from the playlist, cache and service state; each entry's item id
        // is the row position so onContextItemSelected knows the row, and its group id names the
        // action. An invalid position produces an empty menu.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                boolean isCurrentTrack;
                // Items that are null, not remote, local files or already cached get the play,
                // pause, stop, rewind and delete set; only remote uncached items reach the
                // download, stream and transport branch below.
                if (item == null || !item.isRemote() || item.isLocalFile() ||
                        audioCacheService.isInCache(item.uri)) {
                    // A row is the current track only when the service holds this playlist and the
                    // row is the playlist's current index.
                    isCurrentTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    // The playlist's playbackState is used here; syncPlaylist copies it from the
                    // service whenever a new copy is handed over.
                    AudioService.PlaybackState state = playlist.playbackState;

                    // Play is offered unless this row is the current track and already playing;
                    // for example a paused current track or any other row shows Play.
                    if (!isCurrentTrack || (state != AudioService.PlaybackState.Playing)) {
                        contextMenu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {
                        if ((state == AudioService.PlaybackState.Playing) ||
                                (state == AudioService.PlaybackState.Preparing)) {
                            contextMenu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        // Rewind appears for the current track once its position is past 0, and
                        // for another row when the cache holds download progress above 0.
                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            contextMenu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getDownloadProgress(item.uri) > 0) {
                        contextMenu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }

                    if (item != null && audioCacheService.isInCache(item.uri)) {
                        contextMenu.add(MENU_GROUP_DELETE_FILE, position, 0, R.string.audio_context_menu_delete);
                    }
                } else {
                    // downloadEnabled is static and starts true, so download entries are offered
                    // unless another code path turns it off.
                    if (downloadEnabled) {
                        String audioUrl = item.uri;
                        boolean canDownload;
                        if (audioCacheService != null) {
                            CacheItem.CacheStatus status = audioCacheService.getStatus(audioUrl);
                            // Download is offered unless the entry is queued, downloading,
                            // downloaded or playing, and Download and play is additionally hidden
                            // while the entry streams. Example: a NONE entry shows both items, a
                            // STREAMING one shows only Download.
                            if (status != CacheItem.CacheStatus.QUEUED &&
                                    status != CacheItem.CacheStatus.DOWNLOADING &&
                                    status != CacheItem.CacheStatus.DOWNLOADED &&
                                    status != CacheItem.CacheStatus.PLAYING) {
                                canDownload = true;
                            } else {
                                canDownload = false;
                            }
                        } else {
                            canDownload = false;
                        }
                        if (canDownload) {
                            CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                            if (status != CacheItem.CacheStatus.STREAMING) {
                                contextMenu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(MENU_GROUP_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String audioUrl = item.uri;
                    boolean isDownloading = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(audioUrl);
                        if (status == CacheItem.CacheStatus.DOWNLOADING) {
                            isDownloading = true;
                        }
                    }
                    if (isDownloading) {
                        contextMenu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is offered unless the entry is streaming, downloading, downloaded or
                    // playing; a QUEUED or NONE entry shows it.
                    boolean canStream;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(audioUrl);
                        if (status != CacheItem.CacheStatus.STREAMING &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING) {
                            canStream = true;
                        } else {
                            canStream = false;
                        }
                    } else {
                        canStream = false;
                    }
                    if (canStream) {
                        contextMenu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }

                    isCurrentTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);

                    // For remote items, pause and stop follow the service's own playing and paused
                    // flags rather than the playlist's playbackState used above.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        contextMenu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            contextMenu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getDownloadProgress(item.uri) > 0) {
                        contextMenu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
            }

            if (shareEnabled) {
                contextMenu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // The item's tags, or a stream's listener figures: see onContextItemSelected.
            contextMenu.add(MENU_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    // ----------------------------------------------------------------------
    // helper functions
    // ----------------------------------------------------------------------

    private void setSoundWithPermission(int type, int trackIndex) {
        // The pending pair is stored before the check so that a permission answer, the rationale
        // dialog or a return from settings can replay the request; when the permission is already
        // granted the sound is set at once and both values are cleared.
        String permissionRequest = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, permissionRequest) ==
                PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case PERMISSION_REQUEST_RINGTONE:
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // When the platform asks for a rationale, the dialog's OK requests the permission with
            // the stored code, while Cancel or dismissing the dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionRequest)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast4542.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // The type doubles as the request code, so onRequestPermissionsResult knows which
                // sound to set when the answer arrives.
                ActivityCompat.requestPermissions(this, new String[]{permissionRequest}, type);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing maxAgeMillis as
     * its max age extra; the answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.action.LOAD", null, this, Podcast4542_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME", "Podcast4542_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the pending task and item first so onSaveInstanceState no longer records a lookup,
     * then does the dialog work through the handler so it runs on the UI thread regardless of the
     * calling thread.
     */
    private void updateTrackInfo(final AudioItem item, final ListenerStats stats) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public final void run() {
                                 Podcast4542.this.removeDialog(DIALOG_GET_TRACK_INFO);
                                 Podcast4542.this.fillTrackInfo(item, stats);
                                 Podcast4542.this.trackInfoScrollY = 0;
                                 Podcast4542.this.showingTrackInfo = true;
                                 Podcast4542.this.removeDialog(DIALOG_SHOW_TRACK_INFO);
                                 Podcast4542.this.showDialog(DIALOG_SHOW_TRACK_INFO);
                                 // The stream URI is written as the title text once the dialog is
                                 // up.
                                 Podcast4542.this.setTrackTitle(item.uri);
                             }
                         }
            );
        }
    }

    private void fillTrackInfo(AudioItem item, ListenerStats stats) {
        // Stats count as present unless null or the very object returned by ListenerStats.empty();
        // the comparison is by reference. Example: song title S appends two line separators and S
        // to the item title, and an offline stream still lists its listener counts and bitrate.
        if (stats != null && stats != ListenerStats.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = (stats.getSongTitle().length() > 0) ?
                    (item.title + separator + separator + stats.getSongTitle()) : item.title;
            this.trackInfoShoutcast = (this.getString((stats.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                    this.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + separator +
                    this.getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator +
                    this.getString(R.string.metadata_max_listeners, stats.maxListeners) + separator +
                    this.getString(R.string.metadata_bitrate, stats.bitrate));
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked so values from an earlier dialog do not linger;
        // onPrepareDialog hides their rows while they are empty.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Builds share text from an item: the title, then album, year and publish date in parentheses
     * when present, then the URI, all inside the listening_to string. Example: title T, album A,
     * no year and a date give T (A, date) followed by the URI; with no title only the URI is used,
     * and a null item gives the string around empty text.
     */
    private String describeItem(AudioItem item) {
        String descr = "";
        if (item != null) {
            String artist = item.title;
            if ((artist != null) && (artist.length() > 0)) {
                String album = item.album;
                String year = item.year;
                String dateString = item.publishDate;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                boolean haveDate = (dateString != null) && (dateString.length() > 0);
                String desc = artist;
                if (haveAlbum || haveYear || haveDate) {
                    desc += " (";
                    if (haveAlbum) {
                        desc += album;
                        if (haveYear) {
                            desc += ", " + year;
                        }
                        if (haveDate) {
                            Date date = DateParser.parse(dateString);
                            desc += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (haveYear) {
                            desc += year;
                            if (haveDate) {
                                Date date = DateParser.parse(dateString);
                                desc += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (haveDate) {
                                Date date = DateParser.parse(dateString);
                                desc += DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    desc += ")";
                }
                if (desc.length() > 0) {
                    descr = desc + " ";
                }
                descr += item.uri;
            } else {
                String title = item.uri;
                if ((title != null) && (title.length() > 0)) {
                    descr = item.uri;
                }
            }
        }
        String descrString = getString(R.string.listening_to, descr);
        return descrString;
    }

    /**
     * Applies the mode to the service and the playlist, persists its name under REPEAT_MODE with a
     * synchronous commit, and shows the message when one is given; menu choices pass null and stay
     * silent.
     */
    private void setRepeatMode(Playlist.RepeatMode loopMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(loopMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = loopMode;
        }

        SharedPreferences sp = getSharedPreferences("com.mivorio.dev137436.app252888.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", loopMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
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
    }

    /**
     * Both buttons share one listener, which tells OK from Cancel by its which argument; onCancel
     * covers dismissal without a button.
     */
    private void showPermissionRationale(String message, android.content.DialogInterface.OnClickListener onOkCancel, DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOkCancel)
                .setNegativeButton(android.R.string.cancel, onOkCancel)
                .setOnCancelListener(onCancel);
        builder.create().show();

    }

    /**
     * True only when the cache service resolves the name to a path that exists on disk; a null
     * service or a null or empty name counts as missing.
     */
    private boolean hasCachedFile(AudioCacheService audioCacheService, String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null URI is never new; any other URI is new unless it equals lastBadHtml.
     */
    private boolean isNewBadHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Stores the pending request, then offers the system screen for modifying settings for this
     * package; onActivityResult resumes the request if writing is allowed on return, and any other
     * button or dismissal drops it.
     */
    private void requestSettingsPermission(int type, int trackIndex) {
            pendingRequestCode = type;
            pendingTrackIndex = trackIndex;
            showPermissionRationale(
                    getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.mivorio.dev137436.app252888"));
                                    startActivityForResult(intent, PERMISSION_GO_SETTINGS);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
            );

    }

    // Carries the service's current track over to a newly loaded copy of the playlist.
    private void syncPlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new copy; otherwise the new copy takes the service's
        // current track and playback state and becomes the service's playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist passes isIdentical, index matching is skipped and
                // only the playback state below is copied.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    // A different playlist in the service is left untouched: no state is copied
                    // and setPlaylist is not called.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when its item matches the service's
                    // current item; otherwise that item is looked up in the new copy, first as an
                    // item and then by URI. Example: service at index 3 while its track now sits
                    // at 5 in the new copy, so 5 is used.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range keeps whatever current index the new copy
                    // already had.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied even when no index moved, so context menus reading playlist.playbackState
                // see the service's state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text first so it survives recreation, then writes it to the title view when one
     * is found.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Moves the playlist's current index, then, when the adapter has an item there and the service
     * is bound, hands the playlist to the service and sends a play intent; without a bound service
     * only the index moves.
     */
    private void playTrack(int trackIndex) {
        Intent intent;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(trackIndex);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setNotifyCache(true);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app252888.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // A non-negative download progress from the cache is passed as SEEK_TO, so the
                // service can start from the recorded point rather than the beginning.
                int pos = audioCacheService.getDownloadProgress(item.uri);
                if (pos >= 0) {
                    intent.putExtra("com.mivorio.dev137436.app252888.extra.SEEK_TO", pos);
                }
            }
            startService(intent);
            // Cleared so the next setTrackTitle looks the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks storage, the playlist, the index and the item type in turn, with a toast for each
     * failure, then sends the item, the playlist folder and the sound type to SetRingtoneService.
     */
    private void setSound(int trackIndex, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // hasTelephony treats a missing telephony manager as a phone, so only a
                        // device reporting PHONE_TYPE_NONE is refused a ringtone.
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev137436.app252888.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev137436.app252888.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev137436.app252888.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used by setSound to display names; any other type
     * throws IllegalArgumentException.
     */
    private String getSoundName(int type) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        String result = getString(resId);
        return result;
    }

    /**
     * Yields podcast_event once the pieces are joined and lowercased.
     */
    private static String eventName() {
        StringBuilder builder = new StringBuilder();

        builder.append("Podcast");
        builder.append("_");
        builder.append("event");

        String result = builder.toString().toLowerCase();
        return result;
    }

    /**
     * Seeds the manager's last playlist with a playlist built from id, modes and detail class
     * only, then asks the manager to expand the resource arrays into it and save the result;
     * PLAYLIST_EXPANDED delivers it and hides the progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast4542_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // Same id string as the resource-built playlist in onCreate.
        playlistBuilder.id = "Podcast4542/podcast_playlist_1";

        Playlist.ShuffleMode sm = getShuffleMode();

        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = sm;
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.detailActivityClassName = "com.mivorio.dev137436.app252888.Podcast4542_Episode";
        Playlist builderPlaylist = playlistBuilder.build();
        Podcast4542_PlaylistManager.setLastPlaylist(builderPlaylist);

        intent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast4542_track_files);
        intent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast4542_track_titles);
        intent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast4542_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast4542_track_types);
        intent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME", "Podcast4542_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefresh();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist and
     * cache, restores the saved scroll, then honours autoPlayTrack or pendingPlay once a service
     * is bound.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    this.playlist,
                    this.audioCacheService,
                    R.layout.podcast_list_row_podcast4542);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    playlistAdapter.setCacheController(this.audioCacheService);
                }
            }
        }

        restoreScroll();

        if (this.playlist != null) {
            if (this.audioService != null) {
                boolean isShowingCurrent = false;
                // A launch track plays when the service is stopped, or paused on another playlist;
                // playback already on this playlist is left alone. autoPlayTrack is cleared in
                // every case so it runs once.
                if (this.autoPlayTrack >= 0) {
                    isShowingCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped()) {
                        this.playTrack(this.autoPlayTrack);
                    } else if (this.audioService.isPaused()) {
                        if (!isShowingCurrent) {
                            this.playTrack(this.autoPlayTrack);
                        }
                    }
                    this.autoPlayTrack = -1;
                } else if (this.pendingPlay) {
                    isShowingCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped()) {
                        this.playTrack(0);
                    } else if (this.audioService.isPaused()) {
                        if (!isShowingCurrent) {
                            this.playTrack(0);
                        }
                    }
                } else {
                    // With neither request pending the method returns here and pendingPlay keeps
                    // its value.
                    return;
                }
                this.pendingPlay = false;
            }
        }
    }

    /**
     * Prefers the playlist's mode, then the service's, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode sm = null;
        if (sm == null) {
            if (this.playlist != null) {
                sm = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                sm = this.audioService.getShuffleMode();
            } else {
                sm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return sm;
    }

    /**
     * Scrolls to the row savePosition stored in this activity's own preferences, or row 0 when
     * nothing was saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, plus the playlist's
     * playback state name and current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * False while either the service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result;

        result = (this.audioService != null) &&
                (this.playlist != null) &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());

        return result;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Each call starts a new task and keeps only the newest in cacheSyncTask, which is the one
     * onStop cancels.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * A null TelephonyManager counts as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean result = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view as the busy indicator; with no menu item yet it records the
     * request in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clearing progressWhenReady also stops a later menu build from reopening the indicator.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * The manager reads the playlist from its static last playlist, so that is set before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.action.SAVE", null,
                this, Podcast4542_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME",
                "Podcast4542_playlist.json");
        Podcast4542_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    // ----------------------------------------------------------------------
    // Activity lifecycle overrides
    // ----------------------------------------------------------------------

    //region @Override onCreate(Bundle savedInstanceState)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(com.mivorio.dev137436.app252888.R.string.Podcast4542_activity_title);

        setUpRecyclerView();

        if (this.podcastId == -1) {
            this.podcastId = AnalyticsHelper.getActivityIndex(this);
        }

        // These locals record whether the saved state held a shown dialog or a pending lookup;
        // they choose the load age below.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            // A saved item means a metadata lookup was pending; restoring it lets the progress
            // dialog's onPrepareDialog start the lookup again.
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            gettingTrackInfo = (this.trackInfoItem != null);
            this.trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        int autoPlayTrack = -1;
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 when the launching intent has no "AutoPlayTrack" extra. A recreated activity keeps
            // -1, so its launch track is not played again over the current playback.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            this.autoPlayTrack = autoPlayTrack;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingPlay = false;
        // While the manager is already loading or expanding, no new request is sent; the running
        // request's broadcast delivers the playlist.
        if (!Podcast4542_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable resource arrays go through the manager's saved JSON file, while plain
            // ones are built into a playlist here and shown at once.
            this.playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast4542_track_types,
                    R.array.Podcast4542_track_files);
            if (this.playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // One day; a restored track info dialog asks for a max age of 0 instead.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            } else {
                // Uses the same id string and detail activity as expandPlaylist, with repeat OFF
                // and the shuffle mode from getShuffleMode.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Podcast4542/podcast_playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.loadFromResources(
                        this,
                        R.array.Podcast4542_track_files,
                        R.array.Podcast4542_track_titles,
                        R.array.Podcast4542_track_descriptions,
                        R.array.Podcast4542_track_types);
                Playlist.ShuffleMode sm = getShuffleMode();
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = sm;
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = "com.mivorio.dev137436.app252888.Podcast4542_Episode";
                Playlist builderPlaylist = resourceBuilder.build();
                this.playlist = builderPlaylist;
                refreshList();
            }
        } else {
            // After recreation these flags were restored from the bundle, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast4542_track_types,
                        R.array.Podcast4542_track_files);
                needRefreshAction = this.playlistExpandable;
            }
            if (Podcast4542_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBannerAd(this, contentAdLayout);

        // Records the current display rotation; a missing default display leaves rotation at -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
    }
    //endregion

    //region @Override onCreateDialog(int id)
    @Override
    protected Dialog onCreateDialog(int id) {
        // Called by showDialog when the id has no dialog yet, including after removeDialog; the
        // SHOW case keeps its inflated view in trackInfoView for onPrepareDialog to fill.
        Dialog dialog;
        switch (id) {
                case DIALOG_SHOW_TRACK_INFO:
                    LayoutInflater inflater = LayoutInflater.from(this);
                    this.trackInfoView = inflater.inflate(
                            R.layout.audio_track_info, null);
                    dialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(this.trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialogInterface, int which) {
                                    // OK and cancel both clear showingTrackInfo so the saved state
                                    // stops restoring the dialog.
                                    Podcast4542.this.showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialogInterface) {
                                    Podcast4542.this.showingTrackInfo = false;
                                }
                            })
                            .create();
                    break;
                case DIALOG_GET_TRACK_INFO:
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress dialog cancels the running metadata task and forgets
                    // the item, so a later recreation does not restart the lookup.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (Podcast4542.this.trackInfoTask != null) {
                                Podcast4542.this.trackInfoTask.cancel(true);
                                Podcast4542.this.trackInfoTask = null;
                                Podcast4542.this.trackInfoItem = null;
                                removeDialog(DIALOG_GET_TRACK_INFO);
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
    //endregion

    private void setUpRecyclerView() {
        // A fixed size tells RecyclerView that adapter changes do not alter the list view's own
        // size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    }

    //region @Override onCreateOptionsMenu(Menu menu)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // Share is pinned to the action bar when shareVisible is set and removed from the menu
        // otherwise.
        if (this.shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.mivorio.dev137436.app252888.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // When refresh is wanted its item is kept and a deferred progress request is replayed;
        // otherwise the item is removed and refreshItem cleared, so showRefresh only records the
        // request.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                showRefresh();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }
    //endregion

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner into the same layout that onCreate uses once the base class signals a
        // delayed load.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBannerAd(this, contentAdLayout);
    }

    //region @Override onDestroy()
    @Override
    public void onDestroy() {
        // Cancels any metadata lookup and drops the service reference; unbinding has already
        // happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }
    //endregion

    //region @Override onOptionsItemSelected(MenuItem item)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;
        boolean result = false;
        switch (id) {
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.share:
                String items = "";
                // Share text prefers the service's now-playing text plus the current URI, skipping
                // the no_track text; without a current service track it describes the playlist's
                // current item, and as a last resort it names this activity.
                if ((this.audioService != null) && this.audioService.hasCurrentTrack()) {
                    String track = this.audioService.getNowPlayingText();
                    if ((track != null) && (track.length() > 0) &&
                            !track.equals(this.getString(R.string.no_track))) {
                        items = getString(R.string.listening_to, track);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (items.length() > 0) {
                            items += " ";
                        }
                        items += currentItem.uri;
                    }
                } else {
                    if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        items = describeItem(currentItem);
                    }
                }
                if (items.length() == 0) {
                    items = getString(R.string.listening_to, AnalyticsHelper.getActivityName(this, podcastId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, items);
                startActivity(sendIntent);
                result = true;
                break;
            // The episode screen opens only when the service plays this playlist and it has a
            // current index; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                intent = null;
                if ((this.playlist != null) && (this.audioService != null)) {
                    boolean currentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentTrack = this.playlist.getCurrentIndex();
                    if (currentPlaylist && (currentTrack != -1)) {
                        intent = new Intent(this, Podcast4542_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast4542_PlaylistManager.setLastPlaylist(playlist);
                    }
                }
                if (intent != null) {
                    startActivity(intent);
                } else {
                    String message = getString(R.string.no_current_track);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;
            // Only the playlist's shuffle field is set; nothing is sent to the service or saved,
            // and with no playlist the choice falls through to the base class.
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                if (this.playlist != null) {
                    this.playlist.shuffleMode = (id == R.id.shuffle_mode_on) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                    result = true;
                }
                break;
            // The scroll position is saved first because the expanded playlist rebuilds the list
            // and refreshList scrolls back to the saved row.
            case R.id.refresh:
                this.savePosition();
                this.expandPlaylist();
                String eventKey = eventName();
                String eventValue = this.getActivityTitleForAnalytics();
                result = true;
                break;
            default:
                break;
        }

        // Unknown ids, and repeat or shuffle choices made with no playlist, fall through to the
        // base class.
        return result || super.onOptionsItemSelected(item);
    }
    //endregion

    //region @Override onPause()
    @Override
    public void onPause() {
        // Each pause saves the scroll row and playback state, so restoreScroll and a later launch
        // see the latest values.
        super.onPause();
        savePosition();
        this.retaining = false;
    }
    //endregion

    //region @Override onPrepareDialog(int id, Dialog dialog)
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called every time a managed dialog is shown: SHOW fills its rows from the trackInfo
        // fields, and GET starts the lookup that suits the pending item.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    String text;
                    TextView title = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty title shows the track_has_no_title text instead.
                        text = (this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ?
                                this.trackInfoTitle :
                                this.getString(R.string.track_has_no_title);
                        title.setText(text);
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    // Each section shows its heading, divider and text only when its field is
                    // non-empty and hides all three otherwise; album, year, stream stats and
                    // description repeat this pattern.
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(this.trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = this.trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(this.trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = this.trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(this.trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(this.trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = this.trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(this.trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable so the scroll view
                            // has laid out the new text before it scrolls.
                            final ScrollView scroller = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroller.scrollTo(0, Podcast4542.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // A pending item starts exactly one lookup: live streams fetch listener stats unless
            // the URI equals lastBadHtml, assets read tags from the packaged asset, and other
            // items are read from their URI.
            AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        this.trackInfoItem = item;
                        StreamMetadataListener listener = new StreamMetadataListener() {
                            @Override
                            public void onStreamMetadata(ListenerStats stats) {
                                updateTrackInfo(item, stats);
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        trackInfoTask = task;
                        String url = item.uri;
                        task.execute(url);
                    } else {
                        // A stream already known as bad skips the request and shows the item with
                        // the empty stats object.
                        updateTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    MetadataListener listener = new MetadataListener() {
                        @Override
                        public void onMetadata(String title, String album, String artist, String year, String description) {
                            // Task and item are cleared first so a recreation does not restart the
                            // finished lookup, then the progress dialog is replaced by a freshly
                            // built info dialog.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            Podcast4542.this.trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                            Podcast4542.this.trackInfoAlbum = album;
                            Podcast4542.this.trackInfoArtist = artist;
                            Podcast4542.this.trackInfoYear = year;
                            Podcast4542.this.trackInfoShoutcast = "";
                            Podcast4542.this.trackInfoDescription = description;
                            Podcast4542.this.trackInfoScrollY = 0;
                            Podcast4542.this.showingTrackInfo = true;
                            Podcast4542.this.removeDialog(DIALOG_SHOW_TRACK_INFO);
                            Podcast4542.this.showDialog(DIALOG_SHOW_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist.folder;
                            // Assets sit under the playlist's folder when it names one; for
                            // example folder ep and URI 1.mp3 open ep/1.mp3.
                            if ((folder != null) && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            task.execute(fd);
                        } catch (IOException e) {
                            // A missing asset still shows the dialog, filled from the item alone
                            // with no stream stats.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        Podcast4542.this.fillTrackInfo(item, null);
                                        Podcast4542.this.trackInfoScrollY = 0;
                                        Podcast4542.this.showingTrackInfo = true;
                                        removeDialog(DIALOG_SHOW_TRACK_INFO);
                                        showDialog(DIALOG_SHOW_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item the progress dialog is removed in a posted runnable instead
                // of during its own preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }
    //endregion

    //region @Override onPrepareOptionsMenu(Menu menu)
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go to current track is visible only when the service plays this playlist and it has a
        // current index, the same test onOptionsItemSelected uses.
        MenuItem menuItem = menu.findItem(com.mivorio.dev137436.app252888.R.id.goto_current_track);
        if (menuItem != null) {
            boolean isShowingCurrent = (this.playlist != null) &&
                    (this.audioService != null) &&
                    this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (isShowingCurrent) {
                int currentTrack = this.playlist.getCurrentIndex();
                isShowingCurrent = (currentTrack != -1);
            }
            menuItem.setVisible(isShowingCurrent);
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }
    //endregion

    //region @Override onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each request code maps to one sound type; a grant replays the stored track index, while
        // a denial or empty result does nothing. The pending values are cleared afterwards in
        // every case.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    //endregion

    //region @Override onRestart()
    @Override
    protected void onRestart() {
        // Returning to a stopped screen refreshes an expandable playlist: an EXPANDED status
        // expands again, SAVED reloads a file up to a day old, and any other status does nothing.
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resetInterstitial();
            PlaylistLoadStatus status = Podcast4542_PlaylistManager.readStatus(this);
            if (status == PlaylistLoadStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistLoadStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    //endregion

    //region @Override onRestoreInstanceState(Bundle savedInstanceState)
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    //endregion

    //region @Override onResume()
    @Override
    public void onResume() {
        super.onResume();
    }
    //endregion

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //region @Override onRetainCustomNonConfigurationInstance()
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause clears the flag.
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    //endregion

    //region @Override onSaveInstanceState(Bundle savedInstanceState)
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item is saved only while a lookup is pending, which makes onCreate use a max age of
        // 0 and restart the lookup.
        if (this.trackInfoItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, this.trackInfoItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it shows; otherwise no
        // offset is stored and onCreate falls back to 0.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View v = this.trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    this.trackInfoScrollY = v.getScrollY();
                    savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, this.trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION,
                this.trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_READY, this.progressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, this.needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, this.playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, this.statusText);
    }
    //endregion

    //region @Override onStart()
    @Override
    public void onStart() {
        super.onStart();

        // The play mode preference is reread on each start, so changes made on the preferences
        // screen apply when returning.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // onStop dropped the seek bar, so it is looked up again here.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Binding is skipped while connected or still connecting; onStop unbinds and clears both
        // flags.
        if (!serviceBound && !serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app252888.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.START", null,
                    getApplicationContext(),
                    AudioCacheService.class);
            // Started as well as bound, so the cache service keeps running after onStop unbinds;
            // BIND_IMPORTANT asks for it to be treated as important to this client.
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else {
            // Already bound: the cache files are selected and loaded again, as the connection
            // callback does on a new bind.
            if (this.cacheBound) {
                if (this.audioCacheService != null) {
                    this.audioCacheService.switchFile("audio_cache.dat");
                    this.audioCacheService.ensureLoaded("Podcast4542_cache.dat");
                }
            }
        }

        IntentFilter filter;
        // Each receiver is created and registered only when absent, and onStop unregisters and
        // nulls each one, so every start registers each receiver exactly once.
        if (this.audioCacheReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev137436.app252888.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                broadcastManager.registerReceiver(this.audioCacheReceiver, filter);
            }
        }

        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev137436.app252888.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app252888.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app252888.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app252888.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app252888.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev137436.app252888.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app252888.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
    }
    //endregion

    //region @Override onStop()
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (this.playlistExpandable) {
            if (!Podcast4542_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        // Cancelling with interruption stops the running sync at the next item check.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding keys on serviceBinding, set whenever bindService was called, so a bind that
        // never connected is released too.
        if (this.serviceBinding) {
            unbindService(audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCacheController(null);
        }

        // Asks the cache service to persist before the binding is dropped, passing the current
        // reference even if it is null.
        AudioCacheService.requestSave(this, audioCacheService);

        if (this.cacheBinding) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
            this.audioCacheService = null;
        }

        if (this.audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Views are dropped so onStart and setTrackTitle look them up again next time.
        this.trackTitleView = null;
        this.seekBar = null;

        hideRefresh();
    }
    //endregion

    //region @Override onToolbarSwatchReady(int color, int offscreenColor)
    @Override
    protected void onToolbarSwatchReady(int color, int offscreenColor) {
        // A colour of -1 is ignored and the previous toolbarColor kept.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }
    //endregion

    //region @Override onUserLeaveHint()
    @Override
    protected void onUserLeaveHint() {
    }
    //endregion

    //region @Override getActivityTypeForAnalytics()
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
    //endregion

    //region @Override getHandleCustomWindowColor()
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    //endregion

    //region @Override isDetailActivity() {
    @Override
    protected boolean isDetailActivity() {
        boolean result = false;
        return result;
    }
    //endregion

    //region @Override isParentReachable() {
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with the key material.
        boolean result = parentChecker.isParentReachable(this, "material");
        return result;
    }
    //endregion

    //region @Override isToolbarEnabled() {
    @Override
    protected boolean isToolbarEnabled() {
        boolean result = true;
        return result;
    }
    //endregion

    //region @Override getActivityTitleForAnalytics() {
    @Override
    protected String getActivityTitleForAnalytics() {
        String result = getString(R.string.Podcast4542_activity_title);
        return result;
    }
    //endregion

    //region @Override getParentClassNamesArray()
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // Parent activity class names come from the activity_000_classes string array.
        return res.getStringArray(R.array.activity_000_classes);
    }
    //endregion

    //region @Override setContentView()
    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev137436.app252888.R.layout.audio_main);
    }
    //endregion

    // ----------------------------------------------------------------------
    // ContextMenu implementation
    // ----------------------------------------------------------------------

    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Group ids name the action while the item id carries the row position; the values only need
     * to differ from one another and from MENU_ITEM_TRACK_INFO.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE_FILE = 19;
    /**
     * Track info is also matched by group id in onContextItemSelected, so 6 must stay distinct
     * from the groups above.
     */
    private static final int MENU_ITEM_TRACK_INFO = 6;

    //region @Override onContextItemSelected(MenuItem item)
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; an id of -1 or an
        // unknown group goes to the base class.
        boolean result = true;
        int index = item.getItemId();
        if (index != -1) {
            AudioItem audioItem;
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            this.setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, index);
                        } else {
                            this.requestSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                        } else {
                            requestSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_REQUEST_ALARM, index);
                        } else {
                            requestSettingsPermission(PERMISSION_REQUEST_ALARM, index);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String subject = describeItem(selectedItem);
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to, AnalyticsHelper.getActivityName(this, podcastId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_ONLY:
                    audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                    }
                    // Only remote, non-live items are downloaded; with no bound cache service the
                    // request is sent as a DOWNLOAD intent to the cache service instead.
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(audioItem.uri, false);
                        } else {
                            Intent cacheRequest = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheRequest.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", audioItem.uri);
                            cacheRequest.putExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY", false);
                            startService(cacheRequest);
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                    }
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this play PendingIntent apart from earlier
                        // ones; it travels with the download request together with the autoplay
                        // flag.
                        int id = RequestCodeGenerator.next();
                        PendingIntent autoPlayIntent = pendingPlayIntent(this, playlist, index, audioItem.title, id);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheRequest = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheRequest.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", audioItem.uri);
                                cacheRequest.putExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY", true);
                                cacheRequest.putExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheRequest);
                            }
                            eventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if ((playlist != null) && (audioCacheService != null)) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case MENU_GROUP_STREAM:
                // Stream and Play both go through playTrack with the selected row.
                case MENU_GROUP_PLAY:
                    playTrack(index);

                    eventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE:
                    if ((audioService != null) && (playlist != null)) {
                        // Pause acts only on the current track of the playlist the service plays;
                        // other rows ignore it, and Stop below uses the same test.
                        boolean currentSong = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (currentSong) {
                            audioService.playerType = 2;
                            audioService.setNotifyCache(true);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case MENU_GROUP_STOP:
                    if ((audioService != null) && (playlist != null)) {
                        boolean currentSong = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (currentSong) {
                            audioService.playerType = 2;
                            audioService.setNotifyCache(true);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case MENU_GROUP_REWIND:
                    if ((audioService != null) && (playlist != null)) {
                        boolean rewound = false;
                        // Rewinding the current track seeks the service to 0 and clears its saved
                        // progress; for another row only the saved progress is cleared, and either
                        // way the list redraws.
                        boolean currentSong = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (currentSong) {
                            audioService.playerType = 2;
                            audioService.setNotifyCache(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String current = playlist.getUri(index);
                                audioCacheService.setProgress(current, 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            String current = playlist.getUri(index);
                            audioCacheService.setProgress(current, 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DELETE_FILE:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent cacheRequest = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheRequest.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", audioItem.uri);
                                startService(cacheRequest);
                            }
                        }
                    }
                    break;
                case MENU_ITEM_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // Stored first because onPrepareDialog reads trackInfoItem to start
                            // the lookup for the progress dialog.
                            trackInfoItem = selectedItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }
    //endregion

    //region @Override onActivityResult(int requestCode, int resultCode, Intent data) {
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen replays the pending request through
        // setSoundWithPermission if writing is now allowed, which still checks storage permission;
        // otherwise the request is dropped.
        if (requestCode == PERMISSION_GO_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    //endregion

    // ----------------------------------------------------------------------
    // View.OnClickListener implementation
    // ----------------------------------------------------------------------

    //region @Override onClick(View view) {
    @Override
    public void onClick(View view) {
        // Dispatches the transport and mode buttons by view id; a null view does nothing.
        int id = 0;
        if (view != null) {
            id = view.getId();

            if (id == com.mivorio.dev137436.app252888.R.id.play) {
                // Play always hands this playlist to the service and starts its current index, or
                // index 0 when there is no playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null,
                            this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev137436.app252888.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    String eventKey = eventName();
                    String eventValue = this.getActivityTitleForAnalytics();
                }
            } else if (id == com.mivorio.dev137436.app252888.R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.mivorio.dev137436.app252888.R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.mivorio.dev137436.app252888.R.id.prev) {
                // Prev and Next go to the service only when it plays this playlist; otherwise they
                // just move the playlist's current index and redraw, without starting playback.
                boolean isPlayingThisPlaylist = this.isPlayingThisPlaylist();
                if (isPlayingThisPlaylist) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.mivorio.dev137436.app252888.R.id.next) {
                boolean isPlayingThisPlaylist = this.isPlayingThisPlaylist();
                if (isPlayingThisPlaylist) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ( id == com.mivorio.dev137436.app252888.R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE starting from getShuffleMode, but stores
                // the result only on the playlist; with no playlist only the toast appears.
                Playlist.ShuffleMode sm = getShuffleMode();
                if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                    sm = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                } else {
                    sm = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
                if (this.playlist != null) {
                    this.playlist.shuffleMode = sm;
                }
            } else if (id == com.mivorio.dev137436.app252888.R.id.indicator_repeat) {
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF, and setRepeatMode persists and announces the new mode.
                Playlist.RepeatMode loopMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (loopMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    //endregion
}
