/*
 * Keeps a map of downloaded audio files keyed by source URI, stores that map in named cache files,
 * and runs downloads and cache saves and loads through separate worker services. Requests arrive
 * as start intents in onStartCommand or as direct calls from bound clients. startDownload puts the
 * service in the foreground, marks the item QUEUED and starts FileDownloader. The four nested
 * receivers then take the workers' local broadcasts, update the current map, republish AudioCache
 * events and release the foreground state when activeDownloads reaches zero. Shared state includes
 * the current map and file name, the in-flight save and load names, and a static registry of maps
 * by file name. A save is due when lastChangeTime is newer than lastSaveTime.
 */
package com.mivorio.dev137436.app252888;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache service for audio files.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Each receiver is created and registered with the local broadcast manager in onCreate, and
     * unregistered and cleared in onDestroy. A non-null value means it is registered, which keeps
     * onCreate from registering it a second time.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The cache map calls this after it deletes an entry's file. A success becomes a DELETED
     * broadcast with the key and path; a failure becomes an ERROR broadcast with a localized
     * message naming the path. Every map the service adopts gets this callback, so deletions in
     * any of them report through here.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if(success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The map for the currently selected cache file, built with the capacity from
     * getCacheCapacity. onCreate rebuilds it if it is null or the shared EMPTY instance, and
     * onDestroy sets it to null, so accessors called outside the lifecycle check for null.
     */
    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), deleteCallback);

    /**
     * Attached to every map the service adopts. A status change stamps lastChangeTime, sends an
     * app-wide STATUS_CHANGE broadcast with the status name and the key, and is then forwarded to
     * externalListener if one is set.
     */
    private CacheController.CacheStatusListener statusListener = new CacheController.CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            // This stamp is what makes hasPendingChanges true, so saveIfChanged and
            // ONLY_IF_CHANGED save requests see that the map differs from its last saved copy.
            lastChangeTime = System.currentTimeMillis();

            // app-wide broadcast
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev137436.app252888.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev137436.app252888.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if(externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Millisecond clock readings compared by hasPendingChanges. For example, a change at 5000
     * after a save at 4000 means a save is due, and a save reported at 6000 clears it. Both start
     * at 0, so nothing counts as changed before the first status change.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    // Cache file currently selected
    private String currentFile = "";

    // Cache files being saved and loaded
    private String savingFile;
    /**
     * Each holds the name of the one operation in flight, or an empty string when idle once
     * onCreate has run. startSaver and loadFile skip a request for the name already in flight, and
     * the receivers act on a result broadcast only when its name matches the value here.
     */
    private String loadingFile;

    // Cache file to load once the current save finishes
    private String queuedFile = "";

    // Listener for changes to the current cache
    private CacheStatusListener externalListener;

    // Cache maps registered by file name
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Counts foreground holds. showForegroundNotification adds one per started download. A
     * finished, cancelled or failed download of the current file or of a pending URI takes one
     * away, and at zero the map is saved if changed and the foreground notification is removed.
     * Each decrement path clamps the value at zero.
     */
    private int activeDownloads;
    /**
     * URIs whose download was started or reported as downloading. addPendingDownload creates the
     * set on first use, and it is reset to null whenever its last entry is removed, so readers
     * must allow null. Membership makes startDownload return early for a repeated URI, and it
     * decides whether a result counts against activeDownloads.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Created once by getNotificationBuilder and then reused, so progress updates change only the
     * text and progress bar of the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Process-local broadcaster used both to receive the worker services' results and to publish
     * this service's AudioCache events. It is obtained in onCreate, so nothing can broadcast or
     * register before that.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Ensure that we have supplied notification channels before posting notifications
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the id given to the notification builder.
            // Low importance, no badge, no lights, no vibration and secret lockscreen visibility
            // keep the download notification quiet.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // onDestroy nulls the map, so an instance that is created again gets a fresh map here. The
        // status listener is then attached again because onDestroy detached it.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), deleteCallback);
        }
        cache.statusListener = statusListener;

        // The four receiver blocks follow the same pattern: build a filter of one worker's
        // broadcast actions in the default category, create the receiver and register it. The
        // local manager delivers only to registered receivers, so results that arrive before
        // onCreate or after onDestroy are not seen.
        if(downloaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev137436.app252888.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.mivorio.dev137436.app252888.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("com.mivorio.dev137436.app252888.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("com.mivorio.dev137436.app252888.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.mivorio.dev137436.app252888.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, broadcastFilter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev137436.app252888.AudioCacheSaver.broadcast.SAVED");
            broadcastFilter.addAction("com.mivorio.dev137436.app252888.AudioCacheSaver.broadcast.CANCELLED");
            broadcastFilter.addAction("com.mivorio.dev137436.app252888.AudioCacheSaver.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, broadcastFilter);
                // Registering the saver receiver starts the service with no save in flight.
                savingFile = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev137436.app252888.AudioCacheLoader.broadcast.LOADED");
            broadcastFilter.addAction("com.mivorio.dev137436.app252888.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            broadcastFilter.addAction("com.mivorio.dev137436.app252888.AudioCacheLoader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.mivorio.dev137436.app252888.AudioCacheLoader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, broadcastFilter);
                loadingFile = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev137436.app252888.AudioCacheUpdater.broadcast.SAVED");
            broadcastFilter.addAction("com.mivorio.dev137436.app252888.AudioCacheUpdater.broadcast.CANCELLED");
            broadcastFilter.addAction("com.mivorio.dev137436.app252888.AudioCacheUpdater.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, broadcastFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no result broadcast can change state during
        // teardown. The in-flight save and load names are cleared along with their receivers.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save must run before the map is detached and nulled, because startSaver needs the
        // map and registers it in the static registry, which outlives this instance.
        saveIfChanged();

        // Detaching the callbacks stops a map still held by the static registry from calling back
        // into this destroyed service.
        if(cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only make sure the service is running,
     * SAVE_CACHE and LOAD_CACHE fall back to currentFile when no name is given, and DOWNLOAD and
     * DELETE pass their extras on. START_NOT_STICKY means the system does not recreate the service
     * after killing it.
     */
    @Override
    public int onStartCommand (Intent iIntent, int iFlags, int iStartId){
        String action = iIntent.getAction();
        if(action.equals("com.mivorio.dev137436.app252888.AudioCache.action.START")) {
        } else if(action.equals("com.mivorio.dev137436.app252888.AudioCache.action.SAVE_CACHE")) {
            String fileName = iIntent.getStringExtra("com.mivorio.dev137436.app252888.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                fileName = currentFile;
            }
            // With ONLY_IF_CHANGED absent or false, the save is requested unconditionally. With it
            // true, the save is requested only when a status change is newer than the last
            // completed save; requestSave sends this form.
            if(iIntent.getBooleanExtra("com.mivorio.dev137436.app252888.extra.ONLY_IF_CHANGED", false) == false || hasPendingChanges()) {
                startSaver(fileName, cache);
            }

        } else if(action.equals("com.mivorio.dev137436.app252888.AudioCache.action.LOAD_CACHE")) {
            String fileName = iIntent.getStringExtra("com.mivorio.dev137436.app252888.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                fileName = currentFile;
            }
            loadFile(fileName);
        } else if(action.equals("com.mivorio.dev137436.app252888.AudioCache.action.SET_ITEM")) {
        } else if(action.equals("com.mivorio.dev137436.app252888.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE false lets startDownload report a file already on disk instead of fetching
            // it again. The optional autoplay PendingIntent goes to the downloader, and the
            // receivers send one found in a completed-download result.
            startDownload(
                    iIntent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI"),
                    iIntent.getBooleanExtra("com.mivorio.dev137436.app252888.extra.OVERWRITE", false),
                    iIntent.getBooleanExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY", false),
                    (PendingIntent)iIntent.getParcelableExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY_INTENT")
            );

        } else if(action.equals("com.mivorio.dev137436.app252888.AudioCache.action.DELETE")) {
            deleteCachedFile(iIntent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    // Notify that the file is already downloaded
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // The ALREADY_IN_CACHE, DOWNLOADED and DELETED broadcasts carry the same two extras, the
        // source URI used as the key and the local path, so a listener can handle them alike.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app252888.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    // Notify that the file has downloaded
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app252888.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    // Notify that the file has been deleted
    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app252888.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    // Notify that an error occurred
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is present but empty and no message is attached. Callers use this form
        // when they have no specific text to report.
        intent.putExtra("com.mivorio.dev137436.app252888.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    // Notify that an error occurred
    void broadcastErrorMessage(String pathOrKey, String message) {
        // Unlike broadcastError, this form carries the affected key or path together with a
        // display message.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app252888.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev137436.app252888.extra.FILE", pathOrKey);
        broadcastManager.sendBroadcast(intent);
    }

    // Notify that the file has been loaded from cache
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app252888.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Notify that a cache load or save was cancelled
    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app252888.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheSaver results. An outcome counts only when the reported name equals
     * savingFile, so results of a superseded save are dropped. In each accepted case savingFile is
     * cleared and any queued load is started, so a queued file is loaded only after the save in
     * flight ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent){
            String action = intent.getAction();
            if("com.mivorio.dev137436.app252888.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FILENAME");
                if(file != null && file.equals(savingFile)) {
                    // Recording the save time makes hasPendingChanges false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev137436.app252888.extra.FILENAME", file);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";

                    // Load the requested file (if any)
                    if(queuedFile != null && queuedFile.length() > 0) {
                        // loadFile itself clears queuedFile when the names match. The reset below
                        // therefore matters only when loadFile skipped the request because that
                        // name was already loading.
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if("com.mivorio.dev137436.app252888.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    // Load the requested file (if any)
                    if(queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if("com.mivorio.dev137436.app252888.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFile)) {
                    // A failed save is published as the generic error, without the file name or
                    // any message.
                    broadcastError();
                    savingFile = "";

                    // Load the requested file (if any)
                    if(queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for two kinds of load. A plain load of the selected file is
     * started by loadFile. A merge load, flagged by MERGE_AND_DELETE and started by ensureLoaded,
     * folds another file's map into the current one and then deletes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent){
            String action = intent.getAction();
            if("com.mivorio.dev137436.app252888.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Becomes true only when a registered map for the other file was found and merged.
                // Otherwise the merge result passes silently, with no LOADED broadcast.
                boolean mergeAndDelete = false;
                String file = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FILENAME");
                if(file != null && file.length() > 0) {
                    if(intent.getBooleanExtra("com.mivorio.dev137436.app252888.extra.MERGE_AND_DELETE", false)) {
                        // Merge and delete from previous cache info file
                        AudioCacheMap map;
                        // A merge load naming the current file is ignored, since there is nothing
                        // to fold in.
                        if(file != null && file.length() > 0 && !file.equals(currentFile)) {
                            // The merge uses the map registered under the loaded name. If no map
                            // is registered under it, the result is ignored.
                            map = getCacheMap(file);
                            if(map != null) {
                                if(map != null) {
                                    map.deleteCallback = deleteCallback;
                                    map.statusListener = statusListener;
                                    // The current map is passed to mergeFrom on the loaded map,
                                    // and the loaded map then replaces it as current and is
                                    // registered under currentFile. The combined entries therefore
                                    // live on under the selected name.
                                    if(map != cache && cache != null) {
                                        map.mergeFrom(cache);
                                    }
                                    cache = map;
                                    registerCache(currentFile, cache);
                                }
                                // The other file's stored copy in the app's private files
                                // directory is then deleted in the background, and the delete
                                // result is ignored.
                                File checkFile = getFileStreamPath(file);
                                String cachePath = checkFile.getAbsolutePath();
                                if(checkFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // The result is not used
                                        }                                    });
                                    task.execute(cachePath);
                                }
                                // Marking the name not found makes later ensureLoaded calls skip
                                // it. Removing it from the registry leaves the merged map
                                // registered only under currentFile, when that name is set.
                                markNotFound(AudioCacheService.this, file);
                                if(file != null && file.length() > 0 && audioCacheMaps != null) {
                                    AudioCacheService.audioCacheMaps.remove(file);
                                }
                                mergeAndDelete = true;
                            }
                        }

                        if(mergeAndDelete) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                            // broadcast that the file is loaded
                            broadcastLoaded(file);
                        }
                        // A merge load always returns here, so it never changes loadingFile or the
                        // selection.
                        return;
                    }

                    // A plain load result is used only if its file is still the selected one; a
                    // result for a file switched away from is not applied.
                    if(file.equals(currentFile)) {
                        // Select the file
                        selectFile(file, true);

                        // The queued file is loaded now
                        if(file.equals(queuedFile)) {
                            queuedFile = "";
                        }

                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                        // broadcast that the file is loaded
                        broadcastLoaded(file);
                        // Cleared only after selectFile has run. If selectFile finds no registered
                        // map, it calls loadFile for this same name, and that call is skipped
                        // because loadingFile still matches rather than starting the same load
                        // again.
                        loadingFile = "";
                    }
                }
            } else if("com.mivorio.dev137436.app252888.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if("com.mivorio.dev137436.app252888.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FILENAME");
                // For a merge load, a missing file is remembered so that ensureLoaded stops asking
                // for it. For a plain load, an error is published only when the name is the load
                // in flight.
                if(intent.getBooleanExtra("com.mivorio.dev137436.app252888.extra.MERGE_AND_DELETE", false)) {
                    // Just mark the cache file as not found so it does not get loaded
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    // A new file not found
                    if(fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if("com.mivorio.dev137436.app252888.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FILENAME");
                if(intent.getBooleanExtra("com.mivorio.dev137436.app252888.extra.MERGE_AND_DELETE", false)) {
                    // Errors while merging are ignored
                } else {
                    // A new file error
                    if(fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. An event concerns the current map when it was started for
     * the current cache file or its URI already has an entry in the current map. A completed
     * download tagged with another cache file is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent){
            String action = intent.getAction();

            // Whether the event belongs to the current cache file
            String cacheFile = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.AUDIO_CACHE_FILENAME");
            // For example, a download started while file A was selected and finishing after a
            // switch to B carries A. currentDownload is then false, so only an existing entry in
            // B's map lets the event update the map.
            boolean currentDownload = cacheFile != null && cacheFile.equals(currentFile);

            if("com.mivorio.dev137436.app252888.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(currentDownload || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Recording the URI here makes later results for it count as pending.
                        addPendingDownload(fromUri); // add name to pending downloads
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.mivorio.dev137436.app252888.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            } else if ("com.mivorio.dev137436.app252888.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(currentDownload || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.TO_PATH");
                        // The retained flag is set before the status changes to DOWNLOADED, so it
                        // is already in place when the status change is broadcast.
                        cache.setRetained(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        if(intent.getBooleanExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY", false)) {
                            // Autoplay the file
                            PendingIntent autoplay = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY_INTENT");
                            if(autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // Ignore this error
                                }
                            }
                        }

                        // Only downloads of the current file or pending ones release the foreground notification
                        boolean sneakyDownload;
                        // The pending check has to come before the URI is removed from the set
                        // just below. Otherwise every completion for another cache file would be
                        // treated as not counted.
                        if(currentDownload) {
                            sneakyDownload = false;
                        } else if(isPendingDownload(fromUri)) {
                            sneakyDownload = false;
                        } else {
                            sneakyDownload = true;
                        }
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Example: two started downloads make activeDownloads 2. The first
                        // completion leaves 1 and the notification stays. The second reaches 0,
                        // which saves the map if it changed and leaves the foreground state,
                        // removing the notification.
                        if(!sneakyDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if(!currentDownload) {
                        // The download belongs to another cache file, so let the updater record it there
                        String redirectFile = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.AUDIO_CACHE_FILENAME");
                        String key = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
                        String path = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.TO_PATH");
                        if(redirectFile != null && !redirectFile.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            // All original extras are copied, then the cache file name, key and
                            // path are added under the names the updater reads. ContextCompat
                            // starts it with startForegroundService on API 26 and above and with
                            // startService below.
                            Intent serviceIntent = new Intent("com.mivorio.dev137436.app252888.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra("com.mivorio.dev137436.app252888.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            serviceIntent.putExtra("com.mivorio.dev137436.app252888.extra.KEY", key);
                            serviceIntent.putExtra("com.mivorio.dev137436.app252888.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app252888.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
                // Progress is shown only for downloads the current map tracks; other progress
                // events are dropped before any notification work.
                if (fromUri == null || fromUri.length() == 0 || (!currentDownload && !cache.hasItem(fromUri))) {
                    return;
                }
                long bytesDownloaded = intent.getLongExtra("com.mivorio.dev137436.app252888.extra.PROGRESS_BYTES", 0);
                long bytesTotal = intent.getLongExtra("com.mivorio.dev137436.app252888.extra.TOTAL_BYTES", 0);
                String fileToGo = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.TO_PATH");
                String displayName = "";
                if (fileToGo != null) {
                    // The notification text is the last path segment, trying '/' first and then
                    // '\\'. For example, "dir/song.mp3" shows "song.mp3", and a name with no
                    // separator is shown whole.
                    int lastSlash = fileToGo.lastIndexOf('/');
                    if (lastSlash < 0) {
                        lastSlash = fileToGo.lastIndexOf('\\');
                    }
                    if (lastSlash >= 0) {
                        displayName = fileToGo.substring(lastSlash + 1);
                    } else {
                        displayName = fileToGo;
                    }
                }
                // The shared builder and the same notification id make this update replace the
                // notification posted by startForeground instead of adding a second one.
                Notification ongoing = getNotificationBuilder()
                        .setContentText(displayName)
                        .setProgress((int)bytesTotal, (int)bytesDownloaded, false)
                        .build();
                notificationManager.notify(R.id.audio_download_notification, ongoing);
            } else if ("com.mivorio.dev137436.app252888.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(currentDownload || cache.hasItem(fromUri)) {
                        // Cancellation updates the status of any tracked item. It releases a
                        // foreground hold only for current or pending downloads, with the same
                        // clamp at zero as a completion.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                        if(currentDownload || isPendingDownload(fromUri)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app252888.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(currentDownload || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        // A message from the downloader is passed on with the URI under FROM_URI;
                        // without one, the generic error is sent.
                        String errMessage = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.ERROR_MESSAGE");
                        if(errMessage != null && errMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev137436.app252888.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev137436.app252888.extra.ERROR_MESSAGE", errMessage);
                            errorIntent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if(currentDownload || isPendingDownload(fromUri)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike the downloader receiver, it does not filter by cache file. A key counts against
     * activeDownloads only while it is still pending, and a saved result always produces a
     * DOWNLOADED broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        // Handles the results of AudioCacheUpdater, which records downloads
        // that finished for a cache file other than the current one.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev137436.app252888.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.KEY");
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.PATH");

                    // Autoplay the file if requested
                    if(intent.getBooleanExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY", false)) {
                        // Autoplay the file
                        PendingIntent autoplay = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY_INTENT");
                        if(autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // Ignore this error
                            }
                        }
                    }

                    // A pending key is removed before the DOWNLOADED broadcast and the decrement,
                    // so a repeated result for the same key no longer reduces the count.
                    if(isPendingDownload(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if("com.mivorio.dev137436.app252888.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.KEY");
                if(key != null && key.length() > 0) {
                    // Cancellation and error from the updater only release the pending hold; no
                    // broadcast is sent for them.
                    if(isPendingDownload(key)) {
                        // Simply remove it from the pending items
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.mivorio.dev137436.app252888.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app252888.extra.KEY");
                if(key != null && key.length() > 0) {
                    if(isPendingDownload(key)) {
                        // Simply remove it from the pending items
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Get required cache capacity
     */
    static int getCacheCapacity() {
        // Capacity passed to the AudioCacheMap constructor wherever this service builds a map.
        return 1024;
    }

    /**
     * Request a cache save operation, only if the cache changed since the previous save
     *
     * @param service - the running service, or null to start it with a save request
     */
    static void requestSave(Context context, AudioCacheService service) {
        // A running instance decides for itself. Otherwise the intent starts the service, whose
        // onCreate registers the receivers before onStartCommand handles SAVE_CACHE.
        if(service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent("com.mivorio.dev137436.app252888.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev137436.app252888.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Save cache if changed
     */
    private void saveIfChanged() {
        if(hasPendingChanges()) {
            // Saves under currentFile. When no file is selected, startSaver ignores the empty name
            // and nothing happens.
            startSaver(currentFile, cache);
        }
    }

    /**
     * Check for changes to save
     *
     * @return true - changes need to be saved
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Switch to a new cache file
     *
     * @param filename
     */
    public void switchFile(String filename) {
        // An empty name is ignored. With no file selected yet, the entries gathered so far are
        // merged into the new file's map. Otherwise the outgoing map is registered and saved under
        // its old name, and selectFile runs without merging, so entries stay with the file they
        // came from.
        if(filename.length() > 0) {
            if(cache != null) {
                if(filename.equals(currentFile)) {
                    // Current file is already loaded
                    return;
                }

                if(currentFile == null || currentFile.length() <= 0) {
                    selectFile(filename, true);
                    return;
                }

                // Register the internal cache using the original name
                registerCache(currentFile, cache);
                startSaver(currentFile, cache);
            }
            selectFile(filename, false);
        }
    }

    /**
     * Load another cache file and merge it into the current cache,
     * unless it was marked as not found.
     *
     * @param iFilename
     */
    public void ensureLoaded(String iFilename) {
        // The not-found flag is read from the private "AudioCacheService" preferences under
        // "notfound_" plus the name, as written by markNotFound. A flagged name or the current
        // file is not requested. Otherwise the loader starts with MERGE_AND_DELETE, so its result
        // takes the merge branch of the loader receiver.
        if(iFilename.length() > 0) {
            boolean notFound = false;
            if(iFilename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + iFilename, false);
                }
            }
            if(!notFound && !iFilename.equals(currentFile)) {
                // Not marked as missing and not the current file
                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.mivorio.dev137436.app252888.extra.FILENAME", iFilename);
                serviceIntent.putExtra("com.mivorio.dev137436.app252888.extra.MERGE_AND_DELETE", true);
                startService(serviceIntent);
            }
        }
    }

    /**
     * Select a cache file, starting to load it if no map is registered for it
     *
     * @param filename
     * @param load - merge the current cache into the registered map
     */
    private void selectFile(String filename, boolean load) {
        // With no registered map, a new map is registered under the name and a load is started;
        // with load set, the entries gathered so far go into it. currentFile changes only after
        // both branches.
        AudioCacheMap map = getCacheMap(filename);
        if(map == null) {
            // Example: selecting B for the first time with load true moves the entries of the
            // unnamed startup map into B's new map. With load false, the old map, which switchFile
            // has already saved under its own name, is simply replaced.
            AudioCacheMap gathered = cache;
            cache = new AudioCacheMap(getCacheCapacity(), deleteCallback);
            if(load && gathered != null) {
                cache.mergeFrom(gathered);
            }
            cache.statusListener = statusListener;
            AudioCacheService.registerCache(filename, cache);
            loadFile(filename);
        } else {
            // A registered map may have been built by an earlier instance, so its callbacks are
            // pointed at this service before it becomes current.
            map.deleteCallback = deleteCallback;
            map.statusListener = statusListener;
            if(load && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        currentFile = filename;
    }

    /**
     * Add a map to the tracking of registered maps
     *
     * @param filename - name of the cache file (to be backed up)
     * @param map      - the cache map (or null to remove an existing entry)
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        // The registry is static, so maps persist across service instances. It is created on first
        // use as a ConcurrentHashMap. Empty or null names are ignored, and a null map removes the
        // entry because a ConcurrentHashMap cannot hold null values.
        if(filename != null && filename.length() > 0) {
            if(audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if(audioCacheMaps != null) {
                if(map != null) {
                    audioCacheMaps.put(filename, map);
                } else {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Get a registered map
     *
     * @return - the cache map
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for an empty name or before anything has been registered.
        if(filename != null && filename.length() > 0 && audioCacheMaps != null) {
            return audioCacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Mark this file as not found to save time
     *
     * @param filename
     */
    private static void markNotFound(Context context, String filename) {
        // apply writes asynchronously, so reads in this process see the flag at once while the
        // disk copy may follow later.
        if(filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Start loading the provided file from cache
     *
     * @param file
     */
    void loadFile(String file) {
        // loadingFile is set before the loader starts, so a repeated request for the same name is
        // skipped until a loader result clears it. Loading the queued name also clears queuedFile.
        if(file != null && file.length() > 0 && !file.equals(loadingFile)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.mivorio.dev137436.app252888.extra.FILENAME", file);
            loadingFile = file;
            startService(serviceIntent);

            if(file.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Start saving the cache map to the provided file
     *
     * @param file
     * @param map
     */
    private void startSaver(String file, AudioCacheMap map) {
        // The intent carries only the file name, not the map, so the map is registered under that
        // name first. A second request for the name already being saved is dropped until the saver
        // reports back.
        if(file != null && file.length() > 0 && map != null && !file.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(file, map);
            intent.putExtra("com.mivorio.dev137436.app252888.extra.FILENAME", file);
            savingFile = file;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // File download methods

    /**
     * Start async download
     *
     * @param fromUri
     * @param autoPlay
     */
    public boolean downloadFile(String fromUri, boolean autoPlay) {
        // Shorthand for startDownload without overwrite and without an autoplay intent.
        return startDownload(fromUri, false, autoPlay, null);
    }

    /**
     * Start an async file download
     *
     * @param fromUri - file URL to download
     */
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {
        // Returns true when the URI is already pending, is already cached with its file present,
        // or its download was started. Returns false when there is no map, no URI or no external
        // storage.
        if(isPendingDownload(fromUri)) {
            // Already being downloaded
            return true;
        }

        if(cache != null && fromUri != null && fromUri.length() > 0) {
            if(!overwrite && cache.isInCache(fromUri)) {
                String path = cache.getFilePath(fromUri);
                // An entry whose file has disappeared from disk falls through to a fresh download.
                if(new File(path).exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            if (StorageUtils.isExternalStorageAvailable()) {
                // Keep the service in the foreground while downloading
                Notification ongoing = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Each started download adds one to activeDownloads through this call, and exactly
                // one matching result is expected to take it back.
                showForegroundNotification(ongoing);

                // QUEUED is set before the downloader starts, which is one of the two states
                // cancelDownload accepts. The cache directory is created and the item's temp path
                // is recorded before the request goes out.
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                (new File(cache.getCacheDirectory())).mkdirs();
                String tempPath = cache.getTempPath(fromUri);
                cache.setTempPath(fromUri, tempPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev137436.app252888.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev137436.app252888.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY", autoPlay);
                // Tagging the request with the file selected now lets the downloader receiver
                // later tell whether the result belongs to the current map.
                intent.putExtra("com.mivorio.dev137436.app252888.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.dev137436.app252888.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev137436.app252888.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.mivorio.dev137436.app252888.extra.OVERWRITE", false);

                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev137436.app252888.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                startService(intent);
                addPendingDownload(fromUri);
                return true;
            }
        }

        return false;
    }

    /**
     * Cancel a specific file download
     *
     * @param fromUri
     */
    public void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items are cancelled. The request goes to the downloader, and
        // its CANCELLED broadcast then updates the status and counts in FileDownloaderReceiver.
        if(cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = cache.getStatus(fromUri);
            if(status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev137436.app252888.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev137436.app252888.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev137436.app252888.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev137436.app252888.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Delete a file from storage and cache immediately
     *
     * @param fromUri
     * @return true if operation was successfully started
     */
    public boolean deleteCachedFile(final String fromUri) {
        // Returns false without a map, URI or external storage, or when the URI is not in the
        // cache. Returns true whenever the URI is in the cache, whether or not a file was found to
        // delete.
        if(cache == null || fromUri == null || fromUri.length() == 0 || !StorageUtils.isExternalStorageAvailable()) {
            return false;
        }

        if(cache.isInCache(fromUri)) {
            final String path = cache.getFilePath(fromUri);
            if(path != null && path.length() > 0) {
                if((new File(path)).exists()) {
                    // Deletion runs in the background. On success the item loses its retained flag
                    // and returns to READY before DELETED is broadcast; on failure an error naming
                    // the path is sent.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            if(success) {
                                cache.setRetained(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);

                                broadcastDeleted(fromUri, path);
                            } else {
                                // Notify delete error
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // A file already gone from disk is handled at once, without any broadcast.
                    cache.setRetained(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    //----------------------------------------------------------------------------------------------
    // Notifications
    //----------------------------------------------------------------------------------------------

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once on the "audio_cache" channel, with the downloading title and the ongoing and
        // alert-once flags, so repeated progress updates do not alert again.
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download);
            notificationBuilder
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Show our download operation in a foreground notification
     */
    private void showForegroundNotification(Notification ongoing) {
        // The counter rises before startForeground. Calling startForeground again while already in
        // the foreground replaces the notification under the same id.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, ongoing);
    }

    // Pending download tracking

    private void addPendingDownload(String fromUri) {
        // A null set stands for no pending downloads, so it is created here on the first add.
        if(pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Handles both a null set and a null URI.
     */
    boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    // Cache access

    public String getCacheDirectory() {
        // These accessors delegate to the current map and return neutral values (empty strings,
        // false, CacheItem.empty(), NONE or -1) when there is no map, as after onDestroy.
        if(cache != null) {
            return cache.getCacheDirectory();
        }
        return "";
    }

    public String getCacheKey(String fromUri) {
        if(cache != null) {
            return cache.getCacheKey(fromUri);
        }
        return "";
    }

    public String getFilePath(String fromUri) {
        if(cache != null) {
            return cache.getFilePath(fromUri);
        }
        return "";
    }

    public boolean isInCache(String fromUri) {
        if(cache != null) {
            return cache.isInCache(fromUri);
        }
        return false;
    }

    public boolean hasItem(String key) {
        if(cache != null) {
            return cache.hasItem(key);
        }
        return false;
    }

    public CacheItem getCacheItem(String key) {
        if(cache != null) {
            return cache.getCacheItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public CacheItem.CacheStatus getStatus(String key) {
        if(cache != null) {
            return cache.getStatus(key);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * The setters are silently ignored when there is no map.
     */
    public void setProgressAndStatus(String key, int progressPercent, CacheItem.CacheStatus status) {
        if(cache != null) {
            cache.setProgressAndStatus(key, progressPercent, status);
        }
    }

    public void setProgress(String key, int progressPercent) {
        if(cache != null) {
            cache.setProgress(key, progressPercent);
        }
    }

    @Override
    public int getDownloadProgress(String key) {
        if(cache != null) {
            return cache.getProgress(key);
        }
        return -1;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        if(cache != null) {
            cache.setStatus(key, status);
        }
    }

    public void setRetained(String key, boolean retained) {
        if(cache != null) {
            cache.setRetained(key, retained);
        }
    }

}
