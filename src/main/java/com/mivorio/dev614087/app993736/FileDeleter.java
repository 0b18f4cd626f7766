/*
 * Runs File.delete on a background thread and passes its result to the callback on the main
 * thread.
 */
package com.mivorio.dev614087.app993736;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on the main thread whether it is gone.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleteCompleted(boolean deleted);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // The result is false both when the file cannot be deleted and when it does not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteCompleted(deleted);
    }
}
