/*
 * Intercepts navigations in a course WebView that lead to a live class and routes them through an
 * admission flow instead. intercept reads course context from the page with injected JavaScript,
 * then builds a LiveClassAdmissionController whose Host callbacks start LiveClassActivity, show an
 * error or fall back to the normal navigation. Every asynchronous callback is checked against an
 * operation ticket, the auth generation, the activity lifecycle and the view's current class URL,
 * so stale results are dropped. onPageFinished installs a page hook that redirects a matching
 * continue click to a per-page route URL, which intercept recognises as a continuation.
 * onPageStarted and cancel tear this state down.
 */
package com.lorsadex.fezzeh.Utility;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorsadex.fezzeh.Interfaces.APIInterface;
import com.lorsadex.fezzeh.LiveClassActivity;
import com.lorsadex.fezzeh.Model.LiveClassPrepareResponse;
import com.lorsadex.fezzeh.Model.LiveClassResolveRequest;

import java.util.Objects;
import java.util.UUID;

/** Owns the class-link/button capture lifecycle of the course WebView. */
public final class LiveClassWebViewRouter {
    /**
     * Receives true when a context read starts and false on cancel or fail; controller busy
     * changes are forwarded to it too.
     */
    public interface BusyListener { void changed(boolean busy); }

    /**
     * Collects breadcrumb and navbar links, keeps only https links to the fixed host on the
     * default port, with no credentials, path /course/view.php and exactly one numeric id, and
     * normalises them. It returns JSON with the page URL, plus a course URL only when exactly one
     * distinct course is found, or null on any exception.
     */
    private static final String CONTEXT_JS =
            "(function(){try{var links=document.querySelectorAll('.breadcrumb a[href],#page-navbar a[href]');var found={};for(var i=0;i<links.length;i++){var u=new URL(links[i].href,location.href);if(u.protocol==='https:'&&u.hostname==='lms.example'&&(!u.port||u.port==='443')&&!u.username&&!u.password&&u.pathname==='/course/view.php'){var ids=u.searchParams.getAll('id');if(ids.length===1&&/^[0-9]+$/.test(ids[0]))found['https://lms.example/course/view.php?id='+Number(ids[0])]=true;}}var urls=Object.keys(found);return JSON.stringify({pageUrl:location.href,courseUrl:urls.length===1?urls[0]:null});}catch(e){return null;}})();";
    /**
     * Called with the route URL; the first call per page stores state on window and later calls
     * only update the route. Capture-phase click and submit listeners act only while the body
     * shows a fixed connection-error text and the element's label matches the continue pattern
     * inside the main region. They then cancel the event, keep the button as pending and navigate
     * to the route.
     */
    private static final String CONTINUE_HOOK_JS =
            "(function(route){try{ var key='__fezzehClassContinue',state=window[key]; if(state){state.route=route;return true;} state={route:route,pending:null,bypass:false};window[key]=state; function isError(){return /unable\\s+to\\s+connect\\s+to\\s+the\\s+adobe\\s+connect(?:\\s+pro)?\\s+server/i.test(document.body?document.body.innerText||document.body.textContent||'':'');} function routeClick(e,button){  if(state.bypass||!button||button.disabled||!isError())return;  var label=String(button.innerText||button.textContent||button.value||'').replace(/[\\u200c\\u200e\\u200f]/g,'').trim();  if(!/^(\u0627\u062f\u0627\u0645\u0647|continue)$/i.test(label))return;  var main=document.querySelector('#region-main')||document.querySelector('main')||document.body;  if(!main||!main.contains(button))return;  e.preventDefault();e.stopImmediatePropagation();state.pending=button;location.assign(state.route); } document.addEventListener('click',function(e){  var t=e.target;if(t&&t.nodeType===3)t=t.parentElement;  routeClick(e,t&&t.closest?t.closest('a,button,input[type=\"submit\"],input[type=\"button\"]'):null); },true); document.addEventListener('submit',function(e){  var f=e.target;routeClick(e,e.submitter||(f&&f.querySelector?f.querySelector('button[type=\"submit\"],button:not([type]),input[type=\"submit\"]'):null)); },true); return true;}catch(e){return false;}})";
    /**
     * Replays the pending button with bypass set so the hook lets this click through; yields true
     * only if a pending button still in the document was clicked.
     */
    private static final String RESUME_CONTINUE_JS =
            "(function(){try{var s=window.__fezzehClassContinue; if(!s||!s.pending||!document.documentElement.contains(s.pending))return false; var button=s.pending;s.pending=null;s.bypass=true; try{button.click();return true;}finally{s.bypass=false;}}catch(e){return false;}})();";

    private final Activity activity;
    private final BusyListener busyListener;
    private final Gson gson = new Gson();
    /**
     * Non-null only while an admission run is active; replaced on each intercept and cleared by
     * cancel.
     */
    private LiveClassAdmissionController controller;
    private WebView sourceView;
    private WebView continueView;
    /**
     * View whose next non-route navigation comes from a replayed click and must pass through once.
     */
    private WebView legacyResumeView;
    private String continueRouteUrl;
    private String continueClassUrl;
    /**
     * Ticket bumped by cancel; callbacks holding an older value do nothing.
     */
    private long operation;
    private boolean readingContext;
    /**
     * Set while normalAdobe runs so the navigation it starts is not intercepted again.
     */
    private boolean resumingAdobe;

    public LiveClassWebViewRouter(Activity activity, BusyListener busyListener) {
        this.activity = activity;
        this.busyListener = busyListener;
    }

    /**
     * Returns true to consume the navigation. A continuation is the route URL from the view where
     * the hook was installed, still on the same class page; otherwise only URLs that
     * LiveClassRoutePolicy treats as Adobe URLs qualify.
     */
    public boolean intercept(WebView view, String url, Runnable normalAdobe) {
        // The navigation caused by the replayed click passes through and clears the marker.
        if (legacyResumeView == view && !Objects.equals(continueRouteUrl, url)) {
            legacyResumeView = null;
            return false;
        }
        boolean continuation = view == continueView && continueRouteUrl != null
                && continueRouteUrl.equals(url)
                && Objects.equals(continueClassUrl, LiveClassRoutePolicy.classUrl(view.getUrl()));
        if (resumingAdobe || !(continuation || LiveClassRoutePolicy.isAdobeUrl(url)))
            return false;
        String classUrl = LiveClassRoutePolicy.classUrl(view.getUrl());
        if (classUrl == null) return false;
        // A second class link while a read or admission is pending is swallowed rather than
        // starting another run.
        if (readingContext || (controller != null && controller.isBusy())) return true;
        // cancel increments operation, so the ticket taken next is unique to this run.
        cancel();
        sourceView = view;
        long ticket = operation;
        long authGeneration = AppAuthSession.generation();
        readingContext = true;
        busyListener.changed(true);
        try {
            view.evaluateJavascript(CONTEXT_JS, result -> {
                // readingContext is cleared only for the current run, because a newer run may have
                // set it.
                if (ticket != operation) return; readingContext = false;
                if (!current(view, classUrl, ticket, authGeneration)) { cancel(); return; }
                // Falls back to the class URL when the script returns null or parsing throws. A
                // pageUrl mapping to a different class means the page changed, so the run fails.
                String courseUrl = classUrl;
                try {
                    String raw = gson.fromJson(result, String.class);
                    if (raw != null) {
                        JsonObject context = JsonParser.parseString(raw).getAsJsonObject();
                        if (!classUrl.equals(LiveClassRoutePolicy.classUrl(
                                context.get("pageUrl").getAsString()))) {
                            fail(); return;
                        }
                        if (context.has("courseUrl") && !context.get("courseUrl").isJsonNull()) {
                            String course = LiveClassRoutePolicy.courseUrl(
                                    context.get("courseUrl").getAsString());
                            if (course != null) courseUrl = course;
                        }
                    }
                } catch (RuntimeException ignored) {}
                APIInterface api = APIClient.getClient("https://api.portal.example/api/", activity)
                        .create(APIInterface.class);
                String sourceCourse = courseUrl;
                controller = new LiveClassAdmissionController(api, new LiveClassAdmissionController.Host() {
                    @Override public boolean isCurrent() {
                        return current(view, classUrl, ticket, authGeneration); }
                    @Override public void busy(boolean busy) { busyListener.changed(busy); }
                    @Override public void unavailable() {
                        if (!isCurrent()) return;
                        // A continuation replays the held click; otherwise normalAdobe runs with
                        // resumingAdobe set, so its own navigation is not re-intercepted.
                        if (continuation) resumeContinue(view, classUrl, ticket, authGeneration);
                        else { resumingAdobe = true; try { normalAdobe.run(); } finally { resumingAdobe = false; } }
                    }
                    @Override public void prepared(LiveClassPrepareResponse response) {
                        if (!isCurrent()) return;
                        Intent intent = new Intent(activity, LiveClassActivity.class);
                        intent.putExtra("LiveClassPrepared", gson.toJson(response));
                        intent.putExtra("LiveClassAuthGeneration", authGeneration);
                        intent.putExtra("LiveClassCourseUrl", sourceCourse);
                        intent.putExtra("LiveClassSourceUrl", classUrl);
                        // A running LiveClassActivity on top is reused rather than stacked.
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        activity.startActivity(intent);
                    }
                    @Override public void error(String message) { if (isCurrent()) showError(message); }
                });
                controller.start(new LiveClassResolveRequest(courseUrl, classUrl));
            });
        } catch (RuntimeException x) { readingContext = false; fail(); }
        return true;
    }

    /**
     * True only while this run's ticket is current, the activity is resumed and not finishing, the
     * auth generation is unchanged and the view still shows the same class.
     */
    private boolean current(WebView view, String classUrl, long ticket, long authGeneration) {
        return ticket == operation && !activity.isFinishing() && !activity.isDestroyed()
                && activity instanceof LifecycleOwner && ((LifecycleOwner) activity).getLifecycle()
                .getCurrentState().isAtLeast(Lifecycle.State.RESUMED)
                && AppAuthSession.isCurrent(authGeneration)
                && classUrl.equals(LiveClassRoutePolicy.classUrl(view.getUrl()));
    }
    private void fail() { busyListener.changed(false); showError("اطلاعات ورود به کلاس دریافت نشد؛ دوباره تلاش کنید."); }
    private void showError(String message) {
        DialogHelper.showGeneralDialog(activity, "ورود به کلاس", message, "متوجه شدم", null);
    }

    /**
     * Each finished class page gets a fresh random route, so a route from an earlier page never
     * matches later.
     */
    public void onPageFinished(WebView view) {
        String classUrl = LiveClassRoutePolicy.classUrl(view.getUrl());
        if (classUrl == null || activity.isFinishing() || activity.isDestroyed()) return;
        continueView = view; continueClassUrl = classUrl;
        continueRouteUrl = "https://lms.portal.example/__fezzeh_live_class_continue?request="
                + UUID.randomUUID();
        try {
            view.evaluateJavascript(CONTINUE_HOOK_JS + "("
                    + gson.toJson(continueRouteUrl) + ");", null);
        } catch (RuntimeException ignored) { clearContinue(view); }
    }

    /**
     * Marks the view so the replayed click's navigation is let through. Fails only when the replay
     * did not happen and the run is still current.
     */
    private void resumeContinue(WebView view, String classUrl, long ticket, long authGeneration) {
        if (!current(view, classUrl, ticket, authGeneration)) return;
        legacyResumeView = view;
        try {
            view.evaluateJavascript(RESUME_CONTINUE_JS, result -> {
                if (ticket != operation || "true".equals(result)) return;
                legacyResumeView = null;
                if (current(view, classUrl, ticket, authGeneration)) fail();
            });
            // The pass-through expires after 1500 ms if no navigation used it.
            view.postDelayed(() -> {
                if (ticket == operation && legacyResumeView == view) legacyResumeView = null;
            }, 1500);
        } catch (RuntimeException ignored) { legacyResumeView = null; fail(); }
    }

    /**
     * Clears only when the hook belongs to this view, so other views keep their route.
     */
    private void clearContinue(WebView view) {
        if (continueView != view) return;
        continueView = null; continueRouteUrl = null; continueClassUrl = null;
    }

    /**
     * A new page load drops the hook and pass-through; a load in the source view also aborts the
     * run.
     */
    public void onPageStarted(WebView view) {
        clearContinue(view);
        if (legacyResumeView == view) legacyResumeView = null;
        if (view == sourceView) cancel();
    }

    /**
     * Invalidates all pending callbacks, stops the controller and reports not busy.
     */
    public void cancel() {
        operation++; legacyResumeView = null; readingContext = false; sourceView = null;
        if (controller != null) { controller.cancel(); controller = null; }
        busyListener.changed(false);
    }
}
