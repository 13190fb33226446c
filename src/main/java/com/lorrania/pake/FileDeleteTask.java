/*
 * Deletes paths on a background thread and reports one overall result on the main thread.
 */
package com.lorrania.pake;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, then tells the callback on the main thread whether
 * every one of them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that is already gone counts as deleted. One that stays, such as a directory
            // that still holds a file, makes the whole result false, though the loop still tries
            // the remaining paths.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        this.callback.onComplete(success);
    }
}
