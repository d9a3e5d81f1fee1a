/*
 * A WebView that acts as a nested-scrolling child and, on pages whose URL contains a marker
 * string, reports the scroll direction to listeners. Each touch sequence starts a vertical nested
 * scroll on down. Each move's vertical delta goes to the parent through dispatchNestedPreScroll
 * before WebView scrolls, and the nested scroll stops on up or cancel. On marked pages, moves also
 * run a page script whose asynchronous answer sets hasScrolledClass. That flag, together with the
 * falseScrolledClass latch, decides whether dragging the finger down fires the top listener.
 */
package com.lorsadex.fezzeh.Utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.core.view.NestedScrollingChild2;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

import org.json.JSONObject;

public class NestedScrollWebView extends WebView implements NestedScrollingChild2 {

    /**
     * Y of the previous touch event, corrected by how far the parent moved this view, so each
     * move's delta is measured in the same frame.
     */
    private int lastY;
    /**
     * Filled by the parent with how far this view shifted in the window; index 1 is the vertical
     * shift. The same array is reused on every move.
     */
    private final int[] scrollOffset = new int[2];
    /**
     * Filled with the distance the parent took in pre-scroll; index 1 is vertical pixels.
     */
    private final int[] scrollConsumed = new int[2];
    private final NestedScrollingChildHelper nestedScrollingChildHelper;
    /**
     * The last "any" answer from the page script. It is written only in the evaluateJavascript
     * callback, so any given move sees the result of an earlier check.
     */
    private boolean hasScrolledClass = false;
    /**
     * Set after the top listener fires and cleared by the next downward scroll on a marked page.
     */
    private boolean falseScrolledClass = false; // جلوگیری از چندبار فعال‌سازی

    public interface OnScrollDirectionListener {
        void onScrollUp();
        void onScrollDown();
    }
    /**
     * Receives the new vertical scroll offset from onScrollChanged.
     */
    public interface OnScrollYListener {
        void onScrollYChanged(int scrollY);
    }

    private OnScrollDirectionListener scrollDirectionListener;
    private OnScrollNotTopListener scrollNotTopListener;
    private OnScrollYListener onScrollYListener;

    public void setOnScrollYListener(OnScrollYListener listener) {
        this.onScrollYListener = listener;
    }

    public void setOnScrollDirectionListener(OnScrollDirectionListener listener) {
        this.scrollDirectionListener = listener;
    }

    public NestedScrollWebView(Context context) {
        this(context, null);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    private OnScrollTopListener scrollTopListener;

    // Listener برای حالت نبودن در بالا
    public interface OnScrollNotTopListener {
        void onScrollNotTop();
    }

    // Listener برای اسکرول به بالا
    public interface OnScrollTopListener {
        void onScrollTop();
    }

    public void setOnScrollTopListener(OnScrollTopListener listener) {
        this.scrollTopListener = listener;
    }

    public void setOnScrollNotTopListener(OnScrollNotTopListener listener) {
        this.scrollNotTopListener = listener;
    }

    /**
     * The helper is created before setNestedScrollingEnabled because that override forwards to it.
     */
    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        nestedScrollingChildHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A copy, so the offset applied on moves leaves the caller's event untouched; it is
        // recycled at the end on every branch.
        MotionEvent trackedEvent = MotionEvent.obtain(event);
        final int action = event.getActionMasked();
        final int currentY = (int) event.getY();
        boolean eventHandled = false;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastY = currentY;
                // Starts a vertical nested scroll so later pre-scroll dispatches can reach a
                // cooperating parent.
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                eventHandled = super.onTouchEvent(event);
                break;

            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up: lastY 500 and currentY 485 give 15.
                int deltaY = lastY - currentY;
                // A null URL counts as unmarked and skips all listener logic.
                boolean isWebScrollPage = getUrl() != null && getUrl().contains("lms.example");

                // چک JavaScript حالت scrolled
                if (isWebScrollPage) {
                    // The script is asynchronous, so the checks below use whatever value arrived
                    // before this event.
                    checkScrollStateWithJS(); // به‌روزرسانی hasScrolledClass
                }

                // The 10-pixel dead zone ignores jitter. A move of 15 fires the not-top listener
                // on every such move and clears the latch.
                if (deltaY > 10) { // اسکرول پایین
                    if (isWebScrollPage) {
                        if (scrollNotTopListener != null) {
                            scrollNotTopListener.onScrollNotTop();
                        }
                        falseScrolledClass = false; // ریست حالت
                    }
                } else if (deltaY < -10) { // اسکرول بالا
                    // With deltaY -20, no scroll reported by the page and a clear latch, the top
                    // listener fires once. Further upward moves stay silent until a downward move
                    // clears the latch.
                    if (isWebScrollPage && !hasScrolledClass && !falseScrolledClass) {
                        if (scrollTopListener != null) {
                            scrollTopListener.onScrollTop();
                        }
                        falseScrolledClass = true; // فعال‌سازی حالت کاذب
                    }
                }

                // The parent gets first claim on the delta. The copied event is shifted by the
                // view's movement so WebView sees coordinates matching its new position.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                }

                // Subtracting the shift keeps the next delta in the moved frame: currentY 485 with
                // a shift of 12 gives lastY 473.
                lastY = currentY - scrollOffset[1];
                eventHandled = super.onTouchEvent(trackedEvent);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A lift and a cancel both end the nested scroll so the parent is released.
                stopNestedScroll();
                eventHandled = super.onTouchEvent(event);
                break;

            default:
                eventHandled = super.onTouchEvent(event);
                break;
        }

        trackedEvent.recycle();
        return eventHandled;
    }


    /**
     * These overrides route both View's nested-scroll API and the typed NestedScrollingChild2
     * variants to the helper, which tracks a parent per scroll type.
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedScrollingChildHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedScrollingChildHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes, int type) {
        return nestedScrollingChildHelper.startNestedScroll(axes, type);
    }

    @Override
    public void stopNestedScroll(int type) {
        nestedScrollingChildHelper.stopNestedScroll(type);
    }

    @Override
    public boolean hasNestedScrollingParent(int type) {
        return nestedScrollingChildHelper.hasNestedScrollingParent(type);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
                                        @Nullable int[] offsetInWindow, int type) {
        return nestedScrollingChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                offsetInWindow, type);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, @Nullable int[] consumed, @Nullable int[] offsetInWindow,
                                           int type) {
        return nestedScrollingChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, type);
    }

    /**
     * The untyped variants take the helper's touch-type path, which onTouchEvent uses.
     */
    @Override
    public boolean startNestedScroll(int axes) {
        return nestedScrollingChildHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedScrollingChildHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedScrollingChildHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, @Nullable int[] consumed, @Nullable int[] offsetInWindow) {
        return nestedScrollingChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
                                        @Nullable int[] offsetInWindow) {
        return nestedScrollingChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                offsetInWindow);
    }

    /**
     * Passes t, the new vertical scroll offset, after the base class has handled the change.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollYListener != null) {
            onScrollYListener.onScrollYChanged(t);
        }
    }

    public void checkScrollStateWithJS() {
        // Returns a JSON string with one flag for each of four checks: a body class 'scrolled',
        // the window offset, the first element matching the main-area selectors, and the document
        // inside the scorm_object frame. "any" is their OR. A frame document that cannot be read
        // throws, and its flag stays false.
        String js = "(function(){"
                + "try{"
                + "  function gt(o){return !!o && (o.scrollTop||0) > 0;}"
                + "  var body = document.body || document.getElementsByTagName('body')[0];"
                + "  var hasBodyScrolledClass = !!(body && body.classList && body.classList.contains('scrolled'));"
                + "  var winScrolled = ((window.pageYOffset || document.documentElement.scrollTop || document.body.scrollTop || 0) > 0);"
                + "  var main = document.querySelector('#region-main, .main-inner, #page'); var mainScrolled = main ? gt(main) : false;"
                + "  var scorm = document.getElementById('scorm_object'); var scormScrolled = false;"
                + "  if (scorm && scorm.contentWindow) {"
                + "    try{ var d = scorm.contentDocument || scorm.contentWindow.document; if(d){ var se = d.scrollingElement || d.documentElement || d.body; scormScrolled = !!se && ((se.scrollTop||0) > 0); } }"
                + "    catch(e){}"
                + "  }"
                + "  var any = hasBodyScrolledClass || winScrolled || mainScrolled || scormScrolled;"
                + "  return JSON.stringify({bodyClass:hasBodyScrolledClass, winScrolled:winScrolled, mainScrolled:mainScrolled, scormScrolled:scormScrolled, any:any});"
                + "}catch(e){ return JSON.stringify({error:true, any:false}); }"
                + "})();";

        // evaluateJavascript delivers the script's value serialized as JSON, so the returned
        // string arrives as a quoted JSON string literal.
        evaluateJavascript(js, result -> {
            if (result == null) return;
            try {
                // nextValue unwraps that literal to the inner JSON text before parsing. A
                // non-string result such as null makes the cast throw; the catch absorbs it and
                // hasScrolledClass keeps its old value.
                JSONObject o = new JSONObject((String) new org.json.JSONTokener(result).nextValue());
                boolean any = o.optBoolean("any", false);
                boolean bodyClass = o.optBoolean("bodyClass", false);
                boolean winScrolled = o.optBoolean("winScrolled", false);
                boolean mainScrolled = o.optBoolean("mainScrolled", false);
                boolean scormScrolled = o.optBoolean("scormScrolled", false);


                // The callback runs on the UI thread, the same thread onTouchEvent runs on, so the
                // touch path reads this flag without locking.
                hasScrolledClass = any;
            } catch (Exception e) {
                e.printStackTrace();
                }
            });
    }

}
