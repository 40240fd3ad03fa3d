/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Every step also writes a status
 * value to shared preferences, so other components can check progress through readStatus and the
 * is* helpers without binding to the service. A load reads a file through Playlist.PlaylistLoader,
 * rejects it as stale when it is older than the allowed age, and stores a successful result as the
 * static current playlist. An expand builds a new playlist from that current playlist plus four
 * string-array resources, and can save it afterwards. A cancel request is handled in
 * onStartCommand on the main thread, where it can flag the task running on the worker thread.
 */
package com.mivorio.dev137436.app252888;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio71048_PlaylistManager extends IntentService{
    /**
     * Static, so it outlives a single service instance; set after a successful load or expand and
     * read by expand and save, so those actions depend on an earlier load in the same process.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written from onStartCommand on the main thread and read on the worker thread, hence
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * Hold the loader and builder of the running task so cancel and onDestroy, on the main thread,
     * can reach them.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    /**
     * Last status set; used as the EXTRA_STATUS value of outgoing broadcasts.
     */
    private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager = null;

    /**
     * Returns the playlist only when loading succeeded and the file is not too old; otherwise
     * returns null with the reason in status (STALE, NOT_FOUND or ERROR_LOADING), and a cancelled
     * load sets no status, so the caller checks cancellation first.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeInMilliSecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from the start of the request.
                long currentDateTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()
                        && !loader.hasFailed()) {
                    long fileAgeInMilliSecs = currentDateTime - loader.timestampMillis;
                    // A max age of zero or less turns the check off, and a timestamp in the future
                    // counts as stale. Example: with a max age of 86,400,000 ms, a file written
                    // 90,000,000 ms ago is STALE and one written 3,600,000 ms ago is read.
                    if ((maxAgeInMilliSecs > 0) && ((fileAgeInMilliSecs < 0) || (fileAgeInMilliSecs > maxAgeInMilliSecs))) {
                        setStatus(PlaylistLoadStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistLoadStatus.FRESH);
                        // AudioService is told before the caller stores the playlist as current
                        // and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistLoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException exc) {
                setStatus(PlaylistLoadStatus.NOT_FOUND);

            } catch (IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistLoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistLoadStatus readStatus(ContextWrapper context) {
        PlaylistLoadStatus result = PlaylistLoadStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((settings != null) && (settings.contains(PREFERENCES_KEY_STATUS))) {
            String expandStatus = settings.getString(PREFERENCES_KEY_STATUS, PlaylistLoadStatus.UNKNOWN.name());
            // valueOf throws if the stored name is no longer a constant, so renaming a
            // PlaylistLoadStatus value breaks reading an already stored status.
            result = PlaylistLoadStatus.valueOf(expandStatus);
        }
        return result;
    }

    /**
     * A max age of 0 turns off the staleness check, so a load started by this intent accepts a
     * file of any age; without the extra the one-day default would apply.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio71048_PlaylistManager.ACTION_LOAD, null, context, Radio71048_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio71048_PlaylistManager() {
        super("Radio71048_PlaylistManager");
    }

    public static String getActionPrefix() {
        return Radio71048_PlaylistManager.ACTION_PREFIX;
    }

    /**
     * Sends the current status name; filename and playlist id are added only when non-null, so
     * receivers must allow for their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Radio71048_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * commit writes synchronously, so the value is stored before this returns.
     */
    private void putStatus(String key, PlaylistLoadStatus status) {
        SharedPreferences settings = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field, used for broadcast extras, in step with the stored value, used by the
     * static queries.
     */
    private void setStatus(PlaylistLoadStatus newStatus) {
        status = newStatus;
        putStatus(PREFERENCES_KEY_STATUS, newStatus);
    }

    /**
     * Needs a non-null playlist and a non-empty filename; a failed precondition or an IOException
     * falls through to ERROR_SAVING and an error broadcast, while success returns early after the
     * SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistLoadStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistLoadStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    return;
                }
                catch (IOException exc) {
                    exc.printStackTrace();
                }
            }
        }
        setStatus(PlaylistLoadStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Every action name below begins with this prefix, which getActionPrefix exposes.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev137436.app252888.Radio71048.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Preferences file holding the single STATUS key written by setStatus.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev137436.app252888.Radio71048.PlaylistManager";
    private static final String PREFERENCES_KEY_STATUS = "STATUS";

    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app252888.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev137436.app252888.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app252888.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app252888.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app252888.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app252888.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app252888.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app252888.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Radio71048_PlaylistManager.ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Dispatches on the intent action; CANCEL does nothing here because onStartCommand has already
     * acted on it before the intent reached this queue.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio71048_PlaylistManager.ACTION_LOAD.equals(action)) {
                // Stored before the file is read, so isLoadingOrExpanding reports true during the
                // load.
                setStatus(PlaylistLoadStatus.LOADING);
                String loadfilename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day, 86,400,000 ms.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Radio71048_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
                if ((loadfilename != null) && !"".equals(loadfilename)) {
                    Playlist playlist = loadPlaylist(loadfilename, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was read.
                    if (cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
                        broadcastError(loadfilename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio71048_PlaylistManager.ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored as current before the broadcast, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            Radio71048_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, loadfilename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING, so receivers must use
                        // EXTRA_STATUS to tell these apart.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Radio71048_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, loadfilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename is reported as a load error without touching any
                    // file.
                    setStatus(PlaylistLoadStatus.ERROR_LOADING);
                    broadcastError(loadfilename, null);
                }
            } else if (Radio71048_PlaylistManager.ACTION_EXPAND.equals(action)
                        && (intent != null)) {
                    setStatus(PlaylistLoadStatus.EXPANDING);
                    // Works on the playlist left by an earlier load or expand; with none, the else
                    // branch reports ERROR_EXPANDING with neither filename nor id.
                    Playlist playlist = Radio71048_PlaylistManager.currentPlaylist;
                    String loadfilename = null;
                    if (playlist != null) {
                        final String playlistId = playlist.id;
                        // A missing extra leaves 0, which getStringArray rejects with
                        // Resources.NotFoundException, so callers must supply all four ids.
                        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // Saving needs the flag set and a filename other than ""; a null filename
                        // passes here but is then rejected by savePlaylist with ERROR_SAVING.
                        final boolean doSave = "".equals(filename)? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        Playlist expanded = null;
                        if (cancelled) {
                            setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                            broadcastError(loadfilename, playlist.id);
                        } else if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    Playlist.PlaylistBuilder builder = expander;
                                    // Copies the non-track fields, so the built playlist keeps the
                                    // source's id, name, image, stream group, description and
                                    // folder; only the tracks come from the resources.
                                    builder.context = playlist.context;
                                    builder.imageResId = playlist.imageResId;
                                    builder.streamGroup = playlist.streamGroup;
                                    builder.description = playlist.description;
                                    builder.folder = playlist.folder;
                                    expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                        // A builder cancelled from onStartCommand wins over a playlist that was
                        // still built.
                        if ((expander != null) && expander.isCancelled()) {
                            setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                            broadcastError(loadfilename, playlistId);
                        } else if (expanded != null) {
                            setStatus(PlaylistLoadStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (expanded != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Radio71048_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast so receivers read the expanded
                                // playlist.
                                Radio71048_PlaylistManager.setCurrentPlaylist(expanded);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Runs after the EXPANDED broadcast, so status then moves on to SAVING
                            // and then SAVED or ERROR_SAVING.
                            if (doSave) {
                                savePlaylist(expanded, filename);
                            }
                        } else if (!cancelled) {
                            setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                            broadcastError(loadfilename, playlistId);
                        }
                    } else {
                        setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else if (Radio71048_PlaylistManager.ACTION_SAVE.equals(action)
                        && (intent != null)) {
                            // Saves whatever playlist is current; with none, savePlaylist ends in
                            // ERROR_SAVING.
                            setStatus(PlaylistLoadStatus.SAVING);
                            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                } else if (Radio71048_PlaylistManager.ACTION_CANCEL.equals(action)) {
                    // cancellation is handled in onStartCommand
                }
        }
    }

    /**
     * Static status checks read the stored value, so they answer from any component holding a
     * context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistLoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistLoadStatus status = readStatus(context);
        return status == PlaylistLoadStatus.LOADING || status == PlaylistLoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistLoadStatus status = readStatus(context);
        return status == PlaylistLoadStatus.SAVING || status == PlaylistLoadStatus.EXPANDING;
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can reach a task that is
     * running on the worker thread: it sets the flag, marks the loader cancelled, cancels the
     * builder and stops the service. The intent is still passed on to super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null)) {
            final String action = intent.getAction();
            if (Radio71048_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.taskState = Playlist.PlaylistLoader.TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels unfinished tasks, except the loader while status is SAVING, so a save in progress is
     * not marked cancelled.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistLoadStatus.SAVING)
                && (loader != null)
                && (loader.isPending() || loader.isRunning())) {
            loader.taskState = Playlist.PlaylistLoader.TaskState.CANCELLED;
        }
        if ((expander != null)
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
}
