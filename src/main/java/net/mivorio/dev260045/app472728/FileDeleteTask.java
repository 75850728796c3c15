package net.mivorio.dev260045.app472728;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background and reports on the main thread whether
 * all of them are gone. A file that is already missing counts as deleted; null paths are
 * skipped.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleted(boolean filesDeleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        if (paths != null) {
            for (String path : paths) {
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists() && !file.delete()) {
                        deleted = false;
                    }
                }
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onDeleted(deleted != null && deleted);
        }
    }
}
