/*
 * Reads one file's size, type, date, frames and tags into a TrackInfo on a background thread, then
 * report() hands the result, or null on any failure, to whichever of four listener kinds the task
 * was built with. Local files and files reached by URL take separate branches, but both feed
 * readFrames a stream and readTags a retriever.
 */
package com.mivorio.dev137436.app252888;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * Reads the tags and facts of a downloaded file (a path or a file: URI) or of a remote file (an
 * http or https URL) into TrackInfo.
 */
public class FileMetadataTask extends TrackInfoTask<String, TrackInfo> {

    /** Told the file's tags; null when the file could not be read. */
    public interface Listener {
        void onMetadataLoaded(AudioMetadata metadata);
    }

    public FileMetadataTask(MetadataListener listener) {
        super(listener);
    }

    public FileMetadataTask(Listener listener) {
        super(listener);
    }

    public FileMetadataTask(TrackInfoTask.Callback callback) {
        super(callback);
    }

    public FileMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        // Only the first argument is read.
        String uri = uris[0];
        TrackInfo info = new TrackInfo();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                InputStream in;
                if (uri.startsWith("http://") || uri.startsWith("https://")) {
                    // The connection gives the stream and headers; the retriever below opens the
                    // URL on its own.
                    HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                    in = connection.getInputStream();
                    info.fileName = Uri.parse(uri).getLastPathSegment();
                    // -1 when the server sends no length; getLastModified likewise gives 0 when
                    // there is no header.
                    info.fileSize = connection.getContentLength();
                    info.mimeType = connection.getContentType();
                    info.setDate(connection.getLastModified());
                    retriever.setDataSource(uri, new HashMap<String, String>());
                } else {
                    // A file: URI is turned into its path; any other text is taken as a path as it
                    // stands.
                    File file = new File(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
                    in = new FileInputStream(file);
                    info.fileName = file.getName();
                    info.fileSize = file.length();
                    info.mimeType = URLConnection.guessContentTypeFromName(file.getName());
                    info.setDate(file.lastModified());
                    retriever.setDataSource(file.getPath());
                }
                // The stream is closed even when reading frames throws.
                try {
                    info.readFrames(in);
                } finally {
                    in.close();
                }
                info.readTags(retriever);
            } finally {
                // Released on every path, failures included.
                retriever.release();
            }
            return info;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        report(listener, info);
    }

    /** Tells a file or asset task's listener, of whichever kind, the info read or null. */
    static void report(Object listener, TrackInfo info) {
        // Checked in this order, so a listener of several kinds is told only through the first
        // match; anything else is cast to Callback.
        if (listener instanceof TrackInfoListener) {
            ((TrackInfoListener) listener).onTrackInfo(info);
        } else if (listener instanceof Listener) {
            ((Listener) listener).onMetadataLoaded(info);
        } else if (listener instanceof MetadataListener) {
            // A MetadataListener never gets null: on failure it is sent the fields of an empty
            // TrackInfo.
            TrackInfo tags = info != null ? info : new TrackInfo();
            ((MetadataListener) listener).onMetadata(tags.title, tags.album, tags.artist, tags.year, tags.comment);
        } else {
            ((TrackInfoTask.Callback) listener).onTrackInfo(info != null ? ListenerStats.empty() : null);
        }
    }
}
