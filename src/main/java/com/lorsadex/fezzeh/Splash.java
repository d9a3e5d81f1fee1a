/*
 * Shows one quote from a bundled XML resource and runs a server version check, then moves on to
 * MainActivity. Quotes follow a shuffled order that is kept in SharedPreferences, along with a set
 * of seen ids, so a quote only repeats after a full round. loadShuffledQuotes must fill
 * shuffledQuotes before showNextQuote reads it by currentIndex. CheckUpdate first checks
 * connectivity on a worker thread and then posts the request. Both the success and the failure
 * callbacks call handleCompletion, which uses the navigated flag to schedule the switch to
 * MainActivity only once.
 */
package com.lorsadex.fezzeh;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.splashscreen.SplashScreen;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorsadex.fezzeh.Interfaces.APIInterface;
import com.lorsadex.fezzeh.Model.CheckVersion;
import com.lorsadex.fezzeh.Utility.APIClient;
import com.lorsadex.fezzeh.Utility.CheckInternet;
import com.lorsadex.fezzeh.Utility.DeviceIds;

import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Splash extends MyActivity {

    private static final String TAG = "SPLASH_ACTIVITY";

    private static final String PREF_NAME = "quotes_pref";
    /**
     * The shuffled id order is stored as a JSON string, because a string set would not keep order.
     */
    private static final String KEY_QUOTES_IDS_JSON = "quote_ids_json"; // ترتیب شافل‌شده
    private static final String KEY_INDEX = "current_index";            // اشاره‌گر فعلی
    private static final String KEY_SEEN_IDS = "seen_ids";              // شناسه‌های دیده‌شده

    // برای حذف Runnable در onDestroy
    private Runnable goMainRunnable;

    APIInterface request;

    // شافل‌شده
    private List<String> shuffledQuotes;
    /**
     * Position in shuffledQuotes where the next search for an unseen quote starts; it is stored
     * under KEY_INDEX after each quote is shown.
     */
    private int currentIndex = 0;

    // Handler
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // شروع نمایش
    private long startTime;
    /**
     * Set by the first handleCompletion call so that later completions, such as one from a retry,
     * post no second navigation.
     */
    private boolean navigated = false;

    Button btn_retry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Splash API
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);

        // Guard کلاسیک
        Intent intent = getIntent();
        // When the launcher starts this activity but it is not the root of its task, the app is
        // already running, so it closes instead of showing a second splash over the existing task.
        if (!isTaskRoot()
                && intent != null
                && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_splash);

        // نقل‌قول‌ها
        shuffledQuotes = loadShuffledQuotes();
        SharedPreferences prefs = getPrefs();
        // If loadShuffledQuotes just reset the order, it wrote 0 with apply, and apply updates the
        // in-memory preferences at once, so this read already sees 0.
        currentIndex = prefs.getInt(KEY_INDEX, 0);
        showNextQuote();

        // انیمیشن‌ها
        Animation top_to_bottom = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_down_in);
        findViewById(R.id.logo).startAnimation(top_to_bottom);

        Animation bottom_to_top = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in);
        findViewById(R.id.logo_big).startAnimation(bottom_to_top);
        btn_retry = findViewById(R.id.btn_retry);
        btn_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener reads the request field when it is clicked, so assigning the field
                // a few lines below is enough.
                CheckUpdate(request);
            }
        });

        // شروع چک به‌روزرسانی
        request = APIClient.getClient("https://app.example/api/", this).create(APIInterface.class);
        CheckUpdate(request);
    }

    @Override
    protected void onDestroy() {
        if (goMainRunnable != null) {
            mainHandler.removeCallbacks(goMainRunnable);
        }
        super.onDestroy();
    }

    private void CheckUpdate(APIInterface request) {
        btn_retry.setVisibility(View.GONE);
        // Reset on each attempt, so the five-second minimum in handleCompletion counts from the
        // latest check.
        startTime = System.currentTimeMillis();

        // چک اینترنت در بک‌گراند
        new Thread(() -> {
            // The connectivity check runs off the main thread; its result is handed back to the UI
            // thread before any views are touched.
            boolean isInternetConnected = CheckInternet.isNetworkConnected(this);

            // سوئیچ به UI
            runOnUiThread(() -> {
                // With no connection, this returns before any call to handleCompletion, so nothing
                // moves on until a retry gets through.
                if (!isInternetConnected) {
                    Toast.makeText(this, R.string.message_check_internet, Toast.LENGTH_LONG).show();
                    btn_retry.setVisibility(View.VISIBLE);
                    return;
                }

                CheckVersion checkVersion = new CheckVersion(
                        BuildConfig.VERSION_NAME,
                        null,
                        Build.MANUFACTURER + " (" + Build.MODEL + ")",
                        Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")",
                        DeviceIds.getDeviceId(this),
                        DeviceIds.getInstallId(this)
                );

                Call<List<CheckVersion>> call = request.GetCheckVersion(checkVersion);
                call.enqueue(new Callback<List<CheckVersion>>() {
                    @Override
                    public void onResponse(Call<List<CheckVersion>> call, Response<List<CheckVersion>> response) {
                        try {
                            if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                                CheckVersion version = response.body().get(0);
                                String appVersion = version.getAppVersion();
                                // The version string is split at its last hyphen. For "App-3.0",
                                // the latest version becomes "3.0" and the app name becomes "App",
                                // and the update flag is set. Any "ok" anywhere in the string, as
                                // in "ok-3.0", still records the version but leaves the update
                                // details untouched.
                                if (appVersion != null && appVersion.contains("-")) {
                                    MyApp.setLatestVersion(appVersion.substring(appVersion.lastIndexOf("-") + 1));
                                    MyApp.setAppUpdateDate(version.getAppUpdateDate());
                                    if (!appVersion.contains("ok")) {
                                        MyApp.setAppName(appVersion.substring(0, appVersion.lastIndexOf("-")));
                                        MyApp.setAppDescription(version.getAppDescription());
                                        MyApp.setUpdate(true);
                                    }
                                }
                            } else {
                                btn_retry.setVisibility(View.VISIBLE);
                                Toast.makeText(Splash.this, getString(R.string.error_connection_server), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "CheckUpdate error", e);
                            btn_retry.setVisibility(View.VISIBLE);
                        } finally {
                            // Runs for a good response, a failed or empty response, and a thrown
                            // exception alike, so navigation is scheduled even while the retry
                            // button is visible.
                            handleCompletion();
                        }
                    }

                    @Override
                    public void onFailure(Call<List<CheckVersion>> call, Throwable t) {
                        // A canceled call shows no error, but navigation is still scheduled below.
                        if (!call.isCanceled()) {
                            Log.e(TAG, "ERR: ", t);
                            btn_retry.setVisibility(View.VISIBLE);
                            Toast.makeText(Splash.this, getString(R.string.error_connection_server), Toast.LENGTH_SHORT).show();
                        }
                        handleCompletion();
                    }
                });
            });
        }).start();
    }

    private void handleCompletion() {
        if (navigated) return;
        navigated = true;

        long elapsed = System.currentTimeMillis() - startTime;
        // The splash stays up for at least 5000 ms after startTime. If 1200 ms have passed,
        // navigation waits 3800 ms; after 6000 ms, the negative result is clamped to 0 and it
        // happens at once.
        long remainingTime = 5000 - elapsed;
        if (remainingTime < 0) remainingTime = 0;

        // Kept in a field so onDestroy can remove it. The isFinishing and isDestroyed checks stop
        // a late run from opening MainActivity from a dead activity.
        goMainRunnable = () -> {
            if (!isFinishing() && !isDestroyed()) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        };

        mainHandler.postDelayed(goMainRunnable, remainingTime);
    }

    // شافل + حافظه seen_ids
    private List<String> loadShuffledQuotes() {
        SharedPreferences prefs = getPrefs();
        List<QuoteItem> quotes = loadQuotesFromXml();
        List<String> ids = new ArrayList<>();
        for (QuoteItem q : quotes) ids.add(q.id);

        String idsJson = prefs.getString(KEY_QUOTES_IDS_JSON, null);
        // First run: the ids are shuffled once, and the seen set and index are reset together so
        // they match the new order.
        if (idsJson == null) {
            List<String> shuffled = new ArrayList<>(ids);
            Collections.shuffle(shuffled);
            prefs.edit()
                    .putString(KEY_QUOTES_IDS_JSON, new Gson().toJson(shuffled))
                    .putStringSet(KEY_SEEN_IDS, new HashSet<>())
                    .putInt(KEY_INDEX, 0)
                    .apply();
            return shuffled;
        }

        // همگام‌سازی در صورت تغییر XML
        Type type = new TypeToken<List<String>>(){}.getType();
        List<String> persisted = new Gson().fromJson(idsJson, type);
        // The stored order is rebuilt when the XML ids differ from it. The comparison checks both
        // length and contents as sets, so the same ids in a different order still count as a
        // match.
        if (persisted == null || persisted.size() != ids.size() || !new HashSet<>(persisted).equals(new HashSet<>(ids))) {
            List<String> reshuffled = new ArrayList<>(ids);
            Collections.shuffle(reshuffled);
            prefs.edit()
                    .putString(KEY_QUOTES_IDS_JSON, new Gson().toJson(reshuffled))
                    .putStringSet(KEY_SEEN_IDS, new HashSet<>())
                    .putInt(KEY_INDEX, 0)
                    .apply();
            return reshuffled;
        }
        return persisted;
    }

    private void showNextQuote() {
        SharedPreferences prefs = getPrefs();
        List<QuoteItem> all = loadQuotesFromXml();
        Map<String, String> byId = new HashMap<>();
        for (QuoteItem q : all) byId.put(q.id, q.text);

        Set<String> seen = prefs.getStringSet(KEY_SEEN_IDS, null);
        seen = (seen == null) ? new HashSet<>() : new HashSet<>(seen);

        // Brings a stored index that is past the end of the list back to the start.
        if (currentIndex >= shuffledQuotes.size()) currentIndex = 0;

        // Once every id has been seen, a new round begins from the start of the same shuffled
        // order.
        if (seen.size() >= shuffledQuotes.size()) {
            seen.clear();
            currentIndex = 0;
        }

        String quoteId = null;
        int startIndex = currentIndex;

        // Walks forward from the current index, wrapping around, to the first unseen id. For order
        // [a,b,c] with seen {a} and index 0, it skips a and picks b at index 1. If the walk comes
        // back to where it started, seen is cleared and the first id is used.
        while (true) {
            if (currentIndex >= shuffledQuotes.size()) currentIndex = 0;
            String candidate = shuffledQuotes.get(currentIndex);
            if (!seen.contains(candidate)) {
                quoteId = candidate;
                break;
            }
            currentIndex++;
            if (currentIndex == startIndex) {
                seen.clear();
                currentIndex = 0;
                quoteId = shuffledQuotes.get(currentIndex);
                break;
            }
        }

        // An id that has no text in the map gives an empty string rather than null.
        String raw = byId.get(quoteId);
        String formatted = formatQuoteForSplash(raw == null ? "" : raw);

        TextView tv = findViewById(R.id.LogoSubtitle);
        tv.setText(formatted);

        seen.add(quoteId);
        // Advances past the shown quote, wrapping with the modulo. Picking b at index 1 of three
        // stores 2.
        currentIndex = (currentIndex + 1) % shuffledQuotes.size();

        prefs.edit()
                .putStringSet(KEY_SEEN_IDS, seen)
                .putInt(KEY_INDEX, currentIndex)
                .apply();
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_NAME, MODE_PRIVATE);
    }

    /**
     * Collects every quote element's id attribute and trimmed text, skipping any element that
     * lacks either. A parse exception ends the loop, and the quotes read so far are returned.
     * Startup parses the resource twice, once for the order and once for the id-to-text map.
     */
    private List<QuoteItem> loadQuotesFromXml() {
        List<QuoteItem> list = new ArrayList<>();
        XmlResourceParser parser = getResources().getXml(R.xml.quotes_imam_ali);
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && "quote".equals(parser.getName())) {
                    String id = parser.getAttributeValue(null, "id");
                    // nextText reads the element's text and moves the parser to its end tag, so
                    // the next call to next continues after this quote.
                    String text = parser.nextText();
                    if (id != null && text != null) {
                        list.add(new QuoteItem(id.trim(), text.trim()));
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception ignored) {
        } finally {
            parser.close(); // آزادسازی منبع
        }
        return list;
    }

    private String formatQuoteForSplash(String raw) {
        if (raw == null) return "";
        // Text made of exactly four pipe-separated parts becomes four lines: "a | b | c | d" gives
        // "a\nb\nc\nd". Because split drops trailing empty strings, "a|b|c|" yields three parts
        // and is returned trimmed but not split.
        String[] parts = raw.split("\\|");
        if (parts.length == 4) {
            String line1 = parts[0].trim();
            String line2 = parts[1].trim();
            String line3 = parts[2].trim();
            String line4 = parts[3].trim();
            return line1 + "\n" + line2 + "\n" + line3 + "\n" + line4;
        }
        return raw.trim();
    }

    /**
     * Holds one parsed quote. The id links it to the shuffled order, and the text is the raw
     * string passed to formatQuoteForSplash.
     */
    private static class QuoteItem {
        String id;
        String text;
        QuoteItem(String id, String text) {
            this.id = id;
            this.text = text;
        }
    }
}
