/*
 * Lets the user pinch-zoom and drag-pan a video view inside a host by routing touches from a
 * separate touch area through a scale detector and a gesture detector. Both detectors update a
 * shared viewport model, whose width, height and offset `apply` turns into the video's scale and
 * translation. Layout changes of the touch area or video re-sync sizes through `updateBounds`.
 * While disabled, touches are declined and the video stays unscaled. `close` detaches the
 * listeners and resets the zoom.
 */
package com.lorsadex.fezzeh.Utility;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

final class LiveClassScreenZoom implements View.OnTouchListener {
    private final LiveClassPdfViewport viewport = new LiveClassPdfViewport();
    private final ScaleGestureDetector scale;
    private final GestureDetector gestures;
    private final View touchArea;
    private final View video;
    private final View host;
    private int videoWidth;
    private int videoHeight;
    private boolean enabled;
    private boolean multiTouch;
    private float lastFocusX;
    private float lastFocusY;
    /**
     * One listener instance serves both views, so `close` can remove exactly what the constructor
     * added.
     */
    private final View.OnLayoutChangeListener layout = (view, left, top, right, bottom,
            oldLeft, oldTop, oldRight, oldBottom) -> updateBounds();

    LiveClassScreenZoom(View touchArea, View video, View host) {
        this.touchArea = touchArea;
        this.video = video;
        this.host = host;
        scale = new ScaleGestureDetector(touchArea.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector gesture) {
                // Focus is shifted into host content coordinates to match the viewport. It is
                // remembered so `onScale` can pass both the previous and current focus.
                lastFocusX = gesture.getFocusX() - host.getPaddingLeft();
                lastFocusY = gesture.getFocusY() - host.getPaddingTop();
                // Declines the pinch until the video size is known.
                return videoWidth > 0 && videoHeight > 0;
            }

            @Override
            public boolean onScale(ScaleGestureDetector gesture) {
                float focusX = gesture.getFocusX() - host.getPaddingLeft();
                float focusY = gesture.getFocusY() - host.getPaddingTop();
                viewport.scale(gesture.getScaleFactor(), focusX, focusY, lastFocusX, lastFocusY);
                lastFocusX = focusX;
                lastFocusY = focusY;
                apply();
                return true;
            }
        });
        // Quick scale is off so a double tap reaches `onDoubleTap` instead of starting a
        // drag-zoom.
        scale.setQuickScaleEnabled(false);
        scale.setStylusScaleEnabled(false);
        gestures = new GestureDetector(touchArea.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) { return true; }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                return enabled && touchArea.performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                if (!enabled) return false;
                // When not zoomed in, a double tap acts as a click. When zoomed in, it returns to
                // the unzoomed view.
                if (viewport.zoom <= 1f) return touchArea.performClick();
                reset();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent first, MotionEvent event, float x, float y) {
                // Pans only with one finger. Once a second pointer lands, scrolling is ignored
                // until the next ACTION_DOWN. Scroll distances run from the new point to the old,
                // so they are negated.
                if (!multiTouch && viewport.zoom > 1f) {
                    viewport.pan(-x, -y);
                    apply();
                }
                return true;
            }
        });
        touchArea.addOnLayoutChangeListener(layout);
        video.addOnLayoutChangeListener(layout);
        touchArea.setOnTouchListener(this);
        updateBounds();
    }

    void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        // Disabling also drops any zoom.
        if (!value) reset();
    }

    private void updateBounds() {
        int width = video.getWidth();
        int height = video.getHeight();
        int hostWidth = host.getWidth() - host.getPaddingLeft() - host.getPaddingRight();
        int hostHeight = host.getHeight() - host.getPaddingTop() - host.getPaddingBottom();
        // Waits until every view has a positive size, which keeps `apply` from dividing by zero.
        if (width <= 0 || height <= 0 || hostWidth <= 0 || hostHeight <= 0) return;
        if (width != videoWidth || height != videoHeight) {
            viewport.updateImageSize(width, height);
            videoWidth = width;
            videoHeight = height;
        }
        viewport.resize(hostWidth, hostHeight);
        apply();
    }

    void reset() {
        viewport.reset();
        apply();
    }

    private void apply() {
        if (viewport.width <= 0f || viewport.height <= 0f) return;
        if (!enabled || viewport.zoom <= 1f) {
            video.setScaleX(1f);
            video.setScaleY(1f);
            video.setTranslationX(0f);
            video.setTranslationY(0f);
            return;
        }
        // Scale is viewport size over video size. For example, an 800-wide viewport over a
        // 400-wide video gives scaleX 2.
        video.setScaleX(viewport.width / videoWidth);
        video.setScaleY(viewport.height / videoHeight);
        // With the default center pivot, scaling widens the view by (width - videoWidth) / 2 on
        // each side. For example, with no padding, x -100, width 800, video 400 at left 0:
        // translation = -100 + 200 = 100. The center then sits at 300 and the left edge at -100,
        // which equals viewport.x.
        video.setTranslationX(host.getPaddingLeft() + viewport.x
                + (viewport.width - videoWidth) / 2f - video.getLeft());
        video.setTranslationY(host.getPaddingTop() + viewport.y
                + (viewport.height - videoHeight) / 2f - video.getTop());
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning false leaves touches to the touch area's normal handling.
        if (!enabled || videoWidth <= 0 || videoHeight <= 0) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            multiTouch = false;
            // Bounds are refreshed at the start of each gesture.
            updateBounds();
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN) multiTouch = true;
        scale.onTouchEvent(event);
        gestures.onTouchEvent(event);
        return true;
    }

    void close() {
        touchArea.setOnTouchListener(null);
        touchArea.removeOnLayoutChangeListener(layout);
        video.removeOnLayoutChangeListener(layout);
        setEnabled(false);
    }
}
