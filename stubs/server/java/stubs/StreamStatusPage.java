package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the radio's stream host: it plays the WAV files of feeds/radio/ under /radio/ as
 * live streams (the audio over and over, at its own pace, until the listener hangs up) and answers
 * the host's status page /7.html with the figures of those connections: listeners now, stream
 * status, peak, the maximum it lets in, unique listener addresses now, the bitrate, and the name
 * of the stream last tuned to as the song title.
 */
public final class StreamStatusPage {
    static final int MAX_LISTENERS = 32;
    private static final int WAV_HEADER = 44;

    private final File folder;
    private final List<HttpExchange> listeners = new ArrayList<>();
    private int peakListeners;
    private File lastTuned;

    /** The stream host of the radio folder under the feeds folder given. */
    public StreamStatusPage(File feeds) {
        folder = new File(feeds, "radio");
    }

    public void register(FeedServer server) {
        server.addHandler("/radio/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                tuneIn(exchange);
            }
        });
        server.addHandler("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                FeedServer.send(exchange, 200, "text/html", page().getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    private void tuneIn(final HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        final File stream = new File(folder, path.substring("/radio/".length()));
        if (path.contains("..") || !stream.isFile()) {
            FeedServer.send(exchange, 404, "text/plain", ("Not Found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (this) {
            if (listeners.size() >= MAX_LISTENERS) {
                FeedServer.send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners.add(exchange);
            peakListeners = Math.max(peakListeners, listeners.size());
            lastTuned = stream;
        }
        // Each listener is played to on a thread of its own, so the server goes on answering.
        Thread player = new Thread(new Runnable() {
            @Override
            public void run() {
                play(exchange, stream);
            }
        });
        player.setDaemon(true);
        player.start();
    }

    private void play(HttpExchange exchange, File stream) {
        try {
            byte[] audio = Files.readAllBytes(stream.toPath());
            int chunk = byteRate(audio) / 4;
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // Length 0: a chunked reply with no end, as a live stream has.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio, 0, WAV_HEADER);
                for (int at = WAV_HEADER; ; at = at < audio.length ? at : WAV_HEADER) {
                    int count = Math.min(chunk, audio.length - at);
                    out.write(audio, at, count);
                    out.flush();
                    at += count;
                    Thread.sleep(250L * count / chunk);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener hung up, or the server stopped.
        } finally {
            synchronized (this) {
                listeners.remove(exchange);
            }
        }
    }

    /** The status page's body: the seven figures, comma-separated, in their fixed order. */
    private synchronized String page() throws IOException {
        Set<InetAddress> addresses = new HashSet<>();
        for (HttpExchange listener : listeners) {
            addresses.add(listener.getRemoteAddress().getAddress());
        }
        File stream = lastTuned;
        File[] streams = folder.listFiles();
        if (stream == null && streams != null && streams.length > 0) {
            Arrays.sort(streams);
            stream = streams[0];
        }
        int bitrate = stream != null ? byteRate(Files.readAllBytes(stream.toPath())) * 8 / 1000 : 0;
        String title = stream != null ? stream.getName().replaceFirst("\\.wav$", "") : "";
        return "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + listeners.size() + "," + (stream != null ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                + addresses.size() + "," + bitrate + "," + title + "</body></html>";
    }

    /** Bytes a second, from the WAV header. */
    private static int byteRate(byte[] wav) {
        return (wav[28] & 0xff) | (wav[29] & 0xff) << 8 | (wav[30] & 0xff) << 16 | (wav[31] & 0xff) << 24;
    }
}
