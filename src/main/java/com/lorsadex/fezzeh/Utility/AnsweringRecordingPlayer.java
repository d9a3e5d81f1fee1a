/*
 * Shows a compact voice-message style player for one call recording: a round play button with a
 * loading spinner, a bar-shaped seek track, and a line with the time and a date. The first play
 * tap downloads the recording over HTTP into a temporary cache file. That file goes to a
 * MediaPlayer, which prepares asynchronously and then starts on its own, and the file is deleted.
 * Network callbacks post back through the main Handler, and each callback checks that its Call or
 * MediaPlayer is still the current one, so late work from a released player is dropped. Entry
 * points also compare the auth generation captured at construction and tear everything down
 * through release() once AppAuthSession.isCurrent reports it is stale.
 */
package com.lorsadex.fezzeh.Utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.lorsadex.fezzeh.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class AnsweringRecordingPlayer extends FrameLayout {

    private static final int MUTED = 0xFF5B6C65;
    /**
     * Shared by every instance; redirects are not followed, so any non-200 answer, including a
     * 3xx, fails the status check in onResponse.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .followRedirects(false)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .build();

    /**
     * Captured once per instance; tick, seekTo, toggle, the download loop and the prepared
     * listener each check it and call release() when it is no longer current.
     */
    private final long auth = AppAuthSession.generation();
    private final String callKey;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ImageButton playButton;
    private final ProgressBar spinner;
    private final SeekBar progressBar;
    private final TextView timeView;
    private final TextView titleView;
    private final Runnable beforePlay;
    private final int headerColor;
    private MediaPlayer media;
    private Call download;
    private int duration;
    /**
     * Target of a seek that the player has not yet confirmed, or -1; render shows it instead of
     * the live position until the seek-complete listener clears it.
     */
    private int pendingSeek = -1;
    private boolean completed;
    private boolean dragging;
    private boolean playing;

    /**
     * Refreshes progress and time every 250 ms while playing. startPlayback removes it before
     * posting it, so only one loop runs, and the loop stops on its own once playing is false.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!AppAuthSession.isCurrent(auth)) {
                release();
                return;
            }
            if (!playing) return;
            render();
            main.postDelayed(this, 250);
        }
    };

    /**
     * beforePlay runs on each play tap before anything is loaded or started, and is never run for
     * a pause.
     */
    public AnsweringRecordingPlayer(Context context, String callKey, Runnable beforePlay) {
        super(context);
        headerColor = context.getColor(R.color.public_color_dark);
        this.callKey = callKey;
        this.beforePlay = beforePlay;
        LinearLayout.LayoutParams root = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        root.gravity = Gravity.LEFT;
        root.setMargins(dp(12), dp(3), dp(12), dp(3));
        setLayoutParams(root);
        setBackground(rounded(Color.WHITE, 16));

        LinearLayout row = new LinearLayout(context);
        // Forced left-to-right so the button stays on the left and the track fills left to right
        // even under a right-to-left locale.
        row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(10), dp(8), dp(12), dp(8));
        addView(row, new LayoutParams(-1, -2));

        FrameLayout playContainer = new FrameLayout(context);
        playContainer.setBackground(rounded(headerColor, 24));
        row.addView(playContainer, new LinearLayout.LayoutParams(dp(48), dp(48)));

        playButton = new ImageButton(context);
        playButton.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF),
                null,
                rounded(Color.WHITE, 24)
        ));
        playButton.setPadding(0, 0, 0, 0);
        playButton.setScaleType(ImageView.ScaleType.CENTER);
        playButton.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        playButton.setOnClickListener(view -> toggle());
        playContainer.addView(playButton, new LayoutParams(-1, -1));

        spinner = new ProgressBar(context);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
        spinner.setContentDescription("در حال آماده\u200cسازی صوت");
        playContainer.addView(spinner, new LayoutParams(dp(22), dp(22), Gravity.CENTER));

        LinearLayout middle = new LinearLayout(context);
        middle.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0,
                LayoutParams.WRAP_CONTENT,
                1
        );
        lp.leftMargin = dp(10);
        row.addView(middle, lp);

        progressBar = new SeekBar(context);
        progressBar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        progressBar.setMax(1);
        // No thumb; the bar drawable alone shows progress, and the real maximum is set to the
        // duration once the player is prepared.
        progressBar.setThumb(null);
        progressBar.setSplitTrack(false);
        progressBar.setPadding(0, 0, 0, 0);
        progressBar.setProgressTintList(null);
        progressBar.setProgressBackgroundTintList(null);
        progressBar.setProgressDrawable(progressTrack());
        progressBar.setContentDescription("زمان پخش صوت");
        middle.addView(progressBar, new LinearLayout.LayoutParams(-1, dp(28)));

        Typeface iran = ResourcesCompat.getFont(context, R.font.iran);

        LinearLayout bottom = new LinearLayout(context);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        middle.addView(bottom, new LinearLayout.LayoutParams(-1, -2));

        timeView = new TextView(context);
        timeView.setTextDirection(View.TEXT_DIRECTION_LTR);
        timeView.setTextColor(MUTED);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        timeView.setTypeface(iran);
        bottom.addView(timeView, new LinearLayout.LayoutParams(-2, -2));

        titleView = new TextView(context);
        titleView.setTextDirection(View.TEXT_DIRECTION_LTR);
        titleView.setGravity(Gravity.RIGHT);
        titleView.setTextColor(MUTED);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        titleView.setTypeface(iran);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                0,
                LayoutParams.WRAP_CONTENT,
                1
        );
        tp.leftMargin = dp(8);
        bottom.addView(titleView, tp);

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignores programmatic updates from render and any touch before a duration is
                // known, because seekTo needs a prepared player.
                if (!fromUser || AnsweringRecordingPlayer.this.duration == 0) {
                    return;
                }
                // During a drag only the time text follows the finger; the actual seek waits for
                // onStopTrackingTouch, so the player is not asked to seek for every intermediate
                // value.
                if (dragging) {
                    renderTime(progress);
                    return;
                }
                // A user change without a tracking gesture, such as a key press, seeks at once.
                seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                dragging = false;
                seekTo(seekBar.getProgress());
            }
        });
        render();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Caps the width at 248 dp. At a density of 2 the cap is 496 px: a parent offering 600 px
        // gets 496, a parent offering 400 px gets 400, and an unspecified parent gets 496.
        int standardWidth = dp(248);
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? standardWidth
                : Math.min(standardWidth, MeasureSpec.getSize(widthMeasureSpec));
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    public void setRecordingDate(String date) {
        // Skips setText when the text is unchanged, which avoids a needless relayout.
        if (!TextUtils.equals(titleView.getText(), date)) titleView.setText(date);
    }

    private void seekTo(int position) {
        if (duration == 0) {
            return;
        }
        if (!AppAuthSession.isCurrent(auth)) {
            release();
            return;
        }
        completed = false;
        // Clamped one below the end. With a duration of 60000 ms, a drag to 60000 seeks to 59999.
        // Clearing completed first makes render show the new position instead of the full bar.
        pendingSeek = Math.min(position, duration - 1);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 seeks to the exact frame; older versions use the plain seekTo, which
                // may land on a nearby sync point.
                media.seekTo(pendingSeek, MediaPlayer.SEEK_CLOSEST);
            } else {
                media.seekTo(pendingSeek);
            }
            render();
        } catch (IllegalStateException exception) {
            showError();
        }
    }

    private void toggle() {
        if (!AppAuthSession.isCurrent(auth)) {
            release();
            return;
        }
        // A tap while playing only pauses. A tap while downloading does nothing after the hook. A
        // tap while preparing (media set, duration still 0) also does nothing, because the
        // prepared listener starts playback by itself.
        if (playing) {
            pausePlayback();
            return;
        }
        beforePlay.run();
        if (download != null) return;
        if (media == null) downloadRecording();
        else if (duration > 0) startPlayback();
    }

    private void downloadRecording() {
        // With no stored token no request is made, and the error path resets the view.
        SharedPreferences prefs = getContext().getSharedPreferences("tokenPreference", Context.MODE_PRIVATE);
        String token = prefs.getString("token", "");
        if (TextUtils.isEmpty(token)) {
            showError();
            return;
        }
        Request request;
        try {
            HttpUrl base = HttpUrl.get("https://a.app.example/api/");
            // UUID.fromString throws IllegalArgumentException for a malformed key, which the catch
            // below turns into an error. The path starts with a slash, so URL resolution replaces
            // the base path instead of appending to it.
            HttpUrl endpoint = base.resolve("/admin/answeringonline/recording/" + UUID.fromString(callKey));
            if (endpoint == null) {
                showError();
                return;
            }
            request = new Request.Builder()
                    .url(endpoint)
                    .header("Authorization", "Bearer " + token)
                    .build();
        } catch (IllegalArgumentException exception) {
            showError();
            return;
        }
        File cacheDir = getContext().getCacheDir();
        Call call = HTTP.newCall(request);
        // Assigned before enqueueing so render shows the spinner and callbacks can tell whether
        // this call is still the active one.
        download = call;
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                File file = null;
                boolean transferred = false;
                try (Response closeable = response) {
                    ResponseBody body = closeable.body();
                    // Only a 200 with a body typed audio/ogg is accepted, compared on type and
                    // subtype only, so parameters such as a charset do not matter.
                    if (closeable.code() != 200 || body == null || body.contentType() == null
                            || !"audio/ogg".equals(body.contentType().type() + "/" + body.contentType().subtype())) {
                        throw new IOException("Invalid recording response");
                    }
                    // The temp file is owned by this callback until it is posted to openRecording;
                    // after that openRecording deletes it.
                    file = File.createTempFile("answering-audio-", ".ogg", cacheDir);
                    long copied = 0;
                    try (InputStream input = body.byteStream();
                         OutputStream output = new FileOutputStream(file)) {
                        byte[] buffer = new byte[32 * 1024];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // Stops between chunks once cancelled or the session changes. onFailure
                            // ignores a released call and releases on a session change, and
                            // transferred stays false, so the finally block deletes the partial file.
                            if (call.isCanceled() || !AppAuthSession.isCurrent(auth)) {
                                throw new IOException("Recording download stopped");
                            }
                            output.write(buffer, 0, read);
                            copied += read;
                        }
                    }
                    // contentLength is -1 when unknown, and then only an empty body is rejected.
                    // With a declared 1000 bytes, 900 copied bytes fail as incomplete.
                    long length = body.contentLength();
                    if (copied == 0 || (length >= 0 && copied != length)) {
                        throw new IOException("Incomplete recording");
                    }
                    File downloaded = file;
                    main.post(() -> openRecording(call, downloaded));
                    // Set only after the post succeeds, so every exception before this point
                    // leaves the file for the finally block to delete.
                    transferred = true;
                } catch (IOException exception) {
                    onFailure(call, exception);
                } finally {
                    if (!transferred && file != null) file.delete();
                }
            }

            @Override
            public void onFailure(Call call, IOException exception) {
                main.post(() -> {
                    // A call that release() cleared, or that a later download replaced, no longer
                    // matches, so its failure is ignored and shows no error.
                    if (download != call) return;
                    if (AppAuthSession.isCurrent(auth)) showError();
                    else release();
                });
            }
        });
        render();
    }

    private void openRecording(Call call, File file) {
        try {
            // The file is deleted in every case, including when the call is stale or the session
            // has changed.
            if (download != call) return;
            download = null;
            if (!AppAuthSession.isCurrent(auth)) {
                release();
                return;
            }
            prepare(file);
        } finally {
            file.delete();
        }
    }

    private void prepare(File file) {
        MediaPlayer player = new MediaPlayer();
        // Set before the listeners are attached. Each listener compares against media, so events
        // from a player that release() has already replaced are discarded.
        media = player;
        try (FileInputStream input = new FileInputStream(file)) {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            player.setOnPreparedListener(prepared -> {
                if (media != prepared) return;
                if (!AppAuthSession.isCurrent(auth)) {
                    release();
                    return;
                }
                int value = prepared.getDuration();
                // A non-positive duration cannot drive the seek bar, so it is treated as a
                // failure.
                if (value <= 0) {
                    showError();
                    return;
                }
                duration = value;
                progressBar.setMax(value);
                // Playback starts automatically once ready, completing the play tap that began the
                // download.
                startPlayback();
            });
            player.setOnSeekCompleteListener(seeked -> {
                if (media != seeked) return;
                // Seek confirmed; render goes back to reading the live position.
                pendingSeek = -1;
                render();
            });
            player.setOnCompletionListener(finished -> {
                if (media != finished) return;
                playing = false;
                completed = true;
                main.removeCallbacks(tick);
                render();
            });
            player.setOnErrorListener((failed, errorWhat, extra) -> {
                if (media == failed) showError();
                // Returning true marks the error handled, so MediaPlayer does not follow it with a
                // completion callback.
                return true;
            });
            // The stream is closed when this block ends, and openRecording deletes the file
            // afterwards, so the player depends only on the descriptor it was handed here.
            player.setDataSource(input.getFD());
            player.prepareAsync();
            render();
        } catch (IOException | RuntimeException exception) {
            showError();
        }
    }

    private void startPlayback() {
        try {
            // After the end of the track, a new play starts from the beginning; seekTo also clears
            // completed.
            if (completed) seekTo(0);
            MediaPlayer player = media;
            if (player == null) return;
            player.start();
            playing = true;
            main.removeCallbacks(tick);
            main.post(tick);
        } catch (IllegalStateException exception) {
            showError();
        }
    }

    public void pausePlayback() {
        // A pause while still downloading or preparing cancels the load entirely, because a
        // prepared player would otherwise start on its own.
        if (download != null || media != null && duration == 0) {
            release();
            return;
        }
        if (media != null && playing) {
            try {
                media.pause();
                playing = false;
                main.removeCallbacks(tick);
                render();
            } catch (IllegalStateException exception) {
                showError();
            }
        }
    }

    private void render() {
        // Loading covers both the download and the asynchronous prepare; during either one the
        // spinner replaces the button.
        boolean loading = download != null || (media != null && duration == 0);
        spinner.setVisibility(loading ? VISIBLE : GONE);
        playButton.setVisibility(loading ? GONE : VISIBLE);
        int icon = playing ? android.R.drawable.ic_media_pause : R.drawable.ic_answering_recording_play;
        // The tag caches the current icon id so the image and its description change only when
        // playing flips, not on every 250 ms tick.
        if (!Integer.valueOf(icon).equals(playButton.getTag())) {
            playButton.setTag(icon);
            playButton.setImageResource(icon);
            playButton.setContentDescription(playing ? "مکث صوت" : "پخش صوت");
        }
        progressBar.setEnabled(duration > 0);
        // During a drag the track keeps the finger's position; onProgressChanged updates only the
        // time text.
        if (dragging) return;
        int value = 0;
        if (duration > 0) {
            // Priority is completed (full bar), then an unconfirmed seek target, then the live
            // position clamped to 0..duration.
            if (completed) {
                value = duration;
            } else if (pendingSeek >= 0) {
                value = pendingSeek;
            } else {
                value = Math.max(0, Math.min(duration, media.getCurrentPosition()));
            }
        }
        progressBar.setProgress(value);
        renderTime(value);
    }

    private void renderTime(int position) {
        String value = LiveClassPlaybackControls.clock(position);
        // Before a duration is known only the position is shown; after that it is shown as
        // position / duration.
        if (duration > 0) value += " / " + LiveClassPlaybackControls.clock(duration);
        if (!TextUtils.equals(timeView.getText(), value)) timeView.setText(value);
    }

    private void showError() {
        // Every failure path resets to the idle state before telling the user, so a retry starts a
        // fresh download.
        release();
        Toast.makeText(getContext(), "صوت پخش نشد. دوباره تلاش کنید.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears download and media before cancelling or releasing, so any callback already queued
     * sees a mismatch and returns. Safe to call repeatedly; the final render shows the idle play
     * button.
     */
    public void release() {
        main.removeCallbacks(tick);
        Call call = download;
        download = null;
        if (call != null) call.cancel();
        MediaPlayer player = media;
        media = null;
        duration = 0;
        pendingSeek = -1;
        completed = false;
        dragging = false;
        playing = false;
        if (player != null) player.release();
        render();
    }

    private GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private Drawable progressTrack() {
        Drawable active = new ProgressBars(headerColor, dp(20));
        // The ClipDrawable reveals the dark bars from the left in proportion to its level, which
        // the SeekBar sets from progress over max.
        ClipDrawable progress = new ClipDrawable(active, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{
                new ProgressBars(0xFFCBDAD3, dp(20)),
                progress
        });
        // The SeekBar finds its layers by these ids; the progress id is what makes it drive the
        // clip level.
        drawable.setId(0, android.R.id.background);
        drawable.setId(1, android.R.id.progress);
        return drawable;
    }

    private int dp(int value) {
        // Rounds to whole pixels: 12 dp at a density of 2.75 gives 33 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Draws a row of rounded vertical bars in one colour. The same shape serves as both the track
     * background and the clipped progress layer.
     */
    private static final class ProgressBars extends Drawable {
        /**
         * Relative bar heights, where 20 stands for the full drawable height.
         */
        private static final int[] HEIGHTS = {
                3, 5, 8, 14, 10, 6, 11, 16, 9, 5, 12, 18, 13, 7, 14,
                11, 6, 8, 13, 17, 10, 7, 12, 15, 9, 5, 8, 13, 10, 6,
                11, 7, 4, 6, 4, 2
        };
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int height;

        ProgressBars(int color, int height) {
            paint.setColor(color);
            this.height = height;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Each of the 36 bars gets an equal slot, and the bar fills 62% of it. A 360 px wide
            // track gives 10 px slots with 6.2 px bars and a 3.1 px corner radius.
            float step = bounds.width() / (float) HEIGHTS.length;
            float width = step * .62f;
            float radius = width / 2f;
            // Scales from the fixed height, capped by the bounds. At a density of 2 the height is
            // 40 px, and in a 56 px tall track the scale is 2, so an entry of 18 draws 36 px tall,
            // centred vertically.
            float scale = Math.min(height, bounds.height()) / 20f;
            for (int index = 0; index < HEIGHTS.length; index++) {
                float left = bounds.left + index * step;
                float barHeight = HEIGHTS[index] * scale;
                canvas.drawRoundRect(left, bounds.exactCenterY() - barHeight / 2f,
                        left + width, bounds.exactCenterY() + barHeight / 2f,
                        radius, radius, paint);
            }
        }

        @Override
        public int getIntrinsicHeight() {
            // Reports the fixed bar height so the progress layer wraps it.
            return height;
        }

        @Override
        public void setAlpha(int value) {
            paint.setAlpha(value);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Always translucent, since the gaps between bars stay transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
