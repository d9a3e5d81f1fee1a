/*
 * Shows one shared class file, either a PDF (type 1) or an image (type 4), in a panel added to the
 * host FrameLayout. The file is downloaded into a cache temp file on a single worker thread, and
 * pages are then rendered to bitmaps on that same worker and posted to the main thread. A
 * generation counter is bumped by openAt, close and destroy, and every queued download, render or
 * failure callback checks alive() so stale results are dropped. The previous/next buttons never
 * render by themselves: they report the wanted page through Actions, while shared(), restore() and
 * retry drive rendering. The panel can be moved into a fullscreen Dialog and back, and
 * save/restore carry the file id and page across activity recreation.
 */
package com.lorsadex.fezzeh.Utility;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.button.MaterialButton;
import com.lorsadex.fezzeh.Model.LiveClassFileData;
import com.lorsadex.fezzeh.R;
import com.lorsadex.fezzeh.livekit.LiveKitClassroomChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class LiveClassPdfController {
    /**
     * Marker for an HTTP 404 so that load() can show its own "not found on server" message instead
     * of the generic failure.
     */
    private static final class MissingPdf extends IOException {}

    /**
     * Callbacks for the teacher's close and page requests, so that they can be routed elsewhere
     * before this panel acts on them.
     */
    public interface Actions { void close(); void page(int index); }

    private final AppCompatActivity activity;
    private final FrameLayout host;
    /**
     * Part of the saved-state keys, and used to reject files that belong to another class.
     */
    private final int classId;
    /**
     * Checked through AppAuthSession.isCurrent on every guard, so results arriving after the
     * session changes are ignored.
     */
    private final long auth;
    private final Runnable closed;
    /**
     * Worker results and download progress are posted through this handler because views may only
     * be touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs load, page rendering and releaseWorker in submission order. That is why
     * renderer, localFile and picture are only read or written from this thread and need no
     * locking.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Redirects and retries are off, so one request maps to exactly one response. callTimeout
     * limits the whole download to 10 minutes, while readTimeout limits each stall.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.MINUTES)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .build();
    private final Typeface font;
    private final LinearLayout panel;
    private final LinearLayout header;
    private final TextView title;
    private final LiveClassPdfCanvas image;
    private final LiveClassPdfInkController ink;
    private final ProgressBar progress;
    private final MaterialButton retry;
    private final MaterialButton previous;
    private final TextView pageLabel;
    private final MaterialButton next;
    private final AppCompatImageButton exit;
    /**
     * Default colors and sizes captured in the constructor so that pageStyle(false) can restore
     * the inline look after fullscreen changes them.
     */
    private ColorStateList inlinePreviousColor;
    private ColorStateList inlineNextColor;
    private ColorStateList inlinePageColor;
    private float inlinePreviousSize;
    private float inlineNextSize;
    private float inlinePageSize;
    private Actions actions;
    /**
     * Run only when canExpand() changes value; reportedAvailable holds the last value that was
     * reported.
     */
    private Runnable presentationChanged;
    private boolean reportedAvailable;
    /**
     * Non-null only while the fullscreen dialog exists; it is cleared by that dialog's dismiss
     * listener.
     */
    private Dialog fullscreen;
    private TextView fullscreenTitle;
    private LiveClassFileData.Item selected;
    /**
     * Volatile because these fields are written on the main thread and read on the worker thread
     * to detect cancellation.
     */
    private volatile Call download;
    private volatile long generation;
    private volatile boolean destroyed;
    /**
     * Worker-thread state for the open file; picture is non-null for images and renderer is
     * non-null for PDFs.
     */
    private PdfRenderer renderer;
    private File localFile;
    private LiveClassImageSupport.Info picture;
    private Toast errorToast;
    /**
     * pageIndex is the page on screen and pageCount stays 0 until the file has loaded. desiredPage
     * is the most recent requested page, applied once the current load or render finishes.
     */
    private int pageIndex;
    private int pageCount;
    private int desiredPage;
    /**
     * True during a download or a page render, and it blocks renderPage. failed is what allows
     * retryCurrent to run.
     */
    private boolean loading;
    private boolean failed;
    private boolean foreground;
    /**
     * controller marks the teacher side, and controlAllowed decides whether that side may
     * currently drive pages and closing.
     */
    private boolean controller;
    private boolean controlAllowed;
    /**
     * Loaded from the saved Bundle and used once by restore(); openAt and close clear it so a
     * later restore cannot reopen a stale file.
     */
    private long restoreFileId;
    private int restorePage;

    /**
     * Builds the views in code: a header with the title and close icon, a media area with the
     * canvas, a 4dp progress strip at the top and a centered retry button, and a bottom bar
     * holding previous, the page label and next. The panel starts hidden.
     */
    public LiveClassPdfController(AppCompatActivity activity, FrameLayout host, int classId, long auth, Bundle saved, Runnable closed) {
        this.activity = activity;
        this.host = host;
        this.classId = classId;
        this.auth = auth;
        this.closed = closed;
        font = ResourcesCompat.getFont(activity, R.font.iran);
        // Keys include classId so state saved for one class is not applied to another.
        if (saved != null) {
            restoreFileId = saved.getLong("class_pdf_file_" + classId, 0L);
            restorePage = saved.getInt("class_pdf_page_" + classId, 0);
        }

        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        panel.setBackgroundColor(Color.WHITE);

        header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        title = text("PDF", 10);
        title.setMaxLines(2);
        title.setPadding(dp(4), 0, dp(4), 0);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        exit = icon(android.R.drawable.ic_menu_close_clear_cancel, "بستن PDF", header);
        panel.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

        FrameLayout media = new FrameLayout(activity);
        image = new LiveClassPdfCanvas(activity);
        // The ink controller draws over the same canvas and panel and receives the same class and
        // auth values.
        ink = new LiveClassPdfInkController(activity, image, panel, font, classId, auth);
        image.setBackgroundColor(Color.WHITE);
        image.setContentDescription("صفحهٔ PDF");
        media.addView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // Forced to left-to-right so the bar fills from the left even though the panel is
        // right-to-left.
        progress.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        progress.setMax(100);
        progress.setVisibility(View.GONE);
        media.addView(progress, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(4), Gravity.TOP));

        retry = new MaterialButton(activity);
        retry.setText("تلاش دوباره");
        retry.setTypeface(font);
        retry.setTextSize(12f);
        retry.setTextColor(Color.WHITE);
        retry.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.public_color_dark)));
        retry.setVisibility(View.GONE);
        retry.setOnClickListener(v -> retryCurrent());
        media.addView(retry, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        panel.addView(media, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        previous = action("قبلی", bar);
        pageLabel = text("—", 11);
        bar.addView(pageLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        next = action("بعدی", bar);
        panel.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        // Read after the views are created so these values hold the defaults, before
        // pageStyle(true) overrides them.
        inlinePreviousColor = previous.getTextColors();
        inlineNextColor = next.getTextColors();
        inlinePageColor = pageLabel.getTextColors();
        inlinePreviousSize = previous.getTextSize();
        inlineNextSize = next.getTextSize();
        inlinePageSize = pageLabel.getTextSize();

        // These buttons only request a page through Actions; nothing is shown until shared() or
        // another caller acts on the request. Without Actions set, or without control, a tap does
        // nothing.
        previous.setOnClickListener(v -> {
            if (actions != null && controlAllowed) actions.page(pageIndex - 1);
        });
        next.setOnClickListener(v -> {
            if (actions != null && controlAllowed) actions.page(pageIndex + 1);
        });
        exit.setOnClickListener(v -> requestClose());
        // Hidden until visibility() finds an open file in the foreground.
        panel.setVisibility(View.GONE);
        host.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void actions(Actions value) {
        actions = value;
    }

    /**
     * Fullscreen is offered only while the activity is alive, the session is current, the panel is
     * in the foreground and a file is selected.
     */
    public boolean canExpand() {
        return current() && foreground && isOpen();
    }

    public void enterFullscreen() {
        expand();
    }

    /**
     * Calls notifyPresentation at once, so the new listener runs immediately only if availability
     * differs from what was last reported (initially false).
     */
    public void presentationListener(Runnable listener) {
        presentationChanged = listener;
        notifyPresentation();
    }

    private void notifyPresentation() {
        boolean available = canExpand();
        if (reportedAvailable == available) return;
        reportedAvailable = available;
        if (presentationChanged != null) presentationChanged.run();
    }

    /**
     * Passed on to the ink controller as well so both layers agree on who may act, then the
     * buttons are refreshed.
     */
    public void controls(boolean teacher, boolean allowed) {
        controller = teacher;
        controlAllowed = allowed;
        ink.controls(teacher, allowed);
        updateButtons();
    }

    public void bindInk(LiveKitClassroomChannel channel, long session) {
        ink.bind(channel, session);
    }

    public void detachInk() {
        ink.detach();
    }

    /**
     * Students cannot close. A teacher without control closes only locally. With control, closing
     * goes through Actions.close when it is set, and falls back to a local close otherwise.
     */
    private void requestClose() {
        if (!controller) return;
        if (!controlAllowed) { close(); return; }
        if (actions != null) actions.close(); else close();
    }

    /**
     * A different file, or none yet, opens that file at the page. For the same file, the page is
     * rendered at once only when loaded and idle, clamped to the last page (page 9 with 5 pages
     * gives 4). While loading, only desiredPage changes and the later render picks it up.
     */
    public void shared(LiveClassFileData.Item file, int page) {
        desiredPage = page;
        if (selected == null || selected.id != file.id) {
            openAt(file, page);
            return;
        }
        if (pageCount > 0 && !loading) {
            int wanted = Math.min(page, pageCount - 1);
            if (wanted != pageIndex) renderPage(wanted);
        }
    }

    public boolean isOpen() { return selected != null; }

    /**
     * True only if nothing has bumped generation since the task captured value, so a result for a
     * replaced or closed file fails this check.
     */
    private boolean alive(long value) {
        return !destroyed && generation == value && AppAuthSession.isCurrent(auth);
    }

    private boolean current() {
        return !destroyed && !activity.isFinishing() && !activity.isDestroyed() && AppAuthSession.isCurrent(auth);
    }

    /**
     * Going to the background also dismisses fullscreen and any error toast, so neither stays
     * above another screen.
     */
    public void foreground(boolean value) {
        foreground = value;
        ink.foreground(value);
        if (!value) {
            cancelError();
            dismissFullscreen();
        }
        visibility();
    }

    /**
     * bringToFront keeps the panel above the other children of the host when it becomes visible.
     */
    private void visibility() {
        panel.setVisibility(current() && foreground && isOpen() ? View.VISIBLE : View.GONE);
        if (panel.getVisibility() == View.VISIBLE) panel.bringToFront();
        notifyPresentation();
    }

    public void open(LiveClassFileData.Item file) { openAt(file, 0); }

    /**
     * Accepts only PDFs (type 1) and images (type 4) with a positive id from this class; anything
     * else is silently ignored.
     */
    private void openAt(LiveClassFileData.Item file, int initialPage) {
        if (!current() || file == null || file.id <= 0L || file.classId != classId
                || (file.type != 1 && file.type != 4)) return;
        // Cancelling the previous call makes its execute or copy fail. That failure is then
        // dropped because the generation below no longer matches.
        if (download != null) download.cancel();
        long value = ++generation;
        ink.reset();
        cancelError();
        retry.setVisibility(View.GONE);
        selected = file;
        desiredPage = initialPage;
        pageIndex = 0;
        pageCount = 0;
        failed = false;
        loading = true;
        image.setImageDrawable(null);
        title.setText(file.name);
        pageLabel.setText("—");
        exit.setContentDescription(file.type == 4 ? "بستن تصویر" : "بستن PDF");
        if (fullscreenTitle != null) fullscreenTitle.setText(file.name);
        progress.setIndeterminate(true);
        progress.setVisibility(View.VISIBLE);
        progress.setContentDescription(file.type == 4 ? "دریافت تصویر" : "دریافت PDF");
        updateButtons();
        visibility();
        // Opening any file consumes a pending restore.
        restoreFileId = 0L;
        worker.execute(() -> load(file, value, initialPage));
    }

    /**
     * Runs on the worker. releaseWorker first frees the previous file's renderer and temp file,
     * which is possible because every earlier task on this thread has already finished.
     */
    private void load(LiveClassFileData.Item file, long value, int startPage) {
        releaseWorker();
        File target = null;
        // Once localFile holds target, releaseWorker deletes it instead.
        boolean owned = false;
        try {
            if (!alive(value)) return;
            HttpUrl source = LiveClassPdfSupport.url("https://backend.example/api/", file.url, classId);
            Call call = http.newCall(new Request.Builder().url(source).get().build());
            // The call is published before the alive check so that close() or openAt() can cancel
            // it. If they ran just before publication, the re-check cancels it here instead.
            download = call;
            if (!alive(value)) { call.cancel(); return; }
            try (Response response = call.execute()) {
                if (response.code() == 404) throw new MissingPdf();
                if (!response.isSuccessful() || response.body() == null) throw new IOException("PDF request failed");
                ResponseBody body = response.body();
                // Created in the app cache directory with a suffix chosen by type; it is deleted
                // by the finally block on failure, or later by releaseWorker.
                target = File.createTempFile("live-class-pdf-",
                        file.type == 4 ? ".image" : ".pdf",
                        activity.getApplicationContext().getCacheDir());
                try (InputStream in = body.byteStream();
                     OutputStream out = new FileOutputStream(target)) {
                    // The copy gets the declared length, a cancel check and a progress callback
                    // posted to the main thread. For example, 3,000,000 of 12,000,000 bytes shows
                    // 25%. An unknown length (total ≤ 0) keeps the bar indeterminate.
                    LiveClassPdfSupport.copy(in, out, body.contentLength(), () -> alive(value),
                            (done, total) -> main.post(() -> {
                                if (!alive(value) || !loading) return;
                                progress.setIndeterminate(total <= 0L);
                                if (total > 0L) {
                                    int percent = (int) Math.min(100L, done * 100L / total);
                                    progress.setProgress(percent);
                                    progress.setContentDescription((file.type == 4
                                            ? "دریافت تصویر — "
                                            : "دریافت PDF — ") + percent + "٪");
                                }
                            }), file.type);
                }
            } finally {
                // Clears the field only while it still refers to this call, so a reference set
                // elsewhere is not removed.
                if (download == call) download = null;
            }
            if (!alive(value)) return;
            int pages;
            // An image is inspected once and treated as a single page, so the page buttons and
            // label work the same way as for a one-page PDF.
            if (file.type == 4) {
                picture = LiveClassImageSupport.inspect(target);
                localFile = target;
                owned = true;
                pages = 1;
            } else {
                // Opened read-only. If PdfRenderer construction fails, the descriptor is closed
                // here; otherwise it is left to renderer.close() in releaseWorker.
                ParcelFileDescriptor descriptor =
                        ParcelFileDescriptor.open(target, ParcelFileDescriptor.MODE_READ_ONLY);
                try {
                    renderer = new PdfRenderer(descriptor);
                } catch (Exception | OutOfMemoryError error) {
                    // The renderer owns the descriptor only once it was created.
                    descriptor.close();
                    throw error;
                }
                localFile = target;
                owned = true;
                pages = renderer.getPageCount();
            }
            // A zero-page document goes to the generic failure path, where owned is already true
            // and releaseWorker removes the file.
            if (pages <= 0) throw new IOException("PDF has no pages");
            int total = pages;
            // On the main thread, the latest desiredPage is read and clamped rather than the page
            // passed in. For example, desiredPage 7 with 3 pages renders page 2, and a negative
            // page renders page 0.
            main.post(() -> {
                if (!alive(value)) return;
                pageCount = total;
                loading = false;
                renderPage(Math.max(0, Math.min(desiredPage, total - 1)));
            });
        } catch (SecurityException denied) {
            failure(value, "این فایل رمز دارد یا امکان بازکردن آن وجود ندارد.");
            releaseWorker();
        } catch (MissingPdf missing) {
            failure(value, "فایل روی سرور پیدا نشد؛ به فهرست فایل‌ها برگردید.");
            releaseWorker();
        } catch (Exception error) {
            // The generic branch checks alive before posting because cancelling a replaced
            // download lands here. failure() checks again on the main thread.
            if (alive(value)) {
                failure(value, "دریافت یا بازکردن فایل انجام نشد؛ دکمهٔ تلاش دوباره را بزنید.");
            }
            releaseWorker();
        } catch (OutOfMemoryError memory) {
            failure(value, "حافظهٔ کافی برای بازکردن این فایل وجود ندارد.");
            releaseWorker();
        } finally {
            // Covers early returns and all failures that happen before ownership has passed to
            // localFile.
            if (!owned && target != null) target.delete();
        }
    }

    /**
     * Main-thread entry point. The bitmap width follows the screen width clamped to 800–1920 px:
     * 1080 stays 1080, 720 becomes 800 and 2560 becomes 1920.
     */
    private void renderPage(int index) {
        if (!current() || selected == null || loading || index < 0 || index >= pageCount) return;
        long value = generation;
        int renderWidth = Math.max(800, Math.min(1920,
                activity.getResources().getDisplayMetrics().widthPixels));
        // loading is set before queuing, so the page buttons and further renderPage calls stay
        // blocked until the bitmap or a failure arrives.
        ink.loading();
        loading = true;
        failed = false;
        cancelError();
        retry.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        updateButtons();
        worker.execute(() -> {
            Bitmap page = null;
            try {
                // localFile is null when the load failed or releaseWorker has already run for this
                // file.
                if (!alive(value) || localFile == null) return;
                if (picture != null) {
                    page = LiveClassImageSupport.render(localFile, picture, renderWidth);
                } else {
                    // Pages are opened and closed one at a time on the single worker, since
                    // PdfRenderer allows only one open page at a time.
                    try (PdfRenderer.Page source = renderer.openPage(index)) {
                        int[] size = LiveClassPdfSupport.bitmapSize(
                                source.getWidth(), source.getHeight(), renderWidth);
                        page = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
                        // Filled white first because PDF rendering draws onto the bitmap as it is
                        // and would otherwise leave transparent areas.
                        page.eraseColor(Color.WHITE);
                        source.render(page, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    }
                }
                // Ownership of the bitmap moves to the posted task. page is then set to null so
                // the finally block does not recycle a bitmap that is about to be shown.
                Bitmap rendered = page;
                main.post(() -> {
                    // A result that arrives after another open or close is recycled instead of
                    // shown.
                    if (!alive(value)) {
                        rendered.recycle();
                        return;
                    }
                    image.setImageBitmap(rendered);
                    pageIndex = index;
                    loading = false;
                    failed = false;
                    // The ink layer is told which file and page are now visible so that it can
                    // show the matching strokes.
                    ink.display(selected.id, index);
                    image.setContentDescription(selected.type == 4
                            ? "تصویر به اشتراک گذاشته‌شده"
                            : "صفحهٔ " + (index + 1) + " از " + pageCount);
                    pageLabel.setText((index + 1) + " / " + pageCount);
                    progress.setVisibility(View.GONE);
                    retry.setVisibility(View.GONE);
                    updateButtons();
                    // Applies a page that was requested while this render ran. For example,
                    // shared(5) arriving during the render of page 2 triggers renderPage(5) here.
                    int deferred = Math.max(0, Math.min(desiredPage, pageCount - 1));
                    if (deferred != pageIndex) renderPage(deferred);
                });
                page = null;
            } catch (Exception error) {
                failure(value, "نمایش این صفحه انجام نشد؛ دکمهٔ تلاش دوباره را بزنید.");
            } catch (OutOfMemoryError memory) {
                failure(value, "حافظهٔ کافی برای نمایش این صفحه وجود ندارد؛ فایل را ببندید و دوباره باز کنید.");
            } finally {
                if (page != null) page.recycle();
            }
        });
    }

    /**
     * Posted to the main thread and dropped if the generation changed, so a cancelled load never
     * shows an error for a newer file.
     */
    private void failure(long value, String message) {
        main.post(() -> {
            if (!alive(value)) return;
            loading = false;
            failed = true;
            progress.setVisibility(View.GONE);
            retry.setVisibility(View.VISIBLE);
            updateButtons();
            showError(message);
        });
    }

    /**
     * With pages already known, only the page is rendered again. Otherwise the whole download is
     * repeated at desiredPage.
     */
    private void retryCurrent() {
        if (!current() || !foreground || !failed || loading || selected == null) return;
        if (pageCount > 0) renderPage(Math.max(0, Math.min(desiredPage, pageCount - 1)));
        else openAt(selected, desiredPage);
    }

    /**
     * Only one toast is kept: a new error cancels the previous one, and nothing is shown when the
     * panel is hidden or the activity is gone.
     */
    private void showError(String message) {
        if (current() && foreground) {
            cancelError();
            errorToast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
            errorToast.show();
        }
    }

    private void cancelError() {
        if (errorToast != null) {
            errorToast.cancel();
            errorToast = null;
        }
    }

    /**
     * Page buttons are shown only to the teacher and never for images. They are enabled only with
     * control, when idle and within range; for example, page 0 of 3 disables previous and enables
     * next. Close is hidden in fullscreen and dimmed to 40% when it is disabled.
     */
    private void updateButtons() {
        previous.setVisibility(controller && (selected == null || selected.type != 4)
                ? View.VISIBLE : View.GONE);
        next.setVisibility(controller && (selected == null || selected.type != 4)
                ? View.VISIBLE : View.GONE);
        previous.setEnabled(controlAllowed && !loading && pageCount > 0 && pageIndex > 0);
        next.setEnabled(controlAllowed && !loading && pageIndex + 1 < pageCount);
        exit.setVisibility(controller && fullscreen == null ? View.VISIBLE : View.GONE);
        exit.setEnabled(controller && controlAllowed);
        exit.setAlpha(exit.isEnabled() ? 1f : .4f);
    }

    /**
     * The fullscreen style reads its text size from fullscreenTitle, so it must only be called
     * after expand() has set that title.
     */
    private void pageStyle(boolean video) {
        if (video) {
            float size = fullscreenTitle.getTextSize();
            ColorStateList color = new ColorStateList(new int[][]{
                    new int[]{-android.R.attr.state_enabled}, new int[]{}
            }, new int[]{0x99FFFFFF, Color.WHITE});
            previous.setTextColor(color);
            next.setTextColor(color);
            pageLabel.setTextColor(Color.WHITE);
            previous.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            next.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            pageLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        } else {
            previous.setTextColor(inlinePreviousColor);
            next.setTextColor(inlineNextColor);
            pageLabel.setTextColor(inlinePageColor);
            previous.setTextSize(TypedValue.COMPLEX_UNIT_PX, inlinePreviousSize);
            next.setTextSize(TypedValue.COMPLEX_UNIT_PX, inlineNextSize);
            pageLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, inlinePageSize);
        }
    }

    /**
     * Moves the same panel into a dialog built from the screen-share fullscreen layout and hides
     * that layout's quality and tap views. The dismiss listener reverses every change.
     */
    private void expand() {
        if (!current() || !foreground || !isOpen() || fullscreen != null) return;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = activity.getLayoutInflater()
                .inflate(R.layout.live_class_screen_fullscreen, null, false);
        FrameLayout canvas = root.findViewById(R.id.live_class_fullscreen_video);
        canvas.setBackgroundColor(Color.BLACK);
        View resolution = root.findViewById(R.id.live_class_fullscreen_quality);
        View tap = root.findViewById(R.id.live_class_fullscreen_tap);
        resolution.setVisibility(View.GONE);
        tap.setVisibility(View.GONE);
        root.findViewById(R.id.live_class_fullscreen_exit)
                .setOnClickListener(v -> dismissFullscreen());

        LinearLayout page = root.findViewById(R.id.live_class_fullscreen_controls);
        // The title is taken as the first child of the controls row of that layout.
        fullscreenTitle = (TextView) page.getChildAt(0);
        fullscreenTitle.setText(selected == null ? "PDF" : selected.name);
        pageStyle(true);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            WindowCompat.setDecorFitsSystemWindows(window, false);
        }
        // Left, right and bottom padding use the largest of the cutout, navigation-bar and
        // system-gesture insets; top padding uses the cutout only. Padding and margins are written
        // only when they change, so insets applied again do not request another layout.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets sides = insets.getInsetsIgnoringVisibility(
                    WindowInsetsCompat.Type.displayCutout());
            Insets buttons = insets.getInsetsIgnoringVisibility(
                    WindowInsetsCompat.Type.navigationBars());
            Insets gestures = insets.getInsetsIgnoringVisibility(
                    WindowInsetsCompat.Type.mandatorySystemGestures());
            Insets padding = Insets.of(
                    Math.max(sides.left, Math.max(buttons.left, gestures.left)),
                    sides.top,
                    Math.max(sides.right, Math.max(buttons.right, gestures.right)),
                    Math.max(sides.bottom, Math.max(buttons.bottom, gestures.bottom)));
            if (canvas.getPaddingLeft() != padding.left
                    || canvas.getPaddingTop() != padding.top
                    || canvas.getPaddingRight() != padding.right
                    || canvas.getPaddingBottom() != padding.bottom) {
                canvas.setPadding(padding.left, padding.top, padding.right, padding.bottom);
            }
            FrameLayout.LayoutParams controls =
                    (FrameLayout.LayoutParams) page.getLayoutParams();
            // The controls row keeps a 4dp margin in addition to the insets on each of those
            // sides.
            int left = dp(4) + padding.left;
            int right = dp(4) + padding.right;
            int top = dp(4) + padding.top;
            if (controls.leftMargin != left
                    || controls.rightMargin != right
                    || controls.topMargin != top) {
                controls.leftMargin = left;
                controls.rightMargin = right;
                controls.topMargin = top;
                page.setLayoutParams(controls);
            }
            ink.insets(padding.left, padding.right, padding.bottom);
            return insets;
        });

        // A view can have only one parent, so the panel must be removed from the host before it is
        // added to the dialog.
        if (panel.getParent() instanceof ViewGroup) {
            ((ViewGroup) panel.getParent()).removeView(panel);
        }
        header.setVisibility(View.GONE);
        panel.setBackgroundColor(Color.BLACK);
        image.setBackgroundColor(Color.BLACK);
        // The bottom padding of 76dp applies only when the teacher's page bar is shown.
        panel.setPadding(0, dp(52), 0, controller ? dp(76) : 0);
        canvas.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        dialog.setContentView(root);
        fullscreen = dialog;
        ink.fullscreen((FrameLayout) root);
        exit.setVisibility(View.GONE);
        // Clears fullscreen only if it still refers to this dialog, then restores the inline
        // style, padding and colors. The panel is moved back into the host and its visibility is
        // recomputed.
        dialog.setOnDismissListener(ignored -> {
            if (fullscreen == dialog) fullscreen = null;
            fullscreenTitle = null;
            pageStyle(false);
            ink.fullscreen(null);
            updateButtons();
            header.setVisibility(View.VISIBLE);
            panel.setPadding(0, 0, 0, 0);
            panel.setBackgroundColor(Color.WHITE);
            image.setBackgroundColor(Color.WHITE);
            if (panel.getParent() instanceof ViewGroup) {
                ((ViewGroup) panel.getParent()).removeView(panel);
            }
            host.addView(panel, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            visibility();
        });
        dialog.show();
        // Requested after show() so the insets listener runs with the dialog window attached.
        ViewCompat.requestApplyInsets(root);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Hide the system bars; a swipe shows them transiently.
            WindowInsetsControllerCompat controls = WindowCompat.getInsetsController(
                    dialog.getWindow(), canvas);
            controls.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controls.hide(WindowInsetsCompat.Type.systemBars());
        }
    }

    private void dismissFullscreen() {
        if (fullscreen != null) fullscreen.dismiss();
    }

    /**
     * Returns true when back was handled. Fullscreen is dismissed first. A teacher without control
     * closes locally but returns false so the default back action still runs. Students never
     * consume back.
     */
    public boolean back() {
        if (!isOpen()) return false;
        if (fullscreen != null) {
            dismissFullscreen();
            return true;
        }
        if (!controller) return false;
        if (!controlAllowed) {
            close();
            return false;
        }
        requestClose();
        return true;
    }

    /**
     * Bumping generation makes every pending download, render and failure post stale. Releasing
     * resources is queued behind any running worker task instead of being done on this thread.
     */
    public void close() {
        restoreFileId = 0L;
        if (selected == null) return;
        generation++;
        if (download != null) {
            download.cancel();
            download = null;
        }
        ink.reset();
        cancelError();
        retry.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        selected = null;
        loading = false;
        failed = false;
        pageCount = 0;
        image.setImageDrawable(null);
        dismissFullscreen();
        visibility();
        worker.execute(this::releaseWorker);
        // destroy() calls close() before it sets destroyed, so this callback still runs there when
        // a file was open.
        if (!destroyed) closed.run();
    }

    /**
     * Called only on the worker thread, directly from load or through worker.execute, so it never
     * races with a render that is using these fields.
     */
    private void releaseWorker() {
        picture = null;
        if (renderer != null) {
            try { renderer.close(); } catch (Exception ignored) {}
            renderer = null;
        }
        if (localFile != null) {
            localFile.delete();
            localFile = null;
        }
    }

    /**
     * A file id of 0 means no file was open, and restore() then ignores the entry.
     */
    public void save(Bundle out) {
        out.putLong("class_pdf_file_" + classId, selected == null ? 0L : selected.id);
        out.putInt("class_pdf_page_" + classId, pageIndex);
    }

    /**
     * Runs only once per saved state and only while nothing is open. It reopens the file only if
     * it is still in the given list and passes the same type and class checks as openAt.
     */
    public void restore(List<LiveClassFileData.Item> files) {
        long value = restoreFileId;
        if (value <= 0L || selected != null) return;
        restoreFileId = 0L;
        for (LiveClassFileData.Item file : files) {
            if (file.id == value && (file.type == 1 || file.type == 4) && file.classId == classId) {
                openAt(file, restorePage);
                return;
            }
        }
    }

    /**
     * close() releases the file and queues its cleanup, then destroyed and a further generation
     * bump stop any remaining work. shutdown() still runs the releaseWorker queued here but
     * accepts no new tasks afterwards.
     */
    public void destroy() {
        if (destroyed) return;
        close();
        ink.destroy();
        destroyed = true;
        generation++;
        if (download != null) {
            download.cancel();
            download = null;
        }
        dismissFullscreen();
        image.setImageDrawable(null);
        panel.setVisibility(View.GONE);
        worker.execute(this::releaseWorker);
        worker.shutdown();
    }

    /**
     * Rounds dp to pixels; at a density of 2.75, dp(48) gives 132.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * setTextSize(int) is measured in sp. Text is centered and uses the app font and dark color.
     */
    private TextView text(String value, int size) {
        TextView view = new TextView(activity);
        view.setTypeface(font);
        view.setText(value);
        view.setTextSize(size);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(ContextCompat.getColor(activity, R.color.public_color_dark));
        return view;
    }

    /**
     * The outlined buttons and the page label each get a weight of 1 with their minimum widths
     * removed, so the bar splits into three equal parts.
     */
    private MaterialButton action(String value, LinearLayout parent) {
        MaterialButton button = new MaterialButton(activity, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setStateListAnimator(null);
        button.setElevation(0f);
        button.setText(value);
        button.setTypeface(font);
        button.setTextSize(11f);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        parent.addView(button, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        return button;
    }

    /**
     * A 48dp square icon button with 12dp padding; the borderless ripple background is applied
     * only when the theme resolves it.
     */
    private AppCompatImageButton icon(int resource, String label, LinearLayout parent) {
        AppCompatImageButton button = new AppCompatImageButton(activity);
        button.setImageResource(resource);
        button.setContentDescription(label);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setImageTintList(ColorStateList.valueOf(
                ContextCompat.getColor(activity, R.color.public_color_dark)));
        TypedValue value = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true)) {
            button.setBackgroundResource(value.resourceId);
        }
        parent.addView(button, new LinearLayout.LayoutParams(dp(48), dp(48)));
        return button;
    }
}
