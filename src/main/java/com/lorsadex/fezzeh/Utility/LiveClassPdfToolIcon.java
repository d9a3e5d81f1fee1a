/*
 * Draws tool glyphs (hand, pen, eraser, palette and two stroke widths) as vector strokes on a
 * 24-unit grid scaled to the drawable's bounds. The hand outline is built once into a shared
 * static path. Both the instance draw and the static drawPointer reuse that path. The glyph is
 * fixed at construction, while colors and setAlpha change the inputs the next draw reads and
 * request a redraw.
 */
package com.lorsadex.fezzeh.Utility;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

final class LiveClassPdfToolIcon extends Drawable {
    /**
     * Glyph selectors for the constructor. draw treats any value outside the first four as a
     * horizontal line: THIN gets the thin stroke and every other value the thick one.
     */
    static final int HAND = 0, PEN = 1, ERASER = 2, COLOR = 3, THIN = 4, WIDE = 5;
    private static final Path POINTING_HAND = pointingHand();
    private final int type;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * alpha is kept apart from the paint because each setColor in draw and dot overwrites the
     * paint's alpha, so it must be reapplied after every colour change.
     */
    private int foreground = Color.WHITE, ink = 0xff1565c0, alpha = 255;

    LiveClassPdfToolIcon(int type) {
        this.type = type;
    }

    /**
     * foreground colours every outline, while ink fills only the fourth dot of the COLOR glyph.
     */
    void colors(int foreground, int ink) {
        this.foreground = foreground;
        this.ink = ink;
        invalidateSelf();
    }

    private static Path pointingHand() {
        Path p = new Path();
        p.moveTo(8, 13);
        p.lineTo(8, 4);
        p.cubicTo(8, 1.3f, 12, 1.3f, 12, 4);
        p.lineTo(12, 10);
        p.lineTo(17.6f, 11.2f);
        p.cubicTo(19.3f, 11.6f, 20.2f, 13, 19.9f, 14.7f);
        p.lineTo(19.1f, 19);
        p.cubicTo(18.8f, 20.5f, 17.6f, 21.5f, 16, 21.5f);
        p.lineTo(11.5f, 21.5f);
        p.cubicTo(10.2f, 21.5f, 9.2f, 21, 8.3f, 20);
        p.lineTo(4.2f, 15);
        p.cubicTo(2.6f, 13, 5, 11, 6.6f, 12.6f);
        p.lineTo(8, 14);
        p.close();
        return p;
    }

    /**
     * Fills the hand white and then outlines it in a fixed colour, scaled so the 24-unit grid
     * spans size pixels (size 48 gives scale 2). The extra translate by (-10, -2) moves the
     * fingertip, whose curve peaks near grid point (10, 2), onto (left, top). The passed paint is
     * left in stroke style with the outline colour and width 1.8.
     */
    static void drawPointer(Canvas canvas, Paint paint, float left, float top, float size) {
        int save = canvas.save();
        canvas.translate(left, top);
        float scale = size / 24;
        canvas.scale(scale, scale);
        canvas.translate(-10, -2);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawPath(POINTING_HAND, paint);
        paint.setColor(0xff007285);
        paint.setStrokeWidth(1.8f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(POINTING_HAND, paint);
        canvas.restoreToCount(save);
    }

    @Override
    public void draw(Canvas canvas) {
        int save = canvas.save();
        Rect b = getBounds();
        canvas.translate(b.left, b.top);
        // Each axis is scaled separately, so stroke widths are in grid units too: on 48-pixel
        // bounds a width of 1.8 becomes 3.6 pixels.
        canvas.scale(b.width() / 24f, b.height() / 24f);
        paint.setColor(foreground);
        paint.setAlpha(alpha);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        Path p = new Path();
        if (type == HAND) {
            canvas.drawPath(POINTING_HAND, paint);
        } else if (type == PEN) {
            p.moveTo(4, 16);
            p.lineTo(15.5f, 4.5f);
            p.lineTo(19.5f, 8.5f);
            p.lineTo(8, 20);
            p.lineTo(3, 21);
            p.close();
            canvas.drawPath(p, paint);
            canvas.drawLine(13, 7, 17, 11, paint);
            canvas.drawLine(4, 16, 8, 20, paint);
        } else if (type == ERASER) {
            p.moveTo(3, 13);
            p.lineTo(13, 3);
            p.lineTo(21, 11);
            p.lineTo(11, 21);
            p.lineTo(8, 21);
            p.close();
            canvas.drawPath(p, paint);
            canvas.drawLine(8, 8, 16, 16, paint);
            canvas.drawLine(11, 21, 22, 21, paint);
        } else if (type == COLOR) {
            p.moveTo(12, 2);
            p.cubicTo(6, 2, 2, 6, 2, 12);
            p.cubicTo(2, 18, 6, 22, 11, 22);
            p.cubicTo(14, 22, 15, 20, 13, 18);
            p.cubicTo(12, 16, 14, 14, 17, 15);
            p.cubicTo(22, 17, 25, 5, 16, 2.5f);
            p.close();
            canvas.drawPath(p, paint);
            dot(canvas, 7, 9, 0xff212121);
            dot(canvas, 12, 6, 0xffd32f2f);
            dot(canvas, 17, 9, 0xff1565c0);
            dot(canvas, 8, 16, ink);
        } else {
            // Reached for THIN, WIDE and any unknown type.
            paint.setStrokeWidth(type == THIN ? 1.8f : 4.5f);
            canvas.drawLine(4, 12, 20, 12, paint);
        }
        canvas.restoreToCount(save);
    }

    /**
     * Paints a white ring of radius 2.4 under a coloured disc of radius 1.7. The colour's own
     * alpha is multiplied by the drawable's, so an opaque colour at alpha 128 draws at 255 * 128 /
     * 255 = 128. The style is then set back to stroke.
     */
    private void dot(Canvas canvas, float x, float y, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setAlpha(alpha);
        canvas.drawCircle(x, y, 2.4f, paint);
        paint.setColor(color);
        paint.setAlpha(Color.alpha(color) * alpha / 255);
        canvas.drawCircle(x, y, 1.7f, paint);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
