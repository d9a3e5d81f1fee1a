package com.lorsadex.fezzeh.Utility;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

/**
 * Deletes files from the app's own external-files Downloads directory, which needs no
 * storage permission.
 */
public final class StorageCleaner {

    private static final String TAG = "bales";

    /**
     * Deletes one file, by its sanitized name, from
     * Context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).
     *
     * @return true if the file was deleted; false if the name is blank, the directory is
     * unavailable, or deletion failed. Never throws.
     */
    public static boolean deleteAppSpecificDownloadByName(Context context, String fileName) {
        if (fileName == null || fileName.trim().isEmpty()) return false;

        // Replace characters that are not allowed in file names.
        String safeName = fileName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");

        // Null while shared storage is unavailable.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) return false;

        // Example: "a/b:c.pdf" is looked up as "a_b_c.pdf" directly inside dir.
        File target = new File(dir, safeName);
        boolean deleted = false;

        try {
            if (target.exists()) {
                deleted = target.delete();
            }

            // Also runs when the file never existed; Files.delete then throws NoSuchFileException,
            // which yields false.
            if (!deleted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Retry through NIO; any failure is caught below.
                Files.delete(target.toPath());
                deleted = true;
            }
        } catch (Throwable ignored) {
            deleted = false;
        }

        return deleted;
    }
}
