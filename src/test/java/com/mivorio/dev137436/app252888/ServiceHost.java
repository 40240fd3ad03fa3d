/*
 * Stands in for the system around the playlist screens. The constructor clears the process-wide
 * broadcast manager and cache maps, builds one AudioService and one AudioCacheService, maps their
 * bind intents to their binders, then creates them. Tests call run or runFor after each action, so
 * started intents reach these same instances, or new ones for other service types, and call
 * destroy at the end.
 */
package com.mivorio.dev137436.app252888;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The system's part for the playlist screens under Robolectric: one AudioService and one
 * AudioCacheService that the screens bind, and the services the screens start, run as they are
 * started.
 */
final class ServiceHost {
    private static final String APP = "com.mivorio.dev137436.app252888.";
    /**
     * Each name is registered with null before a run, which clears the static map kept under it.
     */
    private static final String[] CACHE_FILES = {"audio_cache.dat", "Podcast4542_cache.dat", "Podcast6930_cache.dat",
            "Podcast6931_cache.dat", "Podcast7916_cache.dat", "Radio71048_cache.dat"};

    private final Application app;
    private final ServiceController<AudioService> audio;
    private final ServiceController<AudioCacheService> cache;
    private ServiceController<FileDownloader> downloader;
    /**
     * Increases with every startCommand, so each delivered start gets its own id, counting up from
     * 1.
     */
    private int startId;

    ServiceHost(Application app) throws ReflectiveOperationException {
        this.app = app;
        // Robolectric keeps the process's LocalBroadcastManager from test to test, with the
        // receivers of every screen left started: the last test's screens would answer this one's
        // playlist broadcasts with loads of their own. Each run starts with a new one, as a new
        // process would.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The cache's maps are static: each run starts from none.
        for (String name : CACHE_FILES) {
            AudioCacheService.registerCache(name, null);
        }
        audio = Robolectric.buildService(AudioService.class);
        cache = Robolectric.buildService(AudioCacheService.class);
        // The screens and the player bind with the services' START intents; the player's PLAY binds too.
        IBinder player = audio.get().onBind(new Intent(app, AudioService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(APP + "audio.action.START", null, app, AudioService.class), new ComponentName(app, AudioService.class), player);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(APP + "AudioCache.action.START", null, app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class),
                cache.get().onBind(new Intent(app, AudioCacheService.class)));
        // Created once bindable: the player binds the cache as it is created.
        cache.create();
        audio.create();
    }

    AudioService audioService() {
        return audio.get();
    }

    AudioCacheService cacheService() {
        return cache.get();
    }

    /** Runs the services started so far, and delivers what is posted to the main thread. */
    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Pops recorded start intents until none remain. It idles after each one, since a start
        // may post work that starts further services.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            if (type == AudioService.class) {
                audio.withIntent(next).startCommand(0, ++startId);
            } else if (type == AudioCacheService.class) {
                cache.withIntent(next).startCommand(0, ++startId);
            } else if (type == FileDownloader.class) {
                // One downloader, so a cancel reaches the download it names.
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class).create();
                }
                downloader.withIntent(next).startCommand(0, ++startId);
            } else {
                // Any other service type gets a new instance for each start.
                Robolectric.buildService(type, next).create().startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Moves the clock on by millis, the player with it, running the started services as it goes. */
    void runFor(long millis) throws Exception {
        // Steps of 10 ms of looper time and 1 ms of real sleep, running services after each.
        // runFor(1300) takes 130 steps, and runFor(15) rounds up to 20 ms.
        for (long waited = 0; waited < millis; waited += 10) {
            Thread.sleep(1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            run();
        }
    }

    void destroy() {
        // The downloader exists only if a download was started.
        if (downloader != null) {
            downloader.destroy();
        }
        cache.destroy();
        audio.destroy();
    }
}
