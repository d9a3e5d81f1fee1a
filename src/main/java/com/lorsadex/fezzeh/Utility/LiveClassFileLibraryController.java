/*
 * Runs a manager-only panel that lists one live class's files. From it the manager uploads PDFs,
 * images, audio, video and generated whiteboard PDFs, deletes files, and shares them with the
 * room. UI work runs on the main thread. Name and size lookups and whiteboard creation run on one
 * background executor and post their results back through the main handler, and network calls go
 * through send, which keeps a single pending call. A task counter acts as a generation token, so
 * results are dropped unless the counter and the login are still current. PDF and image sharing is
 * a request/confirm exchange over the channel passed to bindPdf, and render recomputes panel
 * visibility after each state change.
 */
package com.lorsadex.fezzeh.Utility;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.gson.Gson;
import com.lorsadex.fezzeh.Interfaces.APIInterface;
import com.lorsadex.fezzeh.Model.LiveClassFileData;
import com.lorsadex.fezzeh.Model.LiveClassPdfState;
import com.lorsadex.fezzeh.R;
import com.lorsadex.fezzeh.livekit.LiveKitClassroomChannel;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public final class LiveClassFileLibraryController {
    /**
     * Bundle key for pickType, so a file picker that is still open across activity recreation
     * still knows which kind of file was requested.
     */
    private static final String PICK_TYPE = "live_class_file_pick_type";

    /**
     * Background results are posted through this handler, so all controller fields are only
     * changed on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so metadata reads and whiteboard creation run one at a time in submission
     * order; destroy shuts it down.
     */
    private final ExecutorService metadata = Executors.newSingleThreadExecutor();
    private final AppCompatActivity activity;
    private final Context app;
    private final int classId;
    private final boolean manager;
    private final long auth;
    private final Runnable screenAction;
    private final Typeface font;
    private final LiveClassParticipantMenu fileMenu;
    private final LiveClassFilePlaybackController playback;
    private final LiveClassPdfController pdf;
    private final ActivityResultLauncher<String[]> picker;
    private final LinearLayout panel;
    private final LinearLayout rows;
    private final ProgressBar progress;
    private final TextView status;
    private final MaterialButton back;
    /**
     * Only rows whose classId equals this class and whose id is positive are kept. drawRows
     * renders them in list order.
     */
    private final List<LiveClassFileData.Item> items = new ArrayList<>();

    /**
     * The only call whose response is honoured; a response whose request is not this exact object
     * is discarded.
     */
    private Call<LiveClassFileData> pending;
    private Dialog chooser;
    private LiveClassFlowDialog confirmation;
    private APIInterface api;
    /**
     * Generation token: each operation takes ++task, and destroy also increments it. Any callback
     * holding an older value fails valid() and does nothing.
     */
    private long task;
    /**
     * 0 when no picker is open; otherwise 1 PDF, 2 audio, 3 video or 4 image. While it is
     * non-zero, canChange is false.
     */
    private int pickType;
    private boolean busy;
    private boolean enabled;
    private boolean foreground;
    private boolean media;
    /**
     * Set when the user asks for the panel. It lets the panel appear over active playback or open
     * media; the back button and playback changes clear it.
     */
    private boolean explicit;
    /**
     * Set by problem, so tapping the status line reloads the list only after a failure.
     */
    private boolean retryList;
    /**
     * Volatile because the predicates handed to upload bodies read it, and those bodies are
     * written by the HTTP client off the main thread.
     */
    private volatile boolean destroyed;
    /**
     * The whiteboard file created in room session whiteboardSession; openWhiteboard reuses it only
     * while pdfSession still equals that session.
     */
    private long whiteboardFileId;
    private long whiteboardSession;
    /**
     * Snapshot of pdfSession taken when whiteboard creation starts, used to detect a room session
     * change before the upload or its response.
     */
    private long creatingWhiteboardSession;
    private boolean sharing;
    private LiveKitClassroomChannel pdfChannel;
    /**
     * Latest state accepted from the channel; its revision is the base for every outgoing change
     * and for ordering incoming ones.
     */
    private LiveClassPdfState sharedPdf;
    private long pdfSession;
    /**
     * Request id of the one in-flight sharing change, or null. While it is set, sendPdf refuses
     * and the viewer controls are disabled.
     */
    private String pendingPdf;
    private Runnable afterPdfStop;
    private Runnable playbackPresentationChanged;

    public LiveClassFileLibraryController(AppCompatActivity activity, FrameLayout container, int classId, boolean manager,
                                          long auth, Bundle savedState, Runnable screenAction) {
        this.activity = activity;
        app = activity.getApplicationContext();
        this.classId = classId;
        this.manager = manager;
        this.auth = auth;
        this.screenAction = screenAction;
        font = ResourcesCompat.getFont(activity, R.font.iran);
        fileMenu = new LiveClassParticipantMenu(activity);
        // The whiteboard keys include classId, so a saved whiteboard only restores into the same
        // class.
        if (savedState != null) {
            pickType = savedState.getInt(PICK_TYPE, 0);
            whiteboardFileId = savedState.getLong("whiteboard_file_" + classId, 0L);
            whiteboardSession = savedState.getLong("whiteboard_session_" + classId, 0L);
        }

        // Registered in the constructor because the Activity Result API needs registration before
        // the activity is started. The type is read and pickType cleared first, so a cancelled
        // pick (null uri) just re-enables the panel through render.
        picker = activity.registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
            int type = pickType;
            pickType = 0;
            if (uri != null && type > 0 && current()) prepare(uri, type);
            render();
        });

        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        panel.setBackgroundColor(0xffeff4f7);
        panel.setPadding(dp(6), dp(3), dp(6), dp(3));

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // Shown only while media is open (see render); its click clears explicit so the media view
        // takes over again.
        back = button("بازگشت به تصویر", top);
        panel.addView(top, new LinearLayout.LayoutParams(-1, -2));

        status = text("فایل‌های این کلاس", 10);
        panel.addView(status, new LinearLayout.LayoutParams(-1, -2));

        // Holds a percentage from 0 to 100, switching to indeterminate when the upload size is
        // unknown.
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        progress.setMax(100);
        progress.setVisibility(View.GONE);
        panel.addView(progress, new LinearLayout.LayoutParams(-1, dp(6)));

        ScrollView scroll = new ScrollView(activity);
        rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows);
        // Weight 1 with zero height makes the scrolling row list take the height left under the
        // header, status and progress views.
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        panel.setVisibility(View.GONE);
        container.addView(panel, new FrameLayout.LayoutParams(-1, -1));

        // When playback presentation changes, explicit is cleared so the panel yields to the
        // player, then the outside listener is told.
        playback = new LiveClassFilePlaybackController(activity, container, classId, manager, auth, () -> {
            explicit = false;
            render();
            if (playbackPresentationChanged != null) playbackPresentationChanged.run();
        });
        // When the PDF viewer reports a change, explicit is set, so the file panel reappears once
        // the viewer is no longer open.
        pdf = new LiveClassPdfController(activity, container, classId, auth, savedState, () -> {
            explicit = true;
            render();
        });
        pdf.actions(new LiveClassPdfController.Actions() {
            @Override
            public void page(int page) {
                // Page turns are broadcast only while a shared PDF is active, by resending the
                // same file id with the new page.
                if (sharedPdf != null && sharedPdf.active) sendPdf(sharedPdf.file.id, page, null);
            }

            @Override
            public void close() {
                // For a manager, file 0 page 0 asks the room to stop sharing; any other user only
                // closes its own viewer.
                if (manager) sendPdf(0, 0, null);
                else pdf.close();
            }
        });
        // Sharing controls start disabled and become enabled through updatePdfControls once a
        // channel that can set the PDF is bound.
        pdf.controls(manager, false);

        status.setOnClickListener(view -> {
            // Status taps retry only after problem set retryList, and never while another
            // operation is running.
            if (retryList && current() && foreground && !busy) refresh();
        });
        back.setOnClickListener(view -> {
            explicit = false;
            render();
        });
    }

    /**
     * Gate for every management action: false for non-managers, after destroy, while the activity
     * finishes, or once the login session has changed.
     */
    private boolean current() {
        return manager && !destroyed && !activity.isFinishing() && !activity.isDestroyed()
                && AppAuthSession.isCurrent(auth);
    }

    /**
     * Adds the conditions for starting a new change: in the foreground, enabled, no operation
     * running and no file picker open.
     */
    private boolean canChange() {
        return current() && foreground && enabled && !busy && pickType == 0;
    }

    /**
     * Built lazily on first use and then reused.
     */
    private APIInterface api() {
        if (api == null) {
            Retrofit retrofit = APIClient.getClient("https://files.example/api/", app);
            // Derives a client from the shared one with 300-second read and write timeouts and a
            // 15-minute limit on the whole call. Retries are off so a failed upload is not
            // silently sent again, and redirects are not followed.
            OkHttpClient client = ((OkHttpClient) retrofit.callFactory()).newBuilder()
                    .writeTimeout(300, TimeUnit.SECONDS).readTimeout(300, TimeUnit.SECONDS)
                    .callTimeout(15, TimeUnit.MINUTES).retryOnConnectionFailure(false)
                    .followRedirects(false).followSslRedirects(false).build();
            api = retrofit.newBuilder().client(client).build().create(APIInterface.class);
        }
        return api;
    }

    public void state(boolean foreground, boolean enabled, boolean mediaOpen, boolean sharing) {
        // True only on a background-to-foreground transition. For example, foreground false then
        // true gives returned = true, so the list is reloaded once; true then true does not.
        boolean returned = !this.foreground && foreground;
        this.foreground = foreground;
        this.enabled = enabled;
        media = mediaOpen;
        this.sharing = sharing;
        // Open dialogs are closed when the screen leaves the foreground or is disabled, so none
        // can act on stale state.
        if (!foreground || !enabled) dismissDialogs();
        playback.foreground(foreground && enabled);
        pdf.foreground(foreground && enabled);
        if (returned && !busy && current()) refresh();
        render();
    }

    public void choose() {
        // While the manager is sharing a PDF, the chooser is opened only after the room confirms
        // the stop, through the afterStop runnable of sendPdf.
        if (manager && sharedPdf != null && sharedPdf.active) {
            sendPdf(0, 0, this::showChoices);
            return;
        }
        pdf.close();
        showChoices();
    }

    private void showChoices() {
        if (!current() || !foreground) return;
        // While an operation runs, the panel with its progress is shown instead of the chooser.
        if (busy) {
            explicit = true;
            render();
            return;
        }
        // A non-null chooser means a dialog is already up, which prevents stacking two.
        if (!canChange() || chooser != null) return;
        chooser = new Dialog(activity);
        chooser.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Clears the field only if it still points to this dialog, since dismissChooser may
        // already have nulled it or a new chooser may have replaced it.
        chooser.setOnDismissListener(finished -> {
            if (chooser == finished) chooser = null;
        });
        MaterialCardView card = new MaterialCardView(activity);
        card.setRadius(dp(22));
        card.setCardBackgroundColor(Color.WHITE);
        card.setStrokeWidth(dp(1));
        card.setStrokeColor(ContextCompat.getColor(activity, R.color.public_color));
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        content.setPadding(dp(20), dp(16), dp(20), dp(12));
        content.addView(text("اشتراک‌گذاری", 18));
        // Button index maps to the action: 0 screen sharing, 1 the PDF/image submenu, 2
        // whiteboard, 3 audio pick (type 2), 4 video pick (type 3), 5 only dismisses.
        String[] labels = {sharing ? "توقف اشتراک‌گذاری صفحه" : "اشتراک‌گذاری صفحه",
                "پی دی اف و تصویر", "تخته سفید", "صوت", "فیلم", "انصراف"};
        for (int i = 0; i < labels.length; i++) {
            final int option = i;
            MaterialButton button = button(labels[i], null);
            content.addView(button, new LinearLayout.LayoutParams(-1, -2));
            button.setOnClickListener(view -> {
                // Dismissed before the canChange check so chooser is null again, which
                // visualChoices needs before it can open its own dialog.
                dismissChooser();
                if (!canChange()) return;
                if (option == 0) {
                    // Stop local playback before screen sharing starts.
                    playback.stopThen(() -> {
                        explicit = false;
                        render();
                        screenAction.run();
                    });
                }
                else if (option == 1) visualChoices();
                else if (option == 2) openWhiteboard();
                else if (option == 3) pick(2);
                else if (option == 4) pick(3);
            });
        }
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(content);
        card.addView(scrollView);
        chooser.setContentView(card);
        chooser.show();
        if (chooser.getWindow() != null) {
            chooser.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            chooser.getWindow().setLayout(Math.min(dp(400), activity.getResources().getDisplayMetrics().widthPixels - dp(40)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void openWhiteboard() {
        if (!canChange()) return;
        // Creating or reopening a whiteboard needs a known room session, a shared state already
        // received and a bound channel that can set the PDF.
        if (pdfSession <= 0 || sharedPdf == null || pdfChannel == null || !pdfChannel.canSetPdf()) {
            Toast.makeText(activity, "ارتباط تخته سفید آماده نیست؛ کمی بعد دوباره تلاش کنید.", Toast.LENGTH_LONG).show();
            return;
        }

        // If this room session already has a whiteboard file still present in the list, it is
        // shared again rather than a new one being created.
        if (whiteboardSession == pdfSession && whiteboardFileId > 0) {
            for (LiveClassFileData.Item item : items) {
                if (item.id == whiteboardFileId && item.classId == classId && item.type == 1) {
                    explicit = true;
                    sendPdf(item.id, 0, null);
                    return;
                }
            }
        }

        busy = true;
        explicit = true;
        retryList = false;
        creatingWhiteboardSession = pdfSession;
        status.setText("در حال بازکردن تخته سفید…");
        render();
        // From here on, stale results are rejected through this token.
        long expected = ++task;
        metadata.execute(() -> {
            try {
                // The whiteboard PDF bytes and file name are built on the background executor,
                // then the upload is started back on the main thread.
                byte[] bytes = LiveClassWhiteboardPdf.create();
                String name = LiveClassWhiteboardPdf.filename();
                main.post(() -> {
                    if (!valid(expected)) return;
                    // If the screen was backgrounded, disabled or the room session changed during
                    // creation, the upload is abandoned and busy is cleared without an error.
                    if (!foreground || !enabled || creatingWhiteboardSession != pdfSession) {
                        busy = false;
                        render();
                        return;
                    }
                    // The body streams from the in-memory bytes with their exact length, and its
                    // progress callback does nothing.
                    LiveClassUploadBody body = new LiveClassUploadBody(
                            () -> new ByteArrayInputStream(bytes), bytes.length, "application/pdf",
                            () -> !destroyed && AppAuthSession.isCurrent(auth), (sent, total) -> { });
                    try {
                        send(api().upload(classId, MultipartBody.Part.createFormData("file", name, body)),
                                expected, "whiteboard", body);
                    } catch (RuntimeException ignored) {
                        problem("بازکردن تخته سفید انجام نشد؛ دوباره تلاش کنید.");
                    }
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    if (valid(expected)) problem("ساخت تخته سفید انجام نشد؛ دوباره تلاش کنید.");
                });
            }
        });
    }

    private void visualChoices() {
        // Second-level dialog; like showChoices, it refuses to open while another chooser exists.
        if (!canChange() || chooser != null) return;
        chooser = new Dialog(activity);
        chooser.requestWindowFeature(Window.FEATURE_NO_TITLE);
        MaterialCardView card = new MaterialCardView(activity);
        card.setRadius(dp(22));
        card.setCardBackgroundColor(Color.WHITE);
        card.setStrokeWidth(dp(1));
        card.setStrokeColor(ContextCompat.getColor(activity, R.color.public_color));
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        content.setPadding(dp(20), dp(16), dp(20), dp(12));
        content.addView(text(" تصویر و پی دی اف", 18));
        String[] labels = {"PDF", "تصویر (JPG، PNG، WebP)", "انصراف"};
        for (int i = 0; i < labels.length; i++) {
            final int option = i;
            MaterialButton button = button(labels[i], null);
            content.addView(button, new LinearLayout.LayoutParams(-1, -2));
            button.setOnClickListener(view -> {
                dismissChooser();
                // Option 0 picks type 1 (PDF), option 1 picks type 4 (image), and option 2
                // (cancel) does nothing.
                if (canChange() && option < 2) pick(option == 0 ? 1 : 4);
            });
        }
        card.addView(content);
        chooser.setContentView(card);
        chooser.setOnDismissListener(finished -> {
            if (chooser == finished) chooser = null;
        });
        chooser.show();
        if (chooser.getWindow() != null) {
            chooser.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            chooser.getWindow().setLayout(Math.min(dp(400), activity.getResources().getDisplayMetrics().widthPixels - dp(40)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void pick(int type) {
        if (!canChange()) return;
        explicit = true;
        pickType = type;
        render();
        try {
            // Images accept three MIME types; PDF, audio and video each pass one filter to the
            // document picker.
            picker.launch(type == 4 ? new String[]{"image/jpeg", "image/png", "image/webp"}
                    : new String[]{type == 1 ? "application/pdf" : type == 2 ? "audio/*" : "video/*"});
        } catch (RuntimeException ignored) {
            pickType = 0;
            status.setText("انتخاب فایل در این دستگاه انجام نشد.");
            render();
        }
    }

    private void prepare(Uri uri, int type) {
        // The uri is checked here without canChange, because pickType has already been cleared and
        // the user has already chosen a file.
        if (!current() || busy) return;
        busy = true;
        explicit = true;
        status.setText("در حال خواندن مشخصات فایل…");
        render();
        long expected = ++task;
        metadata.execute(() -> {
            String name;
            long size;
            try {
                if (!AppAuthSession.isCurrent(auth)) return;
                String resolvedName = null;
                // -1 means the provider reported no size; it stays -1 when the SIZE column is
                // missing or null.
                long measuredSize = -1;
                try (Cursor metadataCursor = app.getContentResolver().query(uri,
                        new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
                    if (metadataCursor != null && metadataCursor.moveToFirst()) {
                        int nameIndex = metadataCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int sizeIndex = metadataCursor.getColumnIndex(OpenableColumns.SIZE);
                        if (nameIndex >= 0) resolvedName = metadataCursor.getString(nameIndex);
                        if (sizeIndex >= 0 && !metadataCursor.isNull(sizeIndex)) {
                            measuredSize = metadataCursor.getLong(sizeIndex);
                        }
                    }
                }
                name = resolvedName;
                size = measuredSize;
            } catch (Exception ignored) {
                main.post(() -> {
                    if (valid(expected)) problem("خواندن فایل انجام نشد؛ فایل را دوباره انتخاب کنید.");
                });
                return;
            }
            main.post(() -> {
                if (!valid(expected)) return;
                // The display name's extension must match the chosen type; see matches.
                if (name == null || name.trim().isEmpty() || !matches(type, name)) {
                    problem("فایل باید PDF، JPG، JPEG، PNG، WebP، صوت یا فیلم\u0650 مجاز، متناسب با گزینه\u0654 انتخابی باشد.");
                    return;
                }
                // Images are checked against the smaller image limit first. An unknown size (-1)
                // passes both checks and is left to the body's own limit.
                if (type == 4 && size > LiveClassUploadBody.MAX_IMAGE_BYTES) {
                    problem("حجم تصویر نباید بیشتر از ۵ مگابایت باشد.");
                    return;
                }
                // A reported size of 0 is rejected as empty; anything above the general upload
                // limit is rejected as too large.
                if (size == 0 || size > LiveClassUploadBody.MAX_BYTES) {
                    problem("فایل باید غیرخالی و حداکثر ۵۰ مگابایت باشد.");
                    return;
                }
                upload(uri, name, size, expected, type);
            });
        });
    }

    private void upload(Uri uri, String name, long size, long expected, int type) {
        status.setText(name + " — در حال آپلود…");
        progress.setVisibility(View.VISIBLE);
        // Shows a spinning bar when the size is unknown, otherwise a bar from 0 to 100.
        progress.setIndeterminate(size < 0);
        progress.setProgress(0);
        LiveClassUploadBody body = new LiveClassUploadBody(
                () -> app.getContentResolver().openInputStream(uri), size, "application/octet-stream",
                () -> !destroyed && AppAuthSession.isCurrent(auth), (sent, total) -> main.post(() -> {
                    if (!valid(expected) || !busy || pending == null) return;
                    if (total > 0) {
                        // For example, sent 25 of total 200 gives 25 * 100 / 200 = 12 percent.
                        // When sent equals total, the status adds a note that the server is
                        // registering the file.
                        int percent = (int) Math.min(100, sent * 100 / total);
                        progress.setProgress(percent);
                        status.setText(name + " — " + percent + "٪" + (sent == total ? "؛ در حال ثبت…" : ""));
                    } else {
                        status.setText(name + " — " + size(sent) + " ارسال شد؛ در حال آپلود…");
                    }
                }), type == 4 ? LiveClassUploadBody.MAX_IMAGE_BYTES : LiveClassUploadBody.MAX_BYTES);
        try {
            send(api().upload(classId, MultipartBody.Part.createFormData("file", name, body)),
                    expected, "upload", body);
        } catch (RuntimeException ignored) {
            problem("آماده‌سازی آپلود انجام نشد.");
        }
    }

    public void refresh() {
        if (!current() || busy) return;
        busy = true;
        retryList = false;
        status.setText("در حال دریافت فهرست فایل‌ها…");
        render();
        try {
            // The list request is keyed by this class id and takes a fresh task token.
            send(api().list(Collections.singletonMap("liveClassId", classId)), ++task, "list", null);
        } catch (RuntimeException ignored) {
            problem("دریافت فهرست فایل‌ها انجام نشد.");
        }
    }

    private void confirmDelete(LiveClassFileData.Item item) {
        if (!canChange()) return;
        // Kept in a field so dismissDialogs can hide it when the screen is backgrounded.
        confirmation = new LiveClassFlowDialog(activity);
        confirmation.show("حذف دائمی فایل",
                "فایل «" + item.name + "» برای همه\u0654 جلسه‌های این کلاس حذف شود؟", false,
                this::dismissDialogs, "حذف دائمی", () -> {
                    dismissDialogs();
                    if (!canChange()) return;
                    busy = true;
                    status.setText("در حال حذف فایل…");
                    render();
                    try {
                        send(api().delete(Collections.singletonMap("liveClassFileId", item.id)),
                                ++task, "delete", null);
                    } catch (RuntimeException ignored) {
                        problem("حذف فایل تأیید نشد؛ فهرست را تازه کنید.");
                    }
                }, "انصراف", this::dismissDialogs, null, null);
    }

    /**
     * Records the call as pending, registers it with the login session and enqueues it; Retrofit
     * delivers both callbacks on the main thread.
     */
    private void send(Call<LiveClassFileData> call, long expected, String action, LiveClassUploadBody body) {
        pending = call;
        // If the session refuses to track the call, it is never enqueued; busy is cleared without
        // a message.
        if (!AppAuthSession.trackLogin(auth, call)) {
            pending = null;
            busy = false;
            render();
            return;
        }
        call.enqueue(new Callback<LiveClassFileData>() {
            @Override
            public void onResponse(Call<LiveClassFileData> request, Response<LiveClassFileData> response) {
                AppAuthSession.untrackLogin(request);
                // Stale responses still get their error body closed, which releases the
                // connection.
                if (!valid(expected) || pending != request) {
                    closeError(response);
                    return;
                }
                pending = null;
                LiveClassFileData data = response.body();
                // A non-2xx code, an empty body or success = false all end in problem with the
                // best message error can find.
                if (!response.isSuccessful() || data == null || !data.success) {
                    problem(error(response, data));
                    return;
                }
                busy = false;
                progress.setVisibility(View.GONE);
                if (action.equals("list")) {
                    // Keep only rows that belong to this class.
                    items.clear();
                    if (data.files != null) {
                        for (LiveClassFileData.Item item : data.files) {
                            if (item != null && item.id > 0 && item.classId == classId) items.add(item);
                        }
                    }
                    retryList = false;
                    status.setText(items.isEmpty() ? "هنوز فایلی برای این کلاس بارگذاری نشده است."
                            : "فایل‌های این کلاس؛ قابل استفاده در جلسه‌های بعد");
                    drawRows();
                    render();
                } else if (action.equals("whiteboard")) {
                    LiveClassFileData.Item item = data.file;
                    // A whiteboard reply must describe a valid PDF (type 1) of this class before
                    // it is trusted.
                    if (item == null || item.id <= 0 || item.classId != classId || item.type != 1) {
                        problem("پاسخ ساخت تخته سفید کامل نبود؛ ابتدا فهرست فایل‌ها را دوباره دریافت کنید.");
                        return;
                    }
                    whiteboardFileId = item.id;
                    // The session comes from the snapshot taken at creation, not the current
                    // pdfSession, so a session switch mid-flight blocks the automatic share below.
                    whiteboardSession = creatingWhiteboardSession;
                    // Any older copy is removed and the new file is put first in the list.
                    items.removeIf(existing -> existing.id == item.id);
                    items.add(0, item);
                    retryList = false;
                    status.setText("فایل‌های این کلاس؛ قابل استفاده در جلسه‌های بعد");
                    drawRows();
                    render();
                    // The whiteboard is shared at once only if the screen is active and the room
                    // session still matches.
                    if (foreground && enabled && pdfSession == whiteboardSession) {
                        sendPdf(item.id, 0, null);
                    }
                } else {
                    // Uploads and deletes are followed by a full reload, so the list always
                    // reflects the server.
                    if (action.equals("delete") && data.pendingPhysicalDeletion) {
                        Toast.makeText(activity,
                                "فایل از فهرست حذف شد؛ پاک‌سازی روی سرور در حال تکمیل است.",
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity,
                                action.equals("upload") ? "فایل با موفقیت آپلود شد." : "فایل به‌صورت دائمی حذف شد.",
                                Toast.LENGTH_SHORT).show();
                    }
                    refresh();
                }
            }

            @Override
            public void onFailure(Call<LiveClassFileData> request, Throwable failure) {
                AppAuthSession.untrackLogin(request);
                if (valid(expected) && pending == request) {
                    pending = null;
                    // A body that hit its size limit reports the limit for its own type; any other
                    // failure asks the user to refresh before trying again.
                    problem(body != null && body.wasTooLarge()
                            ? body.limitBytes() == LiveClassUploadBody.MAX_IMAGE_BYTES
                            ? "حجم تصویر نباید بیشتر از ۵ مگابایت باشد."
                            : "حجم فایل نباید بیشتر از ۵۰ مگابایت باشد."
                            : "ارتباط کامل نشد؛ پیش از تکرار عملیات، فهرست فایل‌ها را تازه کنید.");
                }
            }
        });
    }

    /**
     * Returns a message for the user: the server's message from the body or error body if it has
     * one, otherwise a fixed text chosen by HTTP status.
     */
    private String error(Response<LiveClassFileData> response, LiveClassFileData data) {
        try (ResponseBody body = response.errorBody()) {
            // Parse the error body only when it is small.
            if (data == null && body != null && body.contentLength() <= 16 * 1024) {
                Reader reader = body.charStream();
                char[] chunk = new char[16 * 1024];
                int size = 0;
                // Reads until the buffer is full or the stream ends, since one read may return
                // fewer chars.
                while (size < chunk.length) {
                    int read = reader.read(chunk, size, chunk.length - size);
                    if (read <= 0) break;
                    size += read;
                }
                // Malformed JSON throws and is ignored, falling through to the status-code
                // messages.
                data = new Gson().fromJson(new String(chunk, 0, size), LiveClassFileData.class);
            }
        } catch (Exception ignored) {
        }
        // For example, a 413 with no usable message yields the too-large text, and a 500 yields
        // the generic refresh text.
        if (data != null && data.message != null && !data.message.trim().isEmpty()) return data.message;
        if (response.code() == 401) return "اعتبار ورود شما تأیید نشد؛ از حساب خارج و دوباره وارد شوید.";
        if (response.code() == 403) return "اجازه\u0654 مدیریت فایل‌های این کلاس را ندارید.";
        if (response.code() == 413) return "حجم فایل نباید بیشتر از ۵۰ مگابایت باشد.";
        if (response.code() == 429) return "آپلودهای سرور مشغول‌اند؛ کمی بعد دوباره تلاش کنید.";
        return "عملیات تأیید نشد؛ فهرست فایل‌ها را دوباره دریافت کنید.";
    }

    private static void closeError(Response<?> response) {
        if (response.errorBody() != null) response.errorBody().close();
    }

    private boolean valid(long expected) {
        // A result counts only if the controller is still usable and no newer operation has taken
        // the token.
        return current() && task == expected;
    }

    /**
     * Every failure path ends here: it unlocks the panel, hides progress and turns the status line
     * into a retry button.
     */
    private void problem(String message) {
        busy = false;
        retryList = true;
        progress.setVisibility(View.GONE);
        status.setText(message + "\nبرای بررسی دوباره، این پیام را لمس کنید.");
        render();
    }

    private void drawRows() {
        // The file menu is dismissed first because its anchor row is about to be removed.
        fileMenu.dismiss();
        rows.removeAllViews();
        for (LiveClassFileData.Item item : items) {
            // Types 1, 4 and 2 have their own labels; any other type is labelled as video.
            String kind = item.type == 1 ? "PDF" : item.type == 4 ? "تصویر" : item.type == 2 ? "صوت" : "فیلم";
            MaterialCardView row = new MaterialCardView(activity);
            row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            row.setRadius(dp(12));
            row.setCardElevation(0);
            row.setUseCompatPadding(false);
            row.setPreventCornerOverlap(false);
            row.setCardBackgroundColor(Color.WHITE);
            row.setStrokeWidth(dp(1));
            row.setStrokeColor(0xffd3e1e7);
            row.setRippleColor(ColorStateList.valueOf(0x22228a9a));
            row.setClickable(true);
            row.setFocusable(true);
            row.setContentDescription("گزینه‌های فایل " + kind + "، " + item.name + "، " + size(item.size));
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            content.setPadding(dp(12), dp(10), dp(12), dp(10));
            // The children are hidden from accessibility, so the row is read as one item through
            // its content description.
            content.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

            TextView badge = text(kind, 9);
            badge.setPadding(dp(8), dp(3), dp(8), dp(3));
            GradientDrawable pill = new GradientDrawable();
            pill.setColor(0xffe7f3f5);
            pill.setCornerRadius(dp(6));
            badge.setBackground(pill);

            TextView name = text(item.name, 11);
            name.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            name.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL);
            name.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            name.setGravity(Gravity.RIGHT | Gravity.TOP);
            name.setLineSpacing(dp(2), 1f);
            content.addView(name, new LinearLayout.LayoutParams(-1, -2));

            TextView fileSize = text(size(item.size), 10);
            // The size text is laid out left-to-right so the number and unit keep their order
            // inside the right-to-left row.
            fileSize.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            fileSize.setTextDirection(View.TEXT_DIRECTION_LTR);
            fileSize.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            fileSize.setGravity(Gravity.LEFT);
            fileSize.setTextColor(0xff607d8b);
            LinearLayout footer = new LinearLayout(activity);
            footer.setOrientation(LinearLayout.HORIZONTAL);
            footer.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            footer.setGravity(Gravity.CENTER_VERTICAL);
            footer.addView(fileSize, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams badgeLayout = new LinearLayout.LayoutParams(-2, -2);
            badgeLayout.leftMargin = dp(8);
            footer.addView(badge, badgeLayout);
            LinearLayout.LayoutParams footerLayout = new LinearLayout.LayoutParams(-1, -2);
            footerLayout.topMargin = dp(8);
            content.addView(footer, footerLayout);
            row.addView(content, new FrameLayout.LayoutParams(-1, -2));

            row.setOnClickListener(view -> showFileMenu(row, item));
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
            layout.setMargins(dp(4), dp(4), dp(4), dp(6));
            rows.addView(row, layout);
        }
    }

    private void showFileMenu(View anchor, LiveClassFileData.Item item) {
        if (!canChange()) return;
        // PDFs and images are shared through the channel starting at page 0; audio and video start
        // room playback instead.
        if (item.type == 1 || item.type == 4) {
            fileMenu.show(anchor, item.type == 4 ? "اشتراک‌گذاری تصویر" : "اشتراک‌گذاری PDF",
                    true, () -> {
                        if (canChange()) sendPdf(item.id, 0, null);
                    }, "حذف فایل", true, () -> confirmDelete(item));
            return;
        }
        fileMenu.show(anchor, item.type == 2 ? "پخش صوت برای کلاس" : "پخش فیلم برای کلاس",
                true, () -> {
                    if (canChange()) playback.start(item.id);
                }, "حذف فایل", true, () -> confirmDelete(item));
    }

    public void bindPdf(LiveKitClassroomChannel channel, long roomSession) {
        // Detaching first removes the old channel's listeners before the new channel is wired.
        detachPdf();
        pdfChannel = channel;
        // A new room session discards the old shared state and closes the viewer; rebinding in the
        // same session keeps both.
        if (pdfSession != roomSession) {
            pdfSession = roomSession;
            sharedPdf = null;
            pdf.close();
        }
        playback.bind(channel, roomSession);
        channel.setPdfListener(this::applyPdf, this::pdfFinished);
        pdf.bindInk(channel, roomSession);
        updatePdfControls();
    }

    /**
     * An unanswered request is forgotten, so its later completion no longer matches pendingPdf and
     * runs no afterStop action.
     */
    public void detachPdf() {
        playback.detach();
        pdf.detachInk();
        if (pdfChannel != null) pdfChannel.setPdfListener(null, null);
        pdfChannel = null;
        pendingPdf = null;
        afterPdfStop = null;
        updatePdfControls();
    }

    private boolean viewerCurrent() {
        // Like current but without the manager check, because every participant must apply shared
        // PDF state.
        return !destroyed && !activity.isFinishing() && !activity.isDestroyed()
                && AppAuthSession.isCurrent(auth);
    }

    private void applyPdf(LiveClassPdfState state) {
        if (!viewerCurrent()) return;
        // States that fail validFor for this class and session, or that are older than the current
        // one, are ignored.
        if (state == null || !state.validFor(classId, pdfSession)
                || sharedPdf != null && state.revision < sharedPdf.revision) return;
        // Only a newer revision opens or closes the viewer.
        boolean changed = sharedPdf == null || state.revision > sharedPdf.revision;
        sharedPdf = state;
        if (changed) {
            if (state.active) pdf.shared(state.file, state.pageIndex);
            else pdf.close();
        }
        updatePdfControls();
        render();
    }

    private void updatePdfControls() {
        // Managers get working controls only while a bound channel can set the PDF and no request
        // is in flight.
        pdf.controls(manager, pendingPdf == null && pdfChannel != null && pdfChannel.canSetPdf());
    }

    private void sendPdf(long fileId, int page, Runnable afterStop) {
        // Only one change may be in flight, and a shared state must exist to provide the base
        // revision.
        if (!current() || !foreground || !enabled || pendingPdf != null || sharedPdf == null || pdfChannel == null) {
            Toast.makeText(activity, "ارتباط اشتراک PDF آماده نیست؛ کمی بعد دوباره تلاش کنید.", Toast.LENGTH_LONG).show();
            return;
        }
        // The random id is matched against the id reported to pdfFinished and stored in shared
        // state.
        pendingPdf = UUID.randomUUID().toString();
        afterPdfStop = afterStop;
        // If the channel refuses the request, the pending id and afterStop are rolled back and the
        // controls unlock again.
        if (!pdfChannel.setPdf(fileId, page, sharedPdf.revision, pendingPdf)) {
            pendingPdf = null;
            afterPdfStop = null;
            Toast.makeText(activity, "ارسال تغییر PDF انجام نشد؛ اتصال گفتگو را بررسی کنید.", Toast.LENGTH_LONG).show();
        }
        updatePdfControls();
    }

    private void pdfFinished(String requestId, Boolean accepted) {
        if (!viewerCurrent()) return;
        // Completions for other ids, or any completion when nothing is pending, only refresh the
        // controls.
        if (!requestId.equals(pendingPdf)) {
            updatePdfControls();
            return;
        }
        // Accepted when confirmed or already applied to the shared state.
        boolean appliedAccepted = Boolean.TRUE.equals(accepted)
                || sharedPdf != null && requestId.equals(sharedPdf.requestId);
        Runnable after = afterPdfStop;
        pendingPdf = null;
        afterPdfStop = null;
        updatePdfControls();
        // The follow-up runs only if the change landed and sharing is now inactive, which is the
        // case after a stop request.
        if (appliedAccepted && after != null && sharedPdf != null && !sharedPdf.active) after.run();
        if (!appliedAccepted) {
            Toast.makeText(activity,
                    "تغییر PDF تأیید نشد؛ وضعیت جلسه دوباره دریافت می‌شود.",
                    Toast.LENGTH_LONG).show();
        }
    }

    private void render() {
        // The panel is hidden while a PDF is open. Active playback or open media hide it unless
        // explicit is set; for example, playback active and explicit false gives hidden.
        boolean visible = current() && foreground && !pdf.isOpen()
                && (!playback.active() || explicit) && (!media || explicit);
        panel.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The player is told whether the panel now covers it.
        playback.covered(visible);
        if (visible) panel.bringToFront();
        back.setVisibility(media ? View.VISIBLE : View.GONE);
        // Rows are disabled whenever a new change could not start, such as during an upload.
        for (int index = 0; index < rows.getChildCount(); index++) rows.getChildAt(index).setEnabled(canChange());
    }

    private int dp(int value) {
        // Converts dp to pixels, rounded; at density 2.0, dp(6) gives 12.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int size) {
        TextView label = new TextView(activity);
        label.setText(value);
        label.setTextSize(size);
        label.setTypeface(font);
        label.setTextColor(ContextCompat.getColor(activity, R.color.public_color_dark));
        label.setGravity(Gravity.CENTER);
        return label;
    }

    private MaterialButton button(String label, LinearLayout parent) {
        MaterialButton button = new MaterialButton(activity, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setText(label);
        button.setTypeface(font);
        button.setTextSize(10);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(3), 0, dp(3), 0);
        if (parent != null) parent.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
        return button;
    }

    private static String size(long bytes) {
        // Always shown in MB with one decimal: 1,048,576 bytes gives 1.0 MB, and 524,288 bytes
        // gives 0.5 MB.
        return String.format(Locale.getDefault(), "%.1f MB", bytes / 1_048_576.0);
    }

    private static boolean matches(int type, String name) {
        // Lowercased with the root locale, so the check does not depend on the device language;
        // for example, REPORT.PDF matches type 1.
        String lower = name.toLowerCase(Locale.ROOT);
        if (type == 1) return lower.endsWith(".pdf");
        if (type == 4) return lower.matches(".*\\.(jpg|jpeg|png|webp)$");
        if (type == 2) return lower.matches(".*\\.(mp3|m4a|wav|ogg)$");
        // Type 3 accepts mp4 and webm; any type other than 1 to 4 matches nothing.
        return type == 3 && lower.matches(".*\\.(mp4|webm)$");
    }

    private void dismissChooser() {
        if (chooser != null) {
            chooser.dismiss();
            chooser = null;
        }
    }

    /**
     * Closes the file menu, the chooser and the delete confirmation.
     */
    private void dismissDialogs() {
        fileMenu.dismiss();
        dismissChooser();
        if (confirmation != null) {
            confirmation.hide();
            confirmation = null;
        }
    }

    public boolean hasActivePlayback() {
        return playback.active();
    }

    public void playbackPresentationListener(Runnable listener) {
        playbackPresentationChanged = listener;
    }

    public void playbackFullscreen(FrameLayout host) {
        playback.fullscreen(host);
    }

    public void playbackViewport(View video) {
        playback.viewport(video);
    }

    public boolean hasPdfForFullscreen() {
        return pdf.canExpand();
    }

    public void expandPdf() {
        pdf.enterFullscreen();
    }

    public void pdfPresentationListener(Runnable listener) {
        pdf.presentationListener(listener);
    }

    public boolean handleBack() {
        return pdf.back();
    }

    /**
     * pickType and the whiteboard ids are written under the same keys the constructor reads.
     */
    public void save(Bundle outState) {
        outState.putInt(PICK_TYPE, pickType);
        pdf.save(outState);
        outState.putLong("whiteboard_file_" + classId, whiteboardFileId);
        outState.putLong("whiteboard_session_" + classId, whiteboardSession);
    }

    public void destroy() {
        // The flag and the new token stop background work, progress posts and callbacks that are
        // already queued from doing anything.
        destroyed = true;
        task++;
        dismissDialogs();
        detachPdf();
        playback.destroy();
        pdf.destroy();
        picker.unregister();
        // Interrupts running metadata or whiteboard work and discards queued tasks.
        metadata.shutdownNow();
        if (pending != null) {
            AppAuthSession.untrackLogin(pending);
            // The pending call is untracked before it is cancelled.
            pending.cancel();
            pending = null;
        }
        // Drops results already posted to the main thread but not yet run.
        main.removeCallbacksAndMessages(null);
        panel.setVisibility(View.GONE);
    }
}
