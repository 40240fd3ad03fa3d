/*
 * Deletes the given paths off the main thread and reports one overall result back on it.
 */
package com.mivorio.dev137436.app252888;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the listener on the main thread whether all went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    /** Receives the outcome of the deletion. */
    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // No paths leaves this true.
        boolean success = true;
        for (String path : paths) {
            // &= evaluates delete every time, so each path is tried even after a failure; a
            // missing file counts as a failure.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onResult(success);
    }
}
