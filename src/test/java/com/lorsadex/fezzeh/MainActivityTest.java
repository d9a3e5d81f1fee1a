/*
 * Runs the main screen's jobs and reads their effects: dialog texts, WebView urls, toasts, started
 * intents, notifications, download requests and the records the stub server keeps. Setup builds a
 * fresh MainActivity and waits until AppAuthSession has finished any clearing. Teardown destroys
 * the activity unless the test already did, then waits again, so a session ending in one test
 * cannot overlap the next. Tests log in either through AppTestSupport or through the login page's
 * bridge. The helpers tapHome, tapAndWait, text and eluUrl shorten lookups, and pinTehranTime,
 * which MainRulesTest also uses, sets the app's server clock.
 */
package com.lorsadex.fezzeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import com.lorsadex.fezzeh.Utility.AppAuthSession;
import com.lorsadex.fezzeh.Utility.BlobSaver;
import com.lorsadex.fezzeh.Utility.JsBridgeEhrazLogin;
import com.lorsadex.fezzeh.Utility.RefreshBridge;
import com.lorsadex.fezzeh.Utility.TehranTime;
import com.lorsadex.fezzeh.signaling.OnlineUsersClient;
import com.microsoft.signalr.HubConnectionState;

import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of the main screen, run against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so teardown and the session-ending tests can run the lifecycle through to destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Creating MainActivity can start clearing a session left by an earlier run, so tests wait
        // for that to finish before they log in.
        AppTestSupport.await(() -> !AppAuthSession.isClearing(), 10000);
    }

    @After
    public void end() {
        // Tests that end the session destroy the activity themselves; this check keeps teardown
        // from driving the same controller a second time.
        if (!activity.isDestroyed()) {
            activity.finish();
            controller.pause().stop().destroy();
        }
        // The session ends asynchronously after destroy; waiting here keeps its clearing out of
        // the next test's setup.
        AppTestSupport.await(() -> !AppAuthSession.isClearing(), 10000);
    }

    @Test
    public void loginOnTheLoginPageStoresTokenAndStartsTheHubs() {
        activity.findViewById(R.id.sites).performClick();
        WebView talabe = activity.findViewById(R.id.web_view_talabe);
        // Opening the sites tab loads the login page into the talabe web view.
        assertEquals("https://auth.example/login", shadowOf(talabe).getLastLoadedUrl());
        JsBridgeEhrazLogin bridge = (JsBridgeEhrazLogin) shadowOf(talabe).getJavascriptInterface("JsBridgeEhrazLogin");
        // The login bridge is attached only to the talabe page, not to the elu web view.
        assertNull(shadowOf((WebView) activity.findViewById(R.id.web_view_elu)).getJavascriptInterface("JsBridgeEhrazLogin"));

        // Calls the bridge as the page's script would; the hubs then connect in the background.
        bridge.onLoginButtonClicked("student1", "pass1", "40001");
        // getOnline stays null until the login creates the client, so null is checked before
        // state; both the online users hub and the answering hub must reach CONNECTED within 20
        // seconds.
        AppTestSupport.await(() -> MainActivity.getOnline() != null
                && MainActivity.getOnline().state() == HubConnectionState.CONNECTED
                && MainActivity.getAnsweringHub().state() == HubConnectionState.CONNECTED, 20000);
        // An empty string from the default means no token was stored.
        assertFalse(activity.getSharedPreferences("tokenPreference", Context.MODE_PRIVATE)
                .getString("token", "").isEmpty());
    }

    @Test
    public void examZoneButtonsOpenTheTargetOnlyInsideTheirWindows() {
        AppTestSupport.login(activity, "student1", "pass1", "40001");
        // For student1 the written window is open now, so the dialog has the start title and OK
        // loads the target into the elu page.
        AlertDialog written = tapHome(R.id.btn_exam_zone_katbi);
        assertEquals("شروع انتخاب حوزه امتحان کتبی", text(written, R.id.dialogTitle));
        written.findViewById(R.id.btn_ok).performClick();
        assertEquals("https://lms.example/examzone/written", eluUrl());
        // Its main window has passed; its extension is open.
        assertEquals("شروع انتخاب حوزه امتحان شفاهی", text(tapHome(R.id.btn_exam_zone_shafahi), R.id.dialogTitle));

        // Logging in again switches accounts without a new activity; for student2 the written
        // window leads to the status title instead.
        AppTestSupport.login(activity, "student2", "pass2", "40002");
        AlertDialog early = tapHome(R.id.btn_exam_zone_katbi);
        assertEquals("وضعیت انتخاب حوزه امتحان کتبی", text(early, R.id.dialogTitle));
        early.findViewById(R.id.btn_ok).performClick();
        assertEquals("https://lms.example/examzone/written", eluUrl());
        // A closed window shows the server's own message text as it is.
        assertEquals("Oral exam zone selection is closed (stub).",
                text(tapHome(R.id.btn_exam_zone_shafahi), R.id.dialogMessage));
    }

    @Test
    public void courseButtonsOpenTheTargetOnlyInsideTheirWindows() {
        AppTestSupport.login(activity, "student1", "pass1", "40001");
        AlertDialog registration = tapHome(R.id.btn_course_registration);
        assertEquals("شروع انتخاب واحد", text(registration, R.id.dialogTitle));
        registration.findViewById(R.id.btn_ok).performClick();
        assertEquals("https://lms.example/course/registration", eluUrl());
        assertEquals("شروع حذف و اضافه", text(tapHome(R.id.btn_course_add_drop), R.id.dialogTitle));

        AppTestSupport.login(activity, "student2", "pass2", "40002");
        AlertDialog late = tapHome(R.id.btn_course_registration);
        assertEquals("وضعیت انتخاب واحد", text(late, R.id.dialogTitle));
        // For student2 both the registration window and its extension have passed.
        assertTrue(text(late, R.id.dialogMessage).contains("تمدید هم تمام شده است."));
        assertEquals("Course add/drop is not active (stub).", text(tapHome(R.id.btn_course_add_drop), R.id.dialogMessage));
    }

    @Test
    public void liveQAButtonOpensTheClassOnlyWhenOpen() {
        // The Live Q&A check reads this pinned time; Wednesday 10:30 falls inside its hours.
        pinTehranTime(activity, "2025-06-04T10:30:00"); // a Wednesday
        AppTestSupport.login(activity, "student1", "pass1", "40001");
        activity.findViewById(R.id.btnLiveQA).performClick();
        // The class url is loaded only after an asynchronous check, hence the wait.
        AppTestSupport.await(() -> "https://adobe-one.example/liveqa".equals(eluUrl()), 10000);

        AppTestSupport.login(activity, "student2", "pass2", "40002"); // closed today
        // For student2 the server reports the class as closed today, and its reason fills the
        // dialog.
        assertEquals("Live Q&A is closed today (stub).", text(tapHome(R.id.btnLiveQA), R.id.dialogMessage));
    }

    @Test
    public void answeringRowsOpenTheirScreensAfterTheLogin() {
        // Before any login the row must not open anything: a toast asks for a login first and no
        // activity is started.
        activity.findViewById(R.id.home).performClick();
        activity.findViewById(R.id.btn_user_questions).performClick();
        assertEquals("ابتدا از بخش «سایت‌ها» وارد حساب خود شوید.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        AppTestSupport.login(activity, "student1", "pass1", "40001");
        activity.findViewById(R.id.btn_user_questions).performClick();
        // getNextStartedActivity removes the intent it returns, so the next assertion sees only
        // the second row's intent.
        assertEquals(AnsweringUserQuestionsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_online_answering).performClick();
        assertEquals(AnsweringActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scrollingAnEluPageHidesAndShowsTheAppBars() {
        activity.findViewById(R.id.sites).performClick();
        WebView elu = activity.findViewById(R.id.web_view_elu);
        View bars = activity.findViewById(R.id.appbar_sites);
        // Dragging up from y 500 to 400 hides the app bars; dragging back down shows them.
        drag(elu, 500, 400);
        assertEquals(View.GONE, bars.getVisibility());
        drag(elu, 400, 500);
        assertEquals(View.VISIBLE, bars.getVisibility());

        // After another url is loaded, the same upward drag leaves the bars visible.
        elu.loadUrl("https://app.example/other");
        drag(elu, 500, 400);
        assertEquals(View.VISIBLE, bars.getVisibility());
    }

    /**
     * Sends a down, a move and an up at x 10 straight to onTouchEvent, 50 and 60 ms after the
     * down, and recycles each event after use.
     */
    private static void drag(View view, int fromY, int toY) {
        long now = SystemClock.uptimeMillis();
        for (MotionEvent event : new MotionEvent[]{MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, fromY, 0),
                MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, toY, 0),
                MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 10, toY, 0)}) {
            view.onTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void accountShowsTheUpdateSplashFoundAndItsRowStartsTheDownload() {
        // Splash runs the version check; MyApp.isUpdate turns true once the server reports a
        // version newer than the installed 2.7.
        Robolectric.buildActivity(Splash.class).setup();
        AppTestSupport.await(MyApp::isUpdate, 30000);
        activity.findViewById(R.id.account).performClick();
        // A null dialog makes text read from the activity's own views.
        assertEquals("نسخه برنامه: 2.7", text(null, R.id.show_version));
        assertEquals("نسخه 2.8 منتشر شده است؛ برای به‌روزرسانی بزنید.", text(null, R.id.result_version));
        assertEquals("تاریخ انتشار: 1404/03/11", text(null, R.id.date_version));

        // The download is asserted with permission to install packages granted.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        AlertDialog update = tapAndWait(R.id.setting_version);
        update.findViewById(R.id.btn_ok).performClick();
        org.robolectric.shadows.ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        // Exactly one DownloadManager request must exist, and it must point at the 2.8 apk.
        assertEquals(1, downloads.getRequestCount());
        assertEquals("https://updates.example/app/Fezzeh-2.8.apk", shadowOf(downloads.getRequest(0)).getUri().toString());
    }

    @Test
    public void aPageFileSavedOnAnOlderAndroidOpensFromItsNotification() throws Exception {
        BlobSaver saver = (BlobSaver) shadowOf((WebView) activity.findViewById(R.id.web_view_elu))
                .getJavascriptInterface("BlobSaver");
        // As on a device, the public Downloads folder lies in the external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // SDK_INT is saved here and restored in finally, so the faked release does not reach later
        // tests even if saveFile throws.
        int sdk = Build.VERSION.SDK_INT;
        // Pretends to run on Android 9, so saveFile takes its path for older releases.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            // The page hands the file over as Base64 with a mime type and a name, as a page's
            // script would.
            saver.saveFile(Base64.encodeToString("grades".getBytes(), Base64.DEFAULT), "text/plain", "grades.txt");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("✅ دانلود با موفقیت انجام شد", ShadowToast.getTextOfLatestToast());
        // The first posted notification is the one for the saved file.
        Notification done = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        Uri file = shadowOf(done.contentIntent).getSavedIntent().getData();
        // A file:// link in a pending intent throws on Android 7 and later.
        assertEquals("content", file.getScheme());
        // Reading through the content resolver shows that the uri resolves to the bytes that were
        // written.
        try (InputStream in = activity.getContentResolver().openInputStream(file)) {
            assertEquals("grades", new String(in.readAllBytes()));
        }
    }

    @Test
    public void contactUsSendsTheMessage() throws Exception {
        // student3's user id, 1003, must appear in the stored record.
        AppTestSupport.login(activity, "student3", "pass3", "40003");
        shadowOf(activity).clickMenuItem(R.id.contact_us);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.btn_contact_us).performClick();
        // Sending with an empty field sets an error on the input layout and leaves the dialog
        // open.
        assertNotNull(((com.google.android.material.textfield.TextInputLayout) dialog.findViewById(R.id.text_ques)).getError());

        ((TextView) dialog.findViewById(R.id.text_contact_us)).setText("پیام آزمون تماس با ما");
        dialog.findViewById(R.id.btn_contact_us).performClick();
        // The dialog closes only after the message is sent.
        AppTestSupport.await(() -> !dialog.isShowing(), 15000);
        // stubRecords("contactus") gives the lines the stub logged for that endpoint; one of them
        // must hold both the text and the user id.
        assertTrue(AppTestSupport.stubRecords("contactus").stream()
                .anyMatch(line -> line.contains("پیام آزمون تماس با ما") && line.contains("\"userId\":1003")));
    }

    @Test
    public void refreshReloadsTheShownSiteUnlessItsPageHasAnOverlayOpen() {
        activity.findViewById(R.id.sites).performClick();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Tab index 2 shows the kosar web view, which refresh must act on.
        tabs.selectTab(tabs.getTabAt(2));
        WebView kosar = activity.findViewById(R.id.web_view_kosar);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals(1, shadowOf(kosar).getReloadInvocations());

        ((RefreshBridge) shadowOf(kosar).getJavascriptInterface("RefreshBridge")).setOverlayOpen("1");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals(1, shadowOf(kosar).getReloadInvocations());
    }

    @Test
    public void leavingTheAppEndsTheSession() {
        AppTestSupport.login(activity, "student1", "pass1", "40001");
        AppTestSupport.await(() -> MainActivity.getOnline() != null
                && MainActivity.getOnline().state() == HubConnectionState.CONNECTED, 20000);
        // Kept so the old client can be checked after the session ends, because the static getter
        // returns null by then.
        OnlineUsersClient hub = MainActivity.getOnline();
        activity.findViewById(R.id.sites).performClick();

        // Destroying MainActivity ends the session: the static hubs are cleared, the old hub
        // disconnects, the elu page is blanked, the token is emptied and needsCleanup reports
        // nothing left.
        activity.finish();
        controller.pause().stop().destroy();
        AppTestSupport.await(() -> !AppAuthSession.isClearing(), 10000);
        assertNull(MainActivity.getOnline());
        assertNull(MainActivity.getAnsweringHub());
        AppTestSupport.await(() -> hub.state() == HubConnectionState.DISCONNECTED, 10000);
        assertEquals("about:blank", shadowOf((WebView) activity.findViewById(R.id.web_view_elu)).getLastLoadedUrl());
        assertEquals("", tokens(activity).getString("token", ""));
        assertFalse(AppAuthSession.needsCleanup(activity));
    }

    @Test
    public void aFreshStartEndsTheSessionTheLastRunLeft() {
        // Ends the first activity's session, then plants a token as if an earlier run had stopped
        // without clearing it.
        activity.finish();
        controller.pause().stop().destroy();
        AppTestSupport.await(() -> !AppAuthSession.isClearing(), 10000);
        tokens(activity).edit().putString("token", "left-over").commit();
        // A new MainActivity must find that token on start and clear it.
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.await(() -> !AppAuthSession.isClearing(), 10000);
        assertEquals("", tokens(activity).getString("token", ""));
        assertNull(MainActivity.getOnline());
        // Destroyed by hand because teardown only handles the first controller.
        next.get().finish();
        next.pause().stop().destroy();
    }

    /**
     * Switches to the home tab first so the button is on screen.
     */
    private AlertDialog tapHome(int button) {
        activity.findViewById(R.id.home).performClick();
        return tapAndWait(button);
    }

    /**
     * Remembers the latest dialog before the tap and polls until a different one appears, because
     * some dialogs follow a server reply; returns that new dialog.
     */
    private AlertDialog tapAndWait(int view) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(view).performClick();
        AppTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * A null dialog reads the view from the activity instead.
     */
    private String text(AlertDialog dialog, int id) {
        return ((TextView) (dialog == null ? activity.findViewById(id) : dialog.findViewById(id))).getText().toString();
    }

    private String eluUrl() {
        return shadowOf((WebView) activity.findViewById(R.id.web_view_elu)).getLastLoadedUrl();
    }

    private static SharedPreferences tokens(Context context) {
        return context.getSharedPreferences("tokenPreference", Context.MODE_PRIVATE);
    }

    /** Sets the app's server clock (after MyApp's own sync has landed) to a Tehran time. */
    static void pinTehranTime(Context context, String tehranLocal) {
        // Waits for MyApp's sync to write first, then stores the parsed UTC millis together with
        // the current elapsedRealtime as the sync point.
        SharedPreferences sync = context.getSharedPreferences("time_sync", Context.MODE_PRIVATE);
        AppTestSupport.await(() -> sync.contains("serverUtcMillis"), 10000);
        sync.edit().putLong("serverUtcMillis", TehranTime.parseToUtc(tehranLocal))
                .putLong("elapsedAtSync", SystemClock.elapsedRealtime()).commit();
    }
}
