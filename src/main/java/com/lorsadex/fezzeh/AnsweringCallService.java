/*
 * Runs one online answering call as a foreground service and ends it when the server, the audio
 * link or the login says it is over. start claims the static activeKey and launches the service;
 * onStartCommand reads the call's ids, posts the ongoing notification, opens the answering and
 * presence hubs and starts the tick loop. Ticks and hub events call poll, which checks the
 * server's call state, repeats the ready command and joins the audio session once with a fetched
 * token. finish tears everything down, sending endCall when it has a reason. Static helpers expose
 * audio routes for the active call only, and Invitations rings for incoming calls.
 */
package com.lorsadex.fezzeh;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.lorsadex.fezzeh.Utility.AnsweringCallDialog;
import com.lorsadex.fezzeh.Utility.AnsweringIncomingRinger;
import com.lorsadex.fezzeh.Utility.AppAuthSession;
import com.lorsadex.fezzeh.Utility.RealtimeConnectionNotice;
import com.lorsadex.fezzeh.Utility.ShowSupportReadyCallNotification;
import com.lorsadex.fezzeh.livekit.AnsweringAudioSession;
import com.lorsadex.fezzeh.signaling.AnsweringHubClient;
import com.lorsadex.fezzeh.signaling.OnlineUsersClient;
import com.microsoft.signalr.HubConnectionState;
import com.twilio.audioswitch.AudioDevice;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

public final class AnsweringCallService extends Service {
    private static final String CHANNEL = "answering_audio";
    private static final String STOP = "answering.stop";
    /**
     * Call key claimed by start before the service runs and cleared by finish, by stop when no
     * instance exists, and by onDestroy; while it is set, a start for a different call is refused.
     */
    private static volatile String activeKey;
    /**
     * Set in onStartCommand and cleared in onDestroy; the static helpers read it to reach the
     * running call.
     */
    private static AnsweringCallService instance;
    private static AudioRouteListener audioRouteListener;
    /**
     * Hub and token replies are posted to this main-thread handler before they touch the call
     * state.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CompositeDisposable requests = new CompositeDisposable();
    private AnsweringHubClient hub;
    private AnsweringAudioSession audio;
    private OnlineUsersClient presence;
    /**
     * Times from elapsedRealtime in milliseconds; 0 means that no ready command or poll has been
     * sent yet.
     */
    private long lastReady;
    private long lastPoll;
    /**
     * joining and polling keep a second token or state request from starting while one is in
     * flight; ending makes finish run once and makes late replies return early.
     */
    private boolean joining;
    private boolean polling;
    private boolean ending;
    private int register, source, department;
    private String session, call;
    /**
     * Login generation captured when the call starts; once AppAuthSession stops treating it as
     * current, tick hangs up and activeAudio hides the audio session.
     */
    private long authGeneration;
    /**
     * Runs every 2 s. lastPoll starts at 0, so the first tick polls at once; while the hub is not
     * connected, poll returns without setting lastPoll, so each tick retries. After that, polls
     * are at most about 15 s apart, e.g. a poll at 30 s is followed by one from the tick at 46 s.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (ending) return;
            if (!AppAuthSession.isCurrent(authGeneration)) {
                finish("hangup");
                return;
            }
            if (SystemClock.elapsedRealtime() - lastPoll > 15000) poll();
            main.postDelayed(this, 2000);
        }
    };

    public interface AudioRouteListener { void onAudioRoutesChanged(String callKey); }
    /**
     * A null key is never active, and no key is active while activeKey is null.
     */
    public static boolean isActive(String key) { return key != null && key.equals(activeKey); }
    public static void setAudioRouteListener(AudioRouteListener listener) { audioRouteListener = listener; }
    /**
     * Clears the listener only when the same one is passed in, so a listener set later by another
     * screen is kept.
     */
    public static void clearAudioRouteListener(AudioRouteListener listener) {
        if (audioRouteListener == listener) audioRouteListener = null;
    }
    /**
     * Returns the audio session only when the key matches both the claimed key and the service's
     * call, the call is not ending and the login generation is still current; otherwise it returns
     * null, so getAudioRoutes returns null and selectAudioDevice does nothing.
     */
    private static AnsweringAudioSession activeAudio(String key) {
        AnsweringCallService service = instance;
        return service != null && isActive(key) && key.equals(service.call) && !service.ending
                && AppAuthSession.isCurrent(service.authGeneration) ? service.audio : null;
    }
    public static AnsweringAudioSession.AudioRoutes getAudioRoutes(String key) {
        AnsweringAudioSession value = activeAudio(key); return value == null ? null : value.getAudioRoutes();
    }
    public static void selectAudioDevice(String key, AudioDevice device) {
        AnsweringAudioSession value = activeAudio(key); if (value != null) value.selectAudioDevice(device);
    }
    private void notifyAudioRoutesChanged() {
        // Read once into a local so that a clear between the null check and the call cannot cause
        // a null dereference.
        AudioRouteListener listener = audioRouteListener;
        if (listener != null) listener.onAudioRoutesChanged(call);
    }

    public static boolean start(Context context, int register, int source, int department,
                                String session, String sessionCallKey) {
        // With a call already claimed, starting the same key again reports success, and any other
        // key is refused.
        if (activeKey != null) return isActive(sessionCallKey);
        // The key is claimed before the service starts, so a second start arriving meanwhile is
        // turned away; if starting throws, the claim is released and false is returned.
        activeKey = sessionCallKey;
        try {
            ContextCompat.startForegroundService(context, new Intent(context, AnsweringCallService.class)
                    .putExtra("register", register).putExtra("source", source).putExtra("department", department)
                    .putExtra("session", session).putExtra("call", sessionCallKey));
            return true;
        } catch (RuntimeException error) { activeKey = null; return false; }
    }
    public static void stop(Context context, boolean hangup) {
        AnsweringCallService service = instance;
        // When hangup is true the call ends with reason "hangup", which sends endCall; when it is
        // false the call ends without telling the server. With no running instance, only the claim
        // is cleared and the service stopped.
        if (service != null) { service.main.post(() -> service.finish(hangup ? "hangup" : null)); return; }
        activeKey = null; context.stopService(new Intent(context, AnsweringCallService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's end-call action arrives here with the STOP action and hangs up.
        if (intent == null || STOP.equals(intent.getAction())) { finish("hangup"); return START_NOT_STICKY; }
        // Repeat start commands are ignored once the hub exists, unless the previous call is ending.
        if (hub != null && !ending) return START_NOT_STICKY;
        // A start that arrives while the previous call is still ending reuses the service:
        // disposeHubs drops the pending 5 s shutdown and the old hub, so the old endCall reply no
        // longer shuts down, and the flags are reset for the new call.
        if (hub != null) {
            disposeHubs();
            ending = false; joining = false; polling = false; lastReady = 0; lastPoll = 0;
        }
        instance = this;
        register = intent.getIntExtra("register", 0); source = intent.getIntExtra("source", 0);
        department = intent.getIntExtra("department", 0); session = intent.getStringExtra("session");
        call = intent.getStringExtra("call"); authGeneration = AppAuthSession.generation();
        // Extras default to 0 or null; without a positive register, a session and a call, the
        // service stops without contacting the server.
        if (register <= 0 || session == null || call == null) { finish(null); return START_NOT_STICKY; }
        try {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (Build.VERSION.SDK_INT >= 26)
                manager.createNotificationChannel(new NotificationChannel(CHANNEL, "تماس پاسخگویی", NotificationManager.IMPORTANCE_LOW));
            Intent open = new Intent(this, AnsweringUserQuestionActivity.class)
                    .putExtra("DepartmentId", department).putExtra("AnsweringType", 1).putExtra("AnsweringRegisterId", source);
            // Both PendingIntents use register as the request code, so different registers get
            // separate intents, and FLAG_UPDATE_CURRENT refreshes the extras for the same
            // register.
            PendingIntent contentIntent = PendingIntent.getActivity(this, register, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent stop = PendingIntent.getService(this, register, new Intent(this, AnsweringCallService.class).setAction(STOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(R.mipmap.ic_launcher).setContentTitle("تماس پاسخگویی برخط").setContentText("تماس فعال است؛ ضبط از سمت سرور کنترل می‌شود.")
                    .setContentIntent(contentIntent).setOngoing(true).addAction(R.drawable.ic_call_end, "پایان تماس", stop).build();
            // Foreground types are microphone plus media playback from API 30, and media playback
            // alone below it.
            ServiceCompat.startForeground(this, 9002, notification, Build.VERSION.SDK_INT >= 30
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                    : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            String token = getSharedPreferences("tokenPreference", Context.MODE_PRIVATE).getString("token", "");
            // With no stored token the service stops without sending endCall.
            if (token == null || token.isEmpty()) { finish(null); return START_NOT_STICKY; }
            hub = new AnsweringHubClient("https://server.example/answeringHub", token, this);
            presence = new OnlineUsersClient("https://server.example/onlineUsersHub?page=/android-answering", token, this);
            hub.setOnlineListener(new AnsweringHubClient.OnlineListener() {
                @Override public boolean invited(com.google.gson.JsonObject value) { return true; }
                // A change for this call's register, or a reconnect, triggers an immediate poll
                // instead of waiting for the tick.
                @Override public void changed(int userId) { if (userId == register) poll(); }
                @Override public void connectionChanged(boolean connected) { if (connected) poll(); }
            });
            hub.start(); presence.start(); main.post(tick);
        } catch (RuntimeException error) { finish("connectionFailed"); }
        return START_NOT_STICKY;
    }

    private void poll() {
        // Skipped while ending, while a poll is in flight, or while the hub is missing or not
        // connected; lastPoll is left unchanged in those cases.
        if (ending || polling || hub == null || hub.state() != HubConnectionState.CONNECTED) return;
        polling = true; lastPoll = SystemClock.elapsedRealtime();
        // A failed state request only clears polling, so the next tick retries once 15 s have
        // passed since lastPoll.
        requests.add(hub.getHub().invoke(JsonObject.class, "OnlineAnsweringCommand", new Object[]{register, "state", null, null, null}).subscribe(state -> main.post(() -> {
            polling = false; if (ending) return;
            // Missing fields or fields of the wrong type throw runtime exceptions, which end the
            // call with connectionFailed.
            try {
                JsonObject current = state.get("call") instanceof JsonObject ? state.getAsJsonObject("call") : null;
                // The call ends locally, without endCall, when the server reports failure, a
                // closed chat, another session key, no call, another call key or call state 4.
                if (!state.get("success").getAsBoolean() || !state.get("chatOpen").getAsBoolean() || !session.equals(state.get("sessionKey").getAsString()) || current == null || !call.equals(current.get("callKey").getAsString()) || current.get("state").getAsInt() == 4) {
                    finish(null); return;
                }
                // The ready command is repeated at most every 12 s; e.g. if it was sent at 100 s,
                // polls at 105 s and 110 s skip it and a poll at 116 s sends it again. Its reply
                // is ignored.
                if (SystemClock.elapsedRealtime() - lastReady > 12000 || lastReady == 0) {
                    lastReady = SystemClock.elapsedRealtime();
                    requests.add(hub.getHub().invoke(JsonObject.class, "OnlineAnsweringCommand", new Object[]{register, "ready", session, null, null}).subscribe(response -> { }, error -> { }));
                }
                // Audio is joined only while no session exists and no join is pending; once it
                // exists, later polls just check state.
                if (audio == null && !joining) join();
            } catch (RuntimeException error) { finish("connectionFailed"); }
        }), error -> main.post(() -> polling = false)));
    }

    /**
     * Fetches a call token for register, session and call, then connects the audio session to its
     * url. Connecting triggers another poll, disconnect and failure end the call, and route
     * changes reach the UI listener. A token error retries through poll after 1 s, which joins
     * again if audio is still missing.
     */
    private void join() {
        joining = true;
        requests.add(hub.getHub().invoke(JsonObject.class, "OnlineAnsweringCallToken", new Object[]{register, session, call}).subscribe(token -> main.post(() -> {
            if (ending) return;
            joining = false;
            audio = new AnsweringAudioSession(this, new AnsweringAudioSession.Listener() {
                @Override public void connected() { poll(); }
                @Override public void disconnected() { finish("connectionLost"); }
                @Override public void failed() { finish("connectionFailed"); }
                @Override public void routesChanged() { notifyAudioRoutesChanged(); }
            });
            audio.connect(token.get("url").getAsString(), token.get("token").getAsString());
        }), error -> main.post(() -> { joining = false; if (!ending) main.postDelayed(this::poll, 1000); })));
    }

    /**
     * Runs once per call: it releases activeKey at once so a new call can start, stops the tick
     * and other pending posts, closes audio, tells the route listener so the UI sees no routes,
     * and drops pending requests.
     */
    private void finish(String reason) {
        if (ending) return; ending = true; activeKey = null; main.removeCallbacksAndMessages(null);
        if (audio != null) { audio.close(); audio = null; } notifyAudioRoutesChanged(); requests.clear();
        // With a reason and a connected hub, the server is told why the call ended, and shutdown
        // follows the reply or error, or comes after 5 s at the latest; endCall is not added to
        // requests, so the clear above does not cancel it.
        if (reason != null && hub != null && hub.state() == HubConnectionState.CONNECTED && session != null && call != null) {
            // A reply that comes after a new call took over the service leaves that call running.
            AnsweringHubClient ended = hub;
            Runnable replied = () -> { if (hub == ended) shutdown(); };
            hub.getHub().invoke(JsonObject.class, "OnlineAnsweringCommand", new Object[]{register, "endCall", session, call, reason}).subscribe(response -> main.post(replied), error -> main.post(replied));
            main.postDelayed(this::shutdown, 5000);
        } else shutdown();
    }
    /**
     * disposeHubs removes the 5 s fallback and nulls hub, so whichever of the reply or the
     * fallback comes second does nothing.
     */
    private void shutdown() {
        disposeHubs();
        stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();
    }
    private void disposeHubs() {
        main.removeCallbacksAndMessages(null);
        if (hub != null) { hub.disposeForLogout(); hub = null; }
        if (presence != null) { presence.disposeForLogout(); presence = null; }
    }
    /**
     * Removing the app's task hangs up the call.
     */
    @Override public void onTaskRemoved(Intent intent) { finish("hangup"); }
    /**
     * Cleans up whether or not finish ran; requests is disposed for good here, unlike the clear in
     * finish.
     */
    @Override public void onDestroy() {
        activeKey = null; instance = null; ending = true; requests.dispose(); main.removeCallbacksAndMessages(null);
        if (audio != null) audio.close(); notifyAudioRoutesChanged();
        if (hub != null) hub.disposeForLogout();
        if (presence != null) presence.disposeForLogout();
        super.onDestroy();
    }
    /**
     * Started only, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Listener for the app's own answering hub: an invitation rings and shows the call dialog over
     * the visible screen, or without one posts the support-ready notification. Accepting starts
     * the call; rejecting ends it. The ringing stops when it expires or the call is no longer the
     * invited one.
     */
    public static final class Invitations implements AnsweringHubClient.OnlineListener {
        private final Context context;
        private final AnsweringHubClient hub;
        private final AnsweringIncomingRinger ringer;
        private final Handler main = new Handler(Looper.getMainLooper());
        /**
         * The invitation that is currently ringing, or null; changed compares it by identity to
         * tell whether a newer invitation has replaced it.
         */
        private JsonObject invite;
        private AlertDialog dialog;

        public Invitations(Context context, AnsweringHubClient hub) {
            // Keeps the application context, so the listener holds no activity; the ringer gets
            // the context that was passed in.
            this.context = context.getApplicationContext(); this.hub = hub; ringer = new AnsweringIncomingRinger(context);
        }
        @Override public boolean invited(JsonObject value) {
            int register = value.get("answeringRegisterId").getAsInt();
            String session = value.get("sessionKey").getAsString(), call = value.get("callKey").getAsString();
            // An invitation for the call already running is reported as handled without ringing
            // again.
            if (isActive(call)) return true;
            Activity activity = RealtimeConnectionNotice.foregroundActivity();
            // With no visible activity, a notification is posted instead and false is returned.
            if (activity == null) { ShowSupportReadyCallNotification.showOnline(context, value); return false; }
            // Any dialog and ringing left from an earlier invitation are closed before the new one
            // is shown.
            dismiss();
            dialog = AnsweringCallDialog.show(activity, () -> {
                dismiss();
                // Accepting starts the service with previousAnsweringRegisterId as its source,
                // which the notification then passes to the question screen as
                // AnsweringRegisterId.
                start(context, register, value.get("previousAnsweringRegisterId").getAsInt(), value.get("departmentId").getAsInt(), session, call);
            }, () -> {
                dismiss();
                // Rejecting sends endCall with hangup only while the hub is connected, and its
                // reply is ignored.
                if (hub.state() == HubConnectionState.CONNECTED)
                    hub.getHub().invoke(JsonObject.class, "OnlineAnsweringCommand", new Object[]{register, "endCall", session, call, "hangup"}).subscribe(response -> { }, error -> { });
            });
            // If no dialog could be shown, nothing rings and false is returned.
            if (dialog == null) return false;
            invite = value;
            // Rings for the server's remainingMs and closes the dialog when that time runs out.
            ringer.start(value.get("remainingMs").getAsLong(), this::dismiss);
            return true;
        }
        @Override public void changed(int registerId) {
            JsonObject ringing = invite;
            // Only the ringing invitation's register is checked, and only while the hub is
            // connected.
            if (ringing == null || ringing.get("answeringRegisterId").getAsInt() != registerId || hub.state() != HubConnectionState.CONNECTED) return;
            hub.getHub().invoke(JsonObject.class, "OnlineAnsweringCommand", new Object[]{registerId, "state", null, null, null}).subscribe(state -> main.post(() -> {
                JsonObject current = state.get("call") instanceof JsonObject ? state.getAsJsonObject("call") : null;
                // The dialog closes when the call is gone, has another key or has left state 1,
                // unless a newer invitation replaced this one while the request was pending.
                if (invite == ringing && (current == null || !ringing.get("callKey").equals(current.get("callKey")) || current.get("state").getAsInt() != 1)) dismiss();
            }), error -> { });
        }
        @Override public void connectionChanged(boolean connected) { }
        private void dismiss() {
            ringer.stop(); invite = null;
            if (dialog != null) dialog.dismiss();
            dialog = null;
        }
    }
}
