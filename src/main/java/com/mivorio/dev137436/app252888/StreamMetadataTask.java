/*
 * Runs as a TrackInfoTask. doInBackground builds the status page URL from the stream's protocol,
 * host and port, and fetches it with timeouts. It reads a bounded amount of the page, cuts out the
 * body and parses the figures, recording an error code whenever a step fails. onPostExecute then
 * reports to whichever of the four listener kinds the task was built with. streamUrl, pageUrl and
 * error are written in the background and read afterwards in onPostExecute, so one instance serves
 * one lookup.
 */
package com.mivorio.dev137436.app252888;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status page (7.html) at a live stream's host into ListenerStats. The page's body is
 * seven comma-separated figures: current listeners, stream status, peak listeners, maximum
 * listeners, unique listeners, bitrate and the song title, which may hold commas itself.
 */
public class StreamMetadataTask extends TrackInfoTask<String, ListenerStats> {

    /** The host answers with something other than an HTML page with a body: it has no status page. */
    public static final int ERROR_NOT_A_STATUS_PAGE = -1;
    /** The host could not be reached, or stopped answering. */
    public static final int ERROR_NO_CONNECTION = -2;
    /** The page's body is not the seven figures of a status page. */
    public static final int ERROR_BAD_FIGURES = -3;

    /**
     * Replaces the stream URL's whole path and query. The stream's port is kept, and a port of -1,
     * meaning none was given, keeps the protocol's default.
     */
    private static final String STATUS_PAGE = "/7.html";
    /** Enough for any status page; a host that streams audio in its place is not read further. */
    private static final int MAX_PAGE_BYTES = 8192;
    /**
     * Applies to connecting and to each read; a timeout throws an IOException and is reported as
     * ERROR_NO_CONNECTION.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /** Told the figures with their source, the status page's URL; a null source when the lookup failed. */
    public interface Listener {
        void onTrackInfo(Object source, ListenerStats stats);
    }

    /** Told the figures, or the stream's URL with an error code: an HTTP status or one of the ERROR_ codes. */
    public interface StreamListener {
        void onStats(ListenerStats stats);

        void onError(String streamUrl, int code);
    }

    /**
     * Set by doInBackground for onPostExecute: the stream URL goes with StreamListener errors, the
     * page URL goes to Listener, and error holds the code whenever the result is null.
     */
    private String streamUrl;
    private String pageUrl;
    private int error;

    public StreamMetadataTask(StreamMetadataListener listener) {
        super(listener);
    }

    public StreamMetadataTask(Listener listener) {
        super(listener);
    }

    public StreamMetadataTask(TrackInfoTask.Callback callback) {
        super(callback);
    }

    public StreamMetadataTask(StreamListener listener) {
        super(listener);
    }

    /** Reads the status page at the host of the stream URL given. */
    @Override
    protected ListenerStats doInBackground(String... urls) {
        streamUrl = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), STATUS_PAGE);
            pageUrl = page.toString();
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Stream hosts give the page to browsers, and the stream itself to players.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200, such as 404, is passed on as the code itself; the ERROR_
            // codes are negative, so they never match an HTTP status.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                error = status;
                return null;
            }
            String type = connection.getContentType();
            String html = read(connection.getInputStream());
            // The lowercase copy is searched so that <BODY> is found as well as <body>; the
            // offsets found are then used on the original html.
            String tags = html.toLowerCase(Locale.US);
            int body = tags.indexOf("<body>");
            int bodyEnd = tags.indexOf("</body>");
            // A missing or non-HTML content type, a missing <body>, or a </body> that is missing
            // or comes before it, all mean there is no status page.
            if (type == null || !type.startsWith("text/html") || body < 0 || bodyEnd < body) {
                error = ERROR_NOT_A_STATUS_PAGE;
                return null;
            }
            ListenerStats stats = parse(html.substring(body + "<body>".length(), bodyEnd));
            if (stats == null) {
                error = ERROR_BAD_FIGURES;
            }
            return stats;
        } catch (IOException e) {
            error = ERROR_NO_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        try {
            // The limit is checked before each read, so the page can run up to 1023 bytes past it:
            // at 8191 bytes one more 1024-byte read gives 9215.
            while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) > 0) {
                page.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // ISO-8859-1 maps every byte to one character, so decoding any page succeeds.
        return page.toString("ISO-8859-1");
    }

    /** The figures of a status page's body; null when they are not there. */
    private static ListenerStats parse(String body) {
        // A limit of 7 keeps every comma after the sixth inside the title: 3,1,10,100,5,128,Hello,
        // World gives six figures and the title Hello, World.
        String[] figures = body.split(",", 7);
        // Fewer than six commas gives fewer than seven pieces, which is not a status page body.
        if (figures.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < values.length; i++) {
                // Each figure is trimmed first, so spaces around the commas are accepted; a single
                // non-integer makes the whole body count as bad figures.
                values[i] = Integer.parseInt(figures[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // The title may hold HTML entities such as &amp;, which fromHtml turns into plain text.
        String songTitle = Html.fromHtml(figures[6]).toString().trim();
        return new ListenerStats(values[0], values[1], values[2], values[3], values[4], values[5], songTitle);
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        // The interfaces are tested in this order, and anything else is taken to be a
        // TrackInfoTask.Callback. Only StreamListener learns the error code; Listener gets a null
        // source on failure, and the others just get null stats.
        if (listener instanceof StreamListener) {
            if (stats != null) {
                ((StreamListener) listener).onStats(stats);
            } else {
                ((StreamListener) listener).onError(streamUrl, error);
            }
        } else if (listener instanceof Listener) {
            ((Listener) listener).onTrackInfo(stats != null ? pageUrl : null, stats);
        } else if (listener instanceof StreamMetadataListener) {
            ((StreamMetadataListener) listener).onStreamMetadata(stats);
        } else {
            ((TrackInfoTask.Callback) listener).onTrackInfo(stats);
        }
    }
}
