/*
 * Reserves a new, uniquely named entry in the public Downloads folder, hands out a stream to fill
 * it, and then publishes or removes it. On Android 10 and later, create takes the first free
 * numbered name as a pending MediaStore row; on older versions it creates the file directly. The
 * caller writes through outputStream(), then calls commit() to publish and close() to release.
 * close() without a successful commit deletes the partial entry. The closed and committed flags
 * make repeated commit or close calls return without redoing work.
 */
package com.lorsadex.fezzeh.Utility;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Creates one uniquely named destination in the public Downloads folder for a download.
 */
public final class WebDownloadTarget implements Closeable {

    private static final String TAG = "WebDownloadTarget";

    /**
     * Static, so creates within this process choose names one at a time, and no two targets here
     * claim a name between the existence check and the insert.
     */
    private static final Object CREATE_LOCK = new Object();

    private final Context context;
    private final ContentResolver resolver;
    private final String mime;

    /**
     * Content Uri of the MediaStore row on Android 10 and later, or a FileProvider Uri for the
     * file on older versions.
     */
    private Uri uri;
    /**
     * Set only on the pre-Android-10 path; commit and close use it to tell the two paths apart.
     */
    private File file;
    private String displayName;
    private TrackingStream stream;
    /**
     * closed is set as soon as close starts, and committed once commit has published the entry.
     * close deletes the entry only while committed is false.
     */
    private boolean closed;
    private boolean committed;

    /**
     * Keeps the application context so the target does not hold on to an activity. A null or blank
     * mime becomes application/octet-stream, and " text/plain " is trimmed to "text/plain".
     */
    private WebDownloadTarget(Context context, String mime) {
        this.context = context.getApplicationContext();
        this.resolver = this.context.getContentResolver();
        this.mime = mime == null || mime.trim().isEmpty()
                ? "application/octet-stream"
                : mime.trim();
    }

    /**
     * On any failure the half-built target is closed, which deletes a row or file already made for
     * it, and the same exception is rethrown.
     */
    public static WebDownloadTarget create(Context context, String proposedName, String mime) throws IOException {
        WebDownloadTarget target = new WebDownloadTarget(context, mime);
        try {
            synchronized (CREATE_LOCK) {
                target.createDestination(proposedName);
            }
            return target;
        } catch (IOException | RuntimeException e) {
            target.close();
            throw e;
        }
    }

    private void createDestination(String proposedName) throws IOException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new IOException("Shared storage is not writable");
        }

        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Before Android 10 the file is written directly, so the storage permission and the
        // directory itself are required. From 10 on, MediaStore places the file and neither is
        // checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Storage permission is required on Android 9 and lower");
            }
            // mkdirs can return false if the directory appeared meanwhile, so isDirectory is
            // checked again before giving up.
            if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
                throw new IOException("Cannot create Downloads directory");
            }
        }

        // Tries the DownloadFileNames candidates for indexes 1 to 10000 and keeps the first free
        // one. If every candidate is taken, the loop ends in the IOException below.
        for (int index = 1; index <= 10000; index++) {
            String candidateName = DownloadFileNames.candidate(proposedName, index);
            File candidateFile = new File(directory, candidateName);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                // A name is skipped if a file already exists on disk or a MediaStore row claims it
                // in Downloads, since either would collide.
                if (candidateFile.exists() || existsInDownloads(collection, candidateName)) {
                    continue;
                }

                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, candidateName);
                values.put(MediaStore.Downloads.MIME_TYPE, mime);
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/");
                // The pending row stays hidden from other apps until commit clears this flag.
                values.put(MediaStore.Downloads.IS_PENDING, 1);

                try {
                    uri = resolver.insert(collection, values);
                } catch (IllegalStateException e) {
                    // MediaStore reports a name collision through this message, so that candidate
                    // is skipped; any other IllegalStateException propagates.
                    if (e.getMessage() != null && e.getMessage().contains("Failed to build unique file")) {
                        continue;
                    }
                    throw e;
                }
                if (uri == null) {
                    throw new IOException("MediaStore did not create a download");
                }

                displayName = candidateName;
                // The name is read back because MediaStore may store a different display name from
                // the one requested.
                try (Cursor cursor = resolver.query(uri,
                        new String[]{MediaStore.Downloads.DISPLAY_NAME},
                        null,
                        null,
                        null)) {
                    if (cursor == null || !cursor.moveToFirst()) {
                        throw new IOException("Cannot read the new download destination");
                    }
                    displayName = cursor.getString(0);
                }
                if (displayName == null) {
                    throw new IOException("Download name is missing");
                }
                if (DownloadFileNames.hasExtraNumberSuffix(candidateName, displayName)) {
                    // MediaStore gave the row an extra number suffix; discard it
                    // and move on to the next candidate name.
                    if (resolver.delete(uri, null, null) < 1) {
                        throw new IOException("Cannot discard a renumbered pending destination");
                    }
                    uri = null;
                    continue;
                }

                OutputStream output = resolver.openOutputStream(uri, "w");
                if (output == null) {
                    throw new IOException("Cannot open download destination");
                }
                stream = new TrackingStream(output);
                return;
            }

            // createNewFile creates the file atomically only if it is absent, so false means the
            // name is taken and the next index is tried.
            if (candidateFile.createNewFile()) {
                file = candidateFile;
                displayName = candidateName;
                // Needs a FileProvider registered under the package name plus ".fileprovider". If
                // getUriForFile throws, create closes the target, which deletes the new file.
                uri = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".fileprovider",
                        file);
                stream = new TrackingStream(new FileOutputStream(file, false));
                return;
            }
        }

        throw new IOException("No available numbered filename found");
    }

    /**
     * Matches rows whose relative path is the Downloads directory with or without a trailing
     * slash.
     */
    private boolean existsInDownloads(Uri collection, String name) {
        try (Cursor cursor = resolver.query(
                collection,
                new String[]{MediaStore.Downloads._ID},
                MediaStore.Downloads.DISPLAY_NAME + "=? AND (" + MediaStore.Downloads.RELATIVE_PATH + "=? OR " + MediaStore.Downloads.RELATIVE_PATH + "=?)",
                new String[]{name, Environment.DIRECTORY_DOWNLOADS + "/", Environment.DIRECTORY_DOWNLOADS},
                null)) {
            return cursor != null && cursor.moveToFirst();
        }
    }

    /**
     * Returns the same stream each time. The caller may close it: commit closes it again, and that
     * second close is a no-op unless the first one failed.
     */
    public OutputStream outputStream() {
        if (closed || committed) {
            throw new IllegalStateException("Download destination is closed");
        }
        return stream;
    }

    public Uri getUri() {
        return uri;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Closing the stream first flushes all data before the entry is published, and clearing
     * IS_PENDING then makes the row visible. If the update fails, committed stays false and a
     * later close removes the entry. After a successful commit, further calls return at once.
     */
    public void commit() throws IOException {
        if (committed) {
            return;
        }
        if (closed || stream == null) {
            throw new IOException("Download destination is closed");
        }

        stream.close();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.IS_PENDING, 0);
            if (resolver.update(uri, values, null, null) < 1) {
                throw new IOException("Cannot publish completed download");
            }
        }

        committed = true;
        // file is set only on the older path, where the media scanner must be told about the new
        // file. Scanning failures are logged and do not undo the commit.
        if (file != null) {
            try {
                MediaScannerConnection.scanFile(context,
                        new String[]{file.getAbsolutePath()},
                        new String[]{mime},
                        null);
            } catch (RuntimeException e) {
                // Indexing is helpful but must not mask a durably completed file.
                Log.w(TAG, "Completed file could not be scanned", e);
            }
        }
    }

    /**
     * closed is set first, so a repeated call returns at once. The finally block still runs when
     * closing the stream fails and the catch returns, so an uncommitted file or row is deleted
     * either way. After a commit the download is left in place.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "Cannot close download stream", e);
            return;
        } finally {
            if (!committed) {
                try {
                    if (file != null) {
                        if (file.exists() && !file.delete()) {
                            Log.w(TAG, "Cannot remove partial download");
                        }
                    } else if (uri != null) {
                        resolver.delete(uri, null, null);
                    }
                } catch (RuntimeException e) {
                    Log.w(TAG, "Cannot remove partial download", e);
                }
            }
        }
    }

    /**
     * Keeps the first close failure and rethrows it on every later close, so commit and close both
     * report the same error.
     */
    private static final class TrackingStream extends FilterOutputStream {
        private boolean closed;
        private IOException closeFailure;

        TrackingStream(OutputStream output) {
            super(output);
        }

        /**
         * Passes the whole range to the wrapped stream in one call; FilterOutputStream's inherited
         * version writes one byte at a time.
         */
        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            out.write(buffer, offset, length);
        }

        @Override
        public void close() throws IOException {
            if (!closed) {
                closed = true;
                try {
                    super.close();
                } catch (IOException e) {
                    closeFailure = e;
                }
            }
            if (closeFailure != null) {
                throw closeFailure;
            }
        }
    }
}
