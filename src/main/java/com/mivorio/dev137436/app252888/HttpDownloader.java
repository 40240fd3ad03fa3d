/*
 * Opens a GET and rejects HTTP errors, checks a response's content type, and streams a body into a
 * file. downloadToFile writes to a ".part" file beside the target, reports progress in chunks,
 * lets the listener stop it, and renames the file into place only once the body is fully read; it
 * always disconnects.
 */
package com.mivorio.dev137436.app252888;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Fetches a URL with HTTP GET into a file, telling a listener of the progress.
 */
public final class HttpDownloader {
    /** Added to a file's name while it downloads. */
    static final String TEMP_SUFFIX = ".part";

    /** Told of a download's size and progress; it can stop the download. */
    public interface ProgressListener {
        /** Returns true to stop the download. */
        boolean onProgress(long bytesProcessed);

        /** The body's length, or 0 when the server gives none. */
        void setTotalBytes(long totalBytes);

        /** Bytes between two calls of onProgress. */
        int getChunkSize();
    }

    private HttpDownloader() {
    }

    /**
     * Sends the GET (through proxy, unless null) and reads the response status; an HTTP error
     * throws an IOException with the status and the server's reason.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Proxy proxy, int connectTimeout, int readTimeout) throws IOException {
        URLConnection opened = proxy != null ? new URL(url).openConnection(proxy) : new URL(url).openConnection();
        // A URL of another scheme, such as file:, gives a non-HTTP connection and is refused here.
        if (!(opened instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) opened;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        // Sends the request and blocks for the status, bounded by the two timeouts in
        // milliseconds, where 0 means no limit.
        int status = connection.getResponseCode();
        // Only 4xx and 5xx throw; any lower status, including a redirect not followed, returns the
        // open connection.
        if (status >= 400) {
            String reason = connection.getResponseMessage();
            // Disconnected here so the caller has nothing to close when this throws.
            connection.disconnect();
            throw new IOException("HTTP " + status + (reason != null ? " " + reason : ""));
        }
        return connection;
    }

    /** Whether the response's content type, without parameters, is one of types. */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        int end = type.indexOf(';');
        // Parameters are dropped and the match ignores case: "Audio/MPEG; charset=x" matches
        // "audio/mpeg".
        String bare = (end >= 0 ? type.substring(0, end) : type).trim();
        for (String candidate : types) {
            if (candidate.equalsIgnoreCase(bare)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the body to file, through a temporary file beside it so that a failed or stopped
     * download leaves nothing behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        File temp = new File(file.getPath() + TEMP_SUFFIX);
        boolean complete = false;
        try {
            // getContentLength gives -1 when unknown, which is passed on as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            long done = 0;
            long reported = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Reports once at least a chunk has arrived since the last report: with full
                    // 8192-byte reads and a 65536 chunk, every eighth read.
                    if (done - reported >= listener.getChunkSize()) {
                        reported = done;
                        if (listener.onProgress(done)) {
                            // Stopping returns at once; the streams close and the finally block
                            // deletes the partial file.
                            return;
                        }
                    }
                }
            }
            // One last report with the full count, so the listener sees the end even when the tail
            // is under a chunk, and can still stop before the rename.
            if (listener.onProgress(done)) {
                return;
            }
            // An old target is deleted first, since renameTo may not replace it; failing either
            // step throws and the temp file is removed.
            if (file.exists() && !file.delete() || !temp.renameTo(file)) {
                throw new IOException("Unable to write " + file.getPath());
            }
            // Set only after the rename, so every other exit deletes the temp file.
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                temp.delete();
            }
        }
    }
}
