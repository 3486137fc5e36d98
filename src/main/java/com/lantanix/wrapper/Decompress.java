/*
 * Extracts a zip file into a target directory on the calling thread, then notifies a callback.
 * unzip walks the entries in stream order, creating directories and copying each file's bytes. It
 * calls decompressDone whether or not an IOException cut extraction short.
 */
package com.lantanix.wrapper;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {
    public interface PostDecompress {
        void decompressDone();
    }

    private final File zip;
    private final String location;
    private final PostDecompress callback;

    public Decompress(Activity activity, File zip, String location, PostDecompress callback) {
        this.zip = zip;
        this.location = location;
        this.callback = callback;
    }

    public void unzip() {
        try (ZipInputStream input = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                File f = new File(location, entry.getName());
                if (entry.isDirectory()) {
                    f.mkdirs();
                } else {
                    // The parent directory is created here because an archive may list a file
                    // before its directory entry, or with no directory entry at all.
                    f.getParentFile().mkdirs();
                    Files.copy(input, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            Log.e("WRAP", "Error", e);
        }
        callback.decompressDone();
    }
}
