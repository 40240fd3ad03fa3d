/*
 * Runs in doInBackground, reading the size, tags and frames of one asset into a new TrackInfo,
 * then hands the result or null to the listener through FileMetadataTask.report. The four
 * constructors only pass their listener kind on to TrackInfoTask.
 */
package com.mivorio.dev137436.app252888;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file bundled in the app's assets, opened with openFd, into TrackInfo.
 * A descriptor holds no name, so the file name stays null.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    public AssetMetadataTask(MetadataListener listener) {
        super(listener);
    }

    public AssetMetadataTask(FileMetadataTask.Listener listener) {
        super(listener);
    }

    public AssetMetadataTask(TrackInfoTask.Callback callback) {
        super(callback);
    }

    public AssetMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read.
        AssetFileDescriptor descriptor = descriptors[0];
        TrackInfo info = new TrackInfo();
        // The length of the asset's own bytes, taken before the descriptor is closed in finally.
        info.fileSize = descriptor.getLength();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                // An asset opened with openFd lies at an offset inside the package file, so the
                // offset and the length pick out its bytes.
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                info.readTags(retriever);
                // readFrames gets its own stream over the same bytes, opened before the descriptor
                // closes.
                info.readFrames(descriptor.createInputStream());
            } finally {
                // finally releases the retriever and closes the descriptor even when reading
                // fails, so this task closes the descriptor it is given.
                retriever.release();
                descriptor.close();
            }
            return info;
        } catch (IOException | RuntimeException e) {
            // Any read failure yields null, which report passes on.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        FileMetadataTask.report(listener, info);
    }
}
