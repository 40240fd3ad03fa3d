/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistLoadStatus both in a
 * field and in a private SharedPreferences file, so static helpers such as isLoadingOrExpanding
 * can read progress from other components. A load puts its result in the static currentPlaylist,
 * and expand and save both start from that playlist, so a load or setCurrentPlaylist must come
 * first. Cancel requests are caught in onStartCommand on the main thread, which marks the running
 * loader or builder while the worker is busy.
 */
package com.mivorio.dev137436.app252888;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast7916_PlaylistManager extends IntentService {

    /**
     * Private, so only this class can build intents with these actions; createLoadIntent builds
     * the LOAD request.
     */
    static final private String ACTION_LOAD = "com.mivorio.dev137436.app252888.Podcast7916.PlaylistManager.action.LOAD";
    static final private String ACTION_CANCEL = "com.mivorio.dev137436.app252888.Podcast7916.PlaylistManager.action.CANCEL";
    static final private String ACTION_EXPAND = "com.mivorio.dev137436.app252888.Podcast7916.PlaylistManager.action.EXPAND";
    static final private String ACTION_SAVE = "com.mivorio.dev137436.app252888.Podcast7916.PlaylistManager.action.SAVE";

    /**
     * Extra keys used both by incoming requests and by outgoing broadcasts; EXTRA_STATUS carries a
     * PlaylistLoadStatus name.
     */
    static final public String EXTRA_FILENAME                   = "com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME";
    static final public String EXTRA_PLAYLIST_ID                = "com.mivorio.dev137436.app252888.PlaylistManager.extra.PLAYLIST_ID";
    static final public String EXTRA_FILES_RES_ID               = "com.mivorio.dev137436.app252888.PlaylistManager.extra.FILES_RES_ID";
    static final public String EXTRA_TITLES_RES_ID              = "com.mivorio.dev137436.app252888.PlaylistManager.extra.TITLES_RES_ID";
    static final public String EXTRA_DESCRIPTIONS_RES_ID        = "com.mivorio.dev137436.app252888.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final public String EXTRA_TRACK_TYPES_RES_ID         = "com.mivorio.dev137436.app252888.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final public String EXTRA_MAX_AGE_MILLISECS          = "com.mivorio.dev137436.app252888.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final public String EXTRA_SAVE_AFTER_EXPANDING       = "com.mivorio.dev137436.app252888.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final public String EXTRA_STATUS                     = "com.mivorio.dev137436.app252888.PlaylistManager.extra.STATUS";

    /**
     * Broadcasts announcing the results of the playlist operations
     */
    static final private String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app252888.Podcast7916.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final private String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app252888.Podcast7916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final private String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app252888.Podcast7916.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final private String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app252888.Podcast7916.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final private String BROADCAST_ERROR = "com.mivorio.dev137436.app252888.Podcast7916.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the private SharedPreferences file where setStatus persists the status under
     * KEY_STATUS.
     */
    static final private String PREFS_NAME = "com.mivorio.dev137436.app252888.Podcast7916.PlaylistManager";

    /**
     * Status of the last activity (including loading and expanding)
     */
    static final private String KEY_STATUS = "STATUS";

    /**
     * Written on the main thread by onStartCommand and onDestroy and on the worker thread by
     * onHandleIntent, hence volatile. loader holds the last load or save task and expander the
     * last expand builder; both keep their value across intents handled by the same instance.
     */
    volatile private Playlist.PlaylistLoader loader;
    volatile private Playlist.PlaylistBuilder expander;
    volatile private PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
    /**
     * Set by a CANCEL and never cleared, so each later load or expand handled by this instance
     * ends as cancelled; a new instance starts with false.
     */
    volatile private boolean cancelled;

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    static private Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Podcast7916_PlaylistManager() {
        // Names the worker thread that IntentService creates for onHandleIntent.
        super("Podcast7916_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Create the Intent to pass to Podcast7916_PlaylistManager to load the playlist from disk and broadcast the results back
        Intent messageIntent = new Intent(ACTION_LOAD, null, context, Podcast7916_PlaylistManager.class);
        messageIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts the saved playlist whatever its age
        messageIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return messageIntent;
    }

    /**
     * Returns the playlist only if it loaded, was not cancelled and is young enough; otherwise
     * returns null with the reason in status. A cancelled loader leaves status as the caller set
     * it; a file that holds no playlist is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Load the file from internal storage
        Playlist playList = null;
        // Stored in the field before loading so a CANCEL arriving on the main thread can mark this
        // loader cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the time spent reading the file does not count toward the
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: maxAgeMillis is 86,400,000 (one day) and the file timestamp is two
                    // days old, so ageMillis is 172,800,000 and the status becomes STALE with null
                    // returned. A negative age, from a timestamp later than now, is also treated
                    // as stale unless maxAgeMillis is 0 or below.
                    long ageMillis = now - loader.timestampMillis;
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playList = loader.readPlaylist(this);
                        setStatus(PlaylistLoadStatus.FRESH);
                        // The audio service is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playList);
                    } else {
                        setStatus(PlaylistLoadStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistLoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // A missing file is reported as NOT_FOUND, apart from ERROR_LOADING, so the
                // NOT_LOADED broadcast can tell receivers which case occurred.
                setStatus(PlaylistLoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistLoadStatus.ERROR_LOADING);
            }
        }

        return playList;
    }

    /**
     * Updates the field that broadcastError and the NOT_LOADED broadcast read, then persists it;
     * callers set the status before broadcasting so EXTRA_STATUS carries the new value.
     */
    private void setStatus(PlaylistLoadStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void putStatus(String key, PlaylistLoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made right after returns the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Stored values come from status.name(),
     * so valueOf maps them back; a stored string naming no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistLoadStatus getStatus(ContextWrapper context) {
        PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistLoadStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistLoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    static public String getKeyPrefix() {
        // Same text as PREFS_NAME followed by a dot.
        return "com.mivorio.dev137436.app252888.Podcast7916.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name fails without touching disk: status
     * ERROR_SAVING and an error broadcast carrying the file name if there is one. Success sets
     * SAVED and broadcasts PLAYLIST_SAVED; an IOException is logged and also ends as ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        boolean success = false;

        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // While the status is SAVING, onDestroy leaves this loader running so the file is
            // written out.
            setStatus(PlaylistLoadStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            // Save the file to disk
            try {
                loader.save(this, fileName);
                success = true;
                setStatus(PlaylistLoadStatus.SAVED);
                broadcastSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!success) {
            setStatus(PlaylistLoadStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so setStatus must run first; each call site in
     * this class does so. A null filename or playlistId is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // broadcastManager is set in onCreate, which the service lifecycle runs before any intent
        // is handled.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status, so they report the last stored step even when no service
     * instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistLoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistLoadStatus status = getStatus(context);
        return (status == PlaylistLoadStatus.LOADING
                || status == PlaylistLoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistLoadStatus status = getStatus(context);
        return (status == PlaylistLoadStatus.SAVING
                || status == PlaylistLoadStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish
        if (status != PlaylistLoadStatus.SAVING) {
            // Clean up the loader if necessary
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                // Make a note to exit now
                loader.taskState = Playlist.PlaylistLoader.TaskState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the current status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            // Interrupt the expander
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called when this {@link IntentService} is started.
     *
     * @param intent The extras bundle contains parameters for the service
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Intent outIntent;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so an invalid request moves
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistLoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the saved playlist must be at most one day old.
                // createLoadIntent passes 0 to accept any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistLoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playList = loadPlaylist(filename, maxAge);
                // Three cancel signals end the load: the cancelled flag, the loader's own state,
                // and the expander field, which may still hold a builder cancelled during an
                // earlier expand.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playList != null) {
                    // Broadcast notification of the new playlist to the fragment
                    if (playList != null) {
                        outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver that calls getCurrentPlaylist
                        // sees the new playlist.
                        currentPlaylist = playList;
                        outIntent.putExtra(EXTRA_FILENAME, filename);
                        outIntent.putExtra(EXTRA_PLAYLIST_ID, playList.id);

                        broadcastManager.sendBroadcast(outIntent);
                    }

                } else {
                    outIntent = new Intent();
                    outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    outIntent.putExtra(EXTRA_STATUS, status.name());
                    outIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(outIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistLoadStatus.EXPANDING);
                Playlist playList = currentPlaylist;
                if (playList == null) {
                    setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playList.id;
                Playlist expandedPlaylist = null;

                // A missing id extra reads as 0, which is not a valid resource id, so
                // getStringArray below throws Resources.NotFoundException; all four extras are
                // required.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // save needs the flag and a file name that is not empty; a null name passes this
                // test. Example: filename null and the flag true give save true, and savePlaylist
                // then reports ERROR_SAVING after the EXPANDED broadcast.
                boolean save = (!"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (!cancelled) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so a CANCEL on the main thread can interrupt it
                        // while addTracks runs; it starts from the source playlist's id and name.
                        expander = new Playlist.PlaylistBuilder(playList.id, playList.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Copy any other fields from the source playlist
                            expander.author = playList.author;
                            expander.imageUrl = playList.imageUrl;
                            expander.description = playList.description;
                            expander.link = playList.link;
                            expander.folder = playList.folder;
                            expander.detailActivityClassName = playList.detailActivityClassName;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                } else {
                    setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playList.id);
                    return;
                }
                // A CANCEL that arrived while the tracks were being added is caught here, after
                // build returns.
                if (expander != null && expander.isCancelled()) {
                    // We were cancelled, get out now
                    setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null) {
                    // Let the audio service know about the changes
                    setStatus(PlaylistLoadStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playList);

                    if (expandedPlaylist != null) {
                        // Broadcast notification of the new playlist to the fragment
                        outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, as in the load path, so receivers read
                        // the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(outIntent);
                    }

                    // Runs after the EXPANDED broadcast, so the status moves from EXPANDED to
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                String fileName;
                setStatus(PlaylistLoadStatus.SAVING);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING. The cancelled flag is not checked on this path.
                Playlist playList = currentPlaylist;
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playList, fileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here, onStartCommand handles cancelling

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so it reaches a loader or
            // builder the worker is still using.
            if (ACTION_CANCEL.equals(action)) {
                // Cancel anything that is happening
                cancelled = true;
                if (loader != null) {
                    // The loader is marked through its taskState field, while the builder is
                    // stopped through its cancel method.
                    loader.taskState = Playlist.PlaylistLoader.TaskState.CANCELLED;
                }
                if (expander != null) {
                    // Interrupt the expander
                    expander.cancel();
                }

                // Stop the service
                stopSelf();

            }
        }
        // Hands every intent, CANCEL included, to IntentService for queuing to onHandleIntent,
        // where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
