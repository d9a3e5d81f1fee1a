/*
 * Hosts three panes in one layout (four site WebViews, home buttons and account), switched by
 * showTab, which toggles visibility, swaps the support toolbar and refreshes the menu. The login
 * session is a "token" entry in the tokenPreference store. Once it is present, startOnlineHub
 * creates the two static hub clients. logoutCleanup disposes them and clears the site WebViews,
 * and AppAuthSession marks the cleanup so loadSites waits for it to finish. Each home button
 * fetches a time window through ask, lets a helper decide on it, and opens the reply's URL in the
 * elu tab through openInSites. WebView downloads run on a background thread with up to three
 * attempts, and a contact-us dialog posts text, device details and an optional cached image.
 */
package com.lorsadex.fezzeh;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;
import com.lorsadex.fezzeh.Interfaces.APIInterface;
import com.lorsadex.fezzeh.Model.ContactUs;
import com.lorsadex.fezzeh.Model.CourseRegistration;
import com.lorsadex.fezzeh.Model.ExamZone;
import com.lorsadex.fezzeh.Model.LiveQA;
import com.lorsadex.fezzeh.Utility.APIClient;
import com.lorsadex.fezzeh.Utility.AppAuthSession;
import com.lorsadex.fezzeh.Utility.AppConfig;
import com.lorsadex.fezzeh.Utility.BlobSaver;
import com.lorsadex.fezzeh.Utility.BugReporter;
import com.lorsadex.fezzeh.Utility.CourseAddDropHelper;
import com.lorsadex.fezzeh.Utility.CourseRegHelper;
import com.lorsadex.fezzeh.Utility.DialogHelper;
import com.lorsadex.fezzeh.Utility.DownloadFailurePolicy;
import com.lorsadex.fezzeh.Utility.EluBridgeREADYJSFirst;
import com.lorsadex.fezzeh.Utility.ExamZoneHelper;
import com.lorsadex.fezzeh.Utility.InAppUpdater;
import com.lorsadex.fezzeh.Utility.JsBridgeEhrazLogin;
import com.lorsadex.fezzeh.Utility.JsBridgeNoAccessElu;
import com.lorsadex.fezzeh.Utility.LiveClassWebViewRouter;
import com.lorsadex.fezzeh.Utility.LiveQAChecker;
import com.lorsadex.fezzeh.Utility.NavigationBarPaddingHelper;
import com.lorsadex.fezzeh.Utility.NestedScrollWebView;
import com.lorsadex.fezzeh.Utility.NetBridgeXHRTalabe;
import com.lorsadex.fezzeh.Utility.RefreshBridge;
import com.lorsadex.fezzeh.Utility.SafeOkHttpClient;
import com.lorsadex.fezzeh.Utility.ShamsiDateUtils;
import com.lorsadex.fezzeh.Utility.TehranTime;
import com.lorsadex.fezzeh.Utility.Tools;
import com.lorsadex.fezzeh.Utility.WebDownloadTarget;
import com.lorsadex.fezzeh.Utility.WebViewErrorHelper;
import com.lorsadex.fezzeh.Utility.WebViewSessionCleaner;
import com.lorsadex.fezzeh.Utility.WebViewUpdateHelper;
import com.lorsadex.fezzeh.databinding.ActivityMainBinding;
import com.lorsadex.fezzeh.databinding.DialogContactUsBinding;
import com.lorsadex.fezzeh.databinding.FragmentAccountBinding;
import com.lorsadex.fezzeh.databinding.FragmentListMainBinding;
import com.lorsadex.fezzeh.databinding.FragmentSitesBinding;
import com.lorsadex.fezzeh.databinding.TooltipHideAppbarsBinding;
import com.lorsadex.fezzeh.signaling.AnsweringHubClient;
import com.lorsadex.fezzeh.signaling.OnlineUsersClient;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import retrofit2.Call;
import retrofit2.Callback;

/**
 * The main screen: site tabs, home buttons and account. It also owns the login session's hub
 * clients and the logout cleanup.
 */
public class MainActivity extends MyActivity {

    /**
     * Pane indices held in shownTab. TAB_HOME is the start pane and the fallback title case in
     * showTab.
     */
    private static final int TAB_SITES = 0, TAB_HOME = 1, TAB_ACCOUNT = 2;
    /**
     * Shown both when no token is stored and when a home-button request answers 401.
     */
    private static final String LOGIN_FIRST = "ابتدا از بخش «سایت‌ها» وارد حساب خود شوید.";
    /**
     * Start pages of the four site tabs (elu, info, kosar, talabe). The code names none of them:
     * elu is the LMS host of LiveClassRoutePolicy, talabe the login page of AppAuthSession.
     */
    private static final String[] SITE_URLS = {
            "https://lms.example/",
            AppConfig.URLBASE + "/info",
            AppConfig.URLBASE + "/kosar",
            "https://auth.example/login"};
    /**
     * Same order as SITE_URLS and webViews, so index i captions, addresses and shows the same
     * site.
     */
    private static final int[] SITE_TITLES = {R.string.name_web_view_elu, R.string.name_web_view_vu,
            R.string.name_web_view_kosar, R.string.name_web_view_talabe};

    /**
     * Static, so it outlives this activity instance: a recreated MainActivity finds the running
     * client, and startOnlineHub does not make a second one.
     */
    private static OnlineUsersClient online;
    // The answering hub (getAnsweringHub below) is started beside this one in
    // startOnlineHub() and disposed in logoutCleanup().

    private ActivityMainBinding binding;
    private FragmentSitesBinding sites;
    private FragmentListMainBinding listMain;
    private FragmentAccountBinding account;
    private Toolbar toolbar;
    private WebView[] webViews;
    private SharedPreferences tokenPrefs;
    private JsBridgeEhrazLogin loginBridge;
    private JsBridgeNoAccessElu noAccessElu;
    private final WebViewErrorHelper errorHelper = new WebViewErrorHelper();
    private LiveClassWebViewRouter router;
    /** Site views whose page reports an open overlay (RefreshBridge); refresh waits for them. */
    private final Set<WebView> overlayOpen = ConcurrentHashMap.newKeySet();
    private int shownTab = TAB_HOME;
    /**
     * Set once loadSites has issued the four start loads. logoutCleanup clears it so that the next
     * visit loads fresh pages.
     */
    private boolean sitesLoaded;
    /**
     * True while the sites app bar and the navigation bar are hidden. onBack then only shows them
     * again.
     */
    private boolean appBarsHidden;
    /**
     * elapsedRealtime of the last back press that showed the exit toast. A second press within
     * 2000 ms finishes.
     */
    private long lastBackPress;
    /**
     * The open contact-us dialog's views, or null once it is dismissed. onImagePicked writes into
     * it.
     */
    private DialogContactUsBinding contactUs;
    /**
     * Cache-dir copy of the picked image, reset to null each time a new dialog opens.
     */
    private File contactImage;
    private ActivityResultLauncher<String> pickImage;

    /**
     * Android 11 and later deliver a null key when the preferences are cleared, so a clear also
     * triggers the call. startOnlineHub itself returns early when no token is stored.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener tokenListener = (prefs, key) -> {
        if (key == null || "token".equals(key)) startOnlineHub();
    };

    /** The online-users hub client, or null while no session has started it. */
    public static OnlineUsersClient getOnline() {
        return online;
    }

    /**
     * Static like online, and reached from other screens through getAnsweringHub.
     */
    private static AnsweringHubClient answeringHub;

    /** The answering hub client, or null while no session has started it. */
    public static AnsweringHubClient getAnsweringHub() {
        return answeringHub;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        Tools.applyWindowInsetsPadding(this);
        sites = binding.lytSites;
        // The home and account panes are included layouts bound by id. sites comes straight from
        // the generated binding.
        listMain = FragmentListMainBinding.bind(binding.getRoot().findViewById(R.id.lyt_home));
        account = FragmentAccountBinding.bind(binding.getRoot().findViewById(R.id.lyt_account));
        toolbar = binding.getRoot().findViewById(R.id.toolbar);
        // Holds the login token under the key "token". startOnlineHub and openWhenLoggedIn read
        // it.
        tokenPrefs = getSharedPreferences("tokenPreference", MODE_PRIVATE);
        // Registered in onCreate, since result launchers must be registered before the activity
        // starts. A cancelled pick delivers null to onImagePicked.
        pickImage = registerForActivityResult(new ActivityResultContracts.GetContent(), this::onImagePicked);
        NavigationBarPaddingHelper.applyPaddingOnNavigationBar(binding.nestedScrollView, binding.navigationBar);

        // Must run before any showTab call, because the menu refresh it triggers reads webViews
        // and the site tab layout through shownWebView.
        setUpSites();
        binding.sites.setOnClickListener(v -> showSites());
        binding.home.setOnClickListener(v -> showTab(TAB_HOME));
        binding.account.setOnClickListener(v -> showTab(TAB_ACCOUNT));
        setUpHomeButtons();
        account.settingVersion.setOnClickListener(v -> offerUpdate());
        // Tied to this activity's lifecycle and always enabled, so onBack handles every back press
        // while the activity is started.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBack();
            }
        });
        showTab(TAB_HOME);

        // A fresh start ends whatever session the last run left (a token or an unfinished
        // cleanup); a restored activity keeps its session.
        if (savedInstanceState == null && AppAuthSession.needsCleanup(this)) logoutCleanup();
        else startOnlineHub();
        // From here on, a token stored later starts the hubs through tokenListener, without a
        // restart.
        tokenPrefs.registerOnSharedPreferenceChangeListener(tokenListener);
    }

    @Override
    protected void onDestroy() {
        // Unregistered on every destroy, configuration changes included, because the listener
        // captures this instance. The next instance registers its own.
        tokenPrefs.unregisterOnSharedPreferenceChangeListener(tokenListener);
        // Leaving the app ends the login session.
        if (isFinishing()) logoutCleanup();
        super.onDestroy();
    }

    // ---------------------------------------------------------------- session

    /** Creates and starts the online-users and answering hubs once a token is stored. */
    private void startOnlineHub() {
        String token = tokenPrefs.getString("token", "");
        if (token == null || token.isEmpty()) return;
        // A client is created only while its static slot is empty. Repeated calls (from onCreate
        // and on every token change) therefore keep the first clients and the token they were
        // built with.
        if (online == null) {
            online = new OnlineUsersClient(AppConfig.URLOnline, token, this);
            online.start();
        }
        if (answeringHub == null) {
            answeringHub = new AnsweringHubClient(AppConfig.URLAnswering, token, this);
            answeringHub.setOnlineListener(new AnsweringCallService.Invitations(this, answeringHub));
            answeringHub.start();
        }
    }

    /**
     * Tears down the session. beginCleanup returns an owner value that finishCleanup takes back
     * later. The hubs are disposed and their static slots emptied so startOnlineHub can build new
     * ones, and the site WebViews are cleared asynchronously. sitesLoaded is reset first, and the
     * reload sits in the completion callback, because loadSites returns early while
     * AppAuthSession.isClearing().
     */
    private void logoutCleanup() {
        long owner = AppAuthSession.beginCleanup(this);
        if (online != null) {
            online.disposeForLogout();
            online = null;
        }
        if (answeringHub != null) {
            answeringHub.disposeForLogout();
            answeringHub = null;
        }
        sitesLoaded = false;
        WebViewSessionCleaner.clear(this, webViews, sites.webViewElu, () -> {
            AppAuthSession.finishCleanup(owner);
            // Reloads only if the user is still on the sites pane. Otherwise the next showSites
            // loads the pages.
            if (shownTab == TAB_SITES && !isFinishing()) loadSites();
        });
    }

    // ---------------------------------------------------------------- tabs

    private void showTab(int tab) {
        // Only the sites pane hides the home app bar and scroll view. Home and account share those
        // and differ only in which included layout is visible.
        shownTab = tab;
        boolean onSites = tab == TAB_SITES;
        sites.getRoot().setVisibility(onSites ? View.VISIBLE : View.GONE);
        binding.appbarHome.setVisibility(onSites ? View.GONE : View.VISIBLE);
        binding.nestedScrollView.setVisibility(onSites ? View.GONE : View.VISIBLE);
        listMain.getRoot().setVisibility(tab == TAB_HOME ? View.VISIBLE : View.GONE);
        account.getRoot().setVisibility(tab == TAB_ACCOUNT ? View.VISIBLE : View.GONE);
        binding.tvSitesTitle.setAlpha(onSites ? 1f : 0.6f);
        binding.tvAccountTitle.setAlpha(tab == TAB_ACCOUNT ? 1f : 0.6f);
        // Each pane has its own toolbar, so the support action bar is set again on every switch
        // before its title is set.
        setSupportActionBar(onSites ? sites.toolbarSites : toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(onSites ? R.string.title_main_sites
                    : tab == TAB_ACCOUNT ? R.string.title_main_account : R.string.app_name);
        }
        if (tab == TAB_ACCOUNT) showVersion();
        // Drops the spinners of pages still loading. onPageStarted shows progressBarSite again
        // only while the sites pane is shown.
        if (!onSites) hideSiteLoaders();
        // The refresh and hide-bars items depend on shownTab (see onPrepareOptionsMenu).
        invalidateOptionsMenu();
    }

    private void showSites() {
        // The pane switch and first load run only inside the callback given to
        // WebViewUpdateHelper.guardOrProceed.
        WebViewUpdateHelper.guardOrProceed(this, () -> {
            showTab(TAB_SITES);
            setAppBarsShown(true);
            loadSites();
        });
    }

    // ---------------------------------------------------------------- sites

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpSites() {
        // Same order as SITE_URLS and SITE_TITLES: tab position i shows webViews[i].
        webViews = new WebView[]{sites.webViewElu, sites.webViewInfo, sites.webViewKosar, sites.webViewTalabe};
        loginBridge = new JsBridgeEhrazLogin(this);
        noAccessElu = new JsBridgeNoAccessElu(this);
        // One client instance serves all four views, and its callbacks tell them apart by the view
        // argument.
        SiteClient client = new SiteClient();
        for (WebView view : webViews) {
            view.getSettings().setJavaScriptEnabled(true);
            view.getSettings().setDomStorageEnabled(true);
            view.setWebViewClient(client);
            // Each view gets its own bridge, whose callback adds that view to overlayOpen or
            // removes it. The menu update is posted to the UI thread because WebView runs
            // JavaScript interface calls off the UI thread.
            view.addJavascriptInterface(new RefreshBridge(view, open -> {
                if (open) overlayOpen.add(view);
                else overlayOpen.remove(view);
                runOnUiThread(this::invalidateOptionsMenu);
            }), "RefreshBridge");
            view.addJavascriptInterface(new BlobSaver(this), "BlobSaver");
            // Every download from any site view goes through download(), which handles blob URLs
            // apart from ordinary ones.
            view.setDownloadListener((url, userAgent, disposition, mime, length) ->
                    download(view, url, userAgent, disposition, mime));
        }
        // Only the elu view gets the no-access and ready bridges, and the scroll listeners that
        // show the app bars at the top and hide them once the page is scrolled away from it.
        WebView elu = sites.webViewElu;
        elu.addJavascriptInterface(noAccessElu, "JsBridgeNoAccessElu");
        elu.addJavascriptInterface(new EluBridgeREADYJSFirst(this, elu, this::hideSiteLoaders), "EluBridgeREADYJSFirst");
        ((NestedScrollWebView) elu).setOnScrollTopListener(() -> setAppBarsShown(true));
        ((NestedScrollWebView) elu).setOnScrollNotTopListener(() -> setAppBarsShown(false));
        // Only the talabe view gets the XHR bridge, which is handed the shared site progress bar.
        sites.webViewTalabe.addJavascriptInterface(
                new NetBridgeXHRTalabe(this, sites.progressBarSite, sites.webViewTalabe), "NetBridgeXHRTalabe");
        // The router's busy callback drives the same progressBarSite that the page callbacks use.
        router = new LiveClassWebViewRouter(this, busy -> sites.progressBarSite.setVisibility(busy ? View.VISIBLE : View.GONE));

        // The tabs are added before the listener is attached, so the first tab's automatic
        // selection runs no listener code.
        for (int title : SITE_TITLES) sites.tabLayout.addTab(sites.tabLayout.newTab().setText(title));
        sites.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only the selected tab's view stays visible. The other views are merely set to
                // GONE and keep their pages.
                for (int i = 0; i < webViews.length; i++) {
                    webViews[i].setVisibility(i == tab.getPosition() ? View.VISIBLE : View.GONE);
                }
                // The bar is hidden on every switch. The refresh item is re-evaluated because its
                // enabled state depends on the newly shown view's overlay.
                sites.progressBarSite.setVisibility(View.GONE);
                invalidateOptionsMenu();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /** Loads the four start pages once, after any running cleanup has finished. */
    private void loadSites() {
        // sitesLoaded makes this one-shot per session. showSites and openInSites both call it, and
        // only the first call after a cleanup issues loads.
        if (sitesLoaded || AppAuthSession.isClearing()) return;
        sitesLoaded = true;
        // The pane-wide spinner is dropped by hideSiteLoaders when the shown view finishes or
        // fails, or when the elu ready bridge calls back.
        binding.progressBarWbSites.setVisibility(View.VISIBLE);
        for (int i = 0; i < webViews.length; i++) load(webViews[i], SITE_URLS[i]);
    }

    private void load(WebView view, String url) {
        // Bound first, so the page about to load already gets the right set of bridges.
        bindLoginBridge(view, url);
        view.loadUrl(url);
    }

    /** The login bridge is offered only to the login page (it takes effect with the next load). */
    private void bindLoginBridge(WebView view, String url) {
        if (AppAuthSession.isEhrazLoginUrl(url)) view.addJavascriptInterface(loginBridge, "JsBridgeEhrazLogin");
        else view.removeJavascriptInterface("JsBridgeEhrazLogin");
    }

    private WebView shownWebView() {
        // getSelectedTabPosition is -1 when no tab is selected, and that case falls back to the
        // elu view at index 0.
        int position = sites.tabLayout.getSelectedTabPosition();
        return webViews[Math.max(position, 0)];
    }

    /** The open action of the home buttons: the target in the site WebView (the elu tab). */
    private void openInSites(String url) {
        // A null or blank target does nothing, so a reply without a URL opens nothing.
        if (url == null || url.trim().isEmpty()) return;
        WebViewUpdateHelper.guardOrProceed(this, () -> {
            showTab(TAB_SITES);
            setAppBarsShown(true);
            loadSites();
            // Tab 0 is the elu view. Selecting it runs onTabSelected, which makes that view the
            // visible one.
            sites.tabLayout.selectTab(sites.tabLayout.getTabAt(0));
            // This replaces elu's start page. If loadSites has just issued its own load for elu,
            // this later loadUrl supersedes it.
            load(sites.webViewElu, url.trim());
        });
    }

    private void hideSiteLoaders() {
        sites.progressBarSite.setVisibility(View.GONE);
        binding.progressBarWbSites.setVisibility(View.GONE);
    }

    private void setAppBarsShown(boolean shown) {
        // Tracked for onBack, which shows hidden bars before taking any other back action.
        appBarsHidden = !shown;
        sites.appbarSites.setVisibility(shown ? View.VISIBLE : View.GONE);
        binding.navigationBar.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * Shared by all four site views. Each callback compares its view against sites.webViewElu or
     * shownWebView() to decide what applies.
     */
    private final class SiteClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            String url = req.getUrl().toString();
            // Only elu navigations are offered to the router. When it takes one, returning true
            // stops WebView from loading, and the router holds a runnable that loads the URL in
            // this view. Returning false lets WebView load the URL itself, after the login bridge
            // has been fitted to the new address.
            if (view == sites.webViewElu && router.intercept(view, url, () -> view.loadUrl(url))) return true;
            bindLoginBridge(view, url);
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The router hears about page starts and finishes in all four views, not only elu.
            router.onPageStarted(view);
            errorHelper.dismiss(MainActivity.this);
            // The spinner shows only for the view the user is looking at, so background tabs load
            // without one.
            if (view == shownWebView() && shownTab == TAB_SITES) sites.progressBarSite.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            router.onPageFinished(view);
            if (view == shownWebView()) hideSiteLoaders();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
            // Subresource failures are ignored. Only a failed main document is reported and shown
            // through errorHelper.
            if (!req.isForMainFrame()) return;
            BugReporter.reportMessage(MainActivity.this, "WebView", "webview error "
                    + error.getErrorCode() + " " + error.getDescription() + " - " + req.getUrl());
            if (view == shownWebView()) hideSiteLoaders();
            errorHelper.showError(MainActivity.this, view, null);
        }
    }

    // ---------------------------------------------------------------- downloads

    private void download(WebView view, String url, String userAgent, String disposition, String mime) {
        // The name comes from the URL, Content-Disposition and MIME type before either branch, so
        // blob and network saves use the same name.
        String name = URLUtil.guessFileName(url, disposition, mime);
        if (url.startsWith("blob:")) {
            // The page reads its own blob and hands it to BlobSaver as base64.
            view.evaluateJavascript("(function(){fetch(" + JSONObject.quote(url) + ").then(function(r){return r.blob();})"
                    + ".then(function(b){var f=new FileReader();f.onloadend=function(){BlobSaver.saveFile("
                    + "String(f.result).split(',')[1],b.type||" + JSONObject.quote(mime == null ? "" : mime)
                    + "," + JSONObject.quote(name) + ");};f.readAsDataURL(b);});})();", null);
            return;
        }
        // Before Android 10, saving needs the legacy storage permission. Without it the request
        // dialog is shown and this download is dropped, so the user must start it again after
        // granting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return;
        }
        Toast.makeText(this, R.string.message_start_download, Toast.LENGTH_SHORT).show();
        // Cookies are read on the UI thread and sent with the request, so the server sees the same
        // login session as the WebView.
        String cookies = CookieManager.getInstance().getCookie(url);
        new Thread(() -> {
            Exception failure = null;
            // Up to three back-to-back attempts. A retry happens only when DownloadFailurePolicy
            // counts the last exception as retryable; otherwise the loop breaks. For example, two
            // retryable failures followed by a success end with the success toast, while a
            // non-retryable error on attempt 0 goes straight to the failure message.
            for (int attempt = 0; attempt < 3; attempt++) {
                Request.Builder get = new Request.Builder().url(url).header("User-Agent", userAgent);
                if (cookies != null) get.header("Cookie", cookies);
                // A failed status or a missing body is turned into an IOException, so it goes
                // through the same retry decision as network errors.
                try (Response response = SafeOkHttpClient.create().newCall(get.build()).execute()) {
                    if (!response.isSuccessful() || response.body() == null) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // commit() is reached only after the whole body has been copied, so a failed
                    // copy skips it and goes to the catch with the target closed.
                    try (WebDownloadTarget target = WebDownloadTarget.create(this, name, mime)) {
                        copy(response.body().byteStream(), target.outputStream());
                        target.commit();
                    }
                    // Toasts are posted back to the UI thread, since this code runs on the
                    // SiteDownload thread.
                    runOnUiThread(() -> Toast.makeText(this, R.string.message_success_download, Toast.LENGTH_SHORT).show());
                    return;
                } catch (Exception e) {
                    failure = e;
                    if (!DownloadFailurePolicy.isRetryable(e)) break;
                }
            }
            // failure is never null here: the loop ends without returning only after an exception
            // has been caught.
            String message = DownloadFailurePolicy.userMessage(failure);
            runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
        }, "SiteDownload").start();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KiB chunks until read returns -1. Neither stream is closed here; the
        // callers' try blocks close them.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
    }

    // ---------------------------------------------------------------- home buttons

    private void setUpHomeButtons() {
        // Each request builds a fresh API client through api(), and the request models passed in
        // are new, empty instances.
        listMain.btnExamZoneKatbi.setOnClickListener(v ->
                examZone(api().GetExamZoneKatbi(new ExamZone()), ExamZoneHelper.ExamType.WRITTEN));
        listMain.btnExamZoneShafahi.setOnClickListener(v ->
                examZone(api().GetExamZoneShafahi(new ExamZone()), ExamZoneHelper.ExamType.ORAL));
        // Registration and add/drop send the same request model and build the same window. Start
        // and end are strict only when the window is active, and the extension bounds are
        // optional. When the helper allows it, the reply's target URL opens in the sites pane.
        listMain.btnCourseRegistration.setOnClickListener(v ->
                ask(api().GetCourseRegistration(new CourseRegistration()), r ->
                        CourseRegHelper.evaluateAndAct(this, new CourseRegHelper.Window(
                                utc(r.getStartDateTime(), r.isStatus()), utc(r.getEndDateTime(), r.isStatus()),
                                TehranTime.parseToUtcOrNull(r.getExtendStartDateTime()),
                                TehranTime.parseToUtcOrNull(r.getExtendEndDateTime()),
                                r.getEducationLevelId(), r.getDescription(), r.isStatus()),
                                () -> openInSites(r.getTargetUrl()))));
        listMain.btnCourseAddDrop.setOnClickListener(v ->
                ask(api().GetCourseAddDrop(new CourseRegistration()), r ->
                        CourseAddDropHelper.evaluateAndAct(this, new CourseAddDropHelper.Window(
                                utc(r.getStartDateTime(), r.isStatus()), utc(r.getEndDateTime(), r.isStatus()),
                                TehranTime.parseToUtcOrNull(r.getExtendStartDateTime()),
                                TehranTime.parseToUtcOrNull(r.getExtendEndDateTime()),
                                r.getEducationLevelId(), r.getDescription(), r.isStatus()),
                                () -> openInSites(r.getTargetUrl()))));
        // The server's schedule is stored in LiveQAChecker first, then checked against the current
        // time. A refusal shows its reason in a dialog instead of opening the reply's address.
        listMain.btnLiveQA.setOnClickListener(v -> ask(api().GetLiveQA(new LiveQA()), r -> {
            LiveQAChecker.updateRemoteConfig(this, r.isClosedToday(), r.getClosedMsg(), r.getHolidayDates(),
                    r.getStartTime(), r.getEndTime());
            LiveQAChecker.Result result = LiveQAChecker.canOpenNow(this);
            if (result.ok) openInSites(r.getAddressAdobe());
            else DialogHelper.showGeneralDialog(this, "پرسش و پاسخ زنده", result.reason, "متوجه شدم");
        }));
        // These two screens need the stored token, so openWhenLoggedIn checks for it before
        // starting them.
        listMain.getRoot().findViewById(R.id.btn_user_questions).setOnClickListener(v ->
                openWhenLoggedIn(AnsweringUserQuestionsActivity.class));
        listMain.getRoot().findViewById(R.id.btn_online_answering).setOnClickListener(v ->
                openWhenLoggedIn(AnsweringActivity.class));
    }

    /** Opens an answering screen, which needs the login's token. */
    private void openWhenLoggedIn(Class<?> screen) {
        String token = tokenPrefs.getString("token", "");
        if (token == null || token.isEmpty()) Toast.makeText(this, LOGIN_FIRST, Toast.LENGTH_LONG).show();
        else startActivity(new Intent(this, screen));
    }

    /**
     * Same pattern as the registration buttons, but the exam window carries no education level and
     * the helper also gets the written or oral type.
     */
    private void examZone(Call<List<ExamZone>> call, ExamZoneHelper.ExamType type) {
        ask(call, r -> ExamZoneHelper.evaluateAndAct(this, new ExamZoneHelper.Window(
                utc(r.getStartDateTime(), r.isStatus()), utc(r.getEndDateTime(), r.isStatus()),
                TehranTime.parseToUtcOrNull(r.getExtendStartDateTime()),
                TehranTime.parseToUtcOrNull(r.getExtendEndDateTime()),
                r.getDescription(), r.isStatus()), type, () -> openInSites(r.getTargetUrl())));
    }

    /** A client of the current session: APIClient's clients stop working when the session ends. */
    private APIInterface api() {
        return APIClient.getClient(AppConfig.URLAPI, this).create(APIInterface.class);
    }

    /** A window bound: required while the window is active; an inactive one has no times. */
    private static long utc(String value, boolean required) {
        // For an active window, a parse failure that is an IllegalArgumentException reaches ask's
        // catch and shows the connection-error toast. For an inactive window, a value that parses
        // to null becomes 0L.
        if (required) return TehranTime.parseToUtc(value);
        Long parsed = TehranTime.parseToUtcOrNull(value);
        return parsed == null ? 0L : parsed;
    }

    /** Sends a home-button request and hands the first element of the reply to onReply. */
    private <T> void ask(Call<List<T>> call, Consumer<T> onReply) {
        // One spinner is shared by all home buttons. Both callbacks hide it before any other
        // check.
        binding.progressBarSubjectsList.setVisibility(View.VISIBLE);
        call.enqueue(new Callback<List<T>>() {
            @Override
            public void onResponse(Call<List<T>> call, retrofit2.Response<List<T>> response) {
                binding.progressBarSubjectsList.setVisibility(View.GONE);
                List<T> body = response.body();
                // Retrofit delivers these callbacks on the main thread on Android, by which time
                // the activity may have finished; nothing more is shown then.
                if (isFinishing() || isDestroyed()) return;
                // 401 is tested before isSuccessful, so a missing or expired login gets the login
                // hint instead of the generic error.
                if (response.code() == 401) {
                    Toast.makeText(MainActivity.this, LOGIN_FIRST, Toast.LENGTH_LONG).show();
                } else if (!response.isSuccessful() || body == null || body.isEmpty() || body.get(0) == null) {
                    Toast.makeText(MainActivity.this, R.string.error_connection_server, Toast.LENGTH_LONG).show();
                } else {
                    try {
                        onReply.accept(body.get(0));
                    } catch (IllegalArgumentException e) {
                        Toast.makeText(MainActivity.this, R.string.error_connection_server, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<T>> call, Throwable t) {
                binding.progressBarSubjectsList.setVisibility(View.GONE);
                // A cancelled call or a finishing activity gets no toast.
                if (!call.isCanceled() && !isFinishing()) {
                    Toast.makeText(MainActivity.this, R.string.error_connection_server, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    // ---------------------------------------------------------------- account

    private void showVersion() {
        account.showVersion.setText(getString(R.string.app_version, BuildConfig.VERSION_NAME));
        // isUpdate selects either the update-needed text, which carries the latest version, or the
        // up-to-date text.
        account.resultVersion.setText(MyApp.isUpdate()
                ? getString(R.string.app_version_update_needed, MyApp.getLatestVersion())
                : getString(R.string.app_version_up_to_date));
        // A null date leaves the line empty. A date that the formatter rejects with a
        // RuntimeException is shown unformatted.
        String date = MyApp.getAppUpdateDate();
        if (date != null) {
            try {
                date = ShamsiDateUtils.formatShamsiDate(date);
            } catch (RuntimeException ignored) {
                // Shown as the server sent it.
            }
        }
        account.dateVersion.setText(date == null ? "" : getString(R.string.app_version_date, date));
    }

    private void offerUpdate() {
        // Tapping the version line does nothing unless MyApp reports a newer version.
        if (!MyApp.isUpdate()) return;
        String description = MyApp.getAppDescription();
        DialogHelper.showGeneralDialog(this, getString(R.string.app_version_update_needed, MyApp.getLatestVersion()),
                description == null ? "" : description, "به‌روزرسانی",
                // The package address is not kept by Splash: it is named from what Splash stored.
                () -> InAppUpdater.start(this, "https://updates.example/app/"
                        + MyApp.getAppName() + "-" + MyApp.getLatestVersion() + ".apk"));
    }

    // ---------------------------------------------------------------- menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_basic, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean onSites = shownTab == TAB_SITES;
        // Refresh is visible on the sites pane only, and disabled while the visible page reports
        // an open overlay. invalidateOptionsMenu calls from RefreshBridge and from tab changes
        // re-run this.
        menu.findItem(R.id.action_refresh).setVisible(onSites).setEnabled(!overlayOpen.contains(shownWebView()));
        menu.findItem(R.id.hide_appbars).setVisible(onSites);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            // Checked again because the menu may be stale. The no-access bridge's error-dialog
            // flag is reset before every reload, whichever tab is shown.
            if (!overlayOpen.contains(shownWebView())) {
                noAccessElu.resetErrorDialogFlag();
                shownWebView().reload();
            }
            return true;
        } else if (id == R.id.hide_appbars) {
            setAppBarsShown(false);
            showHideAppbarsTooltipOnce();
            return true;
        } else if (id == R.id.contact_us) {
            showContactUs();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showHideAppbarsTooltipOnce() {
        // The tooltip shows at most once while main_pref keeps the flag. The flag is written
        // before the popup is built, so a show that fails is not retried.
        SharedPreferences prefs = getSharedPreferences("main_pref", MODE_PRIVATE);
        if (prefs.getBoolean("tooltip_hide_appbars_shown", false)) return;
        prefs.edit().putBoolean("tooltip_hide_appbars_shown", true).apply();
        TooltipHideAppbarsBinding tip = TooltipHideAppbarsBinding.inflate(getLayoutInflater());
        PopupWindow popup = new PopupWindow(tip.getRoot(), ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        // Centred and placed 48 dp below the top: 48 × density, for example 144 px at density 3.0.
        popup.showAtLocation(binding.getRoot(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
                Math.round(48 * getResources().getDisplayMetrics().density));
        // Dismissed after 4 s if it is still up and the activity is not finishing. An outside
        // touch can close it sooner.
        binding.getRoot().postDelayed(() -> {
            if (popup.isShowing() && !isFinishing()) popup.dismiss();
        }, 4000);
    }

    /**
     * Back presses resolve in this order: show hidden bars, go back in the visible site page, then
     * exit on a second press within 2000 ms. For example, presses at 10000 and 11500 ms exit,
     * while presses at 10000 and 12500 ms only show the toast again.
     */
    private void onBack() {
        if (appBarsHidden) {
            setAppBarsShown(true);
        } else if (shownTab == TAB_SITES && shownWebView().canGoBack()) {
            shownWebView().goBack();
        } else if (SystemClock.elapsedRealtime() - lastBackPress < 2000) {
            finish();
        } else {
            lastBackPress = SystemClock.elapsedRealtime();
            Toast.makeText(this, R.string.exit_message, Toast.LENGTH_SHORT).show();
        }
    }

    // ---------------------------------------------------------------- contact us

    private void showContactUs() {
        // Each open inflates fresh views and clears contactImage, so the image from an earlier
        // dialog is not sent again.
        DialogContactUsBinding d = DialogContactUsBinding.inflate(getLayoutInflater());
        contactUs = d;
        contactImage = null;
        AlertDialog dialog = new AlertDialog.Builder(this).setView(d.getRoot()).create();
        // The result arrives later in onImagePicked, which writes into whichever dialog contactUs
        // points at by then.
        d.addImage.setOnClickListener(v -> pickImage.launch("image/*"));
        d.fab.setOnClickListener(v -> dialog.dismiss());
        d.btnContactUs.setOnClickListener(v -> sendContactUs(d, dialog));
        // Cleared only if no newer dialog has replaced it, so dismissing an old dialog cannot
        // detach a newer one.
        dialog.setOnDismissListener(x -> {
            if (contactUs == d) contactUs = null;
        });
        dialog.show();
    }

    private void onImagePicked(Uri uri) {
        // A cancelled pick gives null, and a result that arrives after the dialog has closed is
        // dropped.
        if (uri == null || contactUs == null) return;
        String type = getContentResolver().getType(uri);
        // The content resolver's MIME type decides whether the file is an image, not the picker's
        // filter.
        if (type == null || !type.startsWith("image/")) {
            Toast.makeText(this, R.string.choose_only_image, Toast.LENGTH_SHORT).show();
            return;
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        // One cache name per extension, so a new pick overwrites the previous copy. An unknown
        // extension falls back to jpg.
        File file = new File(getCacheDir(), "contact_us." + (extension == null ? "jpg" : extension));
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            // openInputStream may return null, and that case takes the same error path as a failed
            // read.
            if (in == null) throw new IOException("No image stream");
            copy(in, out);
        } catch (IOException e) {
            Toast.makeText(this, R.string.message_send_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Set only after a complete copy, so a failed copy leaves the previous choice in place.
        contactImage = file;
        contactUs.imageContactUs.setImageURI(uri);
        contactUs.imageContactUs.setVisibility(View.VISIBLE);
    }

    private void sendContactUs(DialogContactUsBinding d, AlertDialog dialog) {
        // Empty or whitespace-only text is refused with an error on the input layout, and nothing
        // is sent.
        String text = d.textContactUs.getText() == null ? "" : d.textContactUs.getText().toString().trim();
        if (text.isEmpty()) {
            d.textQues.setError(getString(R.string.message_error_empty_text));
            return;
        }
        d.textQues.setError(null);
        d.progressBarContactUs.setVisibility(View.VISIBLE);
        // Disabled until a callback re-enables it, so the same message cannot be sent twice while
        // a request is pending.
        d.btnContactUs.setEnabled(false);
        MediaType plain = MediaType.parse("text/plain");
        File image = contactImage;
        // The image part is named ImageFile and is null when no image was picked.
        MultipartBody.Part file = image == null ? null : MultipartBody.Part.createFormData("ImageFile",
                image.getName(), RequestBody.create(image, MediaType.parse("image/*")));
        // Sends the text, device maker and model, and Android release with API level as plain-text
        // parts.
        api().ContactUs(RequestBody.create(text, plain),
                RequestBody.create(Build.MANUFACTURER + " (" + Build.MODEL + ")", plain),
                RequestBody.create(Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")", plain),
                file).enqueue(new Callback<List<ContactUs>>() {
            @Override
            public void onResponse(Call<List<ContactUs>> call, retrofit2.Response<List<ContactUs>> response) {
                d.progressBarContactUs.setVisibility(View.GONE);
                d.btnContactUs.setEnabled(true);
                // Any successful status closes the dialog; the reply body is not read.
                if (response.isSuccessful()) {
                    dialog.dismiss();
                    Toast.makeText(MainActivity.this, "پیام شما ارسال شد.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MainActivity.this, R.string.message_send_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<List<ContactUs>> call, Throwable t) {
                d.progressBarContactUs.setVisibility(View.GONE);
                d.btnContactUs.setEnabled(true);
                Toast.makeText(MainActivity.this, R.string.message_send_error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
