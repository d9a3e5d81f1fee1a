package com.lorsadex.fezzeh.Utility;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Shows a repeating "reconnecting" Toast while at least one registered source is retrying
 * and at least one activity is started. Sources register with retrying(...) and leave with
 * connected(...)/forget(...); a source also drops out once its supplier returns false.
 */
public final class RealtimeConnectionNotice {

    private RealtimeConnectionNotice() {}

    /**
     * All static state below is read and written only on the main thread, through onMain or the
     * lifecycle callbacks, so it needs no locking.
     */
    private static Application application;
    private static int visibleActivities;
    /**
     * Held weakly so a finished activity can still be collected; get() returns null while no
     * activity is resumed.
     */
    private static WeakReference<Activity> resumed = new WeakReference<>(null);

    /** Source -> liveness check; a source is active while its supplier returns true. */
    private static final Map<Object, BooleanSupplier> RETRYING = new IdentityHashMap<>();

    public static Activity foregroundActivity() {
        return resumed.get();
    }

    /**
     * Registers the activity lifecycle callbacks; later calls are ignored.
     */
    public static void init(Application app) {
        onMain(() -> {
            // Later calls return here, so the first Application passed is kept and the callbacks
            // are never registered twice.
            if (application != null) return;

            application = app;

            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity a, Bundle b) {
                }

                @Override
                public void onActivityStarted(Activity a) {
                    visibleActivities++;
                    refresh();
                }

                @Override
                public void onActivityResumed(Activity a) {
                    resumed = new WeakReference<>(a);
                }

                @Override
                public void onActivityPaused(Activity a) {
                    // Clears only when the paused activity is still the recorded one, so a newer
                    // resumed activity is not wiped.
                    if (resumed.get() == a) resumed.clear();
                }

                @Override
                public void onActivityStopped(Activity a) {
                    // Clamped at zero because an activity started before init was never counted,
                    // yet its stop still arrives here.
                    visibleActivities = Math.max(0, visibleActivities - 1);
                    refresh();
                }

                @Override
                public void onActivitySaveInstanceState(Activity a, Bundle b) {
                }

                @Override
                public void onActivityDestroyed(Activity a) {
                }
            });
        });
    }

    //  Public source registration
    /**
     * Registers a retrying source; it stays active while {@code alive} returns true.
     * Nothing is registered if {@code alive} is already false.
     */
    public static void retrying(Object source, BooleanSupplier alive) {
        onMain(() -> {
            // A supplier that is already false is not stored, so no dead entry can keep the toast
            // alive.
            if (!alive.getAsBoolean()) return;

            // Keys are compared by identity, so equal but distinct sources are separate entries;
            // registering the same source again replaces its supplier.
            RETRYING.put(source, alive);
            refresh();
        });
    }

    /**
     * Marks a source as connected; same as forget().
     */
    public static void connected(Object source) {
        forget(source);
    }

    /**
     * Removes a source and updates the notice.
     */
    public static void forget(Object source) {
        onMain(() -> {
            RETRYING.remove(source);
            refresh();
        });
    }


    private static Toast currentToast;
    private static String lastMessage;
    private static long lastMessageAt;
    // Interval between repeated "reconnecting" toasts.
    private static final long REPEAT_MS = 8000;

    private static boolean scheduled;

    private static final Runnable REPEAT = new Runnable() {
        @Override
        public void run() {
            // Cleared first so an early return leaves refresh free to post REPEAT again later.
            scheduled = false;
            // Rechecked on every tick, since activities, sources and suppliers can change between
            // posts.
            if (application == null || visibleActivities == 0 || !hasRetryingSource()) return;

            show("ارتباط قطع شده، برنامه در حال تلاش برای اتصال مجدد است...", Toast.LENGTH_LONG);
            scheduled = true;
            MAIN.postDelayed(this, REPEAT_MS);
        }
    };

    private static boolean hasRetryingSource() {
        // Side effect: every call drops sources whose supplier now returns false, so such sources
        // never need forget().
        Iterator<BooleanSupplier> iterator = RETRYING.values().iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().getAsBoolean()) iterator.remove();
        }
        return !RETRYING.isEmpty();
    }

    private static void refresh() {
        // Stops the loop and hides any toast as soon as nothing is retrying or no activity is
        // started.
        if (application == null || visibleActivities == 0 || !hasRetryingSource()) {
            MAIN.removeCallbacks(REPEAT);
            scheduled = false;
            cancelToast();
            return;
        }
        // Keeps REPEAT posted at most once; without the flag each refresh would start another
        // 8-second loop.
        if (!scheduled) {
            scheduled = true;
            MAIN.post(REPEAT);
        }
    }

    /**
     * Shows a one-off short toast while an activity is started and {@code alive} returns true.
     * The same message is not shown again within {@link #MESSAGE_DEDUPE_MS} of the last time.
     */
    private static final long MESSAGE_DEDUPE_MS = 2000;

    public static void message(BooleanSupplier alive, String text) {
        onMain(() -> {
            if (application == null || visibleActivities == 0) return;
            if (!alive.getAsBoolean()) return;

            long now = SystemClock.uptimeMillis();
            // uptimeMillis is monotonic, so wall-clock changes cannot defeat the dedupe. Example:
            // the same text at 1000 ms and 2500 ms is skipped the second time, and shown again at
            // 3100 ms.
            if (text.equals(lastMessage) && now - lastMessageAt < MESSAGE_DEDUPE_MS) return;

            lastMessage = text;
            lastMessageAt = now;
            show(text, Toast.LENGTH_SHORT);
        });
    }

    private static void show(String text, int duration) {
        // Only one toast exists at a time; a message toast replaces the reconnecting one and the
        // next tick replaces it back.
        cancelToast();
        currentToast = Toast.makeText(application, text, duration);
        currentToast.show();
    }

    private static void cancelToast() {
        if (currentToast != null) {
            currentToast.cancel();
            currentToast = null;
        }
    }


    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static void onMain(Runnable r) {
        // Runs inline on the main thread; from any other thread the work is posted and happens
        // after the caller returns.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else MAIN.post(r);
    }
}
