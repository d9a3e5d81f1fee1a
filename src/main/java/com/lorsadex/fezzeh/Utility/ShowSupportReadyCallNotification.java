/*
 * Reads register and department IDs from a JSON payload and builds one intent. That intent either
 * starts at once from the activity RealtimeConnectionNotice reports as resumed, or waits in a
 * notification. All notifications share one ID, so a newer one replaces the older and cancel()
 * removes it.
 */
package com.lorsadex.fezzeh.Utility;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.gson.JsonObject;
import com.lorsadex.fezzeh.AnsweringUserQuestionActivity;
import com.lorsadex.fezzeh.R;

/**
 * Opens AnsweringUserQuestionActivity when online support is ready: directly if an activity is
 * in the foreground, otherwise through a notification that launches the same activity.
 */
public final class ShowSupportReadyCallNotification {

    private static final String CHANNEL = "answering_online_ready";
    private static final int ID = 9001;

    private ShowSupportReadyCallNotification() {
    }

    public static void showOnline(Context ctx, JsonObject sp) {
        try {
            // A missing field makes get return null and a non-numeric one throws; both end in the
            // RuntimeException catch, so nothing is shown.
            int registerId = sp.get("previousAnsweringRegisterId").getAsInt();
            int departmentId = sp.get("departmentId").getAsInt();

            // Zero or negative IDs are ignored silently.
            if (registerId > 0 && departmentId > 0) {
                Intent intent = new Intent(ctx, AnsweringUserQuestionActivity.class)
                        .putExtra("AnsweringRegisterId", registerId)
                        .putExtra("DepartmentId", departmentId)
                        .putExtra("AnsweringType", 1);

                // Null until RealtimeConnectionNotice.init has run and an activity has resumed,
                // and null again after that activity pauses.
                Activity foreground = RealtimeConnectionNotice.foregroundActivity();
                if (foreground != null && !foreground.isFinishing()) {
                    foreground.startActivity(intent);
                    return;
                }

                NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm == null) return;

                // Channels exist only from API 26; re-creating an existing channel does not reset
                // an importance the user has changed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    nm.createNotificationChannel(new NotificationChannel(
                            CHANNEL, "پاسخگویی برخط", NotificationManager.IMPORTANCE_HIGH));
                }
                // The new-task flag is added only on the notification path; the direct path starts
                // from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Using registerId as the request code keeps one PendingIntent per register;
                // FLAG_UPDATE_CURRENT refreshes its extras, and FLAG_IMMUTABLE is required from
                // Android 12.
                PendingIntent pi = PendingIntent.getActivity(ctx, registerId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                nm.notify(ID, new NotificationCompat.Builder(ctx, CHANNEL)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("پاسخگویی برخط")
                        .setContentText(ctx.getString(R.string.answering_ready))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(ctx.getString(R.string.answering_ready)))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pi)
                        .setAutoCancel(true)
                        .build());
            }
        } catch (RuntimeException ignored) {
            // Missing or malformed payload fields, or a failure while showing: nothing is shown.
        }
    }

    /**
     * Dismiss the ready notification.
     */
    public static void cancel(Context ctx) {
        // Removes the notification posted under the shared ID; nothing changes if none is shown.
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(ID);
    }
}
