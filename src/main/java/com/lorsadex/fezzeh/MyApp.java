/*
 * Application class that sets up process-wide services once at startup. It also holds static
 * values shared across screens, such as update details and a token check flag. onCreate records
 * the instance, initializes the realtime notice and installs the default font through ViewPump. It
 * then starts server time sync and ThreeTen. Finally it deletes any previously downloaded update
 * file still recorded in preferences.
 */
package com.lorsadex.fezzeh;

import android.app.Application;
import android.content.SharedPreferences;

import com.lorsadex.fezzeh.Utility.RealtimeConnectionNotice;
import com.lorsadex.fezzeh.Utility.ServerTimeSync;
import com.lorsadex.fezzeh.Utility.StorageCleaner;
import com.jakewharton.threetenabp.AndroidThreeTen;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

public class MyApp extends Application {
    private static MyApp mInstance;
    public static final String TAG = "MyApp";
    private static boolean isUpdate =false ;
    private static String latestVersion;
    private static  String appName  ;
    private static  String AppDescription ;
    private static  String AppUpdateDate  ;
    /**
     * Starts at -1 until setCheckGetToken stores another value. The getter returns this int
     * unchanged.
     */
    private static int CheckGetToken = -1;
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so getInstance returns this object to any code started by the calls
        // below.
        mInstance = this;

        // Initialize the realtime connection notice.
        RealtimeConnectionNotice.init(this);

        // This must be initialized before any activity inflates views, since MyActivity wraps
        // every context with ViewPump. The default font is fonts/iran.ttf, applied through the
        // fontPath attribute.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/iran.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        // Sync time with the server.
        ServerTimeSync.syncNow(this);
        AndroidThreeTen.init(this);
        // Clean up the last downloaded update file if it is still recorded
        SharedPreferences prefs = getSharedPreferences("inapp_updater_mentor", MODE_PRIVATE);
        // A stored name means an update file from an earlier run is still recorded.
        String lastApk = prefs.getString("last_apk_name", null);
        if (lastApk != null) {
            // The deletion runs off the main thread. The preference keys are removed only after
            // the delete call returns, so a crash midway keeps the name for the next start.
            new Thread(() -> {
                StorageCleaner.deleteAppSpecificDownloadByName(this, lastApk);
                prefs.edit()
                        .remove("last_apk_name")
                        .remove("last_dl_id")
                        .apply();
            }).start();
        }
    }


    public static synchronized MyApp getInstance() {
        return mInstance;
    }

    public static boolean isUpdate() {
        return isUpdate;
    }

    public static void setUpdate(boolean update) {
        isUpdate = update;
    }

    public static String getLatestVersion() {
        return latestVersion;
    }

    public static void setLatestVersion(String latestVersion) {
        MyApp.latestVersion = latestVersion;
    }

    public static String getAppName() {
        return appName;
    }

    public static void setAppName(String appName) {
        MyApp.appName = appName;
    }

    public static String getAppDescription() {
        return AppDescription;
    }

    public static void setAppDescription(String appDescription) {
        AppDescription = appDescription;
    }

    public static String getAppUpdateDate() {
        return AppUpdateDate;
    }

    public static void setAppUpdateDate(String appUpdateDate) {
        AppUpdateDate = appUpdateDate;
    }

    public static int isCheckGetToken() {
        return CheckGetToken;
    }

    public static void setCheckGetToken(int v) {
        CheckGetToken = v;
    }



}
