/*
 * Builds a full-size overlay of media playback controls. The top bar holds an exit button, a
 * one-line title and a stop button. In the centre a play/pause button sits under a loading
 * spinner, and the bottom bar holds a seek bar and a time label. All views are built in code and
 * kept in final fields. showPauseIcon switches the play glyph in place, and clock formats
 * millisecond positions as text.
 */
package com.lorsadex.fezzeh.Utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.lorsadex.fezzeh.R;

import java.util.Locale;

final class LiveClassPlaybackControls extends FrameLayout {
    final ImageButton play, collapse, stop;
    final LinearLayout header, footer;
    final TextView title, time;
    final SeekBar seek;
    final ProgressBar spinner;

    LiveClassPlaybackControls(Context context) {
        super(context);
        Typeface font = ResourcesCompat.getFont(context, R.font.iran);
        header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        // Left-to-right layout keeps exit on the left and stop on the right even in a
        // right-to-left locale. The title is still aligned right and takes its direction from its
        // first strong character.
        header.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(4), 0, dp(4), 0);
        // Fades from dark at the top edge to transparent so the white title and icons stay
        // readable over any content.
        header.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xb3000000, 0}));
        collapse = icon(Icon.BACK, "خروج از بزرگنمایی");
        header.addView(collapse, new LinearLayout.LayoutParams(dp(56), dp(56)));
        collapse.setPadding(dp(8), dp(8), dp(8), dp(8));
        title = new TextView(context);
        title.setTypeface(font);
        title.setTextColor(Color.WHITE);
        title.setTextSize(12);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        title.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL);
        title.setPadding(dp(8), 0, dp(8), 0);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        stop = icon(Icon.CLOSE, "پایان پخش فایل برای همهٔ کلاس");
        header.addView(stop, new LinearLayout.LayoutParams(dp(48), dp(48)));
        addView(header, new LayoutParams(-1, dp(48), Gravity.TOP));

        play = icon(Icon.PLAY, "پخش برای همهٔ کلاس");
        play.setPadding(dp(10), dp(10), dp(10), dp(10));
        // Replaces the transparent ripple set by icon with a translucent dark disc. The 72dp size
        // with 10dp padding leaves 52dp for the glyph.
        play.setBackground(circle(0x88000000));
        addView(play, new LayoutParams(dp(72), dp(72), Gravity.CENTER));
        spinner = new ProgressBar(context);
        spinner.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(Color.WHITE));
        spinner.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(spinner, new LayoutParams(dp(36), dp(36), Gravity.CENTER));

        footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setPadding(dp(12), dp(10), dp(12), dp(2));
        footer.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0, 0xb3000000}));
        seek = new SeekBar(context);
        // Progress runs from 0 to 10,000 whatever the media length.
        seek.setMax(10_000);
        seek.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        seek.setProgressTintList(android.content.res.ColorStateList.valueOf(Color.WHITE));
        seek.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(0x66ffffff));
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setColor(Color.WHITE);
        thumb.setSize(dp(12), dp(12));
        seek.setThumb(thumb);
        // The offset is half the 12dp thumb and matches the 6dp side padding, so the thumb centre
        // reaches both track ends without clipping.
        seek.setThumbOffset(dp(6));
        seek.setPadding(dp(6), 0, dp(6), 0);
        seek.setSplitTrack(false);
        seek.setContentDescription("زمان پخش فایل برای کلاس");
        footer.addView(seek, new LinearLayout.LayoutParams(0, dp(44), 1));
        time = new TextView(context);
        time.setTypeface(font);
        time.setTextSize(12);
        time.setTextColor(Color.WHITE);
        time.setGravity(Gravity.CENTER);
        time.setTextDirection(View.TEXT_DIRECTION_LTR);
        time.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        time.setPadding(dp(10), 0, 0, 0);
        footer.addView(time, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)));
        addView(footer, new LayoutParams(-1, dp(64), Gravity.BOTTOM));
        // FrameLayout draws children in add order, and footer was added after play. Moving play
        // and then spinner to the end puts the spinner over the button and both over the bars.
        play.bringToFront();
        spinner.bringToFront();
    }

    /**
     * Relies on play still holding the Icon set by icon, since any other drawable fails the cast.
     * The existing drawable's kind is changed and redrawn.
     */
    void showPauseIcon(boolean pause) {
        Icon icon = (Icon) play.getDrawable();
        icon.kind = pause ? Icon.PAUSE : Icon.PLAY;
        icon.invalidateSelf();
    }

    /**
     * At density 2.75, dp(48) rounds to 132 pixels.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Drops the sub-second part and shows hours only from one hour up: 65,000 ms gives 01:05 and
     * 3,725,000 ms gives 1:02:05. Locale.US keeps ASCII digits in any device language.
     */
    static String clock(long ms) {
        long seconds = ms / 1000;
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The white oval mask keeps the press ripple inside a circle even when the fill is
     * transparent.
     */
    private Drawable circle(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        GradientDrawable mask = new GradientDrawable();
        mask.setShape(GradientDrawable.OVAL);
        mask.setColor(Color.WHITE);
        return new RippleDrawable(android.content.res.ColorStateList.valueOf(0x44ffffff), shape, mask);
    }

    /**
     * Every button starts with a transparent circular ripple and 12dp padding, which some callers
     * here override afterwards.
     */
    private ImageButton icon(int kind, String description) {
        ImageButton button = new ImageButton(getContext());
        button.setImageDrawable(new Icon(kind));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setBackground(circle(Color.TRANSPARENT));
        button.setContentDescription(description);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        return button;
    }

    /**
     * kind is mutable so one instance can switch between PLAY and PAUSE. Any kind other than PLAY,
     * PAUSE and CLOSE draws the back arrow.
     */
    private static final class Icon extends Drawable {
        static final int PLAY = 0, PAUSE = 1, CLOSE = 2, BACK = 3;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int kind;

        Icon(int kind) {
            this.kind = kind;
            paint.setColor(Color.WHITE);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            // Maps the bounds onto the 24-unit grid that the intrinsic size of 24 also reports, so
            // FIT_CENTER scales the glyph uniformly.
            canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            paint.setStyle(Paint.Style.FILL);
            if (kind == PLAY) {
                Path path = new Path();
                path.moveTo(8, 4);
                path.lineTo(20, 12);
                path.lineTo(8, 20);
                path.close();
                canvas.drawPath(path, paint);
            } else if (kind == PAUSE) {
                canvas.drawRoundRect(6, 4, 10, 20, 1, 1, paint);
                canvas.drawRoundRect(14, 4, 18, 20, 1, 1, paint);
            } else {
                // The style is reset to fill at the start of every draw, so these stroke settings
                // do not change a later PLAY or PAUSE glyph.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                if (kind == CLOSE) {
                    canvas.drawLine(6, 6, 18, 18, paint);
                    canvas.drawLine(18, 6, 6, 18, paint);
                } else {
                    canvas.drawLine(19, 12, 5, 12, paint);
                    Path arrow = new Path();
                    arrow.moveTo(12, 5);
                    arrow.lineTo(5, 12);
                    arrow.lineTo(12, 19);
                    canvas.drawPath(arrow, paint);
                }
            }
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getIntrinsicWidth() {
            return 24;
        }

        @Override
        public int getIntrinsicHeight() {
            return 24;
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
