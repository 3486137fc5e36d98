/*
 * Downloads one URL to a fixed local file on a background thread and reports the result on the UI
 * thread. doInBackground returns the written File, or null on any IOException. onPostExecute turns
 * that into downloadDone or downloadFail.
 */
package com.lantanix.wrapper;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DownloadFileAsync extends AsyncTask<String, Void, File> {
    public interface PostDownload {
        void downloadFail();
        void downloadDone(File f);
    }

    private final String file;
    private final PostDownload callback;

    public DownloadFileAsync(String file, Activity activity, PostDownload callback) {
        this.file = file;
        this.callback = callback;
    }

    @Override
    protected File doInBackground(String... urls) {
        // HTTP errors throw too
        try (InputStream input = new URL(urls[0]).openStream()) {
            // Only urls[0] is read, so any further URLs passed to execute are ignored.
            File f = new File(file);
            Files.copy(input, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return f;
        } catch (IOException e) {
            Log.e("WRAP", "Error", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(File f) {
        // A null File is the only failure signal, because doInBackground logs the exception and
        // does not rethrow it.
        if (f == null)
            callback.downloadFail();
        else
            callback.downloadDone(f);
    }
}
