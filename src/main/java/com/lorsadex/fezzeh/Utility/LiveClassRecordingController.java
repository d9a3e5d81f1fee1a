/*
 * Drives the class-recording button and dialog for one bound session, sending status, start and
 * stop calls through Retrofit one at a time and folding each answer or channel push into a single
 * snapshot. bind loads any stored start id or stop recording id for the session and marks them for
 * replay after the next successful status read. start and confirmStop persist a request before
 * send issues it. Each send captures the current epoch, and finish drops callbacks whose epoch or
 * call no longer match, which is how detach and cancelRead retire calls. A main-thread handler
 * polls status, and renderButton and renderDialog redraw from the shared flags after each change.
 */
package com.lorsadex.fezzeh.Utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.widget.ImageViewCompat;

import com.google.gson.Gson;
import com.lorsadex.fezzeh.Interfaces.APIInterface;
import com.lorsadex.fezzeh.Model.LiveClassRecordingData;
import com.lorsadex.fezzeh.R;
import com.lorsadex.fezzeh.livekit.LiveKitClassroomChannel;

import java.net.HttpURLConnection;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One serial controller for one joined LiveKit session. It owns all recording state,
 * allows only one start/stop/status operation to cross the network at a time, and keeps
 * pending start and stop requests stored in preferences until they are answered.
 */
public final class LiveClassRecordingController {
    /**
     * Callbacks into the screen: current gates every operation through current(), canShow gates
     * clicks and dialog rendering, and show takes a title, message, progress flag, dismiss action
     * and up to two labelled actions, the second of which may be null.
     */
    public interface Host {
        boolean current();
        boolean canShow();
        void show(String title, String message, boolean busy,
                  Runnable onDismiss, String primaryLabel, Runnable onPrimary,
                  String secondaryLabel, Runnable onSecondary);
        void hide();
    }

    private final Host host;
    private final APIInterface api;
    private final ImageButton button;
    private final SharedPreferences preferences;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance so removeCallbacks cancels exactly the scheduled status poll.
     */
    private final Runnable poll = this::refresh;
    private final int classId;
    private final String userKey;
    private final long auth;
    private final boolean manager;

    private LiveKitClassroomChannel channel;
    private long sessionId;
    /**
     * Bumped by cancelRead and detach; each callback compares it with the value captured at send
     * time and is ignored when they differ.
     */
    private long epoch;
    /**
     * The single in-flight call; while non-null, send and refresh do nothing.
     */
    private Call<LiveClassRecordingData.Response> pending;
    private LiveClassRecordingData.Snapshot snapshot;
    /**
     * Set by bind when stored requests exist, and consumed by the first successful status read
     * that reports management permission.
     */
    private boolean replayOnStatus;
    private boolean open;
    private boolean confirming;
    /**
     * Recording id shown in the stop confirmation; confirmStop refuses to act if the snapshot no
     * longer shows this id recording.
     */
    private long confirmingId;
    private boolean busy;
    private boolean authenticated;
    private boolean allowed;
    /**
     * Set on 401 or 403 replies; stops refresh and scheduling until retry clears it.
     */
    private boolean blocked;
    private String error;
    /**
     * Random id sent with start, kept here and in preferences until a start succeeds, so a retried
     * start sends the same id.
     */
    private String pendingStart;
    /**
     * Recording id to stop; 0 means no stop is pending.
     */
    private long pendingStop;

    public LiveClassRecordingController(AppCompatActivity activity, int classId, int userId,
                                        long auth, boolean manager, Host host) {
        this.host = host;
        this.classId = classId;
        this.auth = auth;
        this.manager = manager;
        // Preference key prefix, e.g. user 7 in class 12 gives "7:12:", and key() then yields
        // "7:12:55:start" for session 55.
        userKey = userId + ":" + classId + ":";
        preferences = activity.getSharedPreferences("live_class_recording_requests", Context.MODE_PRIVATE);
        api = APIClient.getClient("https://api.example/api/", activity).create(APIInterface.class);
        button = activity.findViewById(R.id.live_class_record);
        // Wired before any session is bound; clicked returns early until current() holds.
        button.setOnClickListener(view -> clicked());
        renderButton();
    }

    private boolean current() {
        // Requires a bound channel, a positive session id, an active host and an auth value still
        // reported current.
        return channel != null && sessionId > 0 && host.current() && AppAuthSession.isCurrent(auth);
    }

    private String key(String value) {
        return userKey + sessionId + ":" + value;
    }

    public void bind(LiveKitClassroomChannel nextChannel, long nextSessionId) {
        // Rebinding the same channel and session keeps the snapshot and any in-flight call.
        if (channel == nextChannel && sessionId == nextSessionId) return;
        // Retires the previous session's callbacks and poll before the new session's keys are
        // read.
        detach();
        channel = nextChannel;
        sessionId = nextSessionId;
        pendingStart = preferences.getString(key("start"), null);
        pendingStop = preferences.getLong(key("stop"), 0);
        replayOnStatus = pendingStart != null || pendingStop > 0;
        // Pushed snapshots go to receive; the second listener triggers a status refresh.
        channel.setRecordingListener(this::receive, this::refresh);
        renderButton();
    }

    public void refresh() {
        if (current() && !blocked && pending == null) send(0);
    }

    private void clicked() {
        if (!current() || !host.canShow()) return;
        open = true;
        // Shows state instead of acting when the user cannot manage, permission is unconfirmed, no
        // snapshot exists, a write is running or a transition is pending, and asks for fresh
        // status.
        if (!manager || !authenticated || !allowed || snapshot == null || busy || snapshot.isPending) {
            confirming = false;
            renderDialog();
            refresh();
        } else if (snapshot.isRecording) {
            error = null;
            confirming = true;
            confirmingId = snapshot.liveClassRecordingId;
            renderDialog();
        } else {
            start();
        }
    }

    private void start() {
        if (!current() || !manager || !allowed || busy) return;
        // An existing id is reused so a repeated start carries the same id; commit writes
        // synchronously, so the id is on disk before the call, and nothing is sent if it fails.
        if (pendingStart == null) {
            String id = UUID.randomUUID().toString();
            if (!preferences.edit().putString(key("start"), id).commit()) {
                failure("درخواست ضبط ذخیره نشد؛ دوباره تلاش کنید.", 0);
                return;
            }
            pendingStart = id;
        }
        open = true;
        confirming = false;
        error = null;
        // Aborts an in-flight status read so the pending check in send does not block the write.
        cancelRead();
        send(1);
    }

    private void confirmStop() {
        // Any change since the confirmation was shown ends in a 409 error, which failure does not
        // treat as an auth loss, plus a fresh status read.
        if (!current() || !manager || !allowed || busy || snapshot == null
                || snapshot.liveClassRecordingId != confirmingId || !snapshot.isRecording) {
            confirming = false;
            failure("وضعیت ضبط تغییر کرده است؛ دوباره وضعیت را بررسی کنید.", HttpURLConnection.HTTP_CONFLICT);
            refresh();
            return;
        }
        // Stored synchronously before sending so the stop survives a restart and can be replayed
        // by bind.
        if (!preferences.edit().putLong(key("stop"), confirmingId).commit()) {
            failure("درخواست توقف ذخیره نشد؛ دوباره تلاش کنید.", 0);
            return;
        }
        pendingStop = confirmingId;
        confirming = false;
        cancelRead();
        send(2);
    }

    /**
     * Operation 0 reads status, 1 starts, 2 stops; writes need manager and confirmed permission,
     * start needs a stored id and stop a positive recording id.
     */
    private void send(int operation) {
        if (!current() || pending != null || (operation != 0 && (!manager || !allowed))) return;
        if ((operation == 1 && pendingStart == null) ||
                (operation == 2 && pendingStop <= 0)) return;
        handler.removeCallbacks(poll);
        long attempt = epoch;
        LiveClassRecordingData.Request body = new LiveClassRecordingData.Request(
                classId, sessionId, operation == 1 ? pendingStart : null,
                operation == 2 ? pendingStop : null);
        Call<LiveClassRecordingData.Response> call = operation == 1 ? api.start(body)
                : operation == 2 ? api.stop(body) : api.status(body);
        pending = call;
        // Only writes set busy, which keeps cancelRead from aborting them.
        busy = operation != 0;
        // Caps the whole call, not each read, at 25 seconds.
        call.timeout().timeout(25, TimeUnit.SECONDS);
        renderButton();
        renderDialog();

        call.enqueue(new Callback<LiveClassRecordingData.Response>() {
            @Override public void onResponse(Call<LiveClassRecordingData.Response> finishedCall,
                                             Response<LiveClassRecordingData.Response> response) {
                if (!finish(finishedCall, attempt)) return;
                LiveClassRecordingData.Response body = response.body();
                // A reply for another class or session counts as a failure, just like an HTTP
                // error or a success flag of false.
                if (!response.isSuccessful() || body == null || !body.success
                        || body.recording == null || !body.recording.validFor(classId, sessionId)) {
                    String message = "دریافت وضعیت ضبط تکمیل نشد؛ همان درخواست را دوباره بررسی کنید.";
                    // Uses the server's message from the error body when it parses and is at most
                    // 1000 characters; any exception keeps the default text.
                    try {
                        if (response.errorBody() != null) {
                            LiveClassRecordingData.Response parsed = new Gson().fromJson(
                                    response.errorBody().string(),
                                    LiveClassRecordingData.Response.class);
                            if (parsed != null && parsed.message != null &&
                                    parsed.message.length() <= 1000) message = parsed.message;
                        }
                    } catch (Exception ignored) {}
                    // Failed writes reopen the dialog; the stored request is kept so retry resends
                    // it.
                    if (operation != 0) open = true;
                    failure(message, response.code());
                    schedule(true);
                    return;
                }

                authenticated = true;
                // Permission needs both the local manager flag and the server's canManage.
                allowed = manager && body.canManage;
                blocked = false;
                if (operation == 1) {
                    // Removal can be asynchronous because the request already succeeded.
                    preferences.edit().remove(key("start")).apply();
                    pendingStart = null;
                }
                if (operation == 2) clearStop();
                error = null;
                receive(body.recording);
                // Replay after a permitted status read: a stored stop is resent only if the
                // snapshot still shows that recording non-terminal, otherwise it is discarded;
                // then a stored start is resent. Each send returns early because a new call is now
                // in flight.
                if (operation == 0 && replayOnStatus && allowed) {
                    replayOnStatus = false;
                    if (pendingStop > 0 && snapshot != null) {
                        if (snapshot.liveClassRecordingId == pendingStop && !snapshot.terminal()) {
                            open = true;
                            send(2);
                            return;
                        }
                        clearStop();
                    }
                    if (pendingStart != null) {
                        open = true;
                        send(1);
                        return;
                    }
                }
                schedule(false);
            }

            @Override public void onFailure(Call<LiveClassRecordingData.Response> finishedCall,
                                            Throwable ignoredError) {
                if (!finish(finishedCall, attempt)) return;
                // Network failures keep the stored request for a later retry.
                if (operation != 0) open = true;
                failure("ارتباط با سرور ضبط برقرار نشد. وضعیت را دوباره بررسی کنید؛ "
                        + "درخواست قبلی حفظ شده است.", 0);
                schedule(true);
            }
        });
    }

    private boolean finish(Call<?> call, long attempt) {
        // A stale epoch or a replaced call means this reply must not touch state; otherwise it
        // clears pending and busy and reports whether the session is still current.
        if (epoch != attempt || call != pending) return false;
        pending = null;
        busy = false;
        return current();
    }

    private void clearStop() {
        preferences.edit().remove(key("stop")).apply();
        pendingStop = 0;
    }

    private void receive(LiveClassRecordingData.Snapshot next) {
        // Snapshots for another class or session are dropped without redrawing.
        if (!current() || next == null || !next.validFor(classId, sessionId)) return;
        LiveClassRecordingData.Snapshot previous = snapshot;
        // Only a snapshot that newerThan ranks above the held one replaces it, but the redraw and
        // poll below run either way.
        if (next.newerThan(previous)) {
            snapshot = next;
            if (confirming && (confirmingId != next.liveClassRecordingId || !next.isRecording)) {
                confirming = false;
            }
            // A start is a recording that was not recording before, or a different recording id.
            boolean started = next.isRecording && (previous == null || !previous.isRecording
                    || previous.liveClassRecordingId != next.liveClassRecordingId);
            // An end is a terminal snapshot after a non-terminal one, or a terminal snapshot with
            // a higher id, e.g. previous 5 terminal and next 6 terminal; either case opens the
            // dialog for managers.
            boolean ended = next.terminal() && previous != null && !previous.terminal()
                    || next.terminal() && previous != null
                    && next.liveClassRecordingId > previous.liveClassRecordingId;
            if (started || ended) {
                if (manager) open = true;
                error = null;
            }
            // A pending stop for 5 is cleared by any snapshot with id 6 or more, or by id 5 once
            // it is terminal or has state 4; id 5 still recording keeps it.
            if (pendingStop > 0 && next.liveClassRecordingId >= pendingStop) {
                if (next.liveClassRecordingId != pendingStop || next.terminal()
                        || next.state == 4) {
                    clearStop();
                }
            }
        }
        renderButton();
        renderDialog();
        schedule(false);
    }

    private void schedule(boolean failure) {
        handler.removeCallbacks(poll);
        if (!current() || blocked || pending != null) return;
        // Polls every 2 seconds only while a snapshot is pending and the last call did not fail;
        // otherwise, including with no snapshot, every 10 seconds.
        handler.postDelayed(poll, failure || snapshot == null || !snapshot.isPending
                ? 10000 : 2000);
    }

    private void failure(String message, int status) {
        error = message;
        // Auth rejections withdraw permission and stop polling until retry.
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED
                || status == HttpURLConnection.HTTP_FORBIDDEN) {
            allowed = false;
            blocked = true;
            authenticated = false;
        }
        // Opens the dialog when a write was in progress; otherwise leaves open unchanged.
        if (open || busy) open = true;
        confirming = false;
        busy = false;
        renderButton();
        renderDialog();
    }

    /**
     * Order: lift a block with a status read, else resend a stored stop, else a stored start, else
     * read status.
     */
    private void retry() {
        if (!current()) return;
        error = null;
        if (blocked) {
            blocked = false;
            refresh();
        } else if (pendingStop > 0 && allowed) {
            cancelRead();
            send(2);
        } else if (pendingStart != null && allowed) {
            cancelRead();
            send(1);
        } else {
            refresh();
        }
    }

    private void renderButton() {
        boolean recording = snapshot != null && snapshot.isRecording;
        boolean transitioning = busy || snapshot != null && snapshot.isPending;
        // Non-managers see the button only while recording or a transition is underway.
        boolean visible = manager || recording || transitioning;
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        button.setEnabled(current());
        // Dimmed and disabled whenever the session is not current.
        button.setAlpha(current() ? 1f : 0.45f);
        button.setSelected(recording);
        ImageViewCompat.setImageTintList(button, ColorStateList.valueOf(
                recording ? Color.rgb(255, 82, 82)
                        : transitioning ? Color.rgb(255, 213, 79) : Color.WHITE));
        String label = recording
                ? (manager ? "ضبط در حال انجام است؛ توقف ضبط" : "صدای کلاس در حال ضبط است")
                : transitioning ? "در حال پیگیری وضعیت ضبط" : "شروع ضبط صدای کلاس";
        button.setContentDescription(label);
        TooltipCompat.setTooltipText(button, label);
    }

    private void renderDialog() {
        if (!open || !current() || !host.canShow()) return;
        if (confirming) {
            host.show("توقف ضبط صدای کلاس",
                    "آیا مطمئن هستید که می‌خواهید ضبط صدای کلاس را متوقف کنید؟",
                    false, this::dismiss, "بله، توقف ضبط", this::confirmStop,
                    "انصراف", this::dismiss);
            return;
        }
        if (error != null) {
            host.show("بررسی ضبط کلاس", error, false, this::dismiss,
                    "بررسی دوباره", this::retry, "ادامهٔ کلاس", this::dismiss);
            return;
        }

        // Shows progress while a write runs, no snapshot exists or a transition is pending; a busy
        // write is described as a stop when pendingStop is set, and an empty snapshot message
        // falls back to generic text.
        boolean progress = busy || snapshot == null || snapshot.isPending;
        String message = busy
                ? (pendingStop > 0
                ? "در حال ارسال درخواست توقف ضبط و ذخیرهٔ فایل…"
                : "در حال ارسال درخواست شروع ضبط صدای کلاس…")
                : snapshot == null ? "در حال دریافت وضعیت ضبط؛ لطفاً منتظر بمانید…"
                : snapshot.message;
        if (message == null || message.isEmpty()) message = "در حال بررسی وضعیت ضبط صدای کلاس…";
        host.show("ضبط صدای کلاس", message, progress, this::dismiss,
                progress ? "ادامهٔ کلاس" : "متوجه شدم", this::dismiss, null, null);
    }

    public void dismiss() {
        open = false;
        confirming = false;
        host.hide();
    }

    /**
     * Clears the dialog flags like dismiss but without calling host.hide.
     */
    public void yieldDialog() {
        open = false;
        confirming = false;
    }

    private void cancelRead() {
        Call<LiveClassRecordingData.Response> call = pending;
        // Only status reads are cancelled; the epoch bump makes their callback stale.
        if (call != null && !busy) {
            pending = null;
            epoch++;
            call.cancel();
        }
    }

    public void detach() {
        // Invalidates any in-flight callback; pendingStart and pendingStop stay in memory and
        // preferences for the next bind.
        epoch++;
        handler.removeCallbacks(poll);
        if (channel != null) channel.setRecordingListener(null, null);
        channel = null;
        Call<LiveClassRecordingData.Response> call = pending;
        pending = null;
        if (call != null) call.cancel();
        snapshot = null;
        confirming = false;
        open = false;
        busy = false;
        blocked = false;
        authenticated = false;
        allowed = false;
        renderButton();
    }
}
