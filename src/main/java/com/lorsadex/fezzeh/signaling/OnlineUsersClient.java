/*
 * Keeps a SignalR hub connection that receives "updateUsersOnline" pushes, works out whether any
 * online user has roleId 3 or 4, and passes that flag and the raw user list to one listener. The
 * latest flag and list are kept, so a newly set listener gets them at once. An unexpected close or
 * a failed start begins a one-second polling loop on the main looper, which waits for network
 * connectivity and then calls start again. disposeForLogout clears the token, the cached state and
 * the queued callbacks, then stops the hub, and after it the object ignores further use.
 */
package com.lorsadex.fezzeh.signaling;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorsadex.fezzeh.Utility.BugReporter;
import com.lorsadex.fezzeh.Utility.CheckInternet;
import com.lorsadex.fezzeh.Utility.RealtimeConnectionNotice;
import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionBuilder;
import com.microsoft.signalr.HubConnectionState;

import io.reactivex.rxjava3.core.Single;

public final class OnlineUsersClient {
    public interface Listener {
        void onStateChanged(String state);                 // connected / disconnected / closed
        void onError(String where, Throwable error);       // start/stop/hub error (exception)
        void onSupportOnline(boolean supportOnline);       // پشتیبان آنلاین؟
        void onUsersOnlineUpdated(String usersJson);
    }

    private static final String TAG = "OnlineUsers";
    private final HubConnection hub;
    Gson gson = new GsonBuilder().serializeNulls().create();
    private final Context contextcls;
    /**
     * Serialises the push handler, listener replacement, queued listener deliveries and disposal,
     * so no callback reaches a listener after disposeForLogout has run.
     */
    private final Object sessionLock = new Object();
    /**
     * Read on every token request, and set to null on dispose so that later connects fail
     * authentication.
     */
    private volatile String sessionToken;
    private volatile Listener listener;
    private volatile boolean disposed = false;
    /**
     * Set by stop() and cleared by start(); while it is true, onClosed neither reconnects nor
     * reports errors.
     */
    private volatile boolean stoppingIntentionally = false;
    private final Handler sessionHandler = new Handler(Looper.getMainLooper());
    /**
     * Stops reconnectWhenInternetIsBack from scheduling a second polling loop while one is already
     * pending.
     */
    private boolean reconnectLoopRunning = false;

    /**
     * Last user-list snapshot and support flag; both are null until the first valid push and again
     * after dispose.
     */
    private volatile String UsersJson = null;
    private volatile Boolean lastSupportOnline = null;

    public OnlineUsersClient(String hubUrl, String sessionToken, Context contextcls) {
        this.contextcls = contextcls.getApplicationContext();
        this.sessionToken = sessionToken;

        hub = HubConnectionBuilder.create(hubUrl).withAccessTokenProvider(
                io.reactivex.rxjava3.core.Single.defer(() -> {
                    final String usedToken = this.sessionToken;
                    if (this.disposed || usedToken == null) {
                        return io.reactivex.rxjava3.core.Single.error(
                                new IllegalStateException("Authentication session has ended")
                        );
                    }
                    return io.reactivex.rxjava3.core.Single.just(usedToken);
                })
        ).build();


        hub.on("updateUsersOnline",
                users -> {
                    // The whole handler runs under the lock, so disposal cannot happen halfway
                    // through updating the cache and notifying the listener.
                    synchronized (sessionLock) {
                        if (disposed) return;

                        try {
                            // An invalid payload is dropped without touching the cached snapshot
                            // or calling the listener.
                            if (users == null || !users.isJsonArray()) {
                                Log.w(TAG, "updateUsersOnline: payload invalid or not array");
                                return;
                            }

                            boolean supportOnline = false;
                            JsonArray arr = users.getAsJsonArray();

                            for (JsonElement el : arr) {
                                if (el == null || !el.isJsonObject()) continue;
                                JsonObject u = el.getAsJsonObject();

                                // A missing, null or unreadable isOnline counts as offline.
                                boolean isOnline = false;
                                if (u.has("isOnline") && !u.get("isOnline").isJsonNull()) {
                                    try {
                                        isOnline = u.get("isOnline").getAsBoolean();
                                    } catch (Exception ignored) {
                                    }
                                }

                                // -1 is the fallback for a missing, null or non-integer roleId, so
                                // such an entry can never match.
                                int roleId = -1;
                                if (u.has("roleId") && !u.get("roleId").isJsonNull()) {
                                    try {
                                        roleId = u.get("roleId").getAsInt();
                                    } catch (Exception ignored) {
                                        roleId = -1;
                                    }
                                }

                                // The scan stops at the first match:
                                // [{isOnline:false,roleId:3},{isOnline:true,roleId:4}] gives true
                                // at the second element, while [{isOnline:true,roleId:2}] gives
                                // false.
                                if (isOnline && (roleId == 3 || roleId == 4)) {
                                    supportOnline = true;
                                    break;
                                }
                            }

                            // The snapshot serialises the whole array, non-object elements
                            // included, and the builder keeps explicit null fields.
                            String UsersJsonSnapshot = gson.toJson(users);
                            lastSupportOnline = supportOnline;
                            UsersJson = UsersJsonSnapshot;

                            // Unlike postState, these calls are made directly on the hub's
                            // callback thread, not posted to the main looper.
                            Listener l = listener;
                            if (l != null) {
                                l.onSupportOnline(supportOnline);
                                l.onUsersOnlineUpdated(UsersJsonSnapshot);
                            }

                        } catch (Exception e) {
                            // Any exception, including one thrown by the listener, is logged and
                            // swallowed so later pushes are still handled.
                            Log.e(TAG, "updateUsersOnline crashed but recovered", e);
                        }
                    }
                },
                JsonElement.class
        );

        // Fires on every close. Unless disposed or stopped on purpose, it starts waiting for
        // connectivity to reconnect.
        hub.onClosed(err -> {
            // Closes caused by stop() or dispose return here, so they produce no "closed" state
            // and no reconnect.
            if (disposed || stoppingIntentionally) return;
            postState("closed");
            if (err != null) {
                reportConnectionError(err);
                postError("hub closed", err);
            }
            reconnectWhenInternetIsBack();
        });
    }

    /**
     * Replays the cached flag and user list to the new listener synchronously on the caller's
     * thread; passing null clears the listener, and calls after dispose are ignored.
     */
    public void setListener(Listener l) {
        synchronized (sessionLock) {
            if (disposed) return;

            listener = l;
            if (l == null) return;

            if (lastSupportOnline != null) {
                l.onSupportOnline(lastSupportOnline);
            }

            if (UsersJson != null) {
                l.onUsersOnlineUpdated(UsersJson);
            }
        }
    }

    public void start() {
        if (disposed) return;
        // Cleared before connecting, so closes on the new connection trigger reconnects again.
        stoppingIntentionally = false;

        try {
            HubConnection h = hub;
            if (h == null) return;

            var st = h.getConnectionState();
            // A start while already connected or connecting is a no-op, which keeps repeated
            // reconnect attempts from overlapping.
            if (st == HubConnectionState.CONNECTED || st == HubConnectionState.CONNECTING) return;

            h.start()
                    .doOnComplete(() -> {
                        // If dispose happened while the connection was being made, the new
                        // connection is torn down at once.
                        if (disposed) {
                            stop();
                            return;
                        }
                        reconnectLoopRunning = false;
                        Log.i(TAG, "Hub connected. state=" + hub.getConnectionState());
                        RealtimeConnectionNotice.connected(this);

                        if (listener != null) postState("connected");
                    })
                    .doOnError(e -> Log.e(TAG, "Hub start failed: " + e.getMessage(), e))
                    .subscribe(() -> {
                    }, e -> {
                        if (disposed) return;
                        Log.e(TAG, "start subscribe error: " + e.getMessage(), e);
                        reportConnectionError(e);
                        RealtimeConnectionNotice.message(() -> !disposed,
                                "خطا در ارتباط برخط: " + e.getMessage());
                        if (listener != null) postError("start subscribe error", e);
                        reconnectWhenInternetIsBack();
                    });

        } catch (Throwable t) {
            Log.e(TAG, "Hub start failed: " + t.getMessage(), t);
            reportConnectionError(t);
            if (listener != null) postError("hub start failed", t);
        }
    }

    public void stop() {
        // Set first so the onClosed that this stop causes is ignored rather than treated as a
        // drop.
        stoppingIntentionally = true;
        try {
            reconnectLoopRunning = false;

            HubConnection h = hub;
            // If the hub is already disconnected, the method returns without posting a
            // "disconnected" state.
            if (h == null || h.getConnectionState() == HubConnectionState.DISCONNECTED) return;

            h.stop().subscribe(
                    () -> {
                        Log.i(TAG, "Hub stopped. state=" + hub.getConnectionState());
                        if (listener != null) postState("disconnected");
                    },
                    e -> {
                        Log.e(TAG, "Hub stop error: " + e.getMessage(), e);
                        if (listener != null) postError("hub stop failed", e);
                    }
            );
        } catch (Throwable t) {
            Log.e(TAG, "Hub stop failed: " + t.getMessage(), t);
            if (listener != null) postError("hub stop failed", t);
        }
    }

    public HubConnectionState state() {
        return hub.getConnectionState();
    }

    /**
     * Checks connectivity one second after it is called and then every second while offline; once
     * the network is back it clears the flag and calls start, whose failure path comes back here.
     */
    private void reconnectWhenInternetIsBack() {
        if (disposed || reconnectLoopRunning) return;
        reconnectLoopRunning = true;

        final Handler h = sessionHandler;
        // The predicate stays true until dispose or until the hub reports CONNECTED.
        RealtimeConnectionNotice.retrying(this,
                () -> !disposed && hub.getConnectionState() != HubConnectionState.CONNECTED);

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (disposed) return;

                try {
                    if (contextcls == null) {
                        reconnectLoopRunning = false;
                        return;
                    }

                    boolean hasInternet = CheckInternet.isNetworkConnected(contextcls.getApplicationContext());

                    if (!hasInternet) {
                        // Reposts this same runnable, so only one pending check exists per loop.
                        h.postDelayed(this, 1000);
                        return;
                    }

                    reconnectLoopRunning = false;
                    RealtimeConnectionNotice.message(() -> !disposed,
                            "اینترنت برقرار شد، در حال اتصال مجدد...");
                    start();

                } catch (Throwable t) {
                    // After an unexpected error the loop ends, and polling starts again only on
                    // the next close or start failure.
                    Log.e(TAG, "reconnectWhenInternetIsBack error: " + t.getMessage(), t);
                    reconnectLoopRunning = false;
                }
            }
        }, 1000);
    }

    private void postState(String s) {
        // Posted to the main looper, and disposed and listener are checked again at delivery time,
        // so posts that are still queued drop silently.
        sessionHandler.post(() -> {
            synchronized (sessionLock) {
                if (!disposed && listener != null) listener.onStateChanged(s);
            }
        });
    }

    private void reportConnectionError(Throwable error) {
        // The predicate is passed on so the reporter can check the session again later.
        if (disposed || stoppingIntentionally) return;
        BugReporter.reportRealtime(
                contextcls,
                getClass().getSimpleName(),
                error,
                () -> !disposed && !stoppingIntentionally
        );
    }

    private void postError(String where, Throwable e) {
        // Same delivery rule as postState: main looper, checked again under the lock.
        sessionHandler.post(() -> {
            synchronized (sessionLock) {
                if (!disposed && listener != null) listener.onError(where, e);
            }
        });
    }

    public void disposeForLogout() {
        // The flags are set under the lock before anything else, so a running push handler
        // finishes first and all later callbacks see disposed. removeCallbacksAndMessages cancels
        // pending reconnect polls and queued state and error posts. Nothing resets disposed, so
        // the object cannot be restarted.
        synchronized (sessionLock) {
            if (disposed) return;
            disposed = true;
            sessionToken = null;
            listener = null;
            reconnectLoopRunning = false;
            lastSupportOnline = null;
            UsersJson = null;
            sessionHandler.removeCallbacksAndMessages(null);
        }

        RealtimeConnectionNotice.forget(this);
        hub.remove("updateUsersOnline");
        // stop() does not check disposed, so the connection is still shut down; its result
        // callbacks then reach no listener.
        stop();
    }
}
