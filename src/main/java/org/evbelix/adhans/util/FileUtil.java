package org.evbelix.adhans.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * True when the file lies on a removable storage volume, such as an external SD card.
     */
    public static boolean isOnExtSdCard(File file) {
        try {
            return Environment.isExternalStorageRemovable(file);
        } catch (IllegalArgumentException e) {
            // The path is on no known storage volume.
            return false;
        }
    }

    /**
     * Renames the file, or copies it and deletes the source when the two lie on different volumes.
     */
    public static boolean moveFile(File source, File target) {
        if (source.renameTo(target))
            return true;

        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            target.delete();
            return false;
        }
        return source.delete();
    }

    public static boolean deleteFile(File file) {
        return file.delete() || !file.exists();
    }
}
