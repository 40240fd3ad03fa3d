/*
 * Tests StreamMetadataTask and FileMetadataTask, the two lookups behind track info. Each test runs
 * a task whose listener appends what it is told to the shared told list, and awaitTold idles the
 * main looper until that list fills. The stream tests run HTTP servers, which stopServers shuts
 * down after each test. The file test writes a small ID3v2.3-tagged file and supplies the other
 * tags through Robolectric's ShadowMediaMetadataRetriever.
 */
package com.mivorio.dev137436.app252888;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import stubs.FeedServer;
import stubs.StreamStatusPage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The track info dialog's lookups: a live stream's status page, and a file's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Everything the listeners report, in call order. Asserts read it by index, so errorFrom and
     * fileInfo clear it before each task.
     */
    private final List<Object> told = new ArrayList<>();
    private FeedServer server;
    private HttpServer host;
    /**
     * A connection held open on the stream during the lookup; the status page asserted below
     * reports one current listener. It is closed in stopServers.
     */
    private HttpURLConnection listening;

    @After
    public void stopServers() {
        // Each resource is null-checked because a test may fail before making it, and the file
        // test never makes any of them.
        if (listening != null) {
            listening.disconnect();
        }
        if (server != null) {
            server.stop();
        }
        if (host != null) {
            host.stop(0);
        }
    }

    @Test
    public void theStreamHostsStatusPageBecomesListenerStats() throws Exception {
        // Port 0 asks for a free port; getPort() reads the one actually bound.
        server = new FeedServer(0, new File("stubs/feeds"));
        new StreamStatusPage(new File("stubs/feeds")).register(server);
        server.start();
        String stream = "http://localhost:" + server.getPort() + "/radio/station1.wav";
        listening = (HttpURLConnection) new URL(stream).openConnection();
        // Reading the first byte shows the stream is already being served before the lookup asks
        // for status.
        assertEquals('R', listening.getInputStream().read());

        // The Listener form also reports the URL the stats were read from, which lands at index 0.
        new StreamMetadataTask(new StreamMetadataTask.Listener() {
            @Override
            public void onTrackInfo(Object source, ListenerStats stats) {
                told.add(source);
                told.add(stats);
            }
        }).execute(stream);
        awaitTold();

        assertEquals("http://localhost:" + server.getPort() + "/7.html", told.get(0));
        ListenerStats stats = (ListenerStats) told.get(1);
        assertEquals("station1", stats.getSongTitle());
        assertEquals(1, stats.streamStatus);
        assertEquals(1, stats.currentListeners);
        assertEquals(1, stats.uniqueListeners);
        assertEquals(1, stats.peakListeners);
        assertEquals(32, stats.maxListeners);
        assertEquals(64, stats.bitrate);
    }

    @Test
    public void pagesThatAreNotStatusPagesGiveTheCodesTheListenersKeep() throws Exception {
        // A plain-text answer and an HTML page without the expected figures must give different
        // codes.
        assertEquals(StreamMetadataTask.ERROR_NOT_A_STATUS_PAGE, errorFrom("text/plain", "Welcome to the station"));
        assertEquals(StreamMetadataTask.ERROR_BAD_FIGURES, errorFrom("text/html", "<html><body>Welcome, listener</body></html>"));
    }

    /** The code a host whose /7.html answers with the page given makes the task report for its stream. */
    private int errorFrom(final String type, final String page) throws Exception {
        host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Every request to /7.html gets the same page with status 200, so only the content
                // type and body decide the error.
                FeedServer.send(exchange, 200, type, page.getBytes(StandardCharsets.UTF_8));
            }
        });
        host.start();
        // /live has no context on this host, which answers it with 404; only /7.html on the same
        // host is needed.
        String stream = "http://localhost:" + host.getAddress().getPort() + "/live";
        told.clear();
        // StreamListener splits success from failure. onError adds the stream URL first and then
        // the code, which errorFrom reads at indexes 0 and 1.
        new StreamMetadataTask(new StreamMetadataTask.StreamListener() {
            @Override
            public void onStats(ListenerStats stats) {
                told.add(stats);
            }

            @Override
            public void onError(String streamUrl, int code) {
                told.add(streamUrl);
                told.add(code);
            }
        }).execute(stream);
        awaitTold();
        // Stopped here as well as in stopServers, because the next call to errorFrom overwrites
        // the host field with a new server.
        host.stop(0);
        assertEquals(stream, told.get(0));
        return (Integer) told.get(1);
    }

    @Test
    public void aFilesTagsBecomeTrackInfo() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "episode.mp3");
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // COMM frame: encoding byte 0 (ISO-8859-1) and language "eng", then an empty description
        // ended by one zero byte, then the comment text.
        frame(frames, "COMM", new byte[]{0, 'e', 'n', 'g'}, "\0Recorded live".getBytes(StandardCharsets.ISO_8859_1));
        // USLT frame in encoding 1 (UTF-16 with a byte order mark). The first BOM and a two-byte
        // zero give an empty descriptor, and a second BOM starts the lyrics.
        frame(frames, "USLT", new byte[]{1, 'e', 'n', 'g'}, "\uFEFF\0\uFEFFLa la".getBytes(StandardCharsets.UTF_16LE));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Ten-byte ID3 header: version 3.0, no flags, and a syncsafe size with 7 bits per byte
        // that uses only its last byte. That holds only while the frames stay under 128 bytes;
        // here they take 28 + 30 = 58.
        bytes.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) frames.size()});
        frames.writeTo(bytes);
        // 100 zero bytes follow the tag as the file's body.
        bytes.write(new byte[100]);
        Files.write(file.toPath(), bytes.toByteArray());
        // Robolectric's retriever returns only what is added for the path. Title, artist, album
        // and year come from here, so the comment and lyrics asserted below must come from the ID3
        // frames.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Episode 1");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ada Morel");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Garden Hours");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        TrackInfo info = fileInfo(file.getPath());

        assertEquals("Episode 1", info.title);
        assertEquals("Ada Morel", info.artist);
        assertEquals("Garden Hours", info.album);
        assertEquals("2026", info.year);
        assertEquals("Recorded live", info.comment);
        assertEquals("La la", info.lyrics);
        assertTrue(info.hasComment() && info.hasLyrics());
        assertEquals("episode.mp3", info.fileName);
        assertEquals(file.length(), info.fileSize);
        assertEquals("audio/mpeg", info.mimeType);
        assertFalse(info.dateTime.isEmpty());
        // A path with no file still makes the listener report, with null. That null entry is what
        // lets awaitTold finish.
        assertNull(fileInfo(new File(file.getParent(), "gone.mp3").getPath()));
    }

    private TrackInfo fileInfo(String path) throws InterruptedException {
        told.clear();
        new FileMetadataTask(new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                told.add(trackInfo);
            }
        }).execute(path);
        awaitTold();
        // The listener adds one TrackInfo per call, and told was cleared just before, so index 0
        // holds it.
        return (TrackInfo) told.get(0);
    }

    /** An ID3v2.3 frame: its id, its size, no flags, then the encoding and language and the rest. */
    private static void frame(ByteArrayOutputStream frames, String id, byte[] head, byte[] rest) throws IOException {
        frames.write(id.getBytes(StandardCharsets.ISO_8859_1));
        // A four-byte big-endian size with only the low byte set, so head plus rest must stay
        // under 256 bytes; two zero flag bytes follow.
        frames.write(new byte[]{0, 0, 0, (byte) (head.length + rest.length), 0, 0});
        frames.write(head);
        frames.write(rest);
    }

    private void awaitTold() throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s. Each round idles the main looper so results
        // posted there reach the listener.
        for (int i = 0; i < 1000 && told.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse("the task told nothing", told.isEmpty());
    }
}
