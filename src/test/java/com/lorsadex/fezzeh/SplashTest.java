/*
 * Runs Splash against the stub server and checks that the launcher opens it, that it shows a
 * quote, that it sends the version check with the device ids and version 2.7, and that it then
 * starts MainActivity. It also checks that quotes cycle without repeats and covers the three
 * version outcomes: newer, same and withdrawn. MyApp's static version fields are cleared before
 * each test so an earlier result cannot satisfy a wait. After each test, 2.8 is published again as
 * the latest version for later tests.
 */
package com.lorsadex.fezzeh;

import static com.lorsadex.fezzeh.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.widget.TextView;


import com.lorsadex.fezzeh.Utility.DeviceIds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Before
    public void forgetEarlierVersionCheck() {
        // MyApp keeps these fields across Splash runs in the process, so they are reset here.
        MyApp.setUpdate(false);
        MyApp.setLatestVersion(null);
        MyApp.setAppDescription(null);
    }

    @After
    public void restoreLatestVersion() throws Exception {
        // Puts back the latest version 2.8 that the update tests in MainActivityTest expect.
        publish("{\"version\":\"2.8\"}");
        MyApp.setUpdate(false);
    }

    @Test
    public void startShowsQuoteChecksVersionWithDeviceIdsAndOpensMain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher intent must resolve to Splash.
        assertEquals(Splash.class.getName(), launch.getComponent().getClassName());
        Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();

        assertFalse(((TextView) splash.findViewById(R.id.LogoSubtitle)).getText().toString().isEmpty());
        AtomicReference<Intent> next = new AtomicReference<>();
        // getNextStartedActivity removes the intent it returns, so the first non-null one is kept
        // in the reference; compareAndSet stores a poll only while the reference is still null.
        await(() -> next.get() != null || next.compareAndSet(null, shadowOf(splash).getNextStartedActivity()) && next.get() != null, 30000);
        assertEquals(MainActivity.class.getName(), next.get().getComponent().getClassName());
        // Picks the checkversion record carrying this install id; if none exists, the empty string
        // fails the checks below.
        String sent = AppTestSupport.stubRecords("checkversion").stream()
                .filter(l -> l.contains(DeviceIds.getInstallId(splash))).findFirst().orElse("");
        assertTrue(sent.contains("\"deviceId\":\"" + DeviceIds.getDeviceId(splash) + "\""));
        assertTrue(sent.contains("\"appVersion\":\"2.7\""));
    }

    @Test
    public void everyQuoteShowsOnceBeforeAnyRepeats() throws Exception {
        // Each Splash start shows one quote; over count starts none may repeat, and the next start
        // must show one already seen.
        int count = quoteCount();
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < count; i++) {
            assertTrue("repeated before all were shown", shown.add(shownQuote()));
        }
        assertTrue(shown.contains(shownQuote()));
    }

    @Test
    public void versionCheckOffersUpdateKeepsCurrentAndShowsRetryOnServerError() throws Exception {
        publish("{\"version\":\"2.8\",\"description\":\"notes\"}");
        Robolectric.buildActivity(Splash.class).setup();
        // 2.8 is newer than the installed 2.7, so the update flag is set and the version and
        // description are stored.
        await(MyApp::isUpdate, 30000);
        assertEquals("2.8", MyApp.getLatestVersion());
        assertEquals("notes", MyApp.getAppDescription());

        MyApp.setUpdate(false);
        // A version equal to the installed one is stored without flagging an update.
        publish("{\"version\":\"2.7\"}");
        Robolectric.buildActivity(Splash.class).setup();
        await(() -> "2.7".equals(MyApp.getLatestVersion()), 30000);
        assertFalse(MyApp.isUpdate());

        // A null version makes the check fail: the retry button appears along with the connection
        // error toast.
        publish("{\"version\":null}");
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        await(() -> splash.findViewById(R.id.btn_retry).getVisibility() == View.VISIBLE, 30000);
        assertEquals(splash.getString(R.string.error_connection_server), ShadowToast.getTextOfLatestToast());
    }

    private static String shownQuote() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        return ((TextView) splash.findViewById(R.id.LogoSubtitle)).getText().toString();
    }

    /**
     * Counts the quote start tags in the quote XML resource by walking it to the end of the
     * document.
     */
    private static int quoteCount() throws Exception {
        XmlResourceParser parser = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.quotes_imam_ali);
        int count = 0;
        for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
            if (e == XmlPullParser.START_TAG && "quote".equals(parser.getName())) count++;
        }
        return count;
    }

    /** The release admin publishes (or, with a null version, withdraws) the latest version. */
    private static void publish(String json) throws Exception {
        // Posts the JSON to the admin publish endpoint and asserts success; the response is closed
        // by try-with-resources.
        Request request = new Request.Builder().url("https://app.example/api/admin/PublishVersion")
                .post(RequestBody.create(json, MediaType.get("application/json"))).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertTrue(response.isSuccessful());
        }
    }
}
