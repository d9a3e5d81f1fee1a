/*
 * Wraps one SignalR HubConnection for an answering session. Hub events become listener calls
 * queued on one main-thread Handler, and outgoing private messages and files go through send,
 * which needs a connected hub. The access token is read on each connection attempt, so clearing it
 * makes later attempts fail. A close that was not asked for starts a one-second polling loop on
 * the same Handler, which calls start again once CheckInternet reports a network. disposeForLogout
 * clears state under sessionLock, then removes the handlers and stops the hub; after that, the
 * setters, start and send return at once.
 */
package com.lorsadex.fezzeh.signaling;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorsadex.fezzeh.Utility.BugReporter;
import com.lorsadex.fezzeh.Utility.CheckInternet;
import com.lorsadex.fezzeh.Utility.RealtimeConnectionNotice;
import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionBuilder;
import com.microsoft.signalr.HubConnectionState;

/**
 * SignalR client for the answering hub: private chat messages and files between a user and
 * support, the close of an answering session, and the online-answering invitations and changes.
 * Every callback is delivered on the main thread and checks disposed, so nothing reaches a
 * listener after logout. After a close it reconnects once the network is back.
 */
public final class AnsweringHubClient {
    public interface Listener {
        void onReceivePrivateMessage(String fromUserId, String fromConnectionId, JsonElement sendAt, String message);
        void onReceivePrivateFile(String fromUserId, String fromConnectionId, JsonElement sendAt, String filePath);
        void onStateChanged(String state);                 // connected / connecting / closed
        void onCloseAnswering(String reason);
        void onError(String where, Throwable error);
    }

    /**
     * connectionChanged(true) follows a successful start, and connectionChanged(false) follows
     * each close seen before disposal.
     */
    public interface OnlineListener {
        boolean invited(JsonObject payload);
        void changed(int registerId);
        void connectionChanged(boolean connected);
    }

    private static final String TAG = "answeringHub";
    private final HubConnection hub;
    private final Context contextcls;
    /**
     * Guards listener replacement and the disposed check inside each posted task, so disposal
     * cannot run in the middle of a callback on the main thread.
     */
    private final Object sessionLock = new Object();
    private volatile String sessionToken;
    private volatile Listener listener;
    private volatile OnlineListener onlineListener;
    private volatile boolean disposed = false;
    /**
     * Set by stop and cleared by start. While it is true, onClosed and the reconnect loop do not
     * restart the hub and connection errors are not reported.
     */
    private volatile boolean stoppingIntentionally = false;
    private final Handler sessionHandler = new Handler(Looper.getMainLooper());
    /**
     * Stops reconnectWhenInternetIsBack from scheduling a second loop while one is pending. It is
     * cleared when the loop hands off to start, when a start succeeds, and on stop or dispose.
     */
    private boolean reconnectLoopRunning = false;

    public AnsweringHubClient(String hubUrl, String sessionToken, Context contextcls) {
        this.contextcls = contextcls.getApplicationContext();
        this.sessionToken = sessionToken;

        hub = HubConnectionBuilder.create(hubUrl).withAccessTokenProvider(
                io.reactivex.rxjava3.core.Single.defer(() -> {
                    // Read once into a local so the null check and the returned value see the same
                    // token, even if disposal clears the field meanwhile.
                    final String usedToken = this.sessionToken;
                    if (this.disposed || usedToken == null) {
                        return io.reactivex.rxjava3.core.Single.error(
                                new IllegalStateException("Authentication session has ended")
                        );
                    }
                    return io.reactivex.rxjava3.core.Single.just(usedToken);
                })
        ).build();

        // Hub events arrive off the main thread. post moves them onto it, and the listener is read
        // inside the task, so a listener set or cleared in between is the one used.
        hub.on("ReceivePrivateMessage", (fromUserId, fromConnectionId, sendAt, message) ->
                        post(() -> {
                            Listener l = listener;
                            if (l != null) l.onReceivePrivateMessage(fromUserId, fromConnectionId, sendAt, message);
                        }),
                String.class, String.class, JsonElement.class, String.class);

        hub.on("ReceivePrivateFile", (fromUserId, fromConnectionId, sendAt, filePath) ->
                        post(() -> {
                            Listener l = listener;
                            if (l != null) l.onReceivePrivateFile(fromUserId, fromConnectionId, sendAt, filePath);
                        }),
                String.class, String.class, JsonElement.class, String.class);

        hub.on("CloseAnswering", reason -> post(() -> {
            Listener l = listener;
            if (l != null) l.onCloseAnswering(reason);
        }), String.class);

        hub.on("OnlineAnsweringInvite", payload -> post(() -> {
            OnlineListener l = onlineListener;
            if (l != null) l.invited(payload);
        }), JsonObject.class);

        hub.on("OnlineAnsweringChanged", registerId -> post(() -> {
            OnlineListener l = onlineListener;
            // A null registerId is dropped instead of being unboxed into changed(int).
            if (l != null && registerId != null) l.changed(registerId);
        }), Integer.class);

        // Fires on every close. Unless disposed or stopped on purpose, it starts waiting for
        // connectivity to reconnect.
        hub.onClosed(err -> {
            // After disposal, the close caused by the final stop is ignored.
            if (disposed) return;
            postState("closed");
            post(() -> {
                OnlineListener l = onlineListener;
                if (l != null) l.connectionChanged(false);
            });
            if (err != null) {
                reportConnectionError(err);
                postError("hub closed", err);
            }
            // An intentional stop still posts closed and connectionChanged(false), but it
            // schedules no reconnect, and reportConnectionError skips it as well.
            if (!stoppingIntentionally) reconnectWhenInternetIsBack();
        });
    }

    public void setListener(Listener l) {
        synchronized (sessionLock) {
            if (disposed) return;
            listener = l;
        }
    }

    public void setOnlineListener(OnlineListener l) {
        synchronized (sessionLock) {
            if (disposed) return;
            onlineListener = l;
        }
    }

    public void start() {
        if (disposed) return;
        // Cleared first so that a close during this attempt leads to a reconnect.
        stoppingIntentionally = false;

        try {
            HubConnection h = hub;
            var st = h.getConnectionState();
            // Returns while connecting or connected, so the reconnect loop and other callers can
            // call start without opening a second connection.
            if (st == HubConnectionState.CONNECTED || st == HubConnectionState.CONNECTING) return;
            postState("connecting");

            h.start()
                    .doOnError(e -> Log.e(TAG, "Hub start failed: " + e.getMessage(), e))
                    .subscribe(() -> {
                        // Disposal may happen while start is pending; the new connection is then
                        // stopped and no state is posted.
                        if (disposed) {
                            stop();
                            return;
                        }
                        reconnectLoopRunning = false;
                        Log.i(TAG, "Hub connected. state=" + hub.getConnectionState());
                        RealtimeConnectionNotice.connected(this);
                        postState("connected");
                        post(() -> {
                            OnlineListener l = onlineListener;
                            if (l != null) l.connectionChanged(true);
                        });
                    }, e -> {
                        if (disposed) return;
                        reportConnectionError(e);
                        RealtimeConnectionNotice.message(() -> !disposed,
                                "خطا در ارتباط برخط: " + e.getMessage());
                        postError("start subscribe error", e);
                        // A failed attempt starts the loop again, because reconnectLoopRunning was
                        // cleared before start. With the network up but the server refusing, a new
                        // attempt follows about one second after each failure.
                        reconnectWhenInternetIsBack();
                    });
        } catch (Throwable t) {
            // A synchronous throw is only logged and reported here; no reconnect is scheduled from
            // this path.
            Log.e(TAG, "Hub start failed: " + t.getMessage(), t);
            reportConnectionError(t);
            postError("hub start failed", t);
        }
    }

    public void stop() {
        // Set before hub.stop so the onClosed it triggers does not schedule a reconnect.
        stoppingIntentionally = true;
        reconnectLoopRunning = false;
        try {
            // Nothing to stop when already disconnected, so no onClosed follows.
            if (hub.getConnectionState() == HubConnectionState.DISCONNECTED) return;
            hub.stop().subscribe(() -> Log.i(TAG, "Hub stopped."),
                    e -> Log.e(TAG, "Hub stop error: " + e.getMessage(), e));
        } catch (Throwable t) {
            Log.e(TAG, "Hub stop failed: " + t.getMessage(), t);
        }
    }

    public HubConnectionState state() {
        return hub.getConnectionState();
    }

    public HubConnection getHub() {
        return hub;
    }

    /** Sent only while connected; otherwise the listener gets an error. */
    public void sendPrivateMessage(String toUserId, String toAnsweringId, String text) {
        send("SendPrivateMessage", toUserId, toAnsweringId, text);
    }

    public void sendPrivateFile(String toUserId, String toAnsweringId, String fileName) {
        send("SendPrivateFile", toUserId, toAnsweringId, fileName);
    }

    private void send(String method, Object... args) {
        if (disposed) return;
        if (hub.getConnectionState() != HubConnectionState.CONNECTED) {
            postError(method, new IllegalStateException("Hub is not connected"));
            return;
        }
        // The call does not wait for the result. A failure reaches the listener's onError, tagged
        // with the hub method name.
        hub.invoke(method, args).subscribe(() -> { }, e -> postError(method, e));
    }

    private void reconnectWhenInternetIsBack() {
        if (disposed || reconnectLoopRunning) return;
        reconnectLoopRunning = true;
        RealtimeConnectionNotice.retrying(this,
                () -> !disposed && hub.getConnectionState() != HubConnectionState.CONNECTED);

        sessionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked on each tick, so a stop or disposal during the wait ends the loop.
                if (disposed || stoppingIntentionally) return;
                if (!CheckInternet.isNetworkConnected(contextcls)) {
                    // Reschedules this same Runnable, so polling repeats once a second for as long
                    // as there is no network.
                    sessionHandler.postDelayed(this, 1000);
                    return;
                }
                // Cleared before start so that a failed attempt can schedule a fresh loop from its
                // error callback.
                reconnectLoopRunning = false;
                start();
            }
        }, 1000);
    }

    /** Runs the task on the main thread unless the client has been disposed by then. */
    private void post(Runnable task) {
        sessionHandler.post(() -> {
            // The disposed check runs under the lock that disposeForLogout takes, so a task either
            // runs wholly before disposal or not at all.
            synchronized (sessionLock) {
                if (!disposed) task.run();
            }
        });
    }

    private void postState(String s) {
        post(() -> {
            Listener l = listener;
            if (l != null) l.onStateChanged(s);
        });
    }

    private void postError(String where, Throwable e) {
        post(() -> {
            Listener l = listener;
            if (l != null) l.onError(where, e);
        });
    }

    private void reportConnectionError(Throwable error) {
        if (disposed || stoppingIntentionally) return;
        // Also passes BugReporter a check of the same two flags, read when it is called.
        BugReporter.reportRealtime(
                contextcls,
                getClass().getSimpleName(),
                error,
                () -> !disposed && !stoppingIntentionally
        );
    }

    /**
     * Idempotent. State is cleared under the lock first, so handlers already queued see disposed.
     * The hub handlers are removed before stop so no late event arrives.
     */
    public void disposeForLogout() {
        synchronized (sessionLock) {
            if (disposed) return;
            disposed = true;
            sessionToken = null;
            listener = null;
            onlineListener = null;
            reconnectLoopRunning = false;
            // Drops every pending post, including the reconnect loop's next tick and any queued
            // listener calls.
            sessionHandler.removeCallbacksAndMessages(null);
        }

        RealtimeConnectionNotice.forget(this);
        hub.remove("ReceivePrivateMessage");
        hub.remove("ReceivePrivateFile");
        hub.remove("CloseAnswering");
        hub.remove("OnlineAnsweringInvite");
        hub.remove("OnlineAnsweringChanged");
        // Runs last; the onClosed it causes returns at once because disposed is already set.
        stop();
    }
}
