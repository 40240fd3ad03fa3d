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

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each
 * step's status is also written to SharedPreferences, so readStatus and the isXxx helpers can
 * query it from a Context without a service instance. Results go out as local broadcasts only.
 */
public class Podcast4542_PlaylistManager extends IntentService
{
  private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder builder;
  private volatile boolean cancelRequested;
  private LocalBroadcastManager broadcastManager;

  /**
   * Returns the playlist only when it was read as FRESH. It returns null on a stale, missing or
   * unreadable file, each with a matching status. On cancel it also returns null but leaves the
   * status unchanged.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localPlaylistLoader = this.loader;
    Playlist localPlaylist = null;
    if (localPlaylistLoader != null)
    {
      try
      {
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // This is the age of the saved playlist. With a max age of 86400000 (24 h), a file saved
          // 7200000 ms ago loads, and one saved 90000000 ms ago is STALE.
          long l2 = l1 - this.loader.timestampMillis;
          // a positive max age rejects playlists saved too long ago (or in the future)
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistLoadStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = this.loader.readPlaylist(this);
          setStatus(PlaylistLoadStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else if (this.loader.hasFailed())
          setStatus(PlaylistLoadStatus.ERROR_LOADING);
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistLoadStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistLoadStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }

  private static Playlist lastPlaylist;

  public static String getPrefix()
  {
    return "com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.";
  }

  public Podcast4542_PlaylistManager()
  {
    super("Podcast4542_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check, which only applies when positive. Intents
   * without this extra get 24 hours instead, from onHandleIntent.
   */
  static Intent buildLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.action.LOAD", null, paramContext, Podcast4542_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Status is kept both in the field and in preferences. commit() blocks until written, and every
   * caller runs on the worker thread.
   */
  private void setStatus(PlaylistLoadStatus paramPlaylistLoadStatus)
  {
    this.status = paramPlaylistLoadStatus;
    saveStatus("STATUS", paramPlaylistLoadStatus);
  }

  private void saveStatus(String paramString, PlaylistLoadStatus paramPlaylistLoadStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistLoadStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
   * stored name matches no enum constant.
   */
  static PlaylistLoadStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistLoadStatus localPlaylistLoadStatus = PlaylistLoadStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistLoadStatus = PlaylistLoadStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistLoadStatus.UNKNOWN.name()));
    return localPlaylistLoadStatus;
  }

  /**
   * This is static, so it outlives each service instance. EXPAND and SAVE both act on whatever was
   * stored here last.
   */
  static void setLastPlaylist(Playlist paramPlaylist)
  {
    lastPlaylist = paramPlaylist;
  }

  static Playlist getLastPlaylist()
  {
    return lastPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistLoadStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistLoadStatus localPlaylistLoadStatus = readStatus(paramContextWrapper);
    return (localPlaylistLoadStatus == PlaylistLoadStatus.LOADING) || (localPlaylistLoadStatus == PlaylistLoadStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistLoadStatus localPlaylistLoadStatus = readStatus(paramContextWrapper);
    return (localPlaylistLoadStatus == PlaylistLoadStatus.SAVING) || (localPlaylistLoadStatus == PlaylistLoadStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While saving, the loader field holds the save task, so it is left uncancelled.
    if ((this.status != PlaylistLoadStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.taskState = Playlist.PlaylistLoader.TaskState.CANCELLED;
    if ((this.builder != null) && ((this.builder.isPending()) || (this.builder.isRunning())))
      this.builder.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelRequested = true;
      if (this.loader != null)
        this.loader.taskState = Playlist.PlaylistLoader.TaskState.CANCELLED;
      if (this.builder != null)
        this.builder.cancel();
      stopSelf();
    }
    // CANCEL is still queued; onHandleIntent does nothing with it.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistLoadStatus.LOADING);
        String str2 = paramIntent.getStringExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME");
        // Falls back to 24 hours when the sender gave no max age.
        long l = paramIntent.getLongExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A null or empty filename is reported as ERROR_LOADING.
        if ((str2 != null) && (!"".equals(str2)))
        {
          Playlist localPlaylist1 = loadPlaylist(str2, l);
          // Any cancel (flag, loader or builder) reports CANCELLED_LOADING, even if a playlist was
          // read.
          if ((!this.cancelRequested) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.builder == null) || (!this.builder.isCancelled())))
          {
            if (localPlaylist1 != null)
            {
              Playlist localPlaylist2 = localPlaylist1;
              if (localPlaylist2 != null)
              {
                Intent localIntent2 = new Intent();
                localIntent2.setAction("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent2.addCategory("android.intent.category.DEFAULT");
                // Stored before sending, so receivers can fetch it with getLastPlaylist.
                lastPlaylist = localPlaylist2;
                localIntent2.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME", str2);
                localIntent2.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
                this.broadcastManager.sendBroadcast(localIntent2);
              }
              return;
            }
            Intent localIntent1 = new Intent();
            localIntent1.setAction("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent1.addCategory("android.intent.category.DEFAULT");
            // Carries the status loadPlaylist left (e.g. STALE or NOT_FOUND), so receivers can
            // tell why nothing loaded.
            localIntent1.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.STATUS", this.status.name());
            localIntent1.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME", str2);
            this.broadcastManager.sendBroadcast(localIntent1);
            return;
          }
          setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
          broadcastError(str2, null);
          return;
        }
        setStatus(PlaylistLoadStatus.ERROR_LOADING);
        broadcastError(str2, null);
        return;
      }
      if ("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistLoadStatus.EXPANDING);
        // Expansion needs a playlist from an earlier load or expand; without one it fails with no
        // playlist id.
        Playlist localPlaylist1 = lastPlaylist;
        if (localPlaylist1 != null)
        {
          String str2 = localPlaylist1.id;
          boolean k = false;
          // Each id must name a string array resource; 0 is only the absent-extra default.
          int i = paramIntent.getIntExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILES_RES_ID", 0);
          int i1 = paramIntent.getIntExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.TITLES_RES_ID", 0);
          int i2 = paramIntent.getIntExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str3 = paramIntent.getStringExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME");
          // A null filename still sets the flag; savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(str3)) && (paramIntent.getBooleanExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            k = true;
          Playlist localPlaylist3;
          if (this.cancelRequested)
          {
            setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist1.id);
            localPlaylist3 = null;
            return;
          }
          else if (localPlaylist1 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              // The builder only takes id and name, so the other settings are copied from the
              // loaded playlist below.
              this.builder = new Playlist.PlaylistBuilder(localPlaylist1.id, localPlaylist1.name);
              if (this.builder != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(i1);
                String[] arrayOfString3 = localResources.getStringArray(i2);
                String[] arrayOfString4 = localResources.getStringArray(j);
                this.builder.folder = localPlaylist1.folder;
                this.builder.detailActivityClassName = localPlaylist1.detailActivityClassName;
                this.builder.mediaType = localPlaylist1.mediaType;
                this.builder.sortOrder = localPlaylist1.sortOrder;
                this.builder.shuffleMode = localPlaylist1.shuffleMode;
                localPlaylist3 = this.builder.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
              else
              {
                localPlaylist3 = null;
              }
            }
            else
            {
              localPlaylist3 = null;
            }
          }
          else
          {
            localPlaylist3 = null;
          }
          // Checked after building, so a cancel arriving during fillFromArrays discards the
          // result.
          if ((this.builder != null) && (this.builder.isCancelled()))
          {
            setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
            broadcastError(null, str2);
            return;
          }
          if (localPlaylist3 != null)
          {
            setStatus(PlaylistLoadStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localPlaylist1);
            Playlist localPlaylist4 = localPlaylist3;
            if (localPlaylist4 != null)
            {
              Intent localIntent3 = new Intent();
              localIntent3.setAction("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent3.addCategory("android.intent.category.DEFAULT");
              // Replaces the loaded playlist, so a later SAVE writes the expanded one.
              lastPlaylist = localPlaylist4;
              localIntent3.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.PLAYLIST_ID", localPlaylist4.id);
              this.broadcastManager.sendBroadcast(localIntent3);
            }
            if (k)
            {
              savePlaylist(localPlaylist4, str3);
              return;
            }
          }
          else
          {
            setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
            broadcastError(null, str2);
          }
          return;
        }
        setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistLoadStatus.SAVING);
        // A null lastPlaylist or missing filename is handled in savePlaylist as ERROR_SAVING.
        savePlaylist(lastPlaylist, paramIntent.getStringExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.action.CANCEL".equals(str1))
      {
        // cancellation is handled in onStartCommand
      }
    }
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistLoadStatus.SAVING);
      // The loader field is reused for the save; onDestroy relies on the SAVING status to skip
      // cancelling it.
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistLoadStatus.SAVED);
        broadcastSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistLoadStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  private void broadcastSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * The status is always included; filename and playlist id only when non-null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev137436.app252888.Podcast4542.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.mivorio.dev137436.app252888.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }
}
