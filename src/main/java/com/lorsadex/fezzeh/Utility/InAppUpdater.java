/*
 * Downloads an update APK with the system DownloadManager, then opens the platform installer on
 * it. On failure it opens a fixed web page in the browser and closes the app's activities. start
 * checks the URL and the install-source permission, enqueues the download and, unless auto-install
 * is off, registers a one-shot completion receiver that calls installDownloadedApk.
 * installDownloadedApk tries the DownloadManager URI first, then a FileProvider URI built from
 * lastApkFileName. All state is static, so only one download is tracked at a time, and the latest
 * start call overwrites the earlier one.
 */
package com.lorsadex.fezzeh.Utility;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

public final class InAppUpdater {

    private static final String TAG = "bales";
    /**
     * Stays -1 until an enqueue succeeds. The receiver compares each completion broadcast against
     * it, so only the download queued by the latest start call triggers an install.
     */
    private static long currentDownloadId = -1;
    /**
     * When false, start still enqueues but registers no receiver, and the caller must pass the
     * returned ID to install itself. It is read only inside start, so changing it affects later
     * calls only.
     */
    private static volatile boolean autoInstallViaReceiver = true;

    // === کنترل فالبک + نگه‌داشتن نام فایل ===
    private static final String PREFS = "inapp_updater_mentor";
    private static final String KEY_LAST_APK_NAME = "last_apk_name";
    /**
     * One-shot flag that openBrowserFallback clears when it skips a fallback. start also resets
     * it, so it must be set after start to cover that download.
     */
    private static volatile boolean suppressFallback = false;
    /**
     * Must equal the destination name given to DownloadManager, because
     * fallbackInstallFromFileProvider rebuilds the file path from it.
     */
    private static String lastApkFileName = "update-mentor.apk"; // آخرین نام فایل دانلود
    /**
     * Held weakly so the static field does not keep an Activity alive. It is read only to decide
     * whether finishAffinity can run.
     */
    private static WeakReference<Context> lastCtxRef = new WeakReference<>(null);



    private static final String FALLBACK_URL = "https://updates.example/app";
    /**
     * Shared across calls and set back to null by cleanupReceiver, so a later start builds a fresh
     * one.
     */
    private static BroadcastReceiver downloadDoneReceiver;

    public static void setSuppressFallback(boolean suppress) {
        suppressFallback = suppress;
    }
    private InAppUpdater() {}

    /** شروع دانلود. نصب بعد از گرفتن نتیجه دانلود انجام می‌شود. */
    public static long start(@NonNull Context context, @Nullable String apkUrl) {
        // ریست فلگ اگر قبلاً مونده بود
        suppressFallback = false;
        // ذخیره‌ی کانتکست برای fallback قطعی
        lastCtxRef = new WeakReference<>(context);

        // اول نام فایل را استخراج و ذخیره کن (قبل از هر return زودهنگام)
        lastApkFileName = fileNameFromUrl(apkUrl);
        // Runs before the empty-URL check, so even a rejected call stores the default name.
        saveLastApkName(context, lastApkFileName);
        Log.i(TAG, "f:"+lastApkFileName);

        // Every failure path returns 0, while a successful enqueue returns the DownloadManager ID.
        if (apkUrl == null || apkUrl.trim().isEmpty()) {
            Toast.makeText(context, "آدرس فایل بروزرسانی نامعتبر است", Toast.LENGTH_SHORT).show();
            openBrowserFallback(context, "empty-url");
            return 0;
        }

        // Android 8.0+ → بررسی مجوز نصب از منابع ناشناخته
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageManager pm = context.getPackageManager();
            // Without this permission the installer intent would be refused. The user is sent to
            // the settings screen and nothing is enqueued, so start must be called again after
            // permission is granted.
            if (!pm.canRequestPackageInstalls()) {
                Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + context.getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                Toast.makeText(context, "لطفاً اجازه نصب از این منبع را فعال کنید", Toast.LENGTH_LONG).show();
                return 0;
            }
        }

        // The application context outlives the caller's Activity, so the download service and
        // receiver survive the Activity finishing.
        Context appCtx = context.getApplicationContext();
        DownloadManager dm = (DownloadManager) appCtx.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) {
            Toast.makeText(context, "دانلود در این دستگاه پشتیبانی نمی‌شود", Toast.LENGTH_LONG).show();
            openBrowserFallback(context, "dm-null");
            return 0;
        }

        try {
            Uri uri = Uri.parse(apkUrl);
            DownloadManager.Request req = new DownloadManager.Request(uri)
                    .setTitle("دانلود بروزرسانی")
                    .setDescription("در حال دانلود نسخه جدید برنامه…")
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(appCtx, Environment.DIRECTORY_DOWNLOADS, lastApkFileName);

            currentDownloadId = dm.enqueue(req);
        }
        catch (Throwable e) {
            Toast.makeText(context, "شروع دانلود ممکن نشد", Toast.LENGTH_LONG).show();
            openBrowserFallback(context, "enqueue-exception");
            return 0;
        }

        if (autoInstallViaReceiver) {
            // ثبت Receiver برای تکمیل دانلود
            if (downloadDoneReceiver == null) {
                downloadDoneReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context ctx, Intent intent) {
                        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                            long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                            // Completion broadcasts for any other download ID are ignored and
                            // leave the receiver registered.
                            if (completedId == currentDownloadId) {
                                DownloadManager.Query q = new DownloadManager.Query().setFilterById(completedId);
                                try (Cursor c = dm.query(q)) {
                                    if (c != null && c.moveToFirst()) {
                                        int statusIdx = c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                                        int reasonIdx = c.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON);
                                        int status = c.getInt(statusIdx);
                                        int reason = c.getInt(reasonIdx);
                                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                            installDownloadedApk(ctx, dm, completedId);
                                        } else {
                                            Toast.makeText(ctx, "دانلود ناموفق بود", Toast.LENGTH_LONG).show();
                                            // The DownloadManager reason code is appended to the
                                            // reason text, for example "status-failed-" followed
                                            // by the code.
                                            openBrowserFallback(ctx, "status-failed-" + reason);
                                        }
                                    } else {
                                        Toast.makeText(ctx, "دانلود نامعتبر است", Toast.LENGTH_LONG).show();
                                        openBrowserFallback(ctx, "dm-row-missing");
                                        cleanupReceiver(ctx);
                                    }
                                } catch (Throwable e) {
                                    Toast.makeText(ctx, "دانلود با خطا مواجه شد", Toast.LENGTH_LONG).show();
                                    openBrowserFallback(ctx, "query-exception");
                                } finally {
                                    // Runs after every matching completion, whatever its outcome,
                                    // so each registration handles exactly one download.
                                    cleanupReceiver(ctx);
                                }
                            }
                        }
                    }
                };
            }
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // Registered on the application context and marked not exported, so other apps cannot
            // deliver this intent to it.
            ContextCompat.registerReceiver(appCtx, downloadDoneReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            }


            Toast.makeText(context, "دانلود بروزرسانی شروع شد…", Toast.LENGTH_SHORT).show();
        return currentDownloadId;
    }

    /** فراخوانی دستی نصب از خارج از این کلاس */
    public static void install(@NonNull Context context, long downloadId) {
        // Manual entry point when auto-install is off. It takes any download ID, not only
        // currentDownloadId.
        DownloadManager dm = (DownloadManager) context.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) {
            Toast.makeText(context, "دانلود در این دستگاه پشتیبانی نمی‌شود", Toast.LENGTH_LONG).show();
            return;
        }
        installDownloadedApk(context, dm, downloadId);
    }

    private static void installDownloadedApk(@NonNull Context context, @NonNull DownloadManager dm, long downloadId) {
        try {
            // DownloadManager returns null here when the download is unknown or did not succeed.
            Uri apkUri = dm.getUriForDownloadedFile(downloadId); // می‌تواند null شود
            if (apkUri != null) {
                Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                install.setDataAndType(apkUri, "application/vnd.android.package-archive");
                // The read grant lets the installer open the content URI, since it does not own
                // the file.
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ContextCompat.startActivity(context, install, null);
                return;
            }
            // فولبک: اگر URI مستقیم گرفته نشد، با Provider خودمان لانچ کن
            if (!fallbackInstallFromFileProvider(context)) {
                Toast.makeText(context, "نصب درون‌برنامه‌ای ممکن نشد", Toast.LENGTH_LONG).show();
                openBrowserFallback(context, "apkUri-null");
            }
        } catch (ActivityNotFoundException e) {
            if (!fallbackInstallFromFileProvider(context)) {
                Toast.makeText(context, "نصب درون‌برنامه‌ای ممکن نشد", Toast.LENGTH_LONG).show();
                openBrowserFallback(context, "installer-not-found");
            }
        } catch (Throwable e) {
            Toast.makeText(context, "نصب با خطا مواجه شد", Toast.LENGTH_LONG).show();
            openBrowserFallback(context, "install-exception");
        }
    }

    private static boolean fallbackInstallFromFileProvider(@NonNull Context context) {
        try {
            File apkFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), lastApkFileName);
            if (!apkFile.exists()) return false;
            // The authority must match a FileProvider declared for this package. If it does not,
            // getUriForFile throws, which is caught and reported as false.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ContextCompat.startActivity(context, install, null);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
    // === fallback: هر خطایی اینجا ختم می‌شود به باز کردن URL در مرورگر و تعطیلی اپ
    private static void openBrowserFallback(@NonNull Context context, @Nullable String reason) {
        try {
            // Skips this one fallback and clears the flag, so the next failure falls back
            // normally.
            if (suppressFallback) { suppressFallback = false; return; }

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(FALLBACK_URL));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);

            // finishAffinity runs only when the context from start was an Activity. With an
            // application context the app stays open after the browser launches.
            Context act = lastCtxRef.get();
            if (act instanceof Activity) {
                ((Activity) act).finishAffinity(); // بستن همه‌ی Activityهای برنامه
            }
        } catch (Throwable ignored) {}
    }



    /**
     * Swallows the exception unregisterReceiver throws when the receiver is not currently
     * registered.
     */
    private static void cleanupReceiver(Context ctx) {
        try {
            if (downloadDoneReceiver != null) {
                ctx.unregisterReceiver(downloadDoneReceiver);
                downloadDoneReceiver = null;
            }
        } catch (Exception ignored) {}
    }

    // نام فایل مقصد از URL (پایدار و بدون کاراکترهای ممنوع)
    private static String fileNameFromUrl(@Nullable String url) {
        // The same default name is used for a null URL, a missing path segment and any parse
        // error.
        if (url == null || url.trim().isEmpty()) return "update-mentor.apk";
        try {
            Uri u = Uri.parse(url);
            String seg = u.getLastPathSegment();
            if (seg == null) seg = "update-mentor.apk";
            // جدا کردن query/fragment
            int q = seg.indexOf('?'); if (q >= 0) seg = seg.substring(0, q);
            int h = seg.indexOf('#'); if (h >= 0) seg = seg.substring(0, h);
            // قابل‌خواندن: URL-decoding
            seg = Uri.decode(seg);
            // حذف کاراکترهای نااستاندارد
            seg = seg.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
            // The check ignores case, so "APP.APK" keeps its extension.
            if (!seg.toLowerCase(Locale.ROOT).endsWith(".apk")) seg += ".apk";
            // سقف طول
            if (seg.length() > 64) seg = seg.substring(seg.length() - 64);
            return seg;
        } catch (Throwable ignored) {
            return "update-mentor.apk";
        }
    }

    private static void saveLastApkName(Context ctx, String name) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // apply writes asynchronously and does not report failure.
        sp.edit().putString(KEY_LAST_APK_NAME, name).apply();
    }
    /**
     * Affects only later start calls, since the flag is read when the receiver would be
     * registered.
     */
    public static void setAutoInstallViaReceiver(boolean v) {
        autoInstallViaReceiver = v;
    }
}
