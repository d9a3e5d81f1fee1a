/*
 * Shows one framed tile per camera view in a near-square grid, each tile holding a video renderer,
 * a status text and a name caption. setTracks matches the new list against the existing tiles by
 * identity. It reuses a tile while its track is the same object, rebuilds the tile when the track
 * changed, and closes tiles that are no longer listed. onMeasure and onLayout then give every tile
 * the same size and center a short last row. Renderer surface and frame events reach the three
 * constructor callbacks only while neither the tile nor the grid is closed, and after close the
 * grid ignores further setTracks calls.
 */
package com.lorsadex.fezzeh.Utility;

import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.lorsadex.fezzeh.R;
import com.lorsadex.fezzeh.livekit.LiveKitScreenShareSession;

import io.livekit.android.renderer.TextureViewRenderer;
import io.livekit.android.room.track.VideoTrack;

import java.util.LinkedHashMap;
import java.util.List;

import livekit.org.webrtc.RendererCommon;

public final class LiveClassCameraGridView extends FrameLayout {
    private final AppCompatActivity activity;
    private final LiveKitScreenShareSession session;
    private final Runnable displayed;
    private final Runnable surfaceAvailable;
    private final Runnable surfaceDestroyed;
    /**
     * Tiles keyed by identity, in insertion order, so layout order follows the order of the list
     * last passed to setTracks.
     */
    private final LinkedHashMap<String, Tile> tiles = new LinkedHashMap<>();
    /**
     * Set only by close; it makes setTracks do nothing and stops renderer events from reaching the
     * callbacks.
     */
    private boolean released;

    public LiveClassCameraGridView(@NonNull AppCompatActivity screenActivity,
                                   @NonNull LiveKitScreenShareSession liveKitSession,
                                   @NonNull Runnable firstFrameDisplayed,
                                   @NonNull Runnable textureAvailable,
                                   @NonNull Runnable textureDestroyed) {
        super(screenActivity);
        activity = screenActivity;
        session = liveKitSession;
        displayed = firstFrameDisplayed;
        surfaceAvailable = textureAvailable;
        surfaceDestroyed = textureDestroyed;
        setBackgroundColor(0xff000000);
    }

    /**
     * Each listed identity is taken out of the old map, so whatever is left afterwards is stale.
     * With tiles A, B and a new list B, C, B is kept, C is created and A is closed.
     */
    public void setTracks(@NonNull List<LiveKitScreenShareSession.CameraView> views) {
        if (released) return;
        LinkedHashMap<String, Tile> next = new LinkedHashMap<>();
        for (LiveKitScreenShareSession.CameraView view : views) {
            Tile tile = tiles.remove(view.getIdentity());
            // Tracks are compared by reference, and the old renderer is attached to the old track,
            // so a new track object for the same identity gets a fresh tile.
            if (tile != null && tile.track != view.getTrack()) { tile.close(); removeView(tile.root); tile = null; }
            if (tile == null) { tile = new Tile(view); addView(tile.root); }
            tile.update(view);
            next.put(view.getIdentity(), tile);
        }
        for (Tile old : tiles.values()) { old.close(); removeView(old.root); }
        tiles.clear(); tiles.putAll(next); requestLayout();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // For 5 tiles this gives 3 columns and (5+2)/3 = 2 rows; with no tiles both are 1, which
        // avoids dividing by zero.
        int count = tiles.size(), columns = columns(count), rows = rows(count, columns);
        // The floor of 1 keeps each exact spec positive when the grid itself measures zero.
        int tileWidth = Math.max(1, getMeasuredWidth() / columns), tileHeight = Math.max(1, getMeasuredHeight() / rows);
        for (Tile tile : tiles.values())
            tile.root.measure(MeasureSpec.makeMeasureSpec(tileWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(tileHeight, MeasureSpec.EXACTLY));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = tiles.size(), columns = columns(count), rows = rows(count, columns);
        int width = right - left, tileWidth = Math.max(1, width / columns), tileHeight = Math.max(1, (bottom - top) / rows);
        int index = 0;
        for (Tile tile : tiles.values()) {
            int row = index / columns, column = index % columns;
            // A partially filled last row is centered horizontally.
            int rowCount = Math.min(columns, count - row * columns);
            // For example, with width 900 and 5 tiles of width 300, the second row holds 2 tiles,
            // starts at (900-600)/2 = 150, and places them at 150 and 450.
            int leftOffset = (width - rowCount * tileWidth) / 2 + column * tileWidth;
            int topOffset = row * tileHeight;
            tile.root.layout(leftOffset, topOffset, leftOffset + tileWidth, topOffset + tileHeight);
            index++;
        }
    }

    /**
     * Rounding the square root up means the columns are never fewer than the rows that rows()
     * derives from them.
     */
    private static int columns(int count) { return Math.max(1, (int) Math.ceil(Math.sqrt(count))); }
    private static int rows(int count, int columns) { return Math.max(1, (count + columns - 1) / columns); }

    public void close() {
        if (released) return;
        released = true;
        for (Tile tile : tiles.values()) tile.close();
        tiles.clear();
        removeAllViews();
    }

    /** Hides the tiles of a private camera preview (the camera controller's cancel). */
    public void hidePrivatePreview() { for (Tile tile : tiles.values()) if (tile.preview) tile.root.setVisibility(INVISIBLE); }

    /**
     * Converts density-independent units to pixels, rounding to the nearest pixel.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private final class Tile {
        final FrameLayout root = new FrameLayout(activity);
        /**
         * The renderer is null when the view had no track, and it is set to null again by close.
         */
        final VideoTrack track; TextureViewRenderer renderer;
        final TextView status = new TextView(activity), name = new TextView(activity);
        boolean closed, preview;
        Tile(@NonNull LiveKitScreenShareSession.CameraView view) {
            track = view.getTrack();
            root.setPadding(dp(2), dp(2), dp(2), dp(2));
            GradientDrawable tileBackground = new GradientDrawable();
            tileBackground.setColor(0xff000000);
            tileBackground.setCornerRadius(dp(6));
            tileBackground.setStroke(dp(1), 0x66ffffff);
            root.setBackground(tileBackground);
            root.setClipToOutline(true);
            // This text stays over the tile until a frame update hides it, or it is replaced if
            // renderer setup throws.
            status.setText("در حال دریافت تصویر…"); status.setTextColor(0xffffffff); status.setTextSize(11); status.setGravity(Gravity.CENTER);
            status.setTypeface(ResourcesCompat.getFont(activity, R.font.iran));
            if (track != null) {
                renderer = new TextureViewRenderer(activity) {
                    // Each override checks both the tile's closed flag and the grid's released
                    // flag, so a closed tile stays silent while the grid lives on.
                    @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) { super.onSurfaceTextureAvailable(surface, width, height); if (!closed && !released) surfaceAvailable.run(); }
                    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { if (!closed && !released) surfaceDestroyed.run(); return super.onSurfaceTextureDestroyed(surface); }
                    // Comparing against the current surface texture ignores updates from a stale
                    // surface. This fires displayed on every matching frame, not just the first.
                    @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) { super.onSurfaceTextureUpdated(surface); if (!closed && !released && isAvailable() && surface == getSurfaceTexture()) { status.setVisibility(GONE); displayed.run(); } }
                };
                // If any step throws, the status switches to the failure text and the tile still
                // gets its caption.
                try {
                    session.initRenderer(renderer); renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                    root.addView(renderer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                    track.addRenderer(renderer);
                } catch (RuntimeException e) { status.setText("دریافت تصویر انجام نشد؛ اتصال را بررسی کنید."); }
            }
            root.addView(status, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            name.setTypeface(ResourcesCompat.getFont(activity, R.font.iran)); name.setTextSize(10);
            name.setTextColor(0xffffffff); name.setBackgroundColor(0x99000000); name.setGravity(Gravity.CENTER);
            name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); name.setPadding(dp(3), dp(2), dp(3), dp(2));
            root.addView(name, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            update(view);
        }
        void update(@NonNull LiveKitScreenShareSession.CameraView view) {
            // Stored for hidePrivatePreview, which reads it later.
            preview = view.getPrivatePreview();
            name.setText(view.getOwner() + (view.getPrivatePreview() ? " · پیش\u200cنمایش خصوصی" : ""));
            if (renderer != null) renderer.setMirror(view.getMirror());
        }
        void close() {
            // The flag is set before detaching so that surface events raised during removeRenderer
            // or release do not reach the grid callbacks.
            closed = true;
            if (renderer != null) {
                // Failures are swallowed so that release still runs and the renderer reference is
                // always cleared.
                if (track != null) { try { track.removeRenderer(renderer); } catch (RuntimeException ignored) {} }
                try { renderer.release(); } catch (RuntimeException ignored) {}
                renderer = null;
            }
        }
    }
}
