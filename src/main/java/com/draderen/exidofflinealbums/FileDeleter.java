package com.draderen.exidofflinealbums;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and tells its callback, on the main thread, whether
 * every one is gone.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onComplete(boolean deleted);
    }

    private final Callback callback;

    FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths)
            deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onComplete(deleted);
    }
}
