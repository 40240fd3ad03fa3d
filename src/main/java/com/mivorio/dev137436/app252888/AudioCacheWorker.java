/*
 * Each subclass names itself and chooses whether it runs in the foreground. IntentService handles
 * one request at a time on its worker thread, calling the subclass's work, then broadcasts this
 * worker's prefix plus the returned answer, carrying the request's extras so the receiver knows
 * which file and key it concerns. read and write are shared helpers over private app files.
 */
package com.mivorio.dev137436.app252888;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the services that read and write the audio cache's files in the app's files folder and
 * answer AudioCacheService with local broadcasts.
 */
abstract class AudioCacheWorker extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev137436.app252888.extra.FILENAME";

    private final boolean foreground;
    private final String broadcast;

    /** foreground: the service is started with startForegroundService and must show itself. */
    AudioCacheWorker(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
        // The name "AudioCacheSaver" with the answer "SAVED" gives
        // com.mivorio.dev137436.app252888.AudioCacheSaver.broadcast.SAVED.
        broadcast = "com.mivorio.dev137436.app252888." + name + ".broadcast.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground soon after, so
        // it is done in onCreate, before any request runs.
        if (foreground) {
            startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.saving_audio_cache))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
    }

    /** Does the request's work and returns the name of the answer to broadcast. */
    abstract String work(Intent request) throws IOException;

    @Override
    protected void onHandleIntent(Intent intent) {
        String result;
        try {
            result = work(intent);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Every request gets an answer, whether it succeeded or not.
        reply(broadcast + result, intent);
    }

    /** The map stored in the file; FileNotFoundException when there is none. */
    AudioCacheMap read(String fileName) throws IOException {
        // A new map has no delete callback and uses the service's capacity, so a file with more
        // items than that loses the oldest on load.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        try (InputStream in = openFileInput(fileName)) {
            map.readFrom(in);
        }
        return map;
    }

    void write(String fileName, AudioCacheMap map) throws IOException {
        try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    /** Broadcasts the answer with the request's extras. */
    private void reply(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, FILENAME among them, so the answer names the file it
        // concerns.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
