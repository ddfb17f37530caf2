/*
 * Deletes every given path on a background thread and hands a single all-gone flag to the optional
 * callback on the main thread.
 */
package com.mivorio.dev245803.app720197;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on it whether every one is gone.
 */
public final class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean gone = true;
        for (final String path : paths) {
            final File file = new File(path);
            // A missing file counts as gone and is not deleted; a failure is recorded but the loop
            // goes on, so every path is tried, and no paths at all gives true.
            gone &= !file.exists() || file.delete();
        }
        return gone;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        if (callback != null) {
            callback.onDeleted(result);
        }
    }
}
