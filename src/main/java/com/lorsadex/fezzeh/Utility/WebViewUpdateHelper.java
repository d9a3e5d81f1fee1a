/*
 * Checks whether the device's WebView implementation is older than a required Chrome major
 * version, and if so blocks the caller with a non-cancelable dialog whose button opens a store
 * page for the provider package. guardOrProceed is the entry point: it reads the provider's
 * PackageInfo, derives a major version from versionName or from a temporary WebView's user agent,
 * then either shows the dialog or runs the given callback. openProviderOnStore tries the Play
 * Store app, then the web store link, then the system app-details screen.
 */
package com.lorsadex.fezzeh.Utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.webkit.WebViewCompat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebViewUpdateHelper {

    private static final String PKG_CHROME = "com.android.chrome";
    private static final String PKG_ANDROID_SYSTEM_WEBVIEW = "com.google.android.webview";
    /**
     * Only versions strictly below this count as outdated; an unknown version (-1) never does.
     */
    private static final int MIN_CHROME_MAJOR = 125;

    private WebViewUpdateHelper() {}

    public enum ProviderType { CHROME, ANDROID_SYSTEM_WEBVIEW, UNKNOWN }

    @Nullable
    public static PackageInfo getCurrentWebViewPackageInfo(Activity activity) {
        // Any Throwable becomes null, which getProviderType and getWebViewMajor treat as an
        // unknown provider.
        try {
            return WebViewCompat.getCurrentWebViewPackage(activity);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Exact package names are matched before prefixes, so a name such as "com.chrome.beta" falls
     * to the prefix test and yields ANDROID_SYSTEM_WEBVIEW rather than CHROME; null input or a
     * null name gives UNKNOWN.
     */
    public static ProviderType getProviderType(@Nullable PackageInfo webViewPkg) {
        if (webViewPkg == null || webViewPkg.packageName == null) return ProviderType.UNKNOWN;
        final String pkg = webViewPkg.packageName;
        if (PKG_CHROME.equals(pkg)) return ProviderType.CHROME;
        if (PKG_ANDROID_SYSTEM_WEBVIEW.equals(pkg) || "com.android.webview".equals(pkg)) {
            return ProviderType.ANDROID_SYSTEM_WEBVIEW;
        }
        if (pkg.startsWith("com.chrome.") || pkg.startsWith(PKG_ANDROID_SYSTEM_WEBVIEW)) {
            return ProviderType.ANDROID_SYSTEM_WEBVIEW;
        }
        return ProviderType.UNKNOWN;
    }

    /**
     * Takes the text before the first dot of versionName, e.g. "12.3" gives 12; if that is missing
     * or not numeric, it reads the digits after "Chrome/" in a throwaway WebView's user agent, and
     * returns -1 when both fail.
     */
    public static int getWebViewMajor(Activity activity, @Nullable PackageInfo webViewPkg) {
        if (webViewPkg != null && webViewPkg.versionName != null) {
            String v = webViewPkg.versionName;
            int dot = v.indexOf('.');
            // Only a dot past index 0 trims; with no dot the whole string is parsed, and a leading
            // dot leaves text that fails parsing and falls through to the user agent.
            if (dot > 0) v = v.substring(0, dot);
            try { return Integer.parseInt(v); } catch (NumberFormatException ignored) {}
        }
        WebView tmp = null;
        try {
            // Creating a WebView here makes this path costly and ties it to the UI thread; finally
            // destroys it even when the pattern does not match.
            tmp = new WebView(activity);
            String ua = tmp.getSettings().getUserAgentString();
            Matcher m = Pattern.compile("Chrome/(\\d+)\\.").matcher(ua);
            if (m.find()) return Integer.parseInt(m.group(1));
        } catch (Throwable ignored) {
        } finally {
            if (tmp != null) {
                try { tmp.destroy(); } catch (Throwable ignored) {}
            }
        }
        return -1;
    }

    public static boolean isWebViewOutdated(Activity activity) {
        PackageInfo pkg = getCurrentWebViewPackageInfo(activity);
        int major = getWebViewMajor(activity, pkg);
        // major > 0 screens out the -1 unknown result, so an undetectable version passes; e.g. 124
        // is outdated and 125 is not.
        return major > 0 && major < MIN_CHROME_MAJOR;
    }

    public static void showUpdateDialog(Activity activity) {
        final PackageInfo pkg = getCurrentWebViewPackageInfo(activity);
        final ProviderType provider = getProviderType(pkg);
        final int major = getWebViewMajor(activity, pkg);

        // UNKNOWN falls back to a generic label, used in both the title and the message.
        final String providerName =
                provider == ProviderType.CHROME ? "Google Chrome" :
                        provider == ProviderType.ANDROID_SYSTEM_WEBVIEW ? "Android System WebView" :
                                "وب‌ویو";

        // Play Store presence here changes only the message text; openProviderOnStore checks again
        // before choosing an intent.
        boolean hasVending = false;
        try {
            activity.getPackageManager().getPackageInfo(VENDING_ANDROID, 0);
            hasVending = true;
        } catch (Exception ignored) { }

        // When major is not positive the version line is empty, leaving a blank line in the
        // message.
        String message = "برای استفاده از بخش «سایت‌ها»، لازم است " + providerName
                + " روی گوشی شما بروز باشد.\n"
                + (major > 0 ? ("نسخهٔ فعلی: " + major + "  —  حداقل نسخهٔ مورد نیاز: " + MIN_CHROME_MAJOR)
                : "") + "\n\n"
                + (hasVending
                ? "برای بروزرسانی به Google Play هدایت خواهید شد."
                : "⚠️ دستگاه شما Google Play ندارد. لطفاً از طریق مرورگر به Play Store یا روش‌های دیگر بروزرسانی کنید.");

        // With setCancelable(false) and a single button, back and outside taps do nothing, so the
        // dialog closes only through the update button.
        new AlertDialog.Builder(activity)
                .setTitle("نیاز به بروزرسانی " + providerName)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("بروزرسانی", (d, w) -> openProviderOnStore(activity, provider, pkg))
                .show();
    }

    private static final String VENDING_ANDROID = "com.android.vending";
    private static boolean isInstalled(Activity activity, String pkg) {
        try { activity.getPackageManager().getPackageInfo(pkg, 0); return true; }
        catch (Exception e) { return false; }
    }

    public static void openProviderOnStore(Activity activity, ProviderType provider, @Nullable PackageInfo pkg) {
        // Prefers the provider's real package; without one, CHROME maps to Chrome's package and
        // any other type to the system WebView package.
        final String targetPkg = (pkg != null && pkg.packageName != null)
                ? pkg.packageName
                : (provider == ProviderType.CHROME ? PKG_CHROME : PKG_ANDROID_SYSTEM_WEBVIEW);

        // اگر Play Store نصب است، همان را مستقیم باز کن (Google Play = VENDING_ANDROID)
        if (isInstalled(activity, VENDING_ANDROID)) {
            try {
                // setPackage limits the market intent to the Play Store app; if it cannot handle
                // it, the web link below is tried.
                Intent mkt = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + targetPkg));
                mkt.setPackage(VENDING_ANDROID);
                activity.startActivity(mkt);
                return;
            } catch (ActivityNotFoundException ignored) { /* مستقیم باز نشد → برو سراغ وب */ }
        }

        // اگر Play نداریم/باز نشد → لینک وب
        try {
            // No package is set, so any installed app that handles https links may open it.
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + targetPkg));
            activity.startActivity(web);
            return;
        } catch (ActivityNotFoundException ignored) { /* فال‌بک آخر */ }

        // صفحهٔ جزئیات اپ
        try {
            // Final fallback; every Throwable is swallowed, so if nothing opens the method simply
            // returns.
            Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            details.setData(Uri.fromParts("package", targetPkg, null));
            activity.startActivity(details);
        } catch (Throwable ignored) { /* اگر باز نشد، کاری نمی‌کنیم */ }
    }
    /**
     * اگر قدیمی بود دیالوگ نشان بده و جلو نرو؛
     * در غیر این صورت runnable را اجرا کن.
     */
    public static boolean guardOrProceed(Activity activity, @Nullable Runnable onOk) {
        // Each call repeats the full version check, which may build a WebView; the result is true
        // whenever the check passes, even if onOk is null.
        if (isWebViewOutdated(activity)) {
            showUpdateDialog(activity);
            return false;
        } else {
            if (onOk != null) onOk.run();
            return true;
        }
    }
}
