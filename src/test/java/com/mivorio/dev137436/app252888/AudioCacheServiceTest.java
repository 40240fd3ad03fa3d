/*
 * Exercises AudioCacheService through the calls and intents the screens use, under Robolectric. A
 * local FeedServer serves two 3000-byte files from a temporary folder and a /held/ path that
 * blocks until the test releases it. A recorder keeps every local broadcast of the cache,
 * downloader, saver and loader. connect starts and binds the service as a screen does. run hands
 * every service intent the app started to an instance and idles the main looper. await polls a
 * condition, calling run between polls, because downloads finish on other threads. Tests then
 * check statuses, progress, files on disk, foreground state and the cache saved across a restart.
 */
package com.mivorio.dev137436.app252888;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.FeedServer;

/** Downloads and the audio cache, driven through AudioCacheService's binder and intents as the screens use them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix shared by every action and extra name the service uses.
     */
    private static final String P = "com.mivorio.dev137436.app252888.";
    /**
     * The cache names registered before every new service instance, in setUp and again wherever a
     * test builds a fresh service.
     */
    private static final String[] CACHE_FILES = {"audio_cache.dat", "Podcast4542_cache.dat", "Podcast6930_cache.dat"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The content of both served files, filled with 7s in setUp so a downloaded file can be
     * compared byte for byte.
     */
    private final byte[] audio = new byte[3000];
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Opened by a test or by tearDown, it frees every blocked /held/ request; a latch cannot be
     * closed again, but JUnit makes a new instance for each test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts requests that reached /held/, so a test can show that a cancelled queued download
     * never reached the server.
     */
    private final AtomicInteger heldRequests = new AtomicInteger();
    private Application app;
    private FeedServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Built in run on the first FileDownloader intent and then reused, so later intents reach the
     * same instance and its queue.
     */
    private ServiceController<FileDownloader> downloader;
    /**
     * Start ids keep rising over every command in a test, so none repeats.
     */
    private int startId;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Kept in delivery order, which statuses relies on.
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Reports external storage as mounted before any service starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String name : CACHE_FILES) {
            // Registration with null is repeated here because the registry is static and outlives
            // a test.
            AudioCacheService.registerCache(name, null);
        }
        Arrays.fill(audio, (byte) 7);
        Files.write(new File(folder.getRoot(), "episode.mp3").toPath(), audio);
        Files.write(new File(folder.getRoot(), "other.mp3").toPath(), audio);
        // Port 0 lets the system pick a free port, which url reads back.
        server = new FeedServer(0, folder.getRoot()).start();
        // /held/ answers once the test releases it, so a download stays running meanwhile.
        server.addHandler("/held/", exchange -> {
            // Counted before blocking, so a request shows up even while it is still held.
            heldRequests.incrementAndGet();
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still answers, so the client is not left
                // waiting.
                Thread.currentThread().interrupt();
            }
            FeedServer.send(exchange, 200, "audio/mpeg", audio);
        });
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addAction(P + "FileDownloader.broadcast.ERROR");
        filter.addAction(P + "AudioCacheSaver.broadcast.SAVED");
        filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
        filter.addAction(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts only: the service's broadcasts go through LocalBroadcastManager, which
        // the recorder listens to.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        connect();
        // Broadcasts from connecting are dropped, so each test sees only its own.
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test: the service's and the test's receivers leave it.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Frees any request still held, so no server thread stays blocked after the test.
        release.countDown();
        server.stop();
    }

    /** Starts and binds the service and selects the caches as each screen does when it connects. */
    private AudioCacheService connect() throws Exception {
        Intent start = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, ++startId);
        // The service is taken from the binder's reference the way a screen's connection gets it.
        AudioCacheService bound = (AudioCacheService) ((ServiceBinder) controller.get().onBind(start)).serviceReference.get();
        bound.switchFile("audio_cache.dat");
        bound.ensureLoaded("Podcast4542_cache.dat");
        service = bound;
        // Either broadcast will do: a first run finds no audio_cache.dat and reports
        // FILE_NOT_FOUND, while a restart finds the saved file.
        await("audio_cache.dat read", () -> !sent("AudioCacheLoader.broadcast.LOADED", "audio_cache.dat").isEmpty()
                || !sent("AudioCacheLoader.broadcast.FILE_NOT_FOUND", "audio_cache.dat").isEmpty());
        return bound;
    }

    private String url(String path) {
        return "http://localhost:" + server.getPort() + "/" + path;
    }

    /** Runs the services started so far and delivers their broadcasts. */
    private void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Takes each started-service intent from the shadow once; handling one can start more,
        // which the same loop picks up.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            if (type == FileDownloader.class) {
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class).create();
                }
                downloader.withIntent(next).startCommand(0, ++startId);
            } else if (type == AudioCacheService.class) {
                // AudioCacheService commands go to the instance already under test, so its state
                // is the one checked.
                service.onStartCommand(next, 0, ++startId);
            } else {
                // Any other service gets a fresh instance for each intent.
                Robolectric.buildService(type, next).create().startCommand(0, ++startId);
            }
            // Idling after each command delivers its broadcasts before the next intent is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void await(String what, Callable<Boolean> condition) throws Exception {
        // The limit is 10 seconds; each 10 ms poll also calls run, since started services and
        // broadcasts move only when the test drives them.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(10);
            run();
        }
    }

    private List<Intent> sent(String action, String uri) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // A broadcast names its item under FROM_URI, FILENAME or FILE, and the first present
            // is compared, so uri can be a URL or a cache file name; a null uri matches any.
            String key = intent.getStringExtra(P + (intent.hasExtra(P + "extra.FROM_URI") ? "extra.FROM_URI"
                    : intent.hasExtra(P + "extra.FILENAME") ? "extra.FILENAME" : "extra.FILE"));
            if (intent.getAction().equals(P + action) && (uri == null || uri.equals(key))) {
                found.add(intent);
            }
        }
        return found;
    }

    private void awaitSent(final String action, final String uri) throws Exception {
        await(action, () -> !sent(action, uri).isEmpty());
    }

    private List<String> statuses(String uri) {
        List<String> names = new ArrayList<>();
        for (Intent intent : sent("AudioCache.broadcast.STATUS_CHANGE", uri)) {
            names.add(intent.getStringExtra(P + "extra.STATUS"));
        }
        return names;
    }

    private String download(String path) throws Exception {
        String uri = url(path);
        // downloadFile reports that the request was accepted; the helper then waits for the
        // DOWNLOADED broadcast.
        assertTrue(service.downloadFile(uri, false));
        awaitSent("AudioCache.broadcast.DOWNLOADED", uri);
        return uri;
    }

    @Test
    public void downloadsAnEpisodeWithProgressIntoTheCache() throws Exception {
        String uri = url("episode.mp3");
        assertTrue(service.downloadFile(uri, false));
        // Foreground starts as soon as a download is requested and must still be on at this point.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());
        awaitSent("AudioCache.broadcast.DOWNLOADED", uri);

        // Exactly these three statuses, in this order, with none repeated.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        Intent progress = sent("FileDownloader.broadcast.PROGRESS", uri).get(0);
        // The first PROGRESS already reports 3000 of 3000 bytes, because the small file arrives at
        // once.
        assertEquals(3000, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(3000, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        String path = sent("AudioCache.broadcast.DOWNLOADED", uri).get(0).getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        // The path in the broadcast is the same one the cache gives for the stored file name.
        assertEquals(path, service.getFilePath(service.getCacheItem(uri).fileName));
        assertTrue(service.isInCache(uri));
        // Once nothing is pending, the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadThenPlaySendsTheAutoplayIntent() throws Exception {
        String uri = url("episode.mp3");
        // Request code 1 and flags 0; Robolectric records the activity this PendingIntent starts
        // when it is sent.
        PendingIntent play = PendingIntent.getActivity(app, 1, new Intent(app, Activity000.class), 0);
        assertTrue(service.startDownload(uri, false, true, play));
        awaitSent("AudioCache.broadcast.DOWNLOADED", uri);
        // After the download, the service sent the PendingIntent, so Activity000 was the next
        // activity started.
        assertEquals(Activity000.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelStopsTheRunningDownloadAndTheQueueGoesOn() throws Exception {
        final String held = url("held/episode.mp3");
        service.downloadFile(held, false);
        // The held request blocks on the server, so the status stays DOWNLOADING until release.
        await("DOWNLOADING", () -> service.getStatus(held) == CacheItem.CacheStatus.DOWNLOADING);
        service.cancelDownload(held);
        String next = url("other.mp3");
        service.downloadFile(next, false);
        // run delivers the cancel and the second request while the held one is still blocked on
        // the server.
        run();
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getStatus(held));
        // Stopping itself now would drop the download queued behind.
        assertFalse(shadowOf(downloader.get()).isStoppedBySelf());

        // Releasing lets the cancelled request end; only then can the queued download run.
        release.countDown();
        awaitSent("AudioCache.broadcast.DOWNLOADED", next);
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getStatus(held));
        // Exactly one CANCELLED for the held URL and no ERROR at all, so a cancel is not reported
        // as a failure.
        assertEquals(1, sent("FileDownloader.broadcast.CANCELLED", held).size());
        assertFalse(service.isInCache(held));
        assertFalse(new File(service.getFilePath(held)).exists());
        assertTrue(sent("AudioCache.broadcast.ERROR", null).isEmpty());
    }

    @Test
    public void cancelOfAQueuedDownloadSkipsIt() throws Exception {
        String held = url("held/episode.mp3");
        String queued = url("held/other.mp3");
        service.downloadFile(held, false);
        service.downloadFile(queued, false);
        run();
        // The second request is still queued behind the blocked one when it is cancelled.
        service.cancelDownload(queued);
        run();
        release.countDown();
        awaitSent("FileDownloader.broadcast.CANCELLED", queued);
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getStatus(queued));
        // Both URLs are under /held/, yet only one request arrived, so the cancelled queued
        // download never reached the server.
        assertEquals(1, heldRequests.get());
        awaitSent("AudioCache.broadcast.DOWNLOADED", held);
    }

    @Test
    public void aDownloadRequestedBeforeTheScreenConnectsIsKept() throws Exception {
        // A fresh process: the screen sends DOWNLOAD while the service is not yet bound.
        controller.destroy();
        // A new service needs its caches registered again, as in setUp.
        for (String name : CACHE_FILES) {
            AudioCacheService.registerCache(name, null);
        }
        String uri = url("episode.mp3");
        Intent request = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        request.putExtra(P + "extra.FROM_URI", uri);
        // The DOWNLOAD intent creates the service, which is never bound here, and switchFile comes
        // only afterwards, yet the download still completes.
        controller = Robolectric.buildService(AudioCacheService.class, request).create().startCommand(0, ++startId);
        service = controller.get();
        service.switchFile("audio_cache.dat");
        awaitSent("AudioCache.broadcast.DOWNLOADED", uri);
        assertTrue(service.isInCache(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileFromTheCache() throws Exception {
        String uri = download("episode.mp3");
        // The path is taken before the delete, since afterwards the item is gone.
        String path = service.getFilePath(uri);
        assertTrue(service.deleteCachedFile(uri));
        awaitSent("AudioCache.broadcast.DELETED", uri);
        assertEquals(path, sent("AudioCache.broadcast.DELETED", uri).get(0).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isInCache(uri));
    }

    @Test
    public void rememberedPositionIsReturnedAfterARestart() throws Exception {
        String uri = url("episode.mp3");
        // -1 means no progress is recorded for the URL.
        assertEquals(-1, service.getDownloadProgress(uri));
        // The stored value 42000 must come back unchanged, both now and after the restart.
        service.setProgress(uri, 42000);
        assertEquals(42000, service.getDownloadProgress(uri));

        // The screen stops, then the process ends: the saved audio_cache.dat is all that is left.
        AudioCacheService.requestSave(app, service);
        // Waits for the saver's broadcast, so the service is destroyed only after the file is
        // written.
        awaitSent("AudioCacheSaver.broadcast.SAVED", null);
        controller.destroy();
        for (String name : CACHE_FILES) {
            AudioCacheService.registerCache(name, null);
        }
        // connect reads audio_cache.dat from disk again, so the position comes only from the saved
        // file.
        AudioCacheService restarted = connect();
        assertEquals(42000, restarted.getDownloadProgress(uri));
    }

    @Test
    public void aScreenCacheIsMergedIntoTheSharedOneOnce() throws Exception {
        // An older version kept this screen's downloads in Podcast6930_cache.dat.
        String uri = url("episode.mp3");
        // Writes an old-format cache file holding one downloaded, retained item at progress 5000.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        old.setProgressAndStatus(uri, 5000, CacheItem.CacheStatus.DOWNLOADED);
        old.setRetained(uri, true);
        try (OutputStream out = app.openFileOutput("Podcast6930_cache.dat", Context.MODE_PRIVATE)) {
            old.writeTo(out);
        }
        service.ensureLoaded("Podcast6930_cache.dat");
        awaitSent("AudioCache.broadcast.LOADED", "Podcast6930_cache.dat");
        assertEquals(5000, service.getDownloadProgress(uri));
        assertTrue(service.isInCache(uri));
        // The old file goes away once its items are in the shared cache.
        await("old file deleted", () -> !app.getFileStreamPath("Podcast6930_cache.dat").exists());

        service.ensureLoaded("Podcast6930_cache.dat");
        // A second ensureLoaded starts no service, so the merge runs once.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void aMissingFileEndsInErrorWithTheServersReason() throws Exception {
        String uri = url("missing.mp3");
        service.downloadFile(uri, false);
        awaitSent("FileDownloader.broadcast.ERROR", uri);
        assertEquals(CacheItem.CacheStatus.ERROR, service.getStatus(uri));
        // The message in the cache's ERROR broadcast carries the server's "404 Not Found" status
        // text.
        assertTrue(sent("AudioCache.broadcast.ERROR", null).get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404 Not Found"));
        // No partial file is left on disk after the failure.
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aSecondDownloadOfACachedItemAnswersAlreadyInCache() throws Exception {
        String uri = download("episode.mp3");
        // Asking again for a cached item still returns true; it is answered with one
        // ALREADY_IN_CACHE broadcast and no downloader start.
        assertTrue(service.downloadFile(uri, false));
        run();
        assertEquals(1, sent("AudioCache.broadcast.ALREADY_IN_CACHE", uri).size());
        assertEquals(null, shadowOf(app).getNextStartedService());
        // The service leaves the foreground again after the answer.
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
