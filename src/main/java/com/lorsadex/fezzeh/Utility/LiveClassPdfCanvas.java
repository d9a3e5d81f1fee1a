/*
 * Shows a PDF page bitmap in a zoomable, pannable viewport and lets the user draw pen strokes,
 * erase existing strokes or move a class pointer over it. Each touch event first goes through a
 * scale detector and a tap detector. onTouchEvent then turns single-finger movement into draft
 * points, erased ids, pointer positions or pans, depending on the current tool. On lift it builds
 * at most one add or erase operation and hands it to the Listener, keeping it as pending, drawn
 * ahead of confirmation, until settled or clearInk. Ink and pointer positions are stored as
 * fractions of page width and height, and page, rebuilt from the viewport by updatePage, maps them
 * back to pixels.
 */
package com.lorsadex.fezzeh.Utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.lorsadex.fezzeh.Model.LiveClassPdfInk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

public final class LiveClassPdfCanvas extends View {
    public interface Listener {
        /**
         * Returning false clears pending at once so new ink is accepted again; returning true
         * keeps the operation pending, and new pen or eraser input blocked, until settled or
         * clearInk is called.
         */
        boolean change(LiveClassPdfInk.Operation operation);
    }

    public interface PointerListener {
        /**
         * Receives normalized page coordinates while the local pointer moves, and two nulls once
         * it stops.
         */
        void move(Float x, Float y);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF page = new RectF();
    /**
     * Holds the in-progress stroke as alternating normalized x and y values, each rounded to four
     * decimals by point.
     */
    private final ArrayList<Float> draft = new ArrayList<>();
    /**
     * Ids of committed strokes hit by the eraser during the current gesture; onDraw hides them at
     * once, and insertion order is kept when they become the erase operation's id list.
     */
    private final LinkedHashSet<String> erased = new LinkedHashSet<>();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector taps;
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    /**
     * Replaced as a whole by snapshot and clearInk; this class never changes the list's contents.
     */
    private List<LiveClassPdfInk.Stroke> strokes = Collections.emptyList();
    private LiveClassPdfInk.Operation pending;
    private Listener listener;
    private PointerListener pointerListener;
    private boolean pointingEnabled;
    private PointF remotePointer;
    private PointF localPointer;
    private String tool = "hand";
    private String color = "#1565C0";
    private final LiveClassPdfViewport viewport = new LiveClassPdfViewport();
    /**
     * Fraction of page width, so 0.003 on a page 1000 px wide draws a 3 px line.
     */
    private float width = 0.003f;
    private int pointer = MotionEvent.INVALID_POINTER_ID;
    /**
     * multi marks that a second finger joined the current gesture; suppress blocks pen, eraser and
     * commit for the rest of it, even after the extra fingers lift.
     */
    private boolean writable, multi, scaling, suppress, localPointing;
    private float lastX, lastY, lastFocusX, lastFocusY;

    public LiveClassPdfCanvas(Context context) {
        super(context);
        setBackgroundColor(0xffffffff);
        setContentDescription("صفحهٔ PDF؛ بزرگ‌نمایی با دو انگشت");
        setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Drops any partial stroke when a pinch starts; returning false while no bitmap is
                // shown makes the detector ignore the gesture.
                cancelDraft();
                multi = true;
                scaling = true;
                lastFocusX = detector.getFocusX();
                lastFocusY = detector.getFocusY();
                return bitmap != null;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Both the current and previous focus are passed so the page also follows the
                // fingers' midpoint while scaling.
                viewport.scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), lastFocusX, lastFocusY);
                lastFocusX = detector.getFocusX();
                lastFocusY = detector.getFocusY();
                updatePage();
                invalidate();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                scaling = false;
            }
        });
        // With quick scale off, a double tap is not turned into a zoom drag and can reach
        // onDoubleTap.
        scaleDetector.setQuickScaleEnabled(false);
        taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                // GestureDetector only reports later events such as double taps when onDown
                // returns true.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                if (!"hand".equals(tool)) return false;
                resetZoom();
                return true;
            }
        });
    }

    public void listener(Listener listener) {
        this.listener = listener;
    }

    public void pointerListener(PointerListener listener) {
        pointerListener = listener;
    }

    public void pointingEnabled(boolean enabled) {
        pointingEnabled = enabled;
        if (!enabled) stopPointing();
    }

    public void showRemotePointer(Float x, Float y) {
        // A null in either coordinate hides the remote pointer; the values are normalized and
        // placed on the page in onDraw.
        remotePointer = x == null || y == null ? null : new PointF(x, y);
        invalidate();
    }

    private void pointForClass(float x, float y) {
        // Positions off the view or outside the visible page end pointing, which sends the null
        // pair once.
        if (x < 0 || x > getWidth() || y < 0 || y > getHeight() || !page.contains(x, y)) {
            stopPointing();
            return;
        }
        localPointing = true;
        if (localPointer == null) localPointer = new PointF();
        // Example: page.left 100, width 800, x 500 gives (500 - 100) / 800 = 0.5.
        localPointer.set((x - page.left) / page.width(), (y - page.top) / page.height());
        if (pointerListener != null) pointerListener.move(localPointer.x, localPointer.y);
        invalidate();
    }

    private void stopPointing() {
        // The guard makes the listener receive only one null notification per pointing session.
        if (!localPointing) return;
        localPointing = false;
        localPointer = null;
        if (pointerListener != null) pointerListener.move(null, null);
        invalidate();
    }

    // Mouse or stylus hover moves the class pointer while pointing is enabled.
    @Override
    public boolean onHoverEvent(MotionEvent event) {
        if (!pointingEnabled || event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT ||
                (!event.isFromSource(InputDevice.SOURCE_MOUSE) && !event.isFromSource(InputDevice.SOURCE_STYLUS))) {
            stopPointing();
            return super.onHoverEvent(event);
        }
        pointForClass(event.getX(), event.getY());
        return true;
    }

    @Override
    public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) {
        // Hides the system cursor over the page so only the drawn pointer icon is visible there.
        if (pointingEnabled && page.contains(event.getX(pointerIndex), event.getY(pointerIndex)))
            return PointerIcon.getSystemIcon(getContext(), PointerIcon.TYPE_NULL);
        return super.onResolvePointerIcon(event, pointerIndex);
    }

    public void tool(String tool, String color, float width) {
        // The draft is cancelled only when some setting actually changes, so repeated calls with
        // the same values keep a stroke in progress.
        if (!this.tool.equals(tool) || !this.color.equals(color) || this.width != width) cancelDraft();
        this.tool = tool;
        this.color = color;
        this.width = width;
        invalidate();
    }

    public void writable(boolean writable) {
        this.writable = writable;
        if (!writable) cancelDraft();
        invalidate();
    }

    public void setImageDrawable(Drawable drawable) {
        setImageBitmap(null);
    }

    public void setImageBitmap(Bitmap bitmap) {
        stopPointing();
        this.bitmap = bitmap;
        // A null bitmap gives the viewport a 0 by 0 image, and updatePage then empties page.
        viewport.image(bitmap == null ? 0 : bitmap.getWidth(), bitmap == null ? 0 : bitmap.getHeight());
        cancelDraft();
        updatePage();
        invalidate();
    }

    public void resetZoom() {
        viewport.reset();
        cancelDraft();
        updatePage();
        invalidate();
    }

    public void clearInk() {
        strokes = Collections.emptyList();
        pending = null;
        cancelDraft();
        invalidate();
    }

    public void snapshot(List<LiveClassPdfInk.Stroke> loaded) {
        // Null becomes an empty list; the given list is stored as is and read on each draw and
        // erase.
        strokes = loaded == null ? Collections.emptyList() : loaded;
        invalidate();
    }

    /**
     * Clears pending so pen and eraser input are accepted again, and drops any draft left over.
     */
    public void settled() {
        pending = null;
        cancelDraft();
        invalidate();
    }

    private void cancelDraft() {
        draft.clear();
        erased.clear();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewport.resize(w, h);
        updatePage();
    }

    private void updatePage() {
        // An empty page stops drawing, point capture and pointing, since onDraw returns early and
        // point and pointForClass require page.contains.
        if (bitmap == null || viewport.width <= 0 || viewport.height <= 0) page.setEmpty();
        else
            page.set(viewport.x, viewport.y, viewport.x + viewport.width, viewport.y + viewport.height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || page.isEmpty()) return;
        paint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(bitmap, null, page, paint);
        // The save count lets restoreToCount remove the clip however the drawing below ends.
        int first = canvas.save();
        canvas.clipRect(page);
        for (LiveClassPdfInk.Stroke stroke : strokes)
            if (!erased.contains(stroke.id) && !pendingErases(stroke.id)) drawStroke(canvas, stroke);
        if (pending != null && pending.stroke != null) drawStroke(canvas, pending.stroke);
        if (!draft.isEmpty()) drawStroke(canvas, stroke());
        // The local pointer takes precedence over the remote one while both exist.
        PointF point = localPointer == null ? remotePointer : localPointer;
        if (point != null)
            LiveClassPdfToolIcon.drawPointer(canvas, pointerPaint,
                    page.left + point.x * page.width(), page.top + point.y * page.height(),
                    32 * getResources().getDisplayMetrics().density);
        canvas.restoreToCount(first);
    }

    private boolean pendingErases(String id) {
        return pending != null && pending.ids != null && pending.ids.contains(id);
    }

    private void drawStroke(Canvas canvas, LiveClassPdfInk.Stroke stroke) {
        // Two floats are one point, so anything shorter has nothing to draw.
        if (stroke == null || stroke.points == null || stroke.points.length < 2) return;
        try {
            // A color string that cannot be parsed makes the stroke invisible instead of failing
            // the whole draw.
            paint.setColor(Color.parseColor(stroke.color));
        } catch (Exception e) {
            return;
        }
        // Width scales with page width, so zooming in thickens lines in proportion.
        paint.setStrokeWidth(stroke.width * page.width());
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        float startX = page.left + stroke.points[0] * page.width();
        float startY = page.top + stroke.points[1] * page.height();
        if (stroke.points.length == 2) {
            paint.setStyle(Paint.Style.FILL);
            // A single point is drawn as a dot whose radius is at least 0.5 px.
            canvas.drawCircle(startX, startY, Math.max(0.5f, paint.getStrokeWidth() / 2), paint);
            return;
        }
        Path path = new Path();
        path.moveTo(startX, startY);
        // Stepping by pairs ignores a trailing odd value.
        for (int index = 2; index + 1 < stroke.points.length; index += 2)
            path.lineTo(page.left + stroke.points[index] * page.width(), page.top + stroke.points[index + 1] * page.height());
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
    }

    private LiveClassPdfInk.Stroke stroke() {
        LiveClassPdfInk.Stroke stroke = new LiveClassPdfInk.Stroke();
        stroke.color = color;
        stroke.width = width;
        stroke.points = new float[draft.size()];
        for (int i = 0; i < draft.size(); i++) stroke.points[i] = draft.get(i);
        return stroke;
    }

    private void point(float x, float y) {
        if (page.isEmpty() || !page.contains(x, y)) return;
        // Rounding to four decimals, for example 0.123456 becomes 0.1235.
        float normalizedX = Math.round((x - page.left) / page.width() * 10000f) / 10000f;
        float normalizedY = Math.round((y - page.top) / page.height() * 10000f) / 10000f;
        // Points whose summed x and y change from the last point is under 0.001 are dropped; last
        // (0.5, 0.5) and new (0.5004, 0.5005) give 0.0009, so it is skipped.
        if (draft.size() >= 2 && Math.abs(normalizedX - draft.get(draft.size() - 2)) +
                Math.abs(normalizedY - draft.get(draft.size() - 1)) < 1f / 1000) return;
        // Once the draft grows large, keep only every other point.
        if (draft.size() >= 256) {
            ArrayList<Float> kept = new ArrayList<>();
            // The draft grows two floats at a time, so this runs at exactly 256 floats and keeps
            // indices 0, 4, 8 and onward, leaving 64 points before the new one is added.
            for (int i = 0; i < draft.size(); i += 4) {
                kept.add(draft.get(i));
                kept.add(draft.get(i + 1));
            }
            draft.clear();
            draft.addAll(kept);
        }
        draft.add(normalizedX);
        draft.add(normalizedY);
    }

    private void erase(float x, float y) {
        // The hit limit is half the stroke's drawn width plus 18 dp, and a hit on any segment
        // marks the whole stroke.
        float slop = 18 * getResources().getDisplayMetrics().density;
        for (LiveClassPdfInk.Stroke stroke : strokes) {
            if (stroke.points == null || stroke.points.length < 2 || erased.contains(stroke.id)) continue;
            float previousX = page.left + stroke.points[0] * page.width();
            float previousY = page.top + stroke.points[1] * page.height();
            float limit = stroke.width * page.width() / 2 + slop;
            // The first point is tested alone so single-point strokes can also be erased.
            if (Math.hypot(x - previousX, y - previousY) <= limit) {
                erased.add(stroke.id);
                continue;
            }
            for (int index = 2; index + 1 < stroke.points.length; index += 2) {
                float nextX = page.left + stroke.points[index] * page.width();
                float nextY = page.top + stroke.points[index + 1] * page.height();
                if (distance(x, y, previousX, previousY, nextX, nextY) <= limit) {
                    erased.add(stroke.id);
                    break;
                }
                previousX = nextX;
                previousY = nextY;
            }
        }
    }

    // Distance from (x, y) to the segment between start and end.
    static float distance(float x, float y, float startX, float startY, float endX, float endY) {
        float dx = endX - startX, dy = endY - startY, length = dx * dx + dy * dy;
        // ratio is the projection of the point onto the segment, clamped to 0..1, or 0 for a
        // zero-length segment; for segment (0,0)-(10,0), point (5,3) gives ratio 0.5 and distance
        // 3, and point (15,4) clamps to 1 and gives about 6.4.
        float ratio = length == 0 ? 0 : Math.max(0, Math.min(1, ((x - startX) * dx + (y - startY) * dy) / length));
        return (float) Math.hypot(x - startX - dx * ratio, y - startY - ratio * dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a bitmap, touches are not consumed.
        if (bitmap == null) return false;
        // Both detectors see each event before the switch, so scaling and multi are current when
        // the cases below read them.
        scaleDetector.onTouchEvent(event);
        taps.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pointer = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                multi = false;
                suppress = false;
                cancelDraft();
                // Stops a parent scrolling container from taking over the gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (pointingEnabled) pointForClass(lastX, lastY);
                // A pending operation blocks new ink until it is settled or refused.
                if (writable && pending == null && "pen".equals(tool))
                    point(lastX, lastY);
                if (writable && pending == null && "eraser".equals(tool))
                    erase(lastX, lastY);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                stopPointing();
                multi = true;
                suppress = true;
                cancelDraft();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int released = event.getActionIndex();
                // When one of the first two fingers lifts, tracking switches to the other of them
                // and lastX and lastY follow it, so panning does not jump.
                pointer = event.getPointerId(released == 0 ? 1 : 0);
                lastX = event.getX(released == 0 ? 1 : 0);
                lastY = event.getY(released == 0 ? 1 : 0);
                suppress = true;
                break;
            case MotionEvent.ACTION_MOVE:
                int index = event.findPointerIndex(pointer);
                // The tracked finger may be absent from this event; it is then ignored.
                if (index < 0) return true;
                float x = event.getX(index), y = event.getY(index);
                if (!scaling && event.getPointerCount() == 1) {
                    if (!suppress && writable && pending == null && "pen".equals(tool))
                        point(x, y);
                    else if (!suppress && writable && pending == null &&
                            "eraser".equals(tool)) erase(x, y);
                    else if ("hand".equals(tool))
                        if (pointingEnabled && !multi) pointForClass(x, y);
                        else if (!pointingEnabled || multi) {
                            viewport.pan(x - lastX, y - lastY);
                            updatePage();
                        }
                }
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                stopPointing();
                LiveClassPdfInk.Operation operation = null;
                // Only a gesture that used one finger throughout, with no pinch or extra finger,
                // can produce an operation.
                if (!multi && !suppress && writable && pending == null) {
                    if ("pen".equals(tool) && !draft.isEmpty()) {
                        // The lift position is added as the last point if it passes point's page
                        // and spacing checks.
                        point(event.getX(), event.getY());
                        operation = new LiveClassPdfInk.Operation();
                        operation.kind = "add";
                        operation.stroke = stroke();
                        // A random UUID gives the new stroke an id that later erase operations can
                        // list.
                        operation.stroke.id = UUID.randomUUID().toString();
                    } else if ("eraser".equals(tool) && !erased.isEmpty()) {
                        operation = new LiveClassPdfInk.Operation();
                        operation.kind = "erase";
                        operation.ids = new ArrayList<>(erased);
                    }
                }
                if (operation != null) {
                    pending = operation;
                    if (listener == null || !listener.change(operation)) pending = null;
                }
                cancelDraft();
                pointer = MotionEvent.INVALID_POINTER_ID;
                getParent().requestDisallowInterceptTouchEvent(false);
                // Reports the touch as a click, which accessibility services use.
                performClick();
                break;
            case MotionEvent.ACTION_CANCEL:
                stopPointing();
                cancelDraft();
                pointer = MotionEvent.INVALID_POINTER_ID;
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        // Every handled event triggers a redraw so draft, erased and pointer changes show at once.
        invalidate();
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
