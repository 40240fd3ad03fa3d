/*
 * Runs playlist load, expand and save requests one after another on the IntentService worker
 * thread, keeping the current playlist in a static field that other components read and set
 * through the static accessors. Each request records its progress with setStatus, which writes
 * both the status field and private shared preferences, so other components can poll progress
 * through the static readers without a service instance. Each request that reaches an outcome ends
 * with a local broadcast announcing success or an error carrying that status. Expanding works on
 * whatever playlist a load or setSharedPlaylist last left in the shared field, so one of those
 * must come first.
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

public class Podcast6930_PlaylistManager extends IntentService {
	/**
	 * ACTION_NOTIFY_ERROR through ACTION_NOTIFY_SAVED name the local broadcasts this service
	 * sends; ACTION_CANCEL through ACTION_SAVE name the requests it accepts.
	 */
	public static final String ACTION_NOTIFY_ERROR = "com.mivorio.dev137436.app252888.Podcast6930.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_NOTIFY_EXPANDED = "com.mivorio.dev137436.app252888.Podcast6930.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_NOTIFY_LOADED = "com.mivorio.dev137436.app252888.Podcast6930.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_NOTIFY_NOT_LOADED = "com.mivorio.dev137436.app252888.Podcast6930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_NOTIFY_SAVED = "com.mivorio.dev137436.app252888.Podcast6930.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_CANCEL = "com.mivorio.dev137436.app252888.Podcast6930.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev137436.app252888.Podcast6930.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.mivorio.dev137436.app252888.Podcast6930.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev137436.app252888.Podcast6930.PlaylistManager.action.SAVE";
	public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app252888.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app252888.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app252888.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app252888.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app252888.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app252888.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app252888.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev137436.app252888.PlaylistManager.extra.STATUS";
    /**
     * The status is persisted under this preferences file and key so that readStatus can report it
     * from any ContextWrapper.
     */
    private static final String PREFS_NAME = "com.mivorio.dev137436.app252888.Podcast6930.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance; a successful load or expand replaces it, and
     * expand and save read it.
     */
    private static Playlist sharedPlaylist;
	/**
	 * The latest value passed to setStatus; error and not-loaded broadcasts copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
	
	public Podcast6930_PlaylistManager() {
		super("Podcast6930_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Cancel is handled here on the main thread because the worker may still be busy with the
		// request being stopped; the flags set here are what the checks in onHandleIntent look
		// for.
		if ((null != intent) && (ACTION_CANCEL.equals(intent.getAction()))){
			cancelled = true;
			if (null != loader) {
				loader.taskState = Playlist.PlaylistLoader.TaskState.CANCELLED;
			}
			if (null != builder) {
				builder.cancel();
			}
			stopSelf();
		}

		// The cancel intent is still queued by super, but no branch in onHandleIntent matches it,
		// so there it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    protected void onHandleIntent(final Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistLoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist newPlaylist = null;
				// A null or empty filename fails at once with ERROR_LOADING and an error
				// broadcast, without creating a loader.
				if ((null != filename) && (!"".equals(filename))) {
					newPlaylist = loadPlaylistFile(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistLoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Any of the three cancel signals wins over the load result, so even a playlist
				// that was read is dropped and the shared playlist stays unchanged.
				if ((cancelled) || ((null != loader) && (loader.isCancelled())) || ((null != builder) && (builder.isCancelled()))) {
					setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null result carries whatever status loadPlaylistFile left, for example STALE
				// or NOT_FOUND, so receivers can tell why nothing loaded.
				if (null == newPlaylist) {
					final Intent filenameBroadcastIntent = new Intent();
					filenameBroadcastIntent.setAction(ACTION_NOTIFY_NOT_LOADED);
					filenameBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					filenameBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
					filenameBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(filenameBroadcastIntent);
				} else {
					if (null != newPlaylist) {
						final Intent filenameBroadcastIntent = new Intent();
						filenameBroadcastIntent.setAction(ACTION_NOTIFY_LOADED);
						filenameBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared field is replaced before the broadcast so receivers that call
						// getSharedPlaylist get the new playlist; this broadcast carries no status
						// extra.
						sharedPlaylist = newPlaylist;
						filenameBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
						filenameBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(filenameBroadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistLoadStatus.EXPANDING);
				// The base playlist is read once here; the builder reuses its id, so newPlaylistId
				// also identifies the expanded playlist.
				final Playlist basePlaylist = sharedPlaylist;
				final String newPlaylistId = (null != basePlaylist) ? basePlaylist.id : null;
				Playlist newPlaylist = null;
				String filename = null;
				boolean saveAfterExpanding = false;
				if (null != basePlaylist) {
					// Each id must name a string-array resource; Resources.getStringArray throws
					// Resources.NotFoundException for an id that names none, such as the default
					// 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename is excluded here: with the flag true, "" gives false,
					// but a missing filename (null) gives true and savePlaylist then reports
					// ERROR_SAVING.
					saveAfterExpanding = !("".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else {
						newPlaylist = expandPlaylist(basePlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}
				} else {
					setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// The builder can be cancelled from onStartCommand while expandPlaylist runs, so
				// this is checked after it returns.
				if ((null != builder) && (builder.isCancelled())) {
					setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, newPlaylistId);
					return;
				}

				if (null == newPlaylist) {
					setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
					broadcastError(null, newPlaylistId);
				} else {
					// AudioService is given the base playlist before the shared field switches to
					// the expanded one.
					setStatus(PlaylistLoadStatus.EXPANDED);
					AudioService.onPlaylistExpanded(basePlaylist);
					if (null != newPlaylist) {
						final Intent filenameBroadcastIntent = new Intent();
						filenameBroadcastIntent.setAction(ACTION_NOTIFY_EXPANDED);
						filenameBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = newPlaylist;
						filenameBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(filenameBroadcastIntent);
					}
					// Saving here moves the status on from EXPANDED to SAVING and then SAVED or
					// ERROR_SAVING.
					if ((null != newPlaylist) && (saveAfterExpanding)) {
						savePlaylist(newPlaylist, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistLoadStatus.SAVING);
				// A null shared playlist or filename makes savePlaylist report ERROR_SAVING.
				final Playlist playlist = sharedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
    }
	
    /**
     * A max age of 0 turns off the age check in loadPlaylistFile, so a file written at any time is
     * accepted; the one-day default applies only to intents without this extra.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast6930_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	private Playlist expandPlaylist(final Playlist source, final int filesResId,
			final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
		Playlist newPlaylist = null;
		Resources r = null;
		// With a null source, no resources are fetched and null is returned, which the caller
		// reports as ERROR_EXPANDING.
		if (null != source) {
			r = getResources();
		}
		if (null != r) {
			String[] files, titles, descriptions, trackTypes;
			// Stored in the field before any work so cancel and onDestroy can reach it while
			// tracks are added.
			builder = new Playlist.PlaylistBuilder(source.id, source.name);
			if (null != builder) {
				files = r.getStringArray(filesResId);
				titles = r.getStringArray(titlesResId);
				descriptions = r.getStringArray(descriptionsResId);
				trackTypes = r.getStringArray(trackTypesResId);
				// Metadata is copied from the source, so only the tracks come from the resource
				// arrays.
				builder.description = source.description;
				builder.imageUrl = source.imageUrl;
				builder.author = source.author;
				builder.link = source.link;
				builder.folder = source.folder;
				builder.detailActivityClassName = source.detailActivityClassName;
				newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
			}
		}
		
		return newPlaylist;
	}

	private Playlist loadPlaylistFile(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// The time is taken before load so the time spent loading does not count towards
				// the file's age.
				final long timeNowMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves the status at LOADING for the caller to report; a file that
				// holds no playlist is ERROR_LOADING.
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					final long ageMillisecs = timeNowMillisecs - loader.timestampMillis;
					// With one day (86,400,000 ms) and a timestamp two hours old, age is 7,200,000
					// and the file is FRESH; a timestamp in the future gives a negative age and is
					// STALE unless maxAgeMillisecs is 0 or less.
					if ((maxAgeMillisecs <= 0L) || ((ageMillisecs >= 0L) && (ageMillisecs <= maxAgeMillisecs))) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistLoadStatus.FRESH);
						// AudioService hears of the playlist only on a fresh load; a stale file is
						// not read at all.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistLoadStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistLoadStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistLoadStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistLoadStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((null == playlist) || (null == filename) || ("".equals(filename))) {
			setStatus(PlaylistLoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistLoadStatus.SAVING);
		// The loader field is replaced by one wrapping the playlist; onDestroy leaves it running
		// while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (null != loader) {
			try {
				loader.save(this, filename);
				// The status is written before the broadcast so receivers that call readStatus
				// already see SAVED.
				setStatus(PlaylistLoadStatus.SAVED);
				broadcastSaved(filename);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistLoadStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must allow either extra
	 * to be absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_NOTIFY_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_NOTIFY_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The saved broadcast carries no status extra, unlike the error broadcast.
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	public static String getKeyPrefix() {
		return "com.mivorio.dev137436.app252888.Podcast6930.PlaylistManager.";
	}

	/**
	 * Reads the persisted status, so it still answers after the service instance is gone.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistLoadStatus status = readStatus(context);
		return status == PlaylistLoadStatus.LOADING ||
				status == PlaylistLoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistLoadStatus status = readStatus(context);
		return status == PlaylistLoadStatus.SAVING ||
				status == PlaylistLoadStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistLoadStatus status = readStatus(context);
		return status == PlaylistLoadStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; stored values come from name() in
	 * saveStatus, so valueOf gets a constant name.
	 */
	static PlaylistLoadStatus readStatus(final ContextWrapper context) {
		PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((null != prefs) && (prefs.contains(KEY_STATUS))) {
			status = PlaylistLoadStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistLoadStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(final Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * The field is set first because the broadcasts read it, then the value is persisted for
	 * readStatus.
	 */
	private void setStatus(final PlaylistLoadStatus newStatus) {
		this.status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}
	
	private void saveStatus(final String key, final PlaylistLoadStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the stored status is in place before the next
				// step of the request runs.
				editor.commit();
			}
		}
	}

	/**
	 * Runs once the queue is empty or after stopSelf from a cancel; a pending or running builder
	 * is always cancelled, and a loader unless a save is under way.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish
		if ((this.status != PlaylistLoadStatus.SAVING) && (null != loader) && (loader.isPending() || loader.isRunning())) {
			loader.taskState = Playlist.PlaylistLoader.TaskState.CANCELLED;
		}
		if ((null != builder) && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}
}
