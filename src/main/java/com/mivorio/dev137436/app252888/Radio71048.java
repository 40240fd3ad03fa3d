/*
 * Shows a radio playlist in a list and controls playback through a bound AudioService, with
 * per-track caching handled by a bound AudioCacheService. The playlist comes from one of two
 * places: it is built directly from resource arrays, or, when it is expandable,
 * Radio71048_PlaylistManager loads, expands and saves it. In that case the result is handed back
 * through the manager's static current playlist plus a local broadcast that
 * PlaylistManagerReceiver handles. onStart binds both services and registers four local receivers,
 * and onStop saves the playlist, cancels the cache sync, unbinds and unregisters, so most UI
 * updates happen only between those two calls. Sound, share, cache and info actions start from a
 * long-press menu and end in services, permission prompts or a track info dialog.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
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
import android.support.v7.app.AlertDialog;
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
 * Implements the item click, context menu and adapter callback interfaces itself, which is why
 * refreshList passes this same instance three times to the PlaylistAdapter constructor. Most state
 * lives in fields shared between lifecycle methods, service connections and broadcast receivers,
 * so the order onCreate, onStart, connection callbacks, onStop matters when changing any of them.
 */
public class Radio71048 extends MivorioActivity implements View.OnClickListener, PlaylistItemCallbacks.ItemClickListener, PlaylistItemCallbacks.ItemContextMenuListener, PlaylistAdapter.PlaylistAdapterListener, PlaylistAdapter.PlaylistAdapterCallbacks {

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }
    /**
     * Static and never reassigned in this class, so every instance reports the toolbar as enabled.
     */
    private static boolean enabled = true;

    @Override
    protected boolean isToolbarEnabled() {
        return enabled;
    }
    /**
     * One ParentChecker shared by all instances; isParentReachable always asks it with the fixed
     * key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Last profile swatch colour received in onToolbarSwatchReady, applied as the player bar
     * background.
     */
    private int toolbarColor;

    /**
     * Stays -1 until onCreate asks AnalyticsHelper for this activity's index; the index is later
     * passed back to AnalyticsHelper to get the activity name used as fallback share text.
     */
    private int appIconId = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71048_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static String getAnalyticsEventName() {
        // Lower-casing a fixed literal makes the result always "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // -------------------------------------------------------------------------
    // Playlist manager requests
    // -------------------------------------------------------------------------

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The SAVE intent carries only the file name, so the playlist reaches the manager only through
     * its static current-playlist slot, which must be filled before startService. The answer comes
     * back as PLAYLIST_SAVED, which PlaylistManagerReceiver accepts without further work.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app252888.Radio71048.PlaylistManager.action.SAVE");
        intent.setClass(this, Radio71048_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME", "Radio71048_playlist.json");
        Radio71048_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAgeMillis travels as MAX_AGE_MILLISECS: onCreate passes 0 while track info was showing
     * and one day otherwise, and onRestart passes one day. The answer arrives as PLAYLIST_LOADED,
     * which installs the playlist, or PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver
     * call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev137436.app252888.Radio71048.PlaylistManager.action.LOAD");
        intent.setClass(this, Radio71048_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME", "Radio71048_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist that carries only folder, modes and id, then asks it to
     * fill the tracks from the four resource arrays and save the result afterwards. The
     * application context is used as the target context here, unlike loadPlaylist and
     * savePlaylist. The refresh spinner started at the end is stopped by PLAYLIST_EXPANDED or by
     * an ERROR broadcast whose status is ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app252888.Radio71048.PlaylistManager.action.EXPAND");
        intent.setClass(getApplicationContext(), Radio71048_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio71048/radio_playlist_6";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // getPlaylistMode prefers the mode of the playlist currently shown, so a refresh keeps the
        // user's shuffle choice.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the playlist's id. It is also sent as PLAYLIST_ID in cache
        // autoplay intents.
        builder.id = getClass().getName();
        // Must happen before startService, because the EXPAND intent does not carry the playlist
        // itself, only the resource ids and file name.
        Radio71048_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71048_track_files);
        intent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71048_track_titles);
        intent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71048_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71048_track_types);

        intent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME", "Radio71048_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the options menu is not built yet, this only sets refreshSpinning and
        // onCreateOptionsMenu starts the spinner later.
        startRefreshSpinner();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are re-synced on restart: an EXPANDED status repeats the
        // expansion, a SAVED status reloads the saved file with the one-day age limit, and any
        // other status leaves the current list untouched.
        if (playlistExpandable) {
            AdHelper.resetInterstitial();
            PlaylistLoadStatus status = Radio71048_PlaylistManager.readStatus(this);
            if (PlaylistLoadStatus.EXPANDED == status) {
                expandPlaylist();
            } else if (PlaylistLoadStatus.SAVED == status) {
                loadPlaylist(PLAYLISTS_EXPIRE_TIME_MILLISECONDS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    // -------------------------------------------------------------------------
    // List and playlist
    private static final long PLAYLISTS_EXPIRE_TIME_MILLISECONDS = 1 * DateUtils.DAY_IN_MILLIS;

    /**
     * Created in onCreate before any other method touches it; playTrack, the receivers and
     * CacheSyncTask all read its adapter, and refreshList returns early while it is null.
     */
    protected RecyclerView recyclerView;
    /**
     * This named file holds PLAYLIST_MODE and REPEAT_MODE. The scroll row and player state go to
     * getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev137436.app252888.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode by precedence: the activity's playlist first, then the bound
     * service, then SEQUENTIAL when neither exists. Callers use it to carry the current mode into
     * newly built or loaded playlists and to decide which way the shuffle button toggles.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry is only offered when the row's item exists; its title also
                // becomes the menu header.
                menu.add(CONTEXT_MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also needs a phone radio; hasTelephony treats a missing TelephonyManager as
            // having one.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a click on a row being
        // removed, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids for menu actions. Ringtone, notification and alarm use 1, 2 and 3, the same values
     * as PERMISSION_REQUEST_CODE_SET_*, so the group id can be passed to setSoundWithPermission
     * and switched on there as a permission request code. Changing one set without the other
     * breaks that mapping.
     */
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    /**
     * Cache action groups use 11 to 19, clear of the sound, share and info groups 1 to 6, so the
     * single switch in onContextItemSelected can tell every group apart.
     */
    private static final int CONTEXT_MENU_GROUP_CACHE_FROM_HERE = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE = 12;
    private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_CACHE_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_CACHE_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_CACHE_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_CACHE_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_CACHE_RESTART = 18;
    private static final int CONTEXT_MENU_GROUP_CACHE_DELETE = 19;
    private static final int CONTEXT_MENU_GROUP_INFO = 6;

    /**
     * Last text passed to setTitleText. It is saved in onSaveInstanceState, restored into the
     * title in onCreate, and compared with the no_track string to decide whether a stop clears the
     * title.
     */
    private String statusText;
    // -------------------------------------------------------------------------
    // Track info dialog
    int trackInfoScrollY;
    /**
     * Track info dialog contents, filled by showTrackInfo and restored in onCreate;
     * onPrepareDialog hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog should be visible: set by showTrackInfo, cleared by OK or cancel,
     * and saved so a recreated activity knows it was open.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads the
     * current scroll offset from its scrollview.
     */
    private View trackInfoView;
    /**
     * Item whose info lookup is under way. onPrepareDialog reads it to choose the lookup, and it
     * is saved as a parcelable so a recreated activity knows a lookup was pending.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task; the progress dialog's cancel listener and onDestroy cancel it through
     * this field.
     */
    TrackInfoTask currentTask;
    /**
     * URL whose metadata lookup last failed, saved under "LastBad7Html". volatile makes a write
     * from any thread visible to the UI thread that reads it in isNewBadHtml.
     */
    volatile String lastBadHtml;
    /**
     * Bundle keys for the dialog fields; each is written in onSaveInstanceState and read back in
     * onCreate, so a key change must be made in both places.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Cleared in onCreate and after every auto-play attempt; when true, refreshList and
     * onServiceConnected play track 0.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a retained non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of refreshList
     * and onServiceConnected first runs with both a playlist and a bound service consumes it and
     * resets it to -1, so it is acted on at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Set only when the cache connection actually connects, so onStop unbinds the cache service
     * only after a successful connection.
     */
    private boolean cacheBound;

    // true if the URL differs from the last one whose metadata lookup failed
    private boolean isNewBadHtml(String url) {
        return url != null && ! url.equals(lastBadHtml);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same contentAdLayout used in onCreate.
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, then prunes the share and refresh entries by their flags. refreshItem
        // is captured here because startRefreshSpinner may run before the menu exists; in that
        // case it only set refreshSpinning, and the spinner is started now. Removing refresh also
        // nulls refreshItem, so later spinner calls only toggle the flag.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retval = true;

        // onCreateItemContextMenu stores the playlist position as the menu item id and the action as
        // the group id. So position here is a list index, and -1 means the item did not come from
        // that menu.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case CONTEXT_MENU_GROUP_SET_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // On API 23 and later WRITE_SETTINGS must be granted on the system
                        // settings screen. Without it a confirm dialog leads there, and
                        // onActivityResult resumes with the stored group and position once the
                        // user returns.
                        if (canWriteSettings()) {
                            // The group id doubles as the permission request code, which relies on
                            // groups 1 to 3 matching PERMISSION_REQUEST_CODE_SET_*.
                            setSoundWithPermission(CONTEXT_MENU_GROUP_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_RINGTONE, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(CONTEXT_MENU_GROUP_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_NOTIFICATION, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SET_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(CONTEXT_MENU_GROUP_SET_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_ALARM, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Share text comes from the item's title, tags and remote URI
                                // through buildNowPlayingText; if that text comes out empty, the
                                // activity name from AnalyticsHelper is shared instead.
                                String message = buildNowPlayingText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AnalyticsHelper.getActivityName(this, appIconId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Downloads the row and attaches a PLAY PendingIntent for this position as the
                // autoplay intent. That PLAY intent itself carries a second PendingIntent that
                // asks the playlist manager to load the saved file, together with the playlist id,
                // manager action prefix and title. Live streams and items that are not
                // downloadable are skipped without a message.
                case CONTEXT_MENU_GROUP_CACHE_FROM_HERE: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.type.isLiveStream()) {
                            // Extras do not count toward PendingIntent identity, so a fresh
                            // request code for each PendingIntent keeps PLAY intents for different
                            // rows, and the load intent, from being matched and reused by the
                            // system.
                            int requestCode = RequestCodeGenerator.next();

                            String title = selectedItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev137436.app252888.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev137436.app252888.extra.TRACK_INDEX", position);
                            // The same player type 3 that every other play path here assigns to
                            // audioService.playerType.
                            playIntent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYLIST_MANAGER_PREFIX", Radio71048_PlaylistManager.getActionPrefix());
                            if (title != null && ! title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev137436.app252888.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio71048_PlaylistManager.createLoadIntent(this, "Radio71048_playlist.json");

                            playIntent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (pendingIntent != null) {
                                // With a bound cache service the download is requested directly.
                                // Otherwise the same request goes out as a DOWNLOAD intent with
                                // AUTOPLAY true and the pending intent, which also starts the
                                // service if it is not running.
                                if (cacheService != null) {
                                    cacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                case CONTEXT_MENU_GROUP_CACHE: {
                    // Plain download with no autoplay intent, again either directly or through a
                    // DOWNLOAD intent with AUTOPLAY false when the cache service is not bound.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(selectedItem.uri, false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
                case CONTEXT_MENU_GROUP_CACHE_CANCEL: {
                    // Cancelling needs the bound cache service; there is no intent path, so
                    // without a connection this action does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                }
                break;
                // Removes the cached file for the row, directly or through a DELETE intent when
                // the cache service is not bound.
                case CONTEXT_MENU_GROUP_CACHE_DELETE: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", selectedItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
                // Play and resume both send a PLAY for the row through playTrack, so both also
                // move the playlist's current index to it.
                case CONTEXT_MENU_GROUP_CACHE_PLAY:
                case CONTEXT_MENU_GROUP_CACHE_RESUME: {
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case CONTEXT_MENU_GROUP_CACHE_RESTART: {
                    // If this row is the service's current track in this same playlist, playback
                    // seeks to 0 and the cache progress is reset as well. For any other row only
                    // the cache progress is reset, which needs the cache service. The list is
                    // redrawn only when something changed, so its percent-played markers match the
                    // new progress.
                    boolean update = false;
                    if (audioService != null && playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        boolean playing = playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(position);
                        if (playing) {
                            audioService.playerType = 3;
                            audioService.setNotifyCache(false);
                            audioService.seekTo(0);
                            update = true;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case CONTEXT_MENU_GROUP_CACHE_PAUSE:
                    // Pause and stop act only when the row is the service's current track in this
                    // same playlist; for any other row they do nothing. The command is sent as an
                    // intent to the service's own class.
                    if (audioService != null && playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        boolean pause = playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(position);
                        if (pause) {
                            audioService.playerType = 3;
                            audioService.setNotifyCache(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_CACHE_STOP:
                    if (audioService != null && playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        boolean stop = playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(position);
                        if (stop) {
                            audioService.playerType = 3;
                            audioService.setNotifyCache(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Only stores the item and shows the progress dialog; the lookup itself starts in
                // onPrepareDialog, which reads pendingItem.
                case CONTEXT_MENU_GROUP_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                default:
                    // Unknown group ids go to the base class, as do items whose id is -1 in the
                    // outer else.
                    retval = super.onContextItemSelected(item);
            }
        } else {
            retval = super.onContextItemSelected(item);
        }

        return retval;
    }

    /** Ends the lookup: no task is running and no item waits for its info. */
    void clearTrackInfo() {
        currentTask = null;
        pendingItem = null;
    }

    /**
     * Called with a finished stream lookup. It clears the lookup state at once, then posts the
     * dialog work to handler, which was created with the activity on the main thread, so the views
     * are touched on the UI thread. With no stats only the title and description are shown.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats result) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    String extraInfo = "";
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                    // result is compared by reference with ListenerStats.empty(), so only that
                    // exact object counts as no data here.
                    if (result != null && result != ListenerStats.empty()) {
                        String crlf = System.getProperty("line.separator");
                        // A non-empty song title from the stream goes after two line breaks; the
                        // item title "Station" with song "Song" gives "Station", a blank line,
                        // then "Song".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline depending on whether streamStatus is
                        // non-zero, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, joined with the system line separator.
                        extraInfo = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + crlf +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + crlf +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + crlf +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = extraInfo;
                    // Stream stats carry no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens at the top rather than at a saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // removeDialog before showDialog discards the cached dialog, so onCreateDialog
                    // inflates a fresh view and onPrepareDialog fills it with the values just set.
                    removeDialog(TRACK_INFO_DIALOG_ID);
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // -------------------------------------------------------------------------
    // Service binding
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheController infoTask;
    /**
     * serviceBound follows the player connection callbacks. bindRequested records that bindService
     * was called, even before a connection exists, so onStart does not bind twice and onStop knows
     * whether to unbind.
     */
    private boolean serviceBound;
    private boolean bindRequested = false;

    /**
     * On connect, keeps the service, refreshes the player bar, resumes the pause blink, then
     * reconciles playlists. A service with no tracks is given this activity's playlist; a service
     * already holding the same playlist wins, and its instance replaces the activity's own in both
     * the field and the adapter. A service holding a different non-empty playlist is left alone.
     * Pending auto-play runs last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

            serviceBound = true;

            updateNowPlayingUi();

            // Paused playback of this playlist is shown by blinking the time text.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setNotifyCache(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // After this the activity and the service share one Playlist object, so index
                    // and state changes made by the service show up directly in the list.
                    playlist = currentPlaylist;
                    audioService.playerType = 3;
                    audioService.setNotifyCache(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // autoPlayTrack takes precedence over autoPlayPending; both are reset here so
                // refreshList does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, keeps the cache service, selects and loads its cache files, then starts a
     * CacheSyncTask that reconciles cache records with files on disk and with playback. onStop
     * cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Radio71048.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Radio71048.this.cacheBound = true;
            Radio71048.this.cacheService.switchFile("audio_cache.dat");
            Radio71048.this.cacheService.ensureLoaded("Radio71048_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio71048.this;
            // Started without parameters; doInBackground reads everything it needs from the
            // activity field set above.
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio71048.this.cacheBound = false;
            infoTask = null;
        }
    };

    // -------------------------------------------------------------------------
    // Player execution
    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds the same playlist as this activity, whatever its playback
        // state; receivers and controls use it to act only on this playlist's playback.
        boolean yes = false;
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            yes = playlist.isSamePlaylist(currentPlaylist);
        }
        return yes;
    }

    // Copies the service's playlist position and state onto a newly loaded playlist and hands it to the service
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds exactly the activity's current playlist, only the
                // playback state is copied across. For any other playlist, a different playlist
                // identity aborts the whole sync, leaving the service untouched and the new
                // playlist not handed over.
                Playlist.ensureInitialized();
                if (! servicePlaylist.isIdentical(playlist)) {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the item the service
                    // is actually playing. Otherwise the playing item is looked up in the new
                    // playlist, first as the same item, then by URI. Example: if the service
                    // reports index 2 but its current item now sits at row 5, the lookup returns
                    // 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index the new playlist does not have, such as -1 when the item is gone,
                    // leaves the new playlist's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when there is no service playlist or the sync succeeded, so the service is
            // handed the new playlist even when it held none before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Set from PodcastPreferences in onStart; the player type sent to the service in this class is
     * the literal 3.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the time text between visible and invisible; blinkVisible holds the state
     * the next tick applies, so the pause indicator alternates at the BlinkTimer's rate.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Radio71048.this.timeView != null) {
                if (Radio71048.this.blinkVisible) {
                    Radio71048.this.timeView.setVisibility(View.VISIBLE);
                } else {
                    Radio71048.this.timeView.setVisibility(View.INVISIBLE);
                }
                Radio71048.this.blinkVisible = ! Radio71048.this.blinkVisible;
            }
        }
    });

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void stopBlinking() {
        // Besides stopping the timer, forces the time text visible so blinking cannot leave it
        // hidden.
        if (blinkHelper != null && timeView != null) {
            blinkHelper.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the playlist's current index first so the adapter and the service both see the new
     * selection, then hands the playlist to the service and sends PLAY with the index. Nothing is
     * sent when the adapter has no item at that index or no service is known.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setNotifyCache(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app252888.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // updateNowPlayingUi writes the title only while titleView is null, so dropping it
            // here makes the next update show the new track's text.
            titleView = null;

            // Reached only when audioService is set but serviceBound is false, for example after
            // onServiceDisconnected; the PLAY intent is reused to bind again.
            if (! serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    // -------------------------------------------------------------------------
    // Player broadcast receiver
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Ignores every broadcast unless the service holds this activity's playlist, so playback
     * started from another screen does not change this player bar. Each playback state maps to a
     * fixed set of title, time, button and blink updates, after which the whole list is redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {

                if ("com.mivorio.dev137436.app252888.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException when the STATE extra is missing.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop clears seekBar, so it is looked up again before being reset
                            // to 0.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A stop clears the title unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        case Playing:
                            updateNowPlayingUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // update percent played indicators
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev137436.app252888.broadcast.POSITION_CHANGED".equals(action)) {
                    // The time text follows the broadcast position whether or not the seek bar
                    // exists.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app252888.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.formatMillis(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app252888.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.formatMillis(seekPosition));
                    }

                } else if ("com.mivorio.dev137436.app252888.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped, real text is
                    // replaced by an empty title unless the title currently shows no_track or
                    // nothing was ever set.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTitleText(nowPlayingText);

                } else if ("com.mivorio.dev137436.app252888.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to update
                } else if ("com.mivorio.dev137436.app252888.broadcast.ERROR".equals(action)) {
                    String errorText = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTitleText(errorText);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    // -------------------------------------------------------------------------
    // Cache sync
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Background pass over every playlist row that makes cache records agree with files on disk
     * and with playback, returning whether any record changed. It is a raw AsyncTask, so the
     * result travels as Object and is cast back to Boolean in onPostExecute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio71048 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The cast unboxes the value doInBackground returns, which is always a boxed boolean;
            // the list is redrawn only when something changed and the task was not cancelled.
            if (! isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Without mounted external storage checkFiles is false, so every retained or
                // downloaded record below is treated as having no file.
                boolean checkFiles = StorageUtils.isExternalStorageAvailable();
                boolean doDownloads = StorageUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean isCurrentPlaylistPlaying = activity.isCurrentPlaylistPlaying();
                    // When another playlist is active, isCurrentTrack has no effect, because each
                    // test that uses it is paired with isCurrentPlaylistPlaying.
                    final AudioItem currentItem = isCurrentPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount; index++) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String cacheKey = audioItem.uri;
                            final boolean isCurrentTrack = audioItem.isSameItem(currentItem);
                            if (activity.cacheService.hasItem(cacheKey)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(cacheKey);
                                // A retained record whose file name is empty or whose file no
                                // longer exists loses its retained flag.
                                if (cacheItem.retained) {
                                    boolean fileIsValid = checkFiles && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (! fileIsValid) {
                                        activity.cacheService.setRetained(cacheKey, false);
                                        dirty = true;
                                    }
                                } else {
                                    // A downloaded but unretained record becomes retained when its
                                    // file exists and drops back to NONE when it does not; either
                                    // way the row changed.
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean fileIsValid = checkFiles && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (fileIsValid) {
                                            activity.cacheService.setRetained(cacheKey, true);
                                        } else {
                                            activity.cacheService.setStatus(cacheKey, CacheItem.CacheStatus.NONE);
                                        }
                                        dirty = true;
                                    }
                                }

                                CacheItem.CacheStatus diskItemStatus = cacheItem.status;
                                boolean isQueued = diskItemStatus == CacheItem.CacheStatus.QUEUED;
                                // Queued rows resume downloading only when StorageUtils allows
                                // downloads; live streams and items that are not downloadable stay
                                // queued.
                                if (isQueued && doDownloads) {
                                    if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri, false);
                                    }
                                } else if ((diskItemStatus == CacheItem.CacheStatus.PLAYING || diskItemStatus == CacheItem.CacheStatus.STREAMING) && ! (isCurrentPlaylistPlaying && isCurrentTrack)) {
                                    activity.cacheService.setStatus(cacheKey, CacheItem.CacheStatus.STOPPED);
                                    dirty = true;
                                }
                            }

                            // The current row's status then mirrors the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, unchanged otherwise.
                            // This sits outside the hasItem check, so setStatus is also called for
                            // a current row that has no cache record.
                            if (isCurrentPlaylistPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setStatus(cacheKey, activity.audioService.isStreaming() ?
                                            CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(cacheKey, CacheItem.CacheStatus.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run; playback marks and queued
                    // downloads are left as they are.
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount; index++) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String cacheKey = audioItem.uri;
                            if (activity.cacheService.hasItem(cacheKey)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(cacheKey);
                                if (cacheItem.retained) {
                                    boolean fileIsValid = checkFiles && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (! fileIsValid) {
                                        activity.cacheService.setRetained(cacheKey, false);
                                        dirty = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean fileIsValid = checkFiles && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (fileIsValid) {
                                            activity.cacheService.setRetained(cacheKey, true);
                                        } else {
                                            activity.cacheService.setStatus(cacheKey, CacheItem.CacheStatus.NONE);
                                        }
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }

                }
            }

            return dirty;
        }
    }

    // -------------------------------------------------------------------------
    private void setSoundFromItem(final int item, final int soundType) {
        // Checks storage, playlist, index, stream type and, for ringtones, telephony, each failing
        // with its own toast, and only then starts SetRingtoneService with the item, the playlist
        // folder and the RingtoneManager type. soundType must be one of the three types
        // getSoundTypeName accepts, since the storage and live-stream toasts call it and it throws
        // otherwise.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(item) ? playlist.getItem(item) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (! hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev137436.app252888.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.mivorio.dev137436.app252888.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev137436.app252888.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! "com.mivorio.dev137436.app252888.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app252888.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it.
     */
    private static final int ACTIVITY_REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Stores the pending action and row before asking, because the answer comes back in
     * onActivityResult with only the request code. OK opens this package's write-settings page;
     * Cancel, which shares the listener, or dismissing the dialog clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int item) {
        permissionRequestCode = requestCode;
        permissionItemId = item;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name is written out in the URI, so the settings page opened
                        // is the one for that exact application id.
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app252888"));
                        Radio71048.this.startActivityForResult(intent, ACTIVITY_REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                    }
                    break;
                    default: {
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                    }
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemId = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Same values as CONTEXT_MENU_GROUP_SET_RINGTONE, _NOTIFICATION and _ALARM, which
     * onContextItemSelected passes in as request codes.
     */
    private static final int PERMISSION_REQUEST_CODE_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_CODE_SET_ALARM = 3;

    /**
     * -1 in either field means no sound action is waiting; onActivityResult resumes only when both
     * are set.
     */
    private int permissionRequestCode = -1;
    private int permissionItemId = -1;
    /**
     * Second permission step after write settings: checks WRITE_EXTERNAL_STORAGE. Without it,
     * shows a rationale dialog whose OK requests the permission, or requests it directly, and
     * onRequestPermissionsResult finishes the job with the stored row. With it, runs the action at
     * once. Example: group 2 for row 4 becomes setSoundFromItem(4, TYPE_NOTIFICATION).
     */
    private void setSoundWithPermission(final int requestCode, final int item) {
        permissionRequestCode = requestCode;
        permissionItemId = item;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio71048.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            }
                            break;
                            default: {
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                            }
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // A request code outside 1 to 3 does nothing here but still clears the pending pair.
            switch (requestCode) {
                case PERMISSION_REQUEST_CODE_SET_RINGTONE:
                    setSoundFromItem(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_CODE_SET_NOTIFICATION:
                    setSoundFromItem(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_CODE_SET_ALARM:
                    setSoundFromItem(item, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionItemId = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant of the first requested permission continues the stored action; a denial or
        // an empty result array, which Android delivers when the request is interrupted, just
        // clears state. Other request codes go to the base class, and the pending pair is cleared
        // in every case.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(permissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_CODE_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(permissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionItemId = -1;
    }

    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager type to its display string for toasts; any other value throws
        // IllegalArgumentException.
        int id;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }



    // -------------------------------------------------------------------------
    // Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the player bar and list, restores dialog, status and refresh state, then sets up
        // the playlist in one of three ways: starts a load for an expandable playlist, builds a
        // fixed one from resources at once, or, while the manager is already loading or expanding,
        // waits for its broadcast. Receivers are registered later, in onStart.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71048_activity_title);

        // Inflate controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // radio_controls is inflated into the music_controls stub; NO_ID keeps the id declared
            // in that layout instead of replacing it.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedLayout = stub.inflate();
            if (inflatedLayout == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button gets this activity as its listener, so onClick dispatches on the view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }


        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIconId == -1) {
            // Looked up once; the -1 check keeps an index that is already set.
            appIconId = AnalyticsHelper.getActivityIndex(this);
        }

        // The local flag is true when the dialog was open or a lookup was pending, and in that
        // case the playlist load below passes a maximum age of 0 instead of one day.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            // The field takes only the saved dialog flag; the local also counts a pending lookup.
            this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfo = showingTrackInfo || pendingItem != null;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restored status text goes straight back into the title view.
                setTitleText(statusText);
            }
            // Spinner, refresh availability and expandability survive recreation, because a
            // manager request may still be running when the new instance starts.
            refreshSpinning = savedInstanceState.getBoolean(START_SPINNING_WHEN_READY);
            refreshAvailable = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);

        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 when the launching intent names no track. A recreated activity keeps -1, so its
            // launch track is not played again over the current playback.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // An idle manager means a new request is needed: expandable playlists are loaded and
        // arrive through PlaylistManagerReceiver, while fixed ones are built synchronously from
        // the four resource arrays and shown at once. A busy manager gets no second request;
        // expandability is recomputed only on a fresh start, and the spinner resumes if an
        // expansion is running.
        if (! Radio71048_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio71048_track_types, R.array.Radio71048_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                loadPlaylist(showingTrackInfo ? 0 : PLAYLISTS_EXPIRE_TIME_MILLISECONDS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio71048/radio_playlist_6";
                Playlist.PlaylistBuilder rawBuilder = builder.loadFromResources(this,
                        R.array.Radio71048_track_files, R.array.Radio71048_track_titles, R.array.Radio71048_track_descriptions, R.array.Radio71048_track_types);
                rawBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                rawBuilder.shuffleMode = getPlaylistMode();
                rawBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // Uses the same class-name id as expandPlaylist, so playlists from both paths
                // carry the same identity.
                rawBuilder.id = getClass().getName();
                playlist = rawBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio71048_track_types, R.array.Radio71048_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Radio71048_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Recorded only when a default display is available; otherwise lastRotation keeps -1.
            lastRotation = display.getRotation();
        }
        // Color.TRANSPARENT - 1 is the value applyToolbarColor and onToolbarSwatchReady treat as
        // no colour supplied, so the themed accent is used until a swatch arrives.
        applyToolbarColor(Color.TRANSPARENT - 1);
    }

    @Override
    public void onStart() {
        // Binds the player with a START intent unless a binding already exists or was requested,
        // starts and binds the cache service, and registers the four local receivers. Each
        // receiver is registered only when its field is null, and onStop nulls the fields, so a
        // stop and start pair never registers twice.
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (! serviceBound && ! bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app252888.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (! cacheBound) {
            Intent intent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // startService before bindService keeps the cache service running after onStop unbinds
            // it.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252888.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252888.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app252888.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app252888.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app252888.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app252888.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252888.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app252888.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter   = new IntentFilter("com.mivorio.dev137436.app252888.Radio71048.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app252888.Radio71048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app252888.Radio71048.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app252888.Radio71048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app252888.Radio71048.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Has an effect only when audioService is already set, for example from an earlier start,
        // because the new binding connects later.
        updateNowPlayingUi();

    }

    @Override
    protected void onToolbarSwatchReady(int swatchProfileRgb, int vibrantRgb) {
        // A real profile colour tints the player bar background; the vibrant colour, or the
        // no-colour value, then goes to applyToolbarColor.
        if (swatchProfileRgb != Color.TRANSPARENT - 1) {
            toolbarColor = swatchProfileRgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(vibrantRgb);
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, then
        // tears down what onStart set up. The player binding is released according to
        // bindRequested, the cache binding according to cacheBound, which is set only on connect.
        super.onStop();

        if (playlistExpandable && ! Radio71048_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the list is not
            // redrawn from a pass that was cut short.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds every requested binding, connected or not yet. bindRequested is reset so the
        // next onStart binds again.
        if (bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes setTitleText, the Stopped broadcast and the updaters
        // look them up again after a restart.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata lookup before the activity goes away, and drops the pending
        // item and the service reference.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Reads the live scroll offset from the dialog's scrollview, so a recreated dialog reopens
        // at the same place through onPrepareDialog.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_SPINNING_WHEN_READY, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshAvailable);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is keeping a non-configuration instance; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog ids for showDialog and removeDialog: 3 is the lookup spinner and 2 is the result
     * dialog.
     */
    static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
    static final int TRACK_INFO_DIALOG_ID = 2;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two track info dialogs. Their contents, and the lookup itself, are set in
        // onPrepareDialog, which runs on every showDialog.
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the task and forgets the item, so no lookup stays
                // pending; with no task running, cancelling only closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;
            case TRACK_INFO_DIALOG_ID: {
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the visible flag, so a later save does not
                        // record the dialog as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // For the result dialog, fills each section from the trackInfo fields. For the progress
        // dialog, starts the lookup: live streams query stream stats unless the URL is the last
        // one that failed, assets are opened under the playlist folder, and other items go to
        // FileMetadataTask. Because this runs on each showDialog, each display of the spinner
        // starts a new lookup.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                if (showingTrackInfo && trackInfoView != null) {
                    {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty or missing title falls back to the track_has_no_title
                            // string.
                            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                    }
                    {
                        View view = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each optional section shows heading, divider line and text together, or
                        // hides all three with GONE so no empty gap remains; the album, year,
                        // stream and description blocks below follow the same pattern.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View view = trackInfoView.findViewById(R.id.album_heading);
                        View line = trackInfoView.findViewById(R.id.album_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View view = trackInfoView.findViewById(R.id.year_heading);
                        View line = trackInfoView.findViewById(R.id.year_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View view = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View line = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View view = trackInfoView.findViewById(R.id.description_heading);
                        View line = trackInfoView.findViewById(R.id.description_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after layout, when the text
                                // height is known and trackInfoScrollY can be reached.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
            break;
            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            // Kept in currentTask so the spinner's cancel listener and onDestroy
                            // can cancel it.
                            StreamMetadataTask task = new StreamMetadataTask(new Radio71048_StreamStatsListener(this, item));
                            currentTask = task;
                            task.execute(item.uri);
                        } else {
                            // this URL failed last time; show what is known without retrying
                            handler.post(new Radio71048_FallbackTrackInfo(this, item));
                        }
                    } else {
                        // Files and assets use TrackInfoListener, whose result carries the
                        // file's tags rather than stream stats.
                        pendingItem = item;
                        TrackInfoListener listener = new Radio71048_TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            currentTask = task;
                            try {
                                String url = item.uri;
                                String folder = playlist.folder;
                                // The asset path is folder/uri, or the uri alone when the folder
                                // is null or empty; folder "Radio71048/radio_playlist_6" with uri
                                // "a.mp3" gives "Radio71048/radio_playlist_6/a.mp3".
                                String path = folder != null && ! "".equals(folder) ? folder + "/" + url : url;
                                // openFd throws IOException for a missing asset and for one stored
                                // compressed; the catch turns either into an error dialog.
                                task.execute(getAssets().openFd(path));
                            } catch (IOException exception) {
                                // The lookup state is cleared, and the dialog work is posted so
                                // removeDialog runs after onPrepareDialog has returned rather than
                                // while the spinner is still being shown.
                                exception.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                            new AlertDialog.Builder(Radio71048.this).setMessage(
                                                    R.string.error_unable_to_load_track).setPositiveButton(
                                                        R.string.material_dialog_button_ok,
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog,
                                                                                int whichButton) {
                                                            }
                                                        }).create().show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(listener);
                            currentTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to look up, so the spinner is removed
                    // and a generic error dialog is shown instead.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                new AlertDialog.Builder(Radio71048.this)
                                        .setMessage(R.string.error_unable_to_get_track_info)
                                        .setPositiveButton(R.string.material_dialog_button_ok,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                    }
                                                }).create().show();
                            }
                        });
                    }
                }

            }
        }
    }

    /**
     * Player bar views, looked up lazily by setTimeText, setTitleText and the button update;
     * onStop clears titleView and seekBar.
     */
    private TextView timeView;
    private TextView titleView;
    /**
     * One reused Toast, so quick mode changes replace the text on screen instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Initial colours, replaced when applyToolbarColor runs at the end of onCreate.
     */
    private int toolbarAccentColor = -536870913;
    private int toolbarBackgroundColor = -536870913;

    private void applyToolbarColor(int vibrantRgb) {
        // Given the no-colour value, takes the accent from the toolbar theme when one is set;
        // otherwise uses the colour passed in. With the no-colour value and no theme, the previous
        // accent stays. The accent then tints play, pause and stop, and colours the title and time
        // text.
        if (vibrantRgb == Color.TRANSPARENT - 1) {
            // check for themed default
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context context = ThemeUtils.createThemedContext(this, themeId);
                vibrantRgb = ThemeUtils.getAccentColor(context);
                toolbarAccentColor = vibrantRgb;
            }
        } else {
            toolbarAccentColor = vibrantRgb;
        }
        // The background defaults to the accent and is derived from the toolbar theme when there
        // is one; it is computed here but not applied to any view in this method.
        toolbarBackgroundColor = toolbarAccentColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context context = ThemeUtils.createThemedContext(this, themeId);
            toolbarBackgroundColor = ThemeUtils.getBackgroundColor(context, toolbarAccentColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarAccentColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(toolbarAccentColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; the single toast is created on first use.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * refreshItem is the menu's refresh entry, null before the menu exists or when refresh is
     * removed. refreshSpinning records a spinner request that must wait for the menu, and
     * refreshAvailable decides whether onCreateOptionsMenu keeps the entry.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean refreshAvailable;

    /**
     * Writes the mode to the activity's playlist and to the service's playlist, which may be the
     * same object, persists it as PLAYLIST_MODE, and shows the message if there is one. commit()
     * writes synchronously on the calling thread.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the service through its own setter, then the local playlist, then persists
     * REPEAT_MODE. Note that PlaylistManagerReceiver resets repeat to OFF on every load.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores, in the activity's own preferences, the first fully visible row, or 0 when none is
     * fully visible, plus the playlist's playback state and current index. restoreScrollPosition
     * reads listIndex back. Nothing is saved before layoutManager exists.
     */
    void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Bundle keys for refresh and expansion state, written in onSaveInstanceState and read in
     * onCreate.
     */
    private static final String START_SPINNING_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Saves scroll and player state each time the screen leaves the foreground, and resets the
        // retained-instance flag.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * True when the resource arrays describe a playlist the manager can expand; it controls
     * loading in onCreate, saving in onStop and re-syncing in onRestart.
     */
    private boolean playlistExpandable;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case ACTIVITY_REQUEST_CODE_WRITE_SETTINGS_PERMISSION: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionItemId != -1) {
                        setSoundWithPermission(permissionRequestCode, permissionItemId);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionItemId = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * On Android Marshmallow and above, Write Settings permission needs to be specifically granted.
     *
     * @return  False if the permission is required but has not been granted, true otherwise.
     */
    private boolean canWriteSettings() {
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = Settings.System.canWrite(this);
        }
        return ret;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present, so only a phone type of
        // PHONE_TYPE_NONE blocks ringtones.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The same click listener serves OK and Cancel; callers tell them apart by which, checking for
     * BUTTON_POSITIVE and treating anything else as a refusal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Created with the activity on the main thread, so runnables posted to it touch views on the
     * UI thread.
     */
    private final Handler handler = new Handler();
    private ImageButton stopButton;

    /**
     * Scrolls to the row saved by savePlaybackState, or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int savedPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedPos);
            }
        }
    }

    protected LinearLayoutManager layoutManager;

    /**
     * Creates the adapter on first use, passing the cache service as bound at that moment, which
     * may still be null; later calls only swap the playlist. Then restores the scroll position and
     * runs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.radio_list_row_radio71048));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSamePlaylist(currentPlaylist);
                // && binds tighter than ||, so this reads stopped, or paused on a different
                // playlist. Anything playing, or paused on this playlist, is not interrupted by
                // auto-play.
                if (audioService.isStopped() || audioService.isPaused() && ! isSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSamePlaylist(currentPlaylist);
                if (audioService.isStopped() || audioService.isPaused() && ! isSame) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The activity's playlist. It stays null until a build or load completes, and it may be
     * replaced by the service's instance on connect or by the manager's result.
     */
    private Playlist playlist;

    /**
     * Feature switches for the long-press menu entries and the share action; all start as false.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat items act only with a playlist. Shuffle items always apply but leave handled
        // false, so the base class still receives them.
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Prefers the service's now-playing text plus the URI of a remote current item.
            // Without a current track in the service it falls back to the playlist's selected
            // item, and finally to the activity name.
            case R.id.share: {
                String textToShare = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && ! text.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    textToShare = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, AnalyticsHelper.getActivityName(this, appIconId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(shareIntent);
                handled = true;
            }
            break;
            case R.id.refresh: {
                // Saves the scroll position first so refreshList can return to it once the
                // expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)" with only the non-empty parts, adds the URI for remote
     * items, uses the URI alone when there is no title, and wraps the result in listening_to.
     * Example: title "Jazz", empty artist, album "Live", year "1999", local item gives "Jazz
     * (Live, 1999)" before formatting.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum|| hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    @Override
    public void onClick(View view) {
        // Dispatches player bar buttons by view id; every branch returns, so at most one action
        // runs per click.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands the whole playlist to the service and sends its current index, or
                    // 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app252888.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app252888.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            }
            if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return;
            }
            if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return;
            }
            if (viewId == R.id.prev) {
                // While the service holds this playlist, previous and next go through the service;
                // otherwise only the selected row moves, without playing anything.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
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
                return;
            }
            if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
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
                return;
            }
            if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the mode getPlaylistMode
                // resolves, and toasts the new state.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            }
            if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a null playlist counts
                // as OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        break;
                }
            }

        }
    }

    private void updateNowPlayingUi() {
        // Refreshes title, time and play or pause buttons only when the service holds this
        // playlist. The title is written only while titleView is null, which is why playTrack and
        // onStop clear it. A playing service starts the once-a-second progressUpdater.
        if (audioService != null) {
            if (isCurrentPlaylistPlaying()) {
                if (audioService.hasCurrentTrack()) {
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.formatMillis(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying() && timeView != null) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Polls the service position once a second while it plays, feeding the seek bar when present
     * and always the time text, and stops reposting when playback stops. A position of -1 shows as
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.formatMillis(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.formatMillis(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setTimeText(String text) {
        // Looks up the time view on first use and does nothing when the layout has none.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    private void setTitleText(String title) {
        // statusText is recorded even when no title view is found, so the text still survives
        // recreation through onSaveInstanceState.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private void updatePlayPauseButtons(boolean playing) {
        // Shows pause and hides play only when playing and the service holds this playlist; in
        // every other case play is shown and pause hidden.
        final boolean isPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On LOADED or EXPANDED, takes the manager's playlist from its static slot, resets repeat to
     * OFF, keeps the current shuffle mode, syncs it with the service and redraws the list. LOADED
     * also saves it back and refreshes the player bar; NOT_LOADED falls back to expansion;
     * EXPANDED, and an ERROR carrying ERROR_EXPANDING, stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app252888.Radio71048.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // playlist; a service with no playlist at all also counts.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getPlaylistMode still sees the old playlist at this point, so the shuffle choice
                // carries over to the new one.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio71048_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev137436.app252888.Radio71048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app252888.Radio71048.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio71048_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev137436.app252888.Radio71048.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to update
            } else if ("com.mivorio.dev137436.app252888.Radio71048.PlaylistManager.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // valueOf throws IllegalArgumentException for a STATUS string that is not a
                    // PlaylistLoadStatus name.
                    PlaylistLoadStatus status = PlaylistLoadStatus.valueOf(message);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void startRefreshSpinner() {
        // With the refresh entry available, expands its action view and clears the pending flag;
        // before the menu exists only the flag is set, and onCreateOptionsMenu starts the spinner
        // later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        // Clears the flag in every case, so a stop that arrives before the menu is built also
        // cancels a pending start.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
