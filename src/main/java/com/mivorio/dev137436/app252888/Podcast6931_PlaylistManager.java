/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports each
 * outcome through LocalBroadcastManager and stores progress as a PlaylistLoadStatus name in
 * private SharedPreferences, so other components can query it with readStatus and its helpers.
 * onHandleIntent dispatches on the action: load reads a file through a PlaylistLoader and checks
 * its age, expand rebuilds the shared playlist's tracks from resource string arrays and may save
 * the result, and save writes the shared playlist to a file. The current playlist lives in a
 * static field shared across the process. A cancel intent is caught in onStartCommand on the main
 * thread, which marks the running loader or builder cancelled.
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

public class Podcast6931_PlaylistManager extends IntentService {

    /**
     * Holds the loader from the latest load or save. It is volatile because onStartCommand and
     * onDestroy read and cancel it on the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the builder from the latest expand, shared across threads for the same reason as
     * loader.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    private static final String KEY_PREFIX = "com.mivorio.dev137436.app252888.Podcast6931.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev137436.app252888.Podcast6931.PlaylistManager";

    /**
     * The single preference key under PREFS_NAME; each setStatus overwrites it with the enum name.
     */
    private static final String KEY_STATUS = "STATUS";
    private static final String ACTION_LOAD = "com.mivorio.dev137436.app252888.Podcast6931.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev137436.app252888.Podcast6931.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev137436.app252888.Podcast6931.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app252888.Podcast6931.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev137436.app252888.Podcast6931.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app252888.Podcast6931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev137436.app252888.Podcast6931.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app252888.Podcast6931.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.mivorio.dev137436.app252888.Podcast6931.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.mivorio.dev137436.app252888.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILE_NAME = "com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app252888.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app252888.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app252888.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app252888.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app252888.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app252888.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app252888.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Shared by every instance and by callers of the static accessors. The loaded and expanded
     * broadcasts write it, and expand and save read it.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * In-memory copy of the last status. The broadcast methods read it for EXTRA_STATUS, so
     * setStatus must run before any broadcast.
     */
    private volatile PlaylistLoadStatus status;
    /**
     * Set by a cancel intent in onStartCommand. It is checked after a load and before an expand
     * builds.
     */
    private volatile boolean cancelled;


    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet. A stored name that matches no
     * PlaylistLoadStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistLoadStatus readStatus(ContextWrapper context) {
        PlaylistLoadStatus ret = PlaylistLoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS))
            ret = PlaylistLoadStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistLoadStatus.UNKNOWN.name()));
        return ret;
    }

    /**
     * Reads the persisted value, so the answer reflects the last setStatus even after the service
     * has stopped. For example, a service destroyed mid-load leaves LOADING stored, because
     * onDestroy writes no status.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistLoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistLoadStatus status = readStatus(context);
        return status == PlaylistLoadStatus.LOADING || status == PlaylistLoadStatus.EXPANDING;
    }
    
    /**
     * An expand with save goes EXPANDING, EXPANDED, SAVING, SAVED, so this returns false in the
     * gap while EXPANDED is stored.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistLoadStatus status = readStatus(context);
        return status == PlaylistLoadStatus.SAVING || status == PlaylistLoadStatus.EXPANDING;
    }
    
    /**
     * Passing 0 makes loadPlaylist take its maxAgeMillis <= 0 branch, which accepts a cache of any
     * age; without the extra, onHandleIntent would apply a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast6931_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Allow an infinite   age
        return intent;
    }

    /**
     * The name passed to super names the worker thread. UNKNOWN is set only in memory; nothing is
     * written to prefs until the first setStatus.
     */
    public Podcast6931_PlaylistManager() {
        super("Podcast6931_PlaylistManager");
        this.status = PlaylistLoadStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        // Called by the system when the service is first created
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before the first onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING, because in that state the loader field
        // holds the save job. Only a load in progress is marked cancelled here, whereas
        // onStartCommand cancels it in every state.
        if (this.status != PlaylistLoadStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.taskState = Playlist.PlaylistLoader.TaskState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set before the filename is checked, so a null or empty name goes from
                // LOADING straight to ERROR_LOADING.
                setStatus(PlaylistLoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns, so a cancel that arrives after
                    // readPlaylist leaves FRESH stored and AudioService already told. FRESH is
                    // then replaced by CANCELLED_LOADING, and no loaded broadcast goes out, so the
                    // static playlist keeps its old value. The expander check also sees a builder
                    // cancelled during an earlier expand by this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // On null the status is NOT_FOUND, STALE or ERROR_LOADING. The not-loaded
                    // broadcast carries that status.
                    if (playlist == null)
                        broadcastPlaylistNotLoaded(filename);
                    else
                        broadcastPlaylistLoaded(playlist, filename);
                    return;
                }
                // Reached only for a null or empty filename; broadcastError then omits the
                // filename extra when it is null.
                setStatus(PlaylistLoadStatus.ERROR_LOADING);
                broadcastError(filename, null);

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistLoadStatus.EXPANDING);
                // Takes a local snapshot of the static field, which broadcastPlaylistExpanded
                // later replaces.
                Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist == null) {
                    setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Read before building so every error broadcast below can name the playlist.
                final String rootPlaylistId = loadedPlaylist.id;
                // A missing extra leaves 0, and getStringArray(0) then throws
                // Resources.NotFoundException, which this method does not catch.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
                // An empty filename forces save off. A null filename with the flag set still goes
                // to savePlaylist, which then stores ERROR_SAVING.
                final boolean save = "".equals(filename) ? false :
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, rootPlaylistId);
                    return;
                } else if (loadedPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The builder takes the loaded playlist's id and name and copies its base
                        // URL, folder, detail screen, media type and sort order. Only the tracks
                        // come from the resource arrays.
                        expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] desc = resources.getStringArray(descriptionsResId);
                            final String[] types = resources.getStringArray(trackTypesResId);
                            expander.baseUrl = loadedPlaylist.baseUrl;
                            expander.folder = loadedPlaylist.folder;
                            expander.detailActivityClassName = loadedPlaylist.detailActivityClassName;
                            expander.mediaType = loadedPlaylist.mediaType;
                            expander.sortOrder = loadedPlaylist.sortOrder;
                            // The four arrays are handed over together in this order: files,
                            // titles, descriptions, types.
                            playlist = expander.addTracks(files, titles, desc, types).build();
                        }
                    }
                }
                // A cancel issued while build ran is only seen here, after the playlist already
                // exists; that playlist is then discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, rootPlaylistId);
                    return;
                }
                if (playlist == null) {
                    setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                    broadcastError(null, rootPlaylistId);
                } else {
                    // Status is stored before the broadcast, and broadcastPlaylistExpanded
                    // replaces the static playlist, so a later save intent writes the expanded
                    // version.
                    setStatus(PlaylistLoadStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(loadedPlaylist);
                    broadcastPlaylistExpanded(playlist);
                    if (save) {
                        // Save the expanded playlist
                        savePlaylist(playlist, filename);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistLoadStatus.SAVING);
                // Saves whatever the static field holds; if nothing has been loaded it is null,
                // and savePlaylist reports ERROR_SAVING.
                final Playlist playlist = getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
                savePlaylist(playlist, filename);       

            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy. The cancel intent is still passed to super and later reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.taskState = Playlist.PlaylistLoader.TaskState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf asks the system to stop the service, which then runs onDestroy.
            stopSelf();
        }
    
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the loader did not fail and the cache age is within the limit;
     * each path stores its own status. A cancelled loader returns null without changing status,
     * leaving LOADING for the caller's cancel check. For example, with a one-day limit of
     * 86,400,000 ms and a timestamp 90,000,000 ms old, age exceeds the limit, so STALE is stored
     * and null is returned. A timestamp in the future gives a negative age, which is also STALE
     * unless the limit is 0 or less.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        long currentTimeMillis;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;
        Playlist playlist = null;
        try {
            // The time is taken before load, so the duration of the load does not count toward the
            // age.
            currentTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled())
                return null;
            if (!loader.hasFailed()) {
                long age = currentTimeMillis - loader.timestampMillis;
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) { 
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistLoadStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // Cached playlist was out of date
                    setStatus(PlaylistLoadStatus.STALE);
                }
            } else {
                setStatus(PlaylistLoadStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own NOT_FOUND status.
            setStatus(PlaylistLoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistLoadStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // An invalid argument stores ERROR_SAVING without ever reaching SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistLoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistLoadStatus.SAVING);
        // Reuses the loader field, so a cancel intent marks this save loader as cancelled, while
        // onDestroy skips it because status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistLoadStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistLoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static field is set before sending, so receivers that call getLoadedPlaylist get
            // the new playlist.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILE_NAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum name; receivers can rebuild it with
        // PlaylistLoadStatus.valueOf.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE_NAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the shared playlist with the built one before receivers run, so the save
            // intent and later expands use it.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    
    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE_NAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name is always included, while the filename and playlist id are added only when
     * they are non-null. Load and save errors pass a filename; expand errors pass the root
     * playlist id.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILE_NAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates both the field used by broadcasts and the persisted copy read by readStatus in other
     * components.
     */
    private void setStatus(PlaylistLoadStatus s) {
        status = s;
        putStatus(KEY_STATUS, status);
    }

    private void putStatus(String key, PlaylistLoadStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the worker thread does not go on to the next
                // step or broadcast until the status is persisted.
                editor.commit();
            }
        }
    }
    
    /**
     * Exposes KEY_PREFIX; no key in this class is built from it.
     */
    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

}
