package com.evsania.kayaahmet.sarkilar;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and reports, on the main thread, whether
 * it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Told on the main thread whether the file was deleted. */
    public interface DeleteCallback {
        void onFileDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onFileDeleted(deleted);
        }
    }
}
