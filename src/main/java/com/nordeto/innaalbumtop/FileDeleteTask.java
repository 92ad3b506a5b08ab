package com.nordeto.innaalbumtop;

import android.os.AsyncTask;

import java.io.File;

/*******************************************************************************
 * Deletes the file at the path given to execute in the background, and
 * reports the result on the main thread.
 *******************************************************************************/

public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface FileDeleteCallback {
        void onFileDeleted(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }
    @Override
    protected Boolean doInBackground(String... paths) {
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }
    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) callback.onFileDeleted(deleted);
    }
}
