/*
 * Shows a podcast playlist in a RecyclerView and drives playback and downloads through two bound
 * services, the player (AudioService) and the download cache (AudioCacheService). The playlist is
 * either built at once from resource arrays or requested from a playlist manager service, whose
 * result arrives as a local broadcast and replaces the list. onStart binds both services and
 * registers three local receivers, and onStop undoes this; binding completes later, so auto-play
 * and cache reconciliation wait for onServiceConnected. CacheSyncTask reconciles cache entries in
 * the background and then redraws the rows. Track information uses managed dialogs: a progress
 * dialog starts a metadata task whose listener later calls showTrackInfo.
 */
package com.mivorio.dev137436.app252888;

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

public class Podcast7916 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistItemCallbacks.ItemClickListener,
        PlaylistItemCallbacks.ItemContextMenuListener,
        PlaylistAdapter.PlaylistAdapterListener,
        PlaylistAdapter.PlaylistAdapterCallbacks {
    /**
     * Static, so every instance of this screen shares it. While true, a remote, uncached row whose
     * download is not held offers the Download entry, and also Download and play unless it is
     * streaming.
     */
    private static boolean allowDownload = true;
    /**
     * Stays -1 until onCreate fills it from AnalyticsHelper.getActivityIndex; the check there
     * keeps an index that is already set.
     */
    int resourceId = -1;
    /**
     * One checker shared by all instances; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * A pending sound request: the request constant (1 to 3 below) and the row it is for, or -1 in
     * both while none is pending. handleSetSound stores them before any prompt so a later result
     * can resume the same request; onActivityResult resumes only when both differ from -1, and
     * declines and cancels in the dialogs reset both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    private Toast toast = null;
    /**
     * Managed dialog ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on them. The progress dialog is removed rather than dismissed, so each track-info
     * request builds it anew.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Group ids of the row context-menu entries. The group alone selects the action in
     * onContextItemSelected, so these values must stay distinct from each other.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;
    /**
     * Request codes for the storage-permission prompt, one per sound type. handleSetSound also
     * takes them as its ringtoneType argument and maps them to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    /**
     * Request code of the system screen that grants permission to modify system settings;
     * onActivityResult matches on it.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    private int defaultColorA = 0xdfffffff;
    private int defaultColorB = 0xdfffffff;
    /**
     * audioServiceBindRequested is set as soon as bindService is called, audioServiceBound only
     * when the connection arrives. onStart binds when neither is set and onStop unbinds whenever a
     * bind was requested, so a bind still in flight is undone as well.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The same pair of flags for the cache service, handled the same way in onStart and onStop.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBindRequested;
    private AudioCacheService audioCache;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; the three receivers are registered on it in onStart and removed in
     * onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The most recently started sync; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private Playlist playlist;
    private CacheController boundAudioCache;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarSwatchColor;
    /**
     * The text last put in the title line, kept so onSaveInstanceState can restore it after
     * recreation.
     */
    private String statusText;
    /**
     * Flipped by each blink tick: while false the next tick hides the time, while true it shows
     * it.
     */
    private boolean statusBlinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * While the player is paused, each tick of this timer toggles the current-time view, making it
     * blink. Starting from statusBlinkVisible false, the first tick hides the view and sets the
     * flag, the second shows it again and clears the flag. AudioServiceReceiver starts it on
     * Paused and stops it on other states; onStop stops it too.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (statusBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    }
    );
    /**
     * Rotation of the default display, read at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. onServiceConnected
     * plays it and resets it, so it is consumed at most once.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * When set and no launch track is pending, onServiceConnected plays the first track and clears
     * it.
     */
    private boolean playFirstPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether Playlist.isExpandable found the track arrays expandable; such a list goes through
     * the playlist manager and gets a refresh action. Saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * The menu's refresh entry, or null before the menu is built or when the entry was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request made before refreshMenuItem existed; onCreateOptionsMenu honours it once
     * the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh entry; set in onCreate for expandable lists
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The track-info dialogs' state: the item being fetched and its task while the progress
     * dialog shows, then the texts the info dialog shows. The track-info listener classes set them.
     */
    private AudioItem trackInfoItem;
    private TrackInfoTask trackInfoTask;
    /**
     * The info dialog's inflated content, set by onCreateDialog; updateTrackInfoView does nothing
     * while it is null.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved while it shows and reapplied after its texts are
     * filled; showTrackInfo resets it to the top.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; onPrepareDialog
     * fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /** A stream whose status page could not be read; its track info is shown without asking again. */
    String lastBadHtml;
    /**
     * Saved in onSaveInstanceState and read back in onCreate, so the info dialog shows the same
     * texts after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Once the player connects, this screen and the player settle on one playlist object. If the
     * player already holds a non-empty list with the same identity, this screen adopts the
     * player's copy, which carries the live index and state, and gives it to the adapter; if it
     * holds another non-empty list, nothing is exchanged; if it holds none or an empty one, it
     * receives this screen's list. Then the sync runs and a pending play request is carried out.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service; the null check below covers a get()
            // that returns null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist serviceplaylist = audioService.getPlaylist();
                if (serviceplaylist != null && serviceplaylist.size() != 0) {
                    if (playlist.isSamePlaylist(serviceplaylist)) {
                        playlist = serviceplaylist;
                        audioService.playerType = 2;
                        audioService.setNotifyCache(true);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceplaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setNotifyCache(true);
                }
                // The sync needs the player's state to mark the playing row, so it runs again now
                // that the player is known.
                startCacheSync();
                // A launch track wins over playFirstPending; both are cleared after playing, so a
                // reconnect in a later onStart does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // The menu is invalidated so onPrepareOptionsMenu shows or hides the current-episode
            // entry for the new player state.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its last reference.
            audioServiceBound = false;
        }
    };
    /**
     * When the cache connects, switchFile is called with the shared cache file name and
     * ensureLoaded with this screen's own; a LOADED broadcast for either name starts another sync
     * in AudioCacheServiceReceiver. The adapter gets the cache so its rows can show download
     * state, and setNotifyCache is turned on in the player only when it holds this screen's list.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            audioCache.switchFile("audio_cache.dat");
            audioCache.ensureLoaded("Podcast7916_cache.dat");
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setNotifyCache(true);
            }
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(audioCache);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The adapter stops showing cache state; the audioCache field itself is cleared only
            // in onStop.
            audioCacheBound = false;
            boundAudioCache = null;
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(null);
            }
        }
    };
    /**
     * Draws the player's position on the seek bar and time view, then reposts itself a second
     * later while the player is playing, so one chain of posts updates the display once per
     * second. A position of -1 means none: the bar gets -1 and the time reads 0:00. Callers remove
     * pending posts before posting again, so no two chains run.
     */
    private Runnable updateProgressTask = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // When playback is not running the chain ends here; a later STATE_CHANGED
                        // broadcast starts it again.
                        seekBar.postDelayed(Podcast7916.this.updateProgressTask, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent with flags 0. The system matches pending
     * intents that differ only in extras as one, so callers pass a fresh request code per intent;
     * the context menu's download and play uses RequestCodeGenerator.next() to keep each track's
     * play request apart.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title,
            int requestCode) {
        Intent playIntent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the explicit intent that starts AudioService with the play action for one track of
     * this playlist. Alongside index, player type and the manager's key prefix it carries, under
     * PLAYLIST_LOAD_INTENT, a PendingIntent that starts the playlist manager's load of the saved
     * playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev137436.app252888.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev137436.app252888.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 2);
        // Without a playlist the id extra is left out; the title extra is likewise left out when
        // null or empty.
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast7916_PlaylistManager.getKeyPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev137436.app252888.extra.TITLE", title);
        }
        Intent loadIntent = Podcast7916_PlaylistManager.createLoadIntent(context, "Podcast7916_playlist.json");
        // The nested pending intent also takes a fresh request code, so each call yields its own
        // PendingIntent instead of matching an earlier one.
        final PendingIntent loadPendingIntent = PendingIntent.getService(
                context,
                RequestCodeGenerator.next(),
                loadIntent,
                0);
        intent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    private String getNowPlayingText(AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String genre = item.genre;
                String yearText = item.publishDate;
                boolean hasAlbum = false;
                boolean hasGenre = false;
                boolean hasYear = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (genre != null && genre.length() > 0) {
                    hasGenre = true;
                }
                if (yearText != null && yearText.length() > 0) {
                    hasYear = true;
                }
                if (hasAlbum || hasGenre || hasYear) {
                    String more = title + " (";
                    Date year = null;
                    if (hasAlbum) {
                        more += album;
                        if (hasGenre) {
                            more += ", " + genre;
                        }
                        if (hasYear) {
                            year = DateParser.parse(yearText);
                            more += ", " + DateUtils.formatDateTime(this, year.getTime(),
                                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasGenre) {
                        more += genre;
                        if (hasYear) {
                            year = DateParser.parse(yearText);
                            more += ", " + DateUtils.formatDateTime(this, year.getTime(),
                                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        year = DateParser.parse(yearText);
                        more += DateUtils.formatDateTime(this, year.getTime(),
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title = more + ")";
                }
                msg = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * Starts setting a track as ringtone, notification or alarm sound, behind the storage
     * permission. The request is recorded first so a prompt can resume it. Without the permission,
     * a rationale dialog asks first when the system says to, otherwise the system prompt is shown
     * at once with ringtoneType as request code; with it, setSound runs for the mapped
     * RingtoneManager type and the pending request is cleared.
     */
    private void handleSetSound(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndex;
        int result = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The recorded request code becomes the system prompt's request
                                // code.
                                ActivityCompat.requestPermissions(Podcast7916.this,
                                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Example: PERMISSION_REQUEST_SET_ALARM (3) sets the track as alarm sound via
            // RingtoneManager.TYPE_ALARM. A value outside 1 to 3 matches no case, and the pending
            // request is cleared all the same.
            switch (ringtoneType) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM:
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * The playlist manager service loads the named file. Max age 0 forces a reload.
     */
    private void loadPlaylist(long ageMilliseconds) {
        Intent intent = new Intent(
                "com.mivorio.dev137436.app252888.Podcast7916.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast7916_PlaylistManager.class);
        // The same file name is the one expandPlaylist saves to and buildPlayIntent's load intent
        // names, so all three read or write one saved playlist.
        intent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME", "Podcast7916_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
        startService(intent);
    }

    /**
     * Receives an item and its stream figures, which may be null or ListenerStats.empty(). It
     * forgets the finished task and item at once, then posts the dialog work to the handler,
     * created with the activity, so it runs on that thread: the progress dialog is removed, the
     * texts are filled and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    final String newline = System.getProperty("line.separator");
                    // No figures: the title is the item's own. Otherwise a non-empty song title is
                    // appended after a blank line, e.g. item "Morning Show" and song "Intro" give
                    // "Morning Show", two line separators, "Intro"; and the stream text lists
                    // online or offline state, current and unique listeners, peak, maximum and
                    // bitrate, one per line.
                    if (result == null || result == ListenerStats.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast =
                                getString(result.streamStatus != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) +
                                newline
                                        + getString(R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners)
                                +
                                newline
                                        + getString(R.string.metadata_peak_listeners,
                                result.peakListeners)
                                +
                                newline
                                        + getString(R.string.metadata_max_listeners,
                                result.maxListeners)
                                +
                                newline
                                        + getString(R.string.metadata_bitrate,
                                result.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so their sections hide; only title,
                    // stream text and description come from here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New information starts at the top; showingTrackInfo is set before showDialog
                    // so onPrepareDialog fills the view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Podcast7916.this.showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.uri);
                    }
            });
        }
    }

    /**
     * Applies a repeat mode to the player, if bound, and to this screen's playlist, stores the
     * enum name under REPEAT_MODE in the preferences file named here, and shows msg, if any, in
     * the reused toast. commit writes the preference before returning.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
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
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                // One toast is created lazily and reused, so quickly repeated mode changes replace
                // the text of the same toast.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * One OnClickListener serves both buttons and tells them apart by its which argument; the
     * cancel listener covers the back key.
     */
    private void showPermissionRationale(String msg, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True when the cache is bound, the file name is non-empty and a file exists at the path the
     * cache gives for it; a null cache or name yields false without touching storage.
     */
    private boolean fileAvailableOnExternalStorageOffline(AudioCacheService audioCache, String fileName) {
        return audioCache != null && fileName != null && fileName.length() > 0
                && new File(audioCache.getFilePath(fileName)).exists();
    }

    /**
     * False for a null url; true when the url is not the one stored as lastBadHtml, in which case
     * onPrepareDialog fetches stream figures for it.
     */
    private boolean differsFromLastBad(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private void requestWriteSettings(int permissionRequestCode, final int trackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:"
                                + "com.mivorio.dev137436.app252888"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Podcast7916.this.permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        },
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Podcast7916.this.permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Gives a newly loaded playlist to the player while keeping its place. It returns early
     * without a player or list, and also when the player holds a different playlist. If the
     * player's list is not identical to this screen's list, the player's index is carried over
     * when it still points at the player's current item; otherwise that item is looked up in the
     * new list, first as an item and then by uri. Finally the new list takes the player's playback
     * state and is handed over.
     */
    private void setBoundPlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null) {
            Playlist.ensureInitialized();
            if (!currentPlaylist.isIdentical(playlist)) {
                if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // Example: the player's list has index 3 but its item 3 is not the item the player
                // is on; that item is then searched in the new list, found at 5, and 5 becomes the
                // new list's index. With no match, current is -1 and is applied only if
                // isValidIndex accepts it.
                int current = currentPlaylist.getCurrentIndex();
                if (current == -1
                        || !AudioItem.areSame(
                        currentPlaylist.getItem(current),
                        audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        // Try to match current song if found just search
                        // for best match
                        current = newPlaylist.indexOfItem(item);
                        if (current == -1) {
                            current = newPlaylist.indexOfUri(item.uri);
                        }
                    } else {
                        current = -1;
                    }
                }
                if (newPlaylist.isValidIndex(current)) {
                    newPlaylist.setCurrentIndex(current);
                }
            }
            // We match the current state of the service's playlist
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 2;
    }

    /**
     * Keeps the text for saving and sets it on the title view, which is looked up once and cached;
     * playTrack and onStop clear the cache so the next call looks it up again.
     */
    private void setTrackStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Plays one row. The playlist's index moves first, even if nothing plays afterwards. The item
     * comes from the adapter; without it or a player the method stops there. Otherwise the player
     * gets this screen's list and an intent with the play action, the index and, when the cache
     * has a stored progress of 0 or more for the item, that value as SEEK_TO.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setNotifyCache(true);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev137436.app252888.extra.TRACK_INDEX", trackIndex);
        if (audioCache != null) {
            final int seekTo = audioCache.getDownloadProgress(item.uri);
            if (seekTo >= 0) {
                intent.putExtra("com.mivorio.dev137436.app252888.extra.SEEK_TO", seekTo);
            }
        }
        startService(intent);
        trackTitleView = null;
        // Binds with the same intent when the connection has dropped; the request flag keeps
        // onStart from binding a second time.
        if (!audioServiceBound) {
            audioServiceBindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Looks the time view up on first use and caches it; the blink timer toggles the same view.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Each call starts a new task and keeps it in cacheSyncTask for onStop to cancel. execute()
     * runs tasks one after another on AsyncTask's serial executor, so two syncs do not work on the
     * cache at once.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Title reported to analytics: the screen's title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast7916_activity_title);
    }

    /**
     * Screen type reported to analytics; getEventName derives "podcast_event" from it.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of this screen's parents, read from the string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        final String[] parents = getResources().getStringArray(
                R.array.activity_000_classes);
        return parents;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Brings the cache entries of the playlist in line with the files on storage and the player's state.
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs off the main thread and returns whether any cache entry changed. With the player
         * bound it applies the storage rules and also player-driven states; without it, the
         * storage rules only. The loops check isCancelled before each item, so a cancel from
         * onStop ends the run between items.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // The fields are read once: the service connection may swap the playlist, and onStop
            // nulls the cache, while this runs.
            final Playlist playlist = Podcast7916.this.playlist;
            final AudioCacheService audioCache = Podcast7916.this.audioCache;
            boolean downloadWiFiOnly;
            boolean allowStreaming;
            if (playlist != null && audioCache != null) {
                // downloadWiFiOnly takes the external-storage availability check and
                // allowStreaming the download-allowed check, each read once per run.
                downloadWiFiOnly = StorageUtils.isExternalStorageAvailable();
                allowStreaming = StorageUtils.isDownloadAllowed();
                if (Podcast7916.this.audioService != null) {
                    boolean playingThis = playlist.isSamePlaylist(Podcast7916.this.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing, so isSameItem
                    // always gets a non-null argument.
                    AudioItem currentItem = playingThis ? Podcast7916.this.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileUrl = item.uri;
                            boolean currentTrack = item.isSameItem(currentItem);
                            boolean itemChanged = false;
                            // Rules for a row with a cache entry. A retained entry loses retention
                            // unless downloadWiFiOnly holds and its file exists; a non-retained
                            // DOWNLOADED entry becomes retained when that holds and the file
                            // exists, and is set to NONE when not. Example: a DOWNLOADED episode
                            // whose file no longer exists goes back to NONE.
                            if (audioCache.hasItem(fileUrl)) {
                                CacheItem cacheItem = audioCache.getCacheItem(fileUrl);
                                if (cacheItem.retained) {
                                    if (!(downloadWiFiOnly && fileAvailableOnExternalStorageOffline(
                                            audioCache, cacheItem.fileName))) {
                                        audioCache.setRetained(fileUrl, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (downloadWiFiOnly && fileAvailableOnExternalStorageOffline(
                                            audioCache, cacheItem.fileName)) {
                                        audioCache.setRetained(fileUrl, true);
                                        itemChanged = true;
                                    } else {
                                        audioCache.setStatus(fileUrl, CacheItem.CacheStatus.NONE);
                                        itemChanged = true;
                                    }
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // A QUEUED remote file that is not a live stream is handed to
                                // downloadFile when allowStreaming holds; queued live streams stay
                                // queued.
                                if (allowStreaming && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCache.downloadFile(item.uri, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    if (!playingThis || !currentTrack) {
                                        audioCache.setStatus(fileUrl, CacheItem.CacheStatus.STOPPED);
                                        itemChanged = true;
                                    }
                                }
                            }
                            // The player's current row of this list gets the player's state:
                            // playing gives STREAMING or PLAYING depending on isStreaming, paused
                            // gives PAUSED, and other states leave the entry as it is. Unlike the
                            // rules above, this applies also to a row without a cache entry.
                            if (playingThis && currentTrack) {
                                CacheItem.CacheStatus newStatus = null;
                                if (Podcast7916.this.audioService.isPlaying()) {
                                    if (Podcast7916.this.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else if (Podcast7916.this.audioService.isPaused()) {
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                if (newStatus != null) {
                                    audioCache.setStatus(fileUrl, newStatus);
                                    itemChanged = true;
                                }
                            }
                            if (itemChanged) {
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the storage rules run; playing states are left
                    // untouched.
                    final int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            boolean itemChanged = false;
                            String fileUrl = item.uri;
                            if (audioCache.hasItem(fileUrl)) {
                                CacheItem cacheItem = audioCache.getCacheItem(fileUrl);
                                if (cacheItem.retained) {
                                    if (!(downloadWiFiOnly && fileAvailableOnExternalStorageOffline(
                                            audioCache, cacheItem.fileName))) {
                                        audioCache.setRetained(fileUrl, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (downloadWiFiOnly && fileAvailableOnExternalStorageOffline(
                                            audioCache, cacheItem.fileName)) {
                                        audioCache.setRetained(fileUrl, true);
                                        itemChanged = true;
                                    } else {
                                        audioCache.setStatus(fileUrl, CacheItem.CacheStatus.NONE);
                                        itemChanged = true;
                                    }
                                }
                            }
                            if (itemChanged) {
                                changed = true;
                            }
                        }
                    }
                }
            } else if (Podcast7916.this.playlist != null) {
                AudioCacheService cache = Podcast7916.this.audioCache;
            }
            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (Podcast7916.this.recyclerView != null) {
                    final RecyclerView.Adapter adapter = Podcast7916.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Returning from the system settings screen: if the app may now write settings and a sound
     * request is pending, handleSetSound takes it up again; otherwise the pending request is
     * dropped. Other request codes pass straight to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    handleSetSound(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order: external storage mounted, a playlist, an item at trackIndex, not a live
     * stream, and telephony for a ringtone; the first failure shows a toast naming the problem.
     * When all pass, SetRingtoneService is started with the item, the playlist's folder and the
     * RingtoneManager type.
     */
    private void setSound(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)),
                    1).show();
        } else {
            if (playlist != null) {
                String folder = playlist.folder;
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } else {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)),
                                1).show();
                    } else {
                        // A ringtone needs a phone; notification and alarm sounds do not.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    1).show();
                        } else {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev137436.app252888.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.mivorio.dev137436.app252888.SetRingtoneService.AUDIO_FOLDER", folder);
                            i.putExtra("com.mivorio.dev137436.app252888.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(i);
                        }
                    }
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        1)
                        .show();
            }
        }
    }

    /**
     * Names the sound type for messages. Only the three RingtoneManager types are accepted; any
     * other value throws IllegalArgumentException, which setSound avoids because handleSetSound
     * passes only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime check, so writing is taken as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * True when the player is bound and holds a list with this screen's identity; buttons,
     * receivers and menus use it to decide whether the player's state concerns this screen.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True unless the device reports PHONE_TYPE_NONE; a missing TelephonyManager counts as
     * telephony present.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets up the list before the playlist exists, since hydrateAdapter needs the RecyclerView.
     * Saved state restores the track-info texts and refresh flags. The playlist then comes one of
     * three ways: built at once from the resource arrays, requested from the playlist manager, or,
     * while the manager is already loading or expanding, left to its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast7916_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (resourceId == -1) {
            resourceId = AnalyticsHelper.getActivityIndex(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved trackInfoItem means a fetch was under way when the activity went;
            // gettingTrackInfo records that for the reload age below.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Only stored here; playback waits for onServiceConnected. A recreated activity keeps
            // -1, so its launch track is not played again over the current playback.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // The manager is idle, so this screen starts its own load or builds its list.
        if (!Podcast7916_PlaylistManager.isLoadingOrExpanding(this)) {
            // We need to load from resources/external files
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast7916_track_types,
                    R.array.Podcast7916_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 (reload) when the info dialog was showing or its fetch under way,
                // otherwise one day (DateUtils.DAY_IN_MILLIS, 86,400,000 ms).
                loadPlaylist(
                        showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS
                );
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast7916/podcast_playlist_5";
                final Playlist.PlaylistBuilder trackBuilder = builder.loadFromResources(this,
                        R.array.Podcast7916_track_files,
                        R.array.Podcast7916_track_titles,
                        R.array.Podcast7916_track_descriptions,
                        R.array.Podcast7916_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                // getShuffleMode gives SEQUENTIAL here, as playlist is not set yet in a new
                // instance; repeat starts OFF.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.detailActivityClassName = "com.mivorio.dev137436.app252888.Podcast7916_Episode";
                playlist = trackBuilder.build();
                // The list is complete at once, so the adapter gets it now; expandable lists reach
                // the adapter through PlaylistManagerReceiver.
                hydrateAdapter();
            }
        } else {
            // We're in the process of loading or expanding
            if (savedInstanceState == null) {
                // On a fresh start the flags are recomputed; after recreation the saved values
                // stand.
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Podcast7916_track_types,
                        R.array.Podcast7916_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress spins the refresh action, deferred until the menu exists if
            // needed.
            if (Podcast7916_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again into the same container when the base class calls this hook.
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private static boolean isExternalStorageMounted() {
        // True only when external storage is mounted read-write (MEDIA_MOUNTED, not
        // MEDIA_MOUNTED_READ_ONLY).
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Transport and mode buttons. Play hands this screen's list to the player and starts its
     * current index, or 0 without a list; pause and stop go to the player whatever it holds.
     * Previous and next go to the player while it plays this list, otherwise they only move this
     * list's index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        if (R.id.play == id) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev137436.app252888.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (R.id.pause == id) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (R.id.stop == id) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (R.id.prev == id) {
            if (isPlaylistPlaying()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (R.id.next == id) {
            if (isPlaylistPlaying()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (R.id.indicator_shuffle == id) {
            // Toggle: SEQUENTIAL becomes SHUFFLE, anything else SEQUENTIAL.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
            String msg = null;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                msg = getString(R.string.audio_shuffle_is_on);
            } else {
                msg = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffleMode, msg);
        } else if (R.id.indicator_repeat == id) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a list it starts from
            // OFF, so the first press selects ONE_TRACK.
            final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(
                            R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(
                            R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(
                            R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fills a row's context menu from its cache and player state. A remote, non-local item not in
     * the cache gets download entries by status: busy means QUEUED or DOWNLOADING, held adds
     * DOWNLOADED and PLAYING. Example: NONE or PAUSED offers Download and play, Download and
     * Stream; STREAMING only Download; QUEUED only Cancel download; DOWNLOADED none of these.
     * Other items get Play, plus Delete when cached. Without a bound cache or an item only the
     * header is set.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Each entry's group is its action and its id the row's position, as
            // onContextItemSelected reads them back.
            if (audioCache != null && item != null) {
                if (item != null && item.isRemote() && !item.isLocalFile()
                        && !audioCache.isInCache(item.uri)) {
                    CacheItem.CacheStatus status = audioCache.getStatus(item.uri);
                    boolean busy = status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
                    boolean held = busy || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING;
                    if (allowDownload && !held) {
                        if (status != CacheItem.CacheStatus.STREAMING) {
                            menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                    if (busy) {
                        menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    if (!held && status != CacheItem.CacheStatus.STREAMING) {
                        menu.add(CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }
                } else {
                    menu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
                    if (audioCache.isInCache(item.uri)) {
                        menu.add(CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
                // Pause and stop act on the player's current item of this playlist; rewind on a
                // saved position.
                boolean current = isPlaylistPlaying() && playlist.isCurrentIndex(position);
                if (current && audioService.isPlaying()) {
                    menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }
                if (current && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                }
                // Rewind appears for a saved progress above 0, or for the current row once the
                // player is past 0 ms.
                if ((current && audioService.getCurrentPosition() > 0) || audioCache.getDownloadProgress(item.uri) > 0) {
                    menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
                // The item's tags, or a stream's listener figures: see onPrepareDialog.
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Opens the episode screen for a row. A negative position, such as RecyclerView.NO_POSITION
     * (-1), is ignored. The list goes into the manager's current-playlist slot, the same slot
     * PlaylistManagerReceiver reads; FLAG_ACTIVITY_CLEAR_TOP closes the screens above an episode
     * screen already in the task, and the start waits for AdHelper's interstitial.
     */
    @Override
    public void onItemClick(int position) {
        final int trackIndex = position;
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(
                this,
                Podcast7916_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast7916_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.runAfterInterstitial(
                this,
                new StartActivityAction(
                this,
                intent));
    }

    /**
     * The player's broadcasts, heeded only while it holds this screen's playlist: the rows follow
     * its state, the title line its item and the seek bar and time its position, which blinks
     * while paused.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Returns at once unless the player holds this screen's list, so broadcasts about
            // another list change nothing here.
            if (!isPlaylistPlaying()) {
                return;
            }
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app252888.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                        intent.getStringExtra("com.mivorio.dev137436.app252888.extra.STATE"));
                // Paused starts the blink; other states stop it and make the time visible again,
                // since the blink may have left it hidden.
                if (state == AudioService.PlaybackState.Paused) {
                    blinkTimer.start();
                } else {
                    blinkTimer.stop();
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                }
                if (seekBar != null) {
                    // On Playing the bar's range becomes the track duration; for every state the
                    // progress chain restarts: pending posts removed, then one posted, which draws
                    // the position and continues only while playing.
                    if (state == AudioService.PlaybackState.Playing) {
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.removeCallbacks(updateProgressTask);
                    seekBar.post(updateProgressTask);
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if ("com.mivorio.dev137436.app252888.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position reads as 0.
                int position = intent.getIntExtra("com.mivorio.dev137436.app252888.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(position);
                }
                setCurrentTimeText(TimeFormatter.formatMillis(position));
            } else if ("com.mivorio.dev137436.app252888.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text and error messages share the title line; the latest one shown
                // stays.
                setTrackStatusText(intent.getStringExtra("com.mivorio.dev137436.app252888.extra.NOW_PLAYING_TEXT"));
            } else if ("com.mivorio.dev137436.app252888.broadcast.ERROR".equals(action)) {
                setTrackStatusText(intent.getStringExtra("com.mivorio.dev137436.app252888.extra.ERROR_MESSAGE"));
            }
        }
    }

    /**
     * The cache's broadcasts: the rows redraw on every change of an item, a deleted download of
     * this playlist and a failed one are told, and the sync runs once this screen's files are
     * loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // STATUS_CHANGE, DOWNLOADED and ALREADY_IN_CACHE have no branch of their own; like the
            // others they end in the redraw below.
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FILENAME");
                // These are the two names the cache connection passes to switchFile and
                // ensureLoaded.
                if ("audio_cache.dat".equals(fileName) || "Podcast7916_cache.dat".equals(fileName)) {
                    startCacheSync();
                }
            } else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
                // A deletion is told only for a uri of this playlist; cache errors are told
                // whatever their item.
                if (playlist != null && uri != null && playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast7916.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev137436.app252888.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(Podcast7916.this, msg, Toast.LENGTH_LONG).show();
                }
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The sound-setting service's results. This screen offers no sound setting (its
     * canSetRingtone, canSetNotification and canSetAlarm are off), so none arrive.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The playlist manager's results. A loaded or expanded playlist comes through the manager's
     * current-playlist slot and keeps the modes of the one it replaces; a missing or stale saved
     * playlist is expanded from the feed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app252888.Podcast7916.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
                    || "com.mivorio.dev137436.app252888.Podcast7916.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist loaded = Podcast7916_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The loaded list keeps the old list's repeat and shuffle modes; a first load,
                    // with no list yet, keeps its own.
                    if (playlist != null) {
                        loaded.repeatMode = playlist.repeatMode;
                        loaded.shuffleMode = getShuffleMode();
                    }
                    // The field is replaced before setBoundPlaylist, so the player receives the
                    // loaded list; the adapter, the sync and the menu then follow it.
                    playlist = loaded;
                    setBoundPlaylist(playlist);
                    hydrateAdapter();
                    startCacheSync();
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the slot was empty.
                stopRefreshProgress();
            } else if ("com.mivorio.dev137436.app252888.Podcast7916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list: expandPlaylist fetches one and restarts the spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app252888.Podcast7916.PlaylistManager.broadcast.ERROR".equals(action)) {
                stopRefreshProgress();
            }
        }
    }

    /** Gives the list its adapter with the first playlist, and each later playlist to that adapter. */
    private void hydrateAdapter() {
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            // audioCache may still be null here; the cache connection hands it to the adapter
            // later.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCache,
                    R.layout.podcast_list_row_podcast7916));
        } else {
            adapter.setPlaylist(playlist);
        }
    }

    /**
     * Has the playlist manager build the playlist again from the track arrays, fetching the feed,
     * and save it. The manager starts from an empty playlist with this screen's id in its slot.
     */
    private void expandPlaylist() {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast7916/podcast_playlist_5";
        builder.detailActivityClassName = "com.mivorio.dev137436.app252888.Podcast7916_Episode";
        Podcast7916_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(
                "com.mivorio.dev137436.app252888.Podcast7916.PlaylistManager.action.EXPAND",
                null,
                this,
                Podcast7916_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast7916_track_files);
        intent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast7916_track_titles);
        intent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast7916_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast7916_track_types);
        intent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME", "Podcast7916_playlist.json");
        // The result is saved under the same file name loadPlaylist reads, so later loads can find
        // it.
        intent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED, PLAYLIST_LOADED
        // or ERROR.
        startRefreshProgress();
    }

    /** Spins the refresh action while the feed is fetched; without a menu yet, once it is built. */
    private void startRefreshProgress() {
        // Example: called from onCreate before the menu exists, it only sets
        // startProgressWhenReady; onCreateOptionsMenu then finds the refresh item and calls this
        // again, which expands the action view and clears the flag.
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        // Clearing the flag keeps a later menu build from starting a spinner that is no longer
        // wanted.
        startProgressWhenReady = false;
    }

    /** The shuffle mode of this screen's playlist; sequential while there is none. */
    private Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Applies the mode to our playlist, which the service plays when it plays this list. */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // Unlike setRepeatMode, the mode is not stored in preferences or sent to the player here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (msg != null) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(msg);
            toast.show();
        }
    }

    /** The analytics event of a play, named after the screen's type. */
    private String getEventName() {
        // Example: the type "Podcast" gives "podcast_event".
        return getActivityTypeForAnalytics().toLowerCase() + "_event";
    }

    /** Ends a track-info fetch: its task is cancelled, if it still runs, and let go with its item. */
    void clearTrackInfo() {
        if (trackInfoTask != null) {
            // cancel(true) may interrupt the thread running the task.
            trackInfoTask.cancel(true);
        }
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Fills the track-info dialog's view, once it has one, from the trackInfo texts; a section
     * without text is hidden with its heading and line.
     */
    void updateTrackInfoView() {
        // Null until onCreateDialog has inflated the layout.
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        // Sections hide when empty; the title instead falls back to the no-title string.
        showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        // Posted so the saved offset is applied after the view has laid out the new texts.
        scroller.post(new Runnable() {
            @Override
            public void run() {
                scroller.scrollTo(0, trackInfoScrollY);
            }
        });
    }

    private void showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        // Null or empty text hides heading, line and text with GONE, so they take no space;
        // otherwise all three show.
        final int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id until removeDialog; the info dialog's view is kept
        // in trackInfoView so onPrepareDialog can refill it on each showing. OK and cancel clear
        // showingTrackInfo, so onPrepareDialog and onSaveInstanceState treat the dialog as closed.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog abandons the fetch and removes the dialog, so the
                // next request creates a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        clearTrackInfo();
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The info dialog shows the trackInfo texts. The progress dialog starts the fetch its item
     * needs: a stream's listener figures (StreamStatsListener), a file's or an asset's tags
     * (TrackInfoListener), or, for an asset that cannot be opened, the item's own title and
     * description (FallbackTrackInfo); without an item it gives up (TrackInfoFailure).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is filled only while showingTrackInfo is set, which showTrackInfo sets
        // and closing clears.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo) {
            updateTrackInfoView();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item == null) {
                // Without an item a failure runnable is posted and no fetch starts.
                handler.post(new Podcast7916_TrackInfoFailure(this));
            } else if (item.type.isLiveStream()) {
                // A stream whose uri matches lastBadHtml shows its own texts with empty figures
                // instead of being queried.
                if (differsFromLastBad(item.uri)) {
                    StreamMetadataTask task = new StreamMetadataTask(new Podcast7916_StreamStatsListener(this, item));
                    trackInfoTask = task;
                    task.execute(item.uri);
                } else {
                    showTrackInfo(item, ListenerStats.empty());
                }
            } else if (item.isAsset()) {
                AssetMetadataTask task = new AssetMetadataTask(new Podcast7916_TrackInfoListener(this, item));
                trackInfoTask = task;
                // Assets sit under the playlist's folder when it has one: folder "audio" and uri
                // "ep1.mp3" open "audio/ep1.mp3"; without a folder the uri is the path.
                String path = playlist != null && playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                try {
                    task.execute(getAssets().openFd(path));
                } catch (IOException e) {
                    // An asset that cannot be opened falls back to the item's own title and
                    // description.
                    clearTrackInfo();
                    handler.post(new Podcast7916_FallbackTrackInfo(this, item));
                }
            } else {
                FileMetadataTask task = new FileMetadataTask(new Podcast7916_TrackInfoListener(this, item));
                trackInfoTask = task;
                task.execute(item.uri);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a running fetch and drops its item before the activity goes.
        clearTrackInfo();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Key names must match those read in onCreate. trackInfoItem is non-null while a fetch is
        // pending, which onCreate takes as the signal to reload the playlist with age 0.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // The scroll offset is saved only while the info dialog shows and has a view; otherwise
        // onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoView.findViewById(R.id.scrollview).getScrollY());
        }
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    }

    /**
     * Binds the player and the cache (the cache is started too, so its downloads outlive this
     * screen) and registers the receivers; onStop undoes all of it.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The seek bar is looked up on every start because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app252888.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT asks the system to treat the cache service's process as important as
            // this client.
            bindService(intent, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        // Each receiver is registered once per start; the null checks hold because onStop sets the
        // fields back to null.
        if (audioServiceReceiver == null) {
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filterOf("com.mivorio.dev137436.app252888.broadcast.",
                    "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"));
        }
        if (audioCacheReceiver == null) {
            audioCacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheReceiver, filterOf("com.mivorio.dev137436.app252888.AudioCache.broadcast.",
                    "STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "ERROR"));
        }
        if (playlistManagerReceiver == null) {
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filterOf(
                    "com.mivorio.dev137436.app252888.Podcast7916.PlaylistManager.broadcast.",
                    "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"));
        }
    }

    private static IntentFilter filterOf(String prefix, String... actions) {
        // Joins the prefix to each name, e.g. the player prefix plus "ERROR" gives the player's
        // error action, and adds the default category; broadcasts that carry no category still
        // match it.
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(prefix + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Override
    public void onStop() {
        // Undoes onStart. The player is unbound when a bind was requested, even if not yet
        // connected. The adapter drops the cache before the field is cleared, and requestSave is
        // called while audioCache still holds the cache.
        super.onStop();
        // The sync reads the cache, so it ends before the cache is let go.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheController(null);
        }
        AudioCacheService.requestSave(this, audioCache);
        if (audioCacheBindRequested) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCache = null;
        }
        // Receivers are unregistered and nulled so the next onStart registers fresh ones.
        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
        localBroadcastManager.unregisterReceiver(audioCacheReceiver);
        audioCacheReceiver = null;
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        playlistManagerReceiver = null;
        // The blink and the progress chain stop while the screen is out of view; cached views are
        // looked up again later.
        blinkTimer.stop();
        if (seekBar != null) {
            seekBar.removeCallbacks(updateProgressTask);
            seekBar = null;
        }
        trackTitleView = null;
        stopRefreshProgress();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share entry is removed unless shareMenuVisible is set.
        if (!shareMenuVisible) {
            menu.removeItem(R.id.share);
        }
        // Only a list built from a feed can be refreshed.
        if (needRefreshAction) {
            // Keeping the item lets a deferred spinner request start now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /** "Current episode" shows only while the player holds this playlist at an item. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            gotoItem.setVisible(isPlaylistPlaying() && playlist.getCurrentIndex() != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // goto_current_track reuses onItemClick, opening the episode screen for the player's
        // current row; the repeat and shuffle entries set a mode directly instead of cycling like
        // the buttons; refresh runs a full expansion.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case R.id.goto_current_track:
                if (isPlaylistPlaying() && playlist.getCurrentIndex() != -1) {
                    onItemClick(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.repeat_mode_off:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                return true;
            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                return true;
            case R.id.repeat_mode_all:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                return true;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return true;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.refresh:
                expandPlaylist();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A row's context menu: the group is the action and the id the row's position, as
     * onCreateItemContextMenu adds them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position, set as id by onCreateItemContextMenu; a position with
        // no item goes to the base class.
        final int index = menuItem.getItemId();
        final AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return super.onContextItemSelected(menuItem);
        }
        // Pause, stop and rewind act on the player only when it holds this list at this row.
        final boolean current = isPlaylistPlaying() && playlist.isCurrentIndex(index);
        switch (menuItem.getGroupId()) {
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (audioCache != null) {
                    // Download and play gives the cache a play PendingIntent for this row, with a
                    // fresh request code.
                    audioCache.startDownload(item.uri, false, true,
                            buildPlayPendingIntent(this, playlist, index, item.title, RequestCodeGenerator.next()));
                }
                return true;
            case CONTEXT_MENU_DOWNLOAD:
                if (audioCache != null) {
                    audioCache.downloadFile(item.uri, false);
                }
                return true;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (audioCache != null) {
                    audioCache.cancelDownload(item.uri);
                }
                return true;
            case CONTEXT_MENU_STREAM:
            // Stream and Play both go through playTrack, which adds a seek position from the cache
            // when one is stored.
            case CONTEXT_MENU_PLAY:
                playTrack(index);
                return true;
            case CONTEXT_MENU_PAUSE:
                if (current) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case CONTEXT_MENU_STOP:
                if (current) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case CONTEXT_MENU_REWIND:
                // The saved position goes back to the start, and the player too when it plays
                // this row.
                if (current) {
                    audioService.seekTo(0);
                }
                if (audioCache != null) {
                    audioCache.setProgress(item.uri, 0);
                }
                // Rows redraw to show the cleared progress.
                recyclerView.getAdapter().notifyDataSetChanged();
                return true;
            case CONTEXT_MENU_DELETE:
                if (audioCache != null) {
                    audioCache.deleteCachedFile(item.uri);
                }
                return true;
            case CONTEXT_MENU_TRACK_INFO:
                // The item is stored before showDialog so onPrepareDialog finds it; it is also
                // saved across recreation.
                trackInfoItem = item;
                showDialog(DIALOG_GETTING_TRACK_INFO);
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
