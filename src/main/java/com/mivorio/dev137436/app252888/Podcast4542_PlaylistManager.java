/*
 * Runs playlist loading, expanding and saving as queued requests on a background worker, and
 * reports each outcome through local broadcasts. A LOAD request reads a playlist file and, if it
 * is fresh, stores it in the static lastPlaylist. An EXPAND request rebuilds lastPlaylist with
 * tracks taken from string-array resources and can then save it, and a SAVE request writes
 * lastPlaylist to a file. Each step records a PlaylistLoadStatus both in a field and in private
 * shared preferences, so static helpers can report progress to callers outside the service. CANCEL
 * is caught on the calling thread in onStartCommand, which flags the current loader or builder and
 * sets a flag the worker checks.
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

public class Podcast4542_PlaylistManager extends IntentService
{
  /**
   * Written by the worker thread and read from the main thread in onDestroy, hence volatile.
   * broadcastError copies its name into each error broadcast.
   */
  private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
  /**
   * onStartCommand and onDestroy cancel this task and the builder below from the main thread while
   * the worker is using them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder builder;
  /**
   * Set by a CANCEL request and never cleared, so it stays true for the rest of this service
   * instance.
   */
  private volatile boolean cancelRequested;
  private LocalBroadcastManager broadcastManager;

  /**
   * Returns the playlist only when it was read as FRESH. It returns null on a stale, missing or
   * unreadable file, each with a matching status. On cancel it also returns null but leaves the
   * status unchanged.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      try
      {
        // The time is taken before the load, so the age is measured from when the read began.
        long timeNowMillisecs = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // With the one-day default of 86,400,000 ms, a file stamped 25 hours earlier has an age
          // of 90,000,000 and ends as STALE.
          long ageMillisecs = timeNowMillisecs - this.loader.timestampMillis;
          // a positive max age rejects playlists saved too long ago (or in the future)
          if ((maxAgeMillisecs > 0L) && ((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs)))
          {
            setStatus(PlaylistLoadStatus.STALE);
            return playlist;
          }
          // The content is read only after the timestamp passes, so a stale file is never parsed.
          playlist = this.loader.readPlaylist(this);
          setStatus(PlaylistLoadStatus.FRESH);
          // AudioService learns of the playlist here, before onHandleIntent publishes it to
          // lastPlaylist and broadcasts it.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.loader.hasFailed())
          setStatus(PlaylistLoadStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistLoadStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistLoadStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private static Playlist lastPlaylist;

  public static String getPrefix()
  {
    return "com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.";
  }

  public Podcast4542_PlaylistManager()
  {
    // The name labels the IntentService worker thread, which runs onHandleIntent for one queued
    // intent at a time.
    super("Podcast4542_PlaylistManager");
  }

  static Intent buildLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.action.LOAD", null, context, Podcast4542_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns off the staleness test in loadPlaylist. An intent without this extra
    // gets the one-day default instead.
    intent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  private void setStatus(PlaylistLoadStatus newStatus)
  {
    // The field feeds this instance's broadcasts, and the stored copy feeds readStatus.
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  private void saveStatus(String key, PlaylistLoadStatus value)
  {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit() writes synchronously. Every caller of setStatus runs inside onHandleIntent, on
        // the worker thread.
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when nothing was ever stored. A stored name that matches no enum constant
   * makes valueOf throw IllegalArgumentException.
   */
  static PlaylistLoadStatus readStatus(ContextWrapper context)
  {
    PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistLoadStatus.valueOf(prefs.getString("STATUS", PlaylistLoadStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * lastPlaylist is static, so it outlives a service instance within the process. LOAD and EXPAND
   * replace it, while EXPAND and SAVE read it.
   */
  static void setLastPlaylist(Playlist playlist)
  {
    lastPlaylist = playlist;
  }

  static Playlist getLastPlaylist()
  {
    return lastPlaylist;
  }

  /**
   * These checks read the persisted status, so they report the last status written, not whether a
   * task is running now.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistLoadStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistLoadStatus status = readStatus(context);
    return (status == PlaylistLoadStatus.LOADING) || (status == PlaylistLoadStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistLoadStatus status = readStatus(context);
    return (status == PlaylistLoadStatus.SAVING) || (status == PlaylistLoadStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Set here because every broadcast goes through it, and onHandleIntent runs only after
    // onCreate.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A load is cancelled unless the status is SAVING, because savePlaylist reuses the loader
    // field for the save task. The builder is cancelled whatever the status.
    if ((this.status != PlaylistLoadStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.taskState = Playlist.PlaylistLoader.TaskState.CANCELLED;
    if ((this.builder != null) && ((this.builder.isPending()) || (this.builder.isRunning())))
      this.builder.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread, so a CANCEL acts at once on the loader and builder
    // the worker is using instead of waiting in the queue.
    if ((intent != null) && ("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelRequested = true;
      if (this.loader != null)
        this.loader.taskState = Playlist.PlaylistLoader.TaskState.CANCELLED;
      if (this.builder != null)
        this.builder.cancel();
      stopSelf();
    }
    // The CANCEL intent still goes to super and is queued, and onHandleIntent then does nothing
    // with it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored before the filename is checked, so readStatus reports it even for a
        // request that then fails.
        setStatus(PlaylistLoadStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME");
        long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        // A null or empty filename skips loading and ends as ERROR_LOADING.
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
          // Three cancel signals are checked: the flag from onStartCommand and the cancelled state
          // of the loader or the builder. Any one of them turns the result into CANCELLED_LOADING,
          // even if a playlist was read.
          if ((!this.cancelRequested) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.builder == null) || (!this.builder.isCancelled())))
          {
            if (newPlaylist != null)
            {
              if (newPlaylist != null)
              {
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                // The loaded playlist becomes the shared base for later EXPAND and SAVE requests.
                lastPlaylist = newPlaylist;
                broadcast.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME", filename);
                broadcast.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                this.broadcastManager.sendBroadcast(broadcast);
              }
              return;
            }
            // A null result without a cancel sends PLAYLIST_NOT_LOADED with the status
            // loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.STATUS", this.status.name());
            broadcast.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(broadcast);
            return;
          }
          setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        setStatus(PlaylistLoadStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistLoadStatus.EXPANDING);
        // EXPAND needs a playlist from an earlier LOAD or setLastPlaylist. Without one it ends as
        // ERROR_EXPANDING with neither filename nor id.
        Playlist basePlaylist = lastPlaylist;
        if (basePlaylist != null)
        {
          String playlistId = basePlaylist.id;
          boolean saveAfterExpanding = false;
          // A missing resource extra leaves the id at 0, and getStringArray then throws
          // Resources.NotFoundException.
          int filesResId = intent.getIntExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME");
          // Only an empty filename blocks saving here. A null filename with the flag set reaches
          // savePlaylist, which ends it as ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist newPlaylist;
          // A cancel that arrived before the builder exists ends the request without building
          // anything.
          if (this.cancelRequested)
          {
            setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            newPlaylist = null;
            return;
          }
          else if (basePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.builder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
              if (this.builder != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // The new playlist gets the base playlist's id, name, folder, class name, media
                // type, sort order and shuffle mode, plus the tracks from the four arrays.
                this.builder.folder = basePlaylist.folder;
                this.builder.detailActivityClassName = basePlaylist.detailActivityClassName;
                this.builder.mediaType = basePlaylist.mediaType;
                this.builder.sortOrder = basePlaylist.sortOrder;
                this.builder.shuffleMode = basePlaylist.shuffleMode;
                newPlaylist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                newPlaylist = null;
              }
            }
            else
            {
              newPlaylist = null;
            }
          }
          else
          {
            newPlaylist = null;
          }
          // Checked after build, so a cancel during addTracks or build is reported as
          // CANCELLED_EXPANDING and the built result is dropped.
          if ((this.builder != null) && (this.builder.isCancelled()))
          {
            setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (newPlaylist != null)
          {
            setStatus(PlaylistLoadStatus.EXPANDED);
            // AudioService receives the base playlist, before lastPlaylist is replaced by the
            // expanded one.
            AudioService.onPlaylistExpanded(basePlaylist);
            if (newPlaylist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              lastPlaylist = newPlaylist;
              broadcast.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
              this.broadcastManager.sendBroadcast(broadcast);
            }
            if (saveAfterExpanding)
            {
              // Saving overwrites the status with SAVING and then SAVED or ERROR_SAVING, so
              // EXPANDED is not the final stored status.
              savePlaylist(newPlaylist, filename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again. A null lastPlaylist or an empty filename makes it end as
        // ERROR_SAVING.
        setStatus(PlaylistLoadStatus.SAVING);
        savePlaylist(lastPlaylist, intent.getStringExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancellation is handled in onStartCommand
      }
    }
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistLoadStatus.SAVING);
      // The loader field now holds the save task, which is why onDestroy leaves it alone while the
      // status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistLoadStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // Reached when the playlist or filename is missing or the write throws. For example, a null
    // filename sends an ERROR broadcast with no filename extra.
    setStatus(PlaylistLoadStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void broadcastSaved(String filename)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    // The status name tells receivers which stage failed, such as CANCELLED_EXPANDING. The
    // filename and id are added only when known.
    broadcast.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      broadcast.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      broadcast.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(broadcast);
  }
}
