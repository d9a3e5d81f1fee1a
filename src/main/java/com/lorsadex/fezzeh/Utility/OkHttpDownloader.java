/*
 * Downloads an update APK over HTTP into the app's external downloads folder, reports progress to
 * one optional listener on the main thread, and can then open the system installer for the file.
 * start() checks the URL and the install-unknown-apps permission, resets the shared static flags
 * and hands off to startDownloadTask(). That method's OkHttp callback streams the body to disk on
 * a background thread. cancel(), pause() and resume() only flip those flags, which the streaming
 * loop polls between chunks. URL, network, server and write failures open the browser at a fixed
 * page unless suppressFallback is set.
 */
package com.lorsadex.fezzeh.Utility;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class OkHttpDownloader {
    private static final String TAG = "OkHttpDownloader";
    /**
     * SharedPreferences file in which saveLastApkName() records the chosen file name under
     * KEY_LAST_APK_NAME.
     */
    private static final String PREFS = "okhttp_downloader_mentor";
    private static final String KEY_LAST_APK_NAME = "last_apk_name";

    private static final String FALLBACK_URL = "https://updates.example/app";

    private static OkHttpClient okHttpClient;
    private static Call currentCall;

    /**
     * Progress counters and state flags are atomics because they are written on OkHttp's callback
     * thread and read or flipped from the caller's thread by cancel(), pause() and resume().
     */
    private static final AtomicLong totalBytes = new AtomicLong(0);
    private static final AtomicLong downloadedBytes = new AtomicLong(0);
    private static final AtomicBoolean isDownloading = new AtomicBoolean(false);
    private static final AtomicBoolean isPaused = new AtomicBoolean(false);
    private static final AtomicBoolean isCancelled = new AtomicBoolean(false);

    private static DownloadProgressListener progressListener;
    private static ExecutorService executorService;

    /**
     * Starts with the same default that fileNameFromUrl() returns when the URL yields no usable
     * name.
     */
    private static String lastApkFileName = "update-mentor.apk";
    /**
     * Held weakly so that an Activity passed to start() can still be collected; cleanup() clears
     * it.
     */
    private static WeakReference<Context> lastCtxRef = new WeakReference<>(null);

    /**
     * start() resets this to false on every call, so setSuppressFallback(true) only affects the
     * current download if it is called after start().
     */
    private static volatile boolean suppressFallback = false;
    private static volatile boolean autoInstallAfterDownload = true;

    /**
     * Bound to the main looper, so listener callbacks, toasts and the installer launch posted here
     * run on the UI thread regardless of which thread posts them.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Every callback is delivered through mainHandler, so implementations can touch views
     * directly.
     */
    public interface DownloadProgressListener {
        void onDownloadStarted(String fileName);
        void onDownloadProgress(long downloaded, long total, int percentage);
        void onDownloadCompleted(String filePath);
        void onDownloadFailed(String error);
        void onDownloadCancelled();
        void onDownloadPaused();
    }

    private OkHttpDownloader() {}

    public static void setProgressListener(DownloadProgressListener listener) {
        progressListener = listener;
    }

    public static void setAutoInstallAfterDownload(boolean auto) {
        autoInstallAfterDownload = auto;
    }

    public static void setSuppressFallback(boolean suppress) {
        suppressFallback = suppress;
    }

    /**
     * Returns true only when a download was actually queued. An empty URL shows a toast and opens
     * the browser fallback. A missing install permission sends the user to the settings screen
     * instead of downloading. A download already in progress is refused. None of these three cases
     * change any download state.
     */
    public static boolean start(Context ctx, String url) {
        suppressFallback = false;
        lastCtxRef = new WeakReference<>(ctx);

        if (url == null || url.trim().isEmpty()) {
            Toast.makeText(ctx, "آدرس فایل بروزرسانی نامعتبر است", Toast.LENGTH_SHORT).show();
            openBrowserFallback(ctx, "empty-url");
            return false;
        }

        // ✅ بررسی مجوز نصب APK
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8.0 and later, an app needs the per-app unknown-sources grant before the
            // installer will accept its APK. The check is made before downloading so the user is
            // not left with a file they cannot install.
            if (!ctx.getPackageManager().canRequestPackageInstalls()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + ctx.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
                Toast.makeText(ctx, "لطفاً اجازه نصب از این منبع را فعال کنید", Toast.LENGTH_LONG).show();
                return false;
            }
        }

        if (isDownloading.get()) {
            Toast.makeText(ctx, "دانلود در حال انجام است", Toast.LENGTH_SHORT).show();
            return false;
        }

        String fileName = fileNameFromUrl(url);
        lastApkFileName = fileName;
        saveLastApkName(ctx, fileName);

        // The client and the executor are created lazily and reused across downloads. cleanup()
        // shuts the executor down, and this check recreates it on the next start.
        if (okHttpClient == null) {
            okHttpClient = SafeOkHttpClient.create();
        }

        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadExecutor();
        }

        // The state is reset only after every refusal path has returned, so a refused call cannot
        // disturb a download that is still running.
        totalBytes.set(0);
        downloadedBytes.set(0);
        isDownloading.set(true);
        isPaused.set(false);
        isCancelled.set(false);

        startDownloadTask(ctx, url, fileName);

        Toast.makeText(ctx, "دانلود بروزرسانی شروع شد…", Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Builds the request and enqueues it asynchronously. Both OkHttp callbacks run on OkHttp's own
     * worker threads, so every listener call goes through the notify helpers. They capture the
     * application context rather than ctx, so a finished Activity is not kept alive by the
     * callback.
     */
    private static void startDownloadTask(final Context ctx, String url, final String fileName) {
        final Context appCtx = ctx.getApplicationContext();
        // getExternalFilesDir can return null when external storage is unavailable. The directory
        // is only created when it is non-null and missing.
        File downloadDir = appCtx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadDir != null && !downloadDir.exists()) {
            if (!downloadDir.mkdirs()) {
                Log.e(TAG, "Failed to create download directory");
                notifyDownloadFailed("خطا در ایجاد پوشه دانلود");
                return;
            }
        }

        final File file = new File(downloadDir, fileName);

        // OkHttp normally asks for gzip and decompresses it transparently, which drops
        // Content-Length. Asking for identity keeps contentLength() equal to the number of bytes
        // written, so percentages are meaningful.
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Accept-Encoding", "identity")
                .build();

        // The listener is captured once so the started event goes to the listener that was set
        // when this download began.
        final DownloadProgressListener listener = progressListener;
        if (listener != null) {
            mainHandler.post(() -> listener.onDownloadStarted(fileName));
        }

        currentCall = okHttpClient.newCall(request);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // cancel() has already notified the listener
                if (isCancelled.get() || call.isCanceled()) {
                    return;
                }

                // The flag is cleared before failing so that a retry via start() is not refused as
                // busy.
                isDownloading.set(false);

                Log.e(TAG, "Download failed", e);
                notifyDownloadFailed("خطا در دانلود: " + e.getMessage());
                openBrowserFallback(appCtx, "download-failed");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status is treated as failure. The response is closed here because the
                // finally block below is not reached on this path.
                if (!response.isSuccessful()) {
                    response.close();
                    isDownloading.set(false);
                    notifyDownloadFailed("خطای سرور: " + response.code());
                    openBrowserFallback(appCtx, "server-error-" + response.code());
                    return;
                }

                ResponseBody body = response.body();
                if (body == null) {
                    isDownloading.set(false);
                    notifyDownloadFailed("محتوای دانلود خالی است");
                    openBrowserFallback(appCtx, "empty-body");
                    return;
                }

                // This is -1 when the server sends no length. notifyProgress() then reports 0
                // percent throughout.
                long contentLength = body.contentLength();
                totalBytes.set(contentLength);

                InputStream inputStream = null;
                FileOutputStream outputStream = null;

                try {
                    inputStream = body.byteStream();
                    outputStream = new FileOutputStream(file);

                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    long totalRead = 0;
                    // Starting at 0 guarantees the first chunk is reported. After that, progress
                    // is posted at most about every 100 ms, so the last bytes may only be
                    // signalled by the completion callback.
                    long lastUpdateTime = 0;

                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        // Checked after each read, so cancellation stops within one 8 KB chunk.
                        // The partial file is removed; the finally block still closes the streams.
                        if (isCancelled.get()) {
                            deleteFile(file);
                            return;
                        }

                        // Pausing holds the chunk just read, unwritten, and polls every 100 ms.
                        // Data stays in the socket until resume() or cancel() clears isPaused.
                        // cancel() also sets isCancelled, which ends this wait.
                        while (isPaused.get() && !isCancelled.get()) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                // The interrupt flag is restored and the wait is abandoned, so the
                                // chunk is written and reading continues.
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }

                        outputStream.write(buffer, 0, bytesRead);
                        totalRead += bytesRead;
                        downloadedBytes.set(totalRead);

                        long currentTime = System.currentTimeMillis();
                        if (currentTime - lastUpdateTime > 100) {
                            notifyProgress(totalRead, contentLength);
                            lastUpdateTime = currentTime;
                        }
                    }

                    outputStream.flush();
                    // The flag is cleared before completion is posted, so a start() issued from
                    // onDownloadCompleted is not refused.
                    isDownloading.set(false);

                    String filePath = file.getAbsolutePath();
                    Log.d(TAG, "Download completed: " + filePath);
                    notifyDownloadCompleted(filePath);

                    // The install is posted to the main thread because it may show a toast and
                    // starts an activity.
                    if (autoInstallAfterDownload) {
                        mainHandler.post(() -> installApk(appCtx, file));
                    }

                } catch (IOException e) {
                    // A cancelled call aborts the stream; cancel() has already notified the listener
                    if (isCancelled.get() || call.isCanceled()) {
                        // If cancel() was followed by a new start() with the same file name, this
                        // stale callback must not delete the file the new download is writing.
                        if (call == currentCall) {
                            deleteFile(file);
                        }
                        return;
                    }
                    isDownloading.set(false);
                    Log.e(TAG, "Error writing file", e);
                    notifyDownloadFailed("خطا در ذخیره فایل: " + e.getMessage());
                    deleteFile(file);
                    openBrowserFallback(appCtx, "write-error");
                } finally {
                    closeQuietly(inputStream);
                    closeQuietly(outputStream);
                    if (body != null) {
                        body.close();
                    }
                }
            }
        });
    }

    /**
     * Does nothing when idle. isCancelled is set before the call is cancelled so that the
     * callbacks see it and skip their own failure handling. The cancelled event is posted here
     * exactly once, and the partial file is deleted by the streaming loop or its catch block.
     */
    public static void cancel() {
        if (!isDownloading.get()) return;

        isCancelled.set(true);
        isPaused.set(false);

        if (currentCall != null && !currentCall.isCanceled()) {
            currentCall.cancel();
        }

        isDownloading.set(false);
        notifyDownloadCancelled();
    }

    /**
     * The listener is told only on the transition into the paused state; repeated calls post
     * nothing.
     */
    public static void pause() {
        if (isDownloading.get() && !isPaused.get()) {
            isPaused.set(true);
            final DownloadProgressListener listener = progressListener;
            if (listener != null) {
                mainHandler.post(() -> listener.onDownloadPaused());
            }
        }
    }

    /**
     * No listener event is posted here. The streaming loop notices the cleared flag within its 100
     * ms poll.
     */
    public static void resume() {
        if (isDownloading.get() && isPaused.get()) {
            isPaused.set(false);
        }
    }

    public static boolean isDownloading() {
        return isDownloading.get();
    }

    public static boolean isPaused() {
        return isPaused.get();
    }

    private static void installApk(Context ctx, File file) {
        if (!file.exists()) {
            Toast.makeText(ctx, "فایل APK یافت نشد", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Uri fileUri = FileProvider.getUriForFile(ctx,
                    ctx.getPackageName() + ".fileprovider", file);

            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.setDataAndType(fileUri, "application/vnd.android.package-archive");

            ctx.startActivity(installIntent);

        } catch (Exception e) {
            Log.e(TAG, "Error installing APK", e);
            Toast.makeText(ctx, "خطا در نصب: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * May run on an OkHttp worker thread. startActivity works from there with
     * FLAG_ACTIVITY_NEW_TASK, but the toast is posted to the main thread.
     */
    private static void openBrowserFallback(Context ctx, String reason) {
        if (suppressFallback) {
            Log.d(TAG, "Fallback suppressed: " + reason);
            return;
        }

        Log.d(TAG, "Opening browser fallback: " + reason);

        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(FALLBACK_URL));
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No browser found", e);
            mainHandler.post(() -> Toast.makeText(ctx, "مرورگری یافت نشد", Toast.LENGTH_SHORT).show());
        }
    }

    private static String fileNameFromUrl(String url) {
        if (url == null || url.isEmpty()) {
            return "update-mentor.apk";
        }

        try {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();

            if (path != null && !path.isEmpty()) {
                int lastSlash = path.lastIndexOf('/');
                if (lastSlash >= 0 && lastSlash < path.length() - 1) {
                    String fileName = path.substring(lastSlash + 1);
                    if (fileName.endsWith(".apk")) {
                        return fileName;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing filename from URL", e);
        }

        return "update-mentor.apk";
    }

    /**
     * apply() writes asynchronously, so this never blocks the caller. Failures are only logged.
     */
    private static void saveLastApkName(Context ctx, String name) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            prefs.edit().putString(KEY_LAST_APK_NAME, name).apply();
        } catch (Exception e) {
            Log.e(TAG, "Error saving APK name", e);
        }
    }

    /**
     * Missing files and failed deletes are logged rather than thrown, so the callers' cleanup
     * paths always continue.
     */
    private static void deleteFile(File file) {
        if (file == null || !file.exists()) return;

        try {
            boolean deleted = file.delete();
            if (deleted) {
                Log.d(TAG, "File deleted: " + file.getAbsolutePath());
            } else {
                Log.w(TAG, "Failed to delete file: " + file.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error deleting file", e);
        }
    }

    private static void notifyProgress(long current, long total) {
        final DownloadProgressListener listener = progressListener;
        if (listener != null) {
            // For example, 4,096 of 8,192 bytes gives (4096*100)/8192 = 50. When the total is zero
            // or -1 (unknown), the percentage is 0 to avoid dividing by zero.
            int percentage = total > 0 ? (int) ((current * 100) / total) : 0;
            mainHandler.post(() -> listener.onDownloadProgress(current, total, percentage));
        }
    }

    private static void notifyDownloadCompleted(String filePath) {
        final DownloadProgressListener listener = progressListener;
        if (listener != null) {
            mainHandler.post(() -> listener.onDownloadCompleted(filePath));
        }
    }

    private static void notifyDownloadFailed(String error) {
        final DownloadProgressListener listener = progressListener;
        if (listener != null) {
            mainHandler.post(() -> listener.onDownloadFailed(error));
        }
    }

    private static void notifyDownloadCancelled() {
        final DownloadProgressListener listener = progressListener;
        if (listener != null) {
            mainHandler.post(() -> listener.onDownloadCancelled());
        }
    }

    /**
     * Close failures are logged and swallowed so that closing one stream in the finally block
     * cannot skip closing the others.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing stream", e);
            }
        }
    }

    /**
     * Stops any running download, shuts down the executor and drops the listener and context
     * references. A later start() recreates the executor, but the listener must be set again.
     */
    public static void cleanup() {
        cancel();
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
        progressListener = null;
        lastCtxRef.clear();
    }
}
