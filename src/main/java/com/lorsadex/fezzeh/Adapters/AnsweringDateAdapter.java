/*
 * Binds a list of answering sessions to RecyclerView rows and handles the two actions a row can
 * offer: registering for a session, or entering a session the user already registered for. Each
 * bind reads the item's flags in a fixed order (cancelled, registered, capacity, time lock) and
 * shows exactly one outcome. Before entering, the microphone permission and then, on API 33 and
 * up, the notification permission are checked, using SharedPreferences flags to tell a first
 * request from a permanent denial. Registration takes the user id and name from the stored JWT,
 * posts them through Retrofit, and asks the hosting AnsweringActivity to reload the dates.
 */
package com.lorsadex.fezzeh.Adapters;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.lorsadex.fezzeh.AnsweringActivity;
import com.lorsadex.fezzeh.AnsweringTalabeActivity;
import com.lorsadex.fezzeh.Interfaces.APIInterface;
import com.lorsadex.fezzeh.Model.AnsweringDateList;
import com.lorsadex.fezzeh.Model.AnsweringRegister;
import com.lorsadex.fezzeh.R;
import com.lorsadex.fezzeh.Utility.APIClient;
import com.lorsadex.fezzeh.Utility.ServerTimeSync;
import com.lorsadex.fezzeh.Utility.ShamsiDateUtils;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The click handlers cast the button's context to Activity for the permission calls, so the
 * adapter must be used inside an Activity.
 */
public class AnsweringDateAdapter extends RecyclerView.Adapter<AnsweringDateAdapter.ViewHolder> {
    private static final String TAG        = "AnsweringDateAdapter";
    /**
     * Rebuilt on every registration click, so it holds whichever client was created last.
     */
    APIInterface requestAPI;
    /**
     * Shared by all rows and overwritten from the token on each registration click; they start
     * empty until a click succeeds in reading the token.
     */
    String myUserId = "", myFullName = "";
    /**
     * Row models that are changed in place: the enter handler sets IsEntering on the bound item,
     * so the flag survives rebinding and scrolling.
     */
    private final List<AnsweringDateList> items;
    private final Context context;
    /**
     * The one Snackbar this adapter keeps track of; requestMicAgain and
     * requestNotificationPermission dismiss it before replacing it.
     */
    private Snackbar currentSnack;

    /**
     * Request codes passed to ActivityCompat.requestPermissions, so the activity's permission
     * result callback can tell the microphone request from the notification request.
     */
    private static final int    REQ_MIC    = 4107;
    private static final int    REQ_NOTIF  = 4108;
    /**
     * The keys record that the user tapped the allow action at least once; alone they do not mean
     * the permission was granted.
     */
    private static final String PREF_PERM  = "perm_pref";
    private static final String KEY_MIC_ASKED   = "mic_asked";
    private static final String KEY_NOTIF_ASKED = "notif_asked";

    public AnsweringDateAdapter(List<AnsweringDateList> items, Context context) {
        this.items   = items;
        this.context = context;
    }
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_answering, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AnsweringDateList item = items.get(position);

        holder.progressBar_answering.setVisibility(item.IsEntering ? View.VISIBLE : View.GONE);
        holder.btnEnterAnswering.setEnabled(!item.IsEntering);
        holder.btnEnterAnswering.setVisibility(item.IsEntering ? View.INVISIBLE : View.VISIBLE);

        holder.txtDate.setText(ShamsiDateUtils.formatShamsiDate(item.AnsweringDate));
        holder.txtTime.setText(ShamsiDateUtils.formatShamsiTime(item.AnsweringDate));
        holder.txtCount.setText(String.valueOf(item.AnsweringCount));
        // Seats left, shown as a number. For example, capacity 10 with 10 selected gives 0, which
        // leads to the capacity-full message when the user is not registered.
        int remaining = item.AnsweringCount - item.Selectedcount;
        holder.txtRemain.setText(String.valueOf(remaining));

        // All action views are hidden first because holders are recycled; without this, a button
        // shown for an earlier item could stay visible on this row.
        holder.btnAnswering.setVisibility(View.GONE);
        holder.btnEnterAnswering.setVisibility(View.GONE);
        holder.txtCapacityFull.setVisibility(View.GONE);

        // A cancelled session wins over every other state: only its description and the cancel
        // message are shown, and no click listener is attached.
        if (!item.Status) {
            holder.txtCapacityFull.setText(item.Description + "\n" + holder.itemView.getContext().getString(R.string.message_cancel));
            holder.txtCapacityFull.setVisibility(View.VISIBLE);
            return;
        }

        // Registered users get the enter button only; the registration button stays hidden and its
        // listener is not set on this path.
        if (item.Isselected) {
            holder.btnEnterAnswering.setVisibility(item.IsEntering ? View.INVISIBLE : View.VISIBLE);
            holder.btnEnterAnswering.setOnClickListener(btn -> {
                // Stops if the holder was detached or its item removed between the bind and the
                // tap.
                int pos = holder.getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                // The microphone is checked first, so the notification check further down runs
                // only once audio access is granted.
                if (ContextCompat.checkSelfPermission(btn.getContext(), Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {

                    SharedPreferences sp = btn.getContext().getSharedPreferences(PREF_PERM, Context.MODE_PRIVATE);
                    boolean askedBefore = sp.getBoolean(KEY_MIC_ASKED, false);
                    // False both before the first request and after a permanent denial, so it is
                    // combined with the stored flag to tell the two apart.
                    boolean rationale   = ActivityCompat.shouldShowRequestPermissionRationale(
                            (Activity) btn.getContext(), Manifest.permission.RECORD_AUDIO);
                    // Permanently denied: only the app settings screen can grant it now
                    if (askedBefore && !rationale) {
                         currentSnack = Snackbar.make(btn, "دسترسی میکروفن قبلاً رد شده و دیگر قابل درخواست نیست. لطفاً از تنظیمات برنامه آن را فعال کنید.",
                                 Snackbar.LENGTH_INDEFINITE)
                                .setAction("تنظیمات", v -> {
                                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    i.setData(Uri.fromParts("package", btn.getContext().getPackageName(), null));
                                    btn.getContext().startActivity(i);
                                });
                        rtlify(currentSnack);
                        currentSnack.show();
                        return;
                    }

                    // First request, or a denial the system still lets the app ask about again:
                    // explain, then let the user trigger the system dialog.
                    requestMicAgain(btn);
                    return;
                }

                // POST_NOTIFICATIONS is a runtime permission only from API 33 on; older devices
                // skip straight to entering.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(btn.getContext(), Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {

                        SharedPreferences sp = btn.getContext().getSharedPreferences(PREF_PERM, Context.MODE_PRIVATE);
                        boolean askedBefore = sp.getBoolean(KEY_NOTIF_ASKED, false);
                        boolean rationale   = ActivityCompat.shouldShowRequestPermissionRationale(
                                (Activity) btn.getContext(), Manifest.permission.POST_NOTIFICATIONS);
                        // Same test as for the microphone: a stored earlier request plus no
                        // rationale means only the settings screen can grant it.
                        if (askedBefore && !rationale) {
                            currentSnack = Snackbar.make(btn,"دسترسی اعلان قبلاً رد شده و دیگر قابل درخواست نیست. لطفاً از تنظیمات برنامه آن را فعال کنید تا تماس ورودی را از دست ندهید.", Snackbar.LENGTH_INDEFINITE)
                                    .setAction("تنظیمات", v -> openAppSettings(v.getContext()));
                            rtlify(currentSnack);
                            currentSnack.show();
                            return;
                        }
                        requestNotificationPermission(btn);
                        return;
                    }
                }

                // Marking the item, not just the view, keeps the spinner when the row is rebound;
                // this adapter never sets IsEntering back to false.
                item.IsEntering = true;
                holder.btnEnterAnswering.setEnabled(false);
                holder.btnEnterAnswering.setVisibility(View.INVISIBLE);
                holder.progressBar_answering.setVisibility(View.VISIBLE);

                // Posting defers the activity launch until after this click handler returns, once
                // the spinner and disabled button have been applied.
                btn.post(() -> {
                    Intent i = new Intent(btn.getContext(), AnsweringTalabeActivity.class);
                    i.putExtra("AnsweringId", item.AnsweringId);
                    i.putExtra("AnsweringDate", item.AnsweringDate);
                    btn.getContext().startActivity(i);
                });
            });
            return;
        } else {
            // Capacity is checked before the time lock, so a full session shows the capacity
            // message even inside the last 15 minutes.
            if (remaining <= 0) {
                holder.txtCapacityFull.setText(R.string.capacity_full_text);
                holder.txtCapacityFull.setVisibility(View.VISIBLE);
                return;
            }
            // If the start time cannot be read, the session counts as unlocked and the register
            // button is shown.
            if (isSelectionLocked(item.AnsweringDate)) {
                holder.txtCapacityFull.setText(R.string.answering_before_time);
                holder.txtCapacityFull.setVisibility(View.VISIBLE);
                holder.btnAnswering.setVisibility(View.GONE);
                return;
            }
            holder.btnAnswering.setVisibility(View.VISIBLE);
        }

        // Reached only for an active, unregistered session with seats left that is not locked.
        holder.btnAnswering.setOnClickListener(v -> {
            holder.progressBar_answering.setVisibility(View.VISIBLE);
            // An empty token means the user has no login, so registration stops with a toast and
            // the screen stays open.
            SharedPreferences sharedPreferences = v.getContext().getSharedPreferences("tokenPreference", Context.MODE_PRIVATE);
            String token = sharedPreferences.getString("token", "");
            if (!token.isEmpty()) {
                try {
                    // Read user id and name from the JWT payload
                    String[] parts = token.split("\\.");
                    // A JWT has header, payload and signature split by dots; the payload is the
                    // second part. A token with no dot makes this index throw, which the catch
                    // below handles.
                    byte[] decodedBytes = Base64.decode(parts[1], Base64.URL_SAFE);
                    String payloadJson = new String(decodedBytes, StandardCharsets.UTF_8);
                    Log.i(TAG, "payloadJson=" + payloadJson);
                    JSONObject payload = new JSONObject(payloadJson);
                    // getString throws if either claim is missing, which also lands in the catch.
                    myUserId  = payload.getString("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/nameidentifier");
                    myFullName = payload.getString("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/name");

                } catch (Exception e) {
                    // An unreadable token is removed and the hosting activity is finished, so the
                    // user has to log in again.
                    holder.progressBar_answering.setVisibility(View.GONE);
                    Toast.makeText(v.getContext(), "خطا در دریافت اطلاعات شما، لطفا مجدد وارد شوید", Toast.LENGTH_SHORT).show();
                    SharedPreferences preferences = v.getContext().getSharedPreferences("tokenPreference", Context.MODE_PRIVATE);
                    preferences.edit().remove("token").apply();
                    if (v.getContext() instanceof Activity) {
                        ((Activity) v.getContext()).finish();
                    }
                    return;
                }
            } else {
                // Unlike the catch above, nothing is cleared and the activity is not finished
                // here.
                holder.progressBar_answering.setVisibility(View.GONE);
                Toast.makeText(v.getContext(), "خطا در دریافت اطلاعات شما، لطفا مجدد وارد شوید", Toast.LENGTH_SHORT).show();
                return;
            }

            final String BASE_URL_ANS = "https://api.example/api/";
            requestAPI = APIClient.getClient(BASE_URL_ANS, v.getContext()).create(APIInterface.class);
            // The session id, numeric user id and full name form the registration request.
            AnsweringRegister register = new AnsweringRegister(item.AnsweringId, Integer.parseInt(myUserId), myFullName);
            // enqueue runs the call off the main thread; Retrofit on Android delivers both
            // callbacks on the main thread, so they can update views directly.
            requestAPI.AddAnsweringRegister(register).enqueue(new Callback<Boolean>() {
                @Override
                public void onResponse(@NonNull Call<Boolean> call, @NonNull Response<Boolean> response) {
                    holder.progressBar_answering.setVisibility(View.GONE);
                    if (response.isSuccessful() && response.body() != null) {
                        // The body decides the message: true means registered, false is shown as
                        // capacity full.
                        if (response.body()) {
                            currentSnack = Snackbar.make(v, R.string.message_success_answering_register, Snackbar.LENGTH_SHORT);
                            View snackBarView = currentSnack.getView();
                            // Moves the Snackbar to the bottom of its parent; the same steps are
                            // repeated for the other bottom-placed Snackbars.
                            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) snackBarView.getLayoutParams();
                            lp.gravity = Gravity.BOTTOM;
                            snackBarView.setLayoutParams(lp);
                            rtlify(currentSnack);
                            currentSnack.show();
                        } else {
                            currentSnack = Snackbar.make(v, R.string.capacity_full_text, Snackbar.LENGTH_SHORT);
                            View snackBarView = currentSnack.getView();
                            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) snackBarView.getLayoutParams();
                            lp.gravity = Gravity.BOTTOM;
                            snackBarView.setLayoutParams(lp);
                            rtlify(currentSnack);
                            currentSnack.show();
                        }
                        // Either answer reloads the date list so seat counts and the registered
                        // state come from the server; an HTTP error or a failure does not reload.
                        if (v.getContext() instanceof AnsweringActivity) {
                            ((AnsweringActivity) v.getContext()).AnsweringDates();
                        }
                    } else {
                        Toast.makeText(v.getContext(), "خطا در پاسخ سرور", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<Boolean> call, @NonNull Throwable t) {
                    holder.progressBar_answering.setVisibility(View.GONE);
                    Toast.makeText(v.getContext(), "خطا در ارتباط با سرور", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "err: " + String.valueOf(t.getMessage()));
                }
            });

        });
    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty RecyclerView instead of throwing.
        return items == null ? 0 : items.size();
    }

    /**
     * Caches each row's views so onBindViewHolder does not search the layout again on every bind.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView   txtDate, txtTime, txtCount, txtRemain, txtCapacityFull;
        Button     btnAnswering, btnEnterAnswering;
        /**
         * Used as the loading indicator container; it is shown or hidden as a whole.
         */
        LinearLayout progressBar_answering;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            txtDate         = itemView.findViewById(R.id.answering_date);
            txtTime         = itemView.findViewById(R.id.answering_time);
            txtCount        = itemView.findViewById(R.id.answering_count);
            txtRemain       = itemView.findViewById(R.id.answering_remaining_count);
            txtCapacityFull = itemView.findViewById(R.id.txt_capacity_full);
            btnAnswering    = itemView.findViewById(R.id.btn_item_answering);
            btnEnterAnswering = itemView.findViewById(R.id.btn_item_enter_answering);
            progressBar_answering = itemView.findViewById(R.id.progressBar_answering);
        }
    }
    /**
     * Lays out a Snackbar right to left for the Persian messages, for both the message text and
     * the action button.
     */
    private void rtlify(Snackbar s) {
        View root = s.getView();
        ViewCompat.setLayoutDirection(root, ViewCompat.LAYOUT_DIRECTION_RTL);

        // The ids are Material's own Snackbar views; each is null-checked in case a layout lacks
        // it.
        TextView tv = root.findViewById(com.google.android.material.R.id.snackbar_text);
        if (tv != null) {
            tv.setTextDirection(View.TEXT_DIRECTION_RTL);
            tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            tv.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            // Allows the longer permission messages up to three lines instead of cutting them
            // short.
            tv.setMaxLines(3);
        }

        TextView action = root.findViewById(com.google.android.material.R.id.snackbar_action);
        if (action != null) {
            ViewCompat.setLayoutDirection(action, ViewCompat.LAYOUT_DIRECTION_RTL);
            action.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
    }
    /**
     * Shows an indefinite Snackbar explaining why audio is needed; the system dialog opens only
     * when the user taps its action.
     */
    private void requestMicAgain(View anchor) {
        if (currentSnack != null) currentSnack.dismiss();
        currentSnack = Snackbar.make(anchor, "برای ورود به پاسخگویی، دسترسی میکروفن لازم است تا ارتباط صوتی برقرار شود.", Snackbar.LENGTH_INDEFINITE)
                .setAction("اجازه می‌دم", v -> {
                    // The permission request needs an Activity, so the tap is ignored for any
                    // other context.
                    if (!(v.getContext() instanceof Activity)) return;
                    // The flag is written before the request, so on a later tap a missing
                    // rationale is read as a permanent denial and the settings prompt is shown.
                    v.getContext().getSharedPreferences(PREF_PERM, Context.MODE_PRIVATE)
                            .edit().putBoolean(KEY_MIC_ASKED, true).apply();                    ActivityCompat.requestPermissions(
                            (Activity) v.getContext(), new String[]{ Manifest.permission.RECORD_AUDIO }, REQ_MIC);
                });
        View snackBarView = currentSnack.getView();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) snackBarView.getLayoutParams();
        lp.gravity = Gravity.BOTTOM;
        snackBarView.setLayoutParams(lp);
        rtlify(currentSnack);
        currentSnack.show();
    }
    /**
     * Works like requestMicAgain but for notifications, storing its own flag under a separate key.
     */
    private void requestNotificationPermission(View anchor) {
        if (currentSnack != null) currentSnack.dismiss();
        currentSnack = Snackbar.make(anchor, "برای دریافت تماس ورودی، دسترسی اعلان لازم است تا هنگام تماس به شما اطلاع داده شود.", Snackbar.LENGTH_INDEFINITE)
                .setAction("اجازه می‌دهم", v -> {
                    if (!(v.getContext() instanceof Activity)) return;
                    v.getContext().getSharedPreferences(PREF_PERM, Context.MODE_PRIVATE)
                            .edit().putBoolean(KEY_NOTIF_ASKED, true).apply();

                    // Checked again because the lambda compiles for all API levels, and the
                    // permission constant exists only from API 33.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ActivityCompat.requestPermissions((Activity) v.getContext(),
                                new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIF);
                    }
                });
        View snackBarView = currentSnack.getView();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) snackBarView.getLayoutParams();
        lp.gravity = Gravity.BOTTOM;
        snackBarView.setLayoutParams(lp);
        rtlify(currentSnack);
        currentSnack.show();
    }
    /**
     * Opens this app's system details page, where a permanently denied permission can still be
     * granted.
     */
    private void openAppSettings(Context ctx) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", ctx.getPackageName(), null));
        ctx.startActivity(i);
    }

    // Registration closes 15 minutes before the session starts (server time)
    private boolean isSelectionLocked(String answeringDateStr) {
        // Missing dates never lock, so the register button stays available.
        if (answeringDateStr == null || answeringDateStr.isEmpty()) return false;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            // The string has no zone, so it is read as Tehran local time before being turned into
            // epoch milliseconds.
            f.setTimeZone(TimeZone.getTimeZone("Asia/Tehran"));
            Date start = f.parse(answeringDateStr);
            if (start == null) return false;
            long startMs = start.getTime();
            // Taken from ServerTimeSync rather than the device clock; both sides are epoch
            // milliseconds, so the time zones do not need to match.
            long nowMs   = ServerTimeSync.nowUtcMillis(context);
            // 15 × 60 × 1000 = 900000 ms; the long literal keeps the product in long arithmetic.
            long fifteenMin = 15 * 60 * 1000L;
            // For a session starting at 18:00 Tehran time, the row locks from 17:45:00 on; the
            // check uses >=, so that exact instant is already locked.
            return nowMs >= (startMs - fifteenMin);
        } catch (Exception ignore) {
            return false;
        }
    }


}
