package com.lorsadex.fezzeh.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A vertical LinearLayout drawn as a chat bubble: a rounded body in one colour with a small tail
 * at its top left or top right corner. The padding keeps the children clear of the tail.
 */
public class ChatBubbleLayout extends LinearLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tailPath = new Path();
    private final RectF body = new RectF();
    private final float radius;
    private final int tail;
    private final int padding;
    private boolean tailLeft;

    public ChatBubbleLayout(Context context) {
        this(context, null);
    }

    public ChatBubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 12f * density;
        tail = Math.round(8f * density);
        padding = Math.round(10f * density);
        setOrientation(VERTICAL);
        setWillNotDraw(false);
        setBubbleAppearance(false, Color.WHITE);
    }

    /** Puts the tail on the left (true) or right side and fills the bubble with color. */
    public void setBubbleAppearance(boolean tailLeft, int color) {
        this.tailLeft = tailLeft;
        paint.setColor(color);
        setPadding(padding + (tailLeft ? tail : 0), padding, padding + (tailLeft ? 0 : tail), padding);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        body.set(tailLeft ? tail : 0, 0, tailLeft ? width : width - tail, getHeight());
        canvas.drawRoundRect(body, radius, radius, paint);
        // The tail is a triangle from the outer top corner to the body's straight edge.
        tailPath.reset();
        if (tailLeft) {
            tailPath.moveTo(0, 0);
            tailPath.lineTo(tail + radius, 0);
            tailPath.lineTo(tail, tail * 2f);
        } else {
            tailPath.moveTo(width, 0);
            tailPath.lineTo(width - tail - radius, 0);
            tailPath.lineTo(width - tail, tail * 2f);
        }
        tailPath.close();
        canvas.drawPath(tailPath, paint);
        super.onDraw(canvas);
    }
}
