/*
 * Saves file content handed over from web page script into the public Downloads folder and
 * announces it. saveFile, exposed through @JavascriptInterface, decodes Base64 text and writes the
 * bytes through MediaStore on Android 10 and later or as a plain file before that. It then shows a
 * toast and a notification whose tap opens the file, and any exception ends in an error toast.
 */
package com.lorsadex.fezzeh.Utility;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class BlobSaver {

    private final Context ctx;

    public BlobSaver(Context context) {
        this.ctx = context;
    }

    @JavascriptInterface
    public void saveFile(String base64Data, String mimeType, String fileName) {
        try {
            Toast.makeText(ctx, "شروع دانلود ... ", Toast.LENGTH_SHORT).show();

            // Malformed input throws IllegalArgumentException, caught below, so the user sees the
            // start toast followed by the error toast.
            byte[] fileBytes = Base64.decode(base64Data, Base64.DEFAULT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                values.put(MediaStore.Downloads.MIME_TYPE, mimeType != null ? mimeType : "*/*");
                // A pending entry stays hidden from other apps until the flag is cleared after the
                // write.
                values.put(MediaStore.Downloads.IS_PENDING, 1);

                Uri collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                // If the insert returns null, nothing is written and no further toast appears.
                Uri fileUri = ctx.getContentResolver().insert(collection, values);

                if (fileUri != null) {
                    try (OutputStream os = ctx.getContentResolver().openOutputStream(fileUri)) {
                        os.write(fileBytes);
                    } catch (Exception e) {
                        // A failed write removes the half-made entry, then the rethrow reaches the
                        // outer catch.
                        ctx.getContentResolver().delete(fileUri, null, null);
                        throw e;
                    }

                    // Clearing and reusing the values sends only the pending flag in the update,
                    // publishing the finished file.
                    values.clear();
                    values.put(MediaStore.Downloads.IS_PENDING, 0);
                    ctx.getContentResolver().update(fileUri, values, null, null);

                    Toast.makeText(ctx, "✅ دانلود با موفقیت انجام شد", Toast.LENGTH_SHORT).show();
                    showDownloadNotification(fileName, fileUri);
                }

            } else {
                File downloadDir = Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!downloadDir.exists()) downloadDir.mkdirs();

                // Keep only the last path segment so the file stays inside Downloads
                File file = new File(downloadDir, new File(fileName).getName());
                // An existing file of the same name is truncated and overwritten.
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(fileBytes);
                }

                // Asks the media scanner to index the new file so other apps can list it.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(file));
                ctx.sendBroadcast(intent);

                Toast.makeText(ctx, "✅ دانلود با موفقیت انجام شد", Toast.LENGTH_SHORT).show();
                // A file:// link may not leave the app from Android 7 on; the notification opens
                // it through the app's FileProvider.
                showDownloadNotification(fileName,
                        FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file));
            }

        } catch (Exception e) {
            Toast.makeText(ctx, "خطا در ذخیره فایل", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Both storage paths pass a content Uri here, which the view intent grants read access to.
     */
    private void showDownloadNotification(String fileName, Uri fileUri) {
        NotificationManager notificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel that already exists does nothing, so repeating this on each download
        // is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "download_channel", "دانلودها", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Android 12 and later reject a PendingIntent that sets neither the mutable nor the
        // immutable flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                ctx, 0, intent,
                PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(ctx, "download_channel")
                        .setContentTitle("دانلود تکمیل شد")
                        .setContentText(fileName)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_LOW);

        // The id is the clock's low 32 bits, so each download normally posts a new notification;
        // two in the same millisecond would share an id and the later would replace the earlier.
        notificationManager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
