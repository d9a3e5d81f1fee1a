package com.lorsadex.fezzeh;
import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.snackbar.Snackbar;
import com.lorsadex.fezzeh.Adapters.AnsweringAdapter;
import com.lorsadex.fezzeh.Model.AnsweringDraftResponse;
import com.lorsadex.fezzeh.Model.AnsweringFileResponse;
import com.lorsadex.fezzeh.Model.AnsweringMessage;
import com.lorsadex.fezzeh.Model.AnsweringMessageResponse;
import com.lorsadex.fezzeh.Model.AnsweringSubjectResponse;
import com.lorsadex.fezzeh.Model.AnsweringSubmitResponse;
import com.lorsadex.fezzeh.Utility.ServerTimeSync;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;

public class AnsweringTalabeActivity extends MyActivity {

    // ---------- Views ----------
    View answering_container;

    //---------- RecyclerView & Adapter ----------
    private RecyclerView recycler_view;
    AnsweringAdapter adapter;
    List<AnsweringMessage> messages = new ArrayList<>();

    String myUserId = "";
    String toUserId = "";
    String toAnsweringId = "";
    private EditText et_content;
    private ImageView btn_send;
    private ImageView attach_file;

    // ---------- Call Time ----------
    private long callStartAtMs = 0L;
    private boolean callEnded = false;
    private String answeringDate = "";

    private AnsweringMessage subjectsMessage;
    private AnsweringMessage completionMessage;

    private final Handler queueAnimH = new Handler(Looper.getMainLooper());
    private Runnable queueAnimR = null;
    private int queueAnimToken = 0;

    boolean cardQueueShow = true;

    private boolean speakerForced = true;
    private PowerManager.WakeLock proxLock;

    private int answeringType;
    private Integer offlineReservationId;
    private Call<AnsweringDraftResponse> offlineDraftCall;
    private boolean offlineHistoryReady = false;

    private boolean offlineSubmitted = false;

    private Call<AnsweringMessageResponse> offlineMessageCall;
    private Call<AnsweringFileResponse> offlineFileCall;
    private Call<AnsweringSubjectResponse> offlineSubjectSaveCall;
    private Call<AnsweringSubmitResponse> offlineSubmitCall;

    private Snackbar currentSnack;

    /**
     * Ends the session in the UI: appends the closing message, hides the input area and forgets
     * the stored peer id for this answering id.
     */
    private void CloseAnsweringAction() {
        // Both ids must be numeric strings. Integer.parseInt throws on the empty default or any
        // non-digit value.
        AnsweringMessage answeringMessage = new AnsweringMessage(Integer.parseInt(toUserId), Integer.parseInt(myUserId), getString(R.string.close_answering), null, null, false, true);
        runOnUiThread(() -> {
            messages.add(answeringMessage);
            adapter.notifyItemInserted(messages.size() - 1);
            answering_container.setVisibility(View.GONE);
            int answeringHeight = answering_container.getHeight();
            // getHeight still returns the last laid-out height right after GONE, so that amount is
            // taken off the bottom padding. The result is clamped at 0 so the padding never goes
            // negative.
            recycler_view.setPadding(recycler_view.getPaddingLeft(), recycler_view.getPaddingTop(), recycler_view.getPaddingRight(), Math.max(0, recycler_view.getPaddingBottom() - answeringHeight));
            recycler_view.setClipToPadding(true);
            recycler_view.scrollToPosition(messages.size() - 1);
            clearPersistedToUserId();
        });
    }

    private void animateQueueText(TextView tv, String fullText) {
        if (tv == null) return;

        // Each new call bumps the token, so runnables and animation end actions from an earlier
        // call see a mismatch and stop. Only the latest text keeps animating.
        final int token = ++queueAnimToken;

        if (queueAnimR != null) queueAnimH.removeCallbacks(queueAnimR);

        tv.animate().cancel();
        tv.setScaleX(1f);
        tv.setScaleY(1f);

        final String cleaned = fullText.trim();
        if (cleaned.isEmpty()) {
            tv.setText("");
            return;
        }

        final String[] words = cleaned.split("\\s+");
        tv.setText("");

        final int[] i = {0};
        queueAnimR = new Runnable() {
            @Override
            public void run() {
                // This runnable is stale because a newer animateQueueText call has started. Stop
                // without touching the view.
                if (token != queueAnimToken) return;

                if (i[0] < words.length) {
                    CharSequence cur = tv.getText();
                    // One word is appended every 90 ms. For "a b c" the text reads "a", then "a
                    // b", then "a b c" over three ticks, and the next tick starts the zoom.
                    String next = (cur == null || cur.length() == 0) ? words[i[0]] : (cur + " " + words[i[0]]);
                    tv.setText(next);
                    i[0]++;
                    queueAnimH.postDelayed(this, 90);
                    return;
                }

                // This is the first pulse: 120 ms up to 1.12x and 120 ms back. pulseZoom then adds
                // two more, giving three pulses of 240 ms each.
                tv.animate().scaleX(1.12f).scaleY(1.12f).setDuration(120).withEndAction(() -> {
                    if (token != queueAnimToken) return;
                    tv.animate().scaleX(1f).scaleY(1f).setDuration(120).withEndAction(() -> {
                        if (token != queueAnimToken) return;
                        pulseZoom(tv, token, 2);
                    }).start();
                }).start();
            }
        };

        queueAnimH.post(queueAnimR);
    }

    /**
     * Pulses `remaining` more times, one after another. Each end action checks the token so a
     * newer text cancels the chain.
     */
    private void pulseZoom(TextView tv, int token, int remaining) {
        if (remaining <= 0) return;

        tv.animate().scaleX(1.12f).scaleY(1.12f).setDuration(120).withEndAction(() -> {
            if (token != queueAnimToken) return;
            tv.animate().scaleX(1f).scaleY(1f).setDuration(120).withEndAction(() -> {
                if (token != queueAnimToken) return;
                pulseZoom(tv, token, remaining - 1);
            }).start();
        }).start();
    }

    private void loadQueueHidden() {
        SharedPreferences prefs = getSharedPreferences("answering_queue_pref", MODE_PRIVATE);
        // The hidden state is stored per user and per answering id, so each session remembers its
        // own choice.
        String key = "queue_hidden_" + myUserId + "_" + toAnsweringId;
        boolean hidden = prefs.getBoolean(key, false);
        cardQueueShow = !hidden;
    }

    private void setQueueHidden(boolean hidden) {
        cardQueueShow = !hidden;
        SharedPreferences prefs = getSharedPreferences("answering_queue_pref", MODE_PRIVATE);
        String key = "queue_hidden_" + myUserId + "_" + toAnsweringId;
        prefs.edit().putBoolean(key, hidden).apply();
    }

    private void routeCallAudio(AudioManager am) {
        boolean wired = hasWiredHeadset(am);
        boolean bt = hasBluetoothHeadset(am);

        // From Android 12 the Bluetooth route needs BLUETOOTH_CONNECT. Without it this pass falls
        // back to wired or speaker, and permission is requested with code 1001.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && bt) {
            boolean granted = checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                bt = false;
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 1001);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                if (bt) {
                    AudioDeviceInfo dev = findCommDevice(am, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET);
                    if (dev != null) am.setCommunicationDevice(dev);
                    am.setSpeakerphoneOn(false);
                    return;
                }

                if (wired) {
                    AudioDeviceInfo dev = findCommDevice(am, AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE);
                    if (dev != null) am.setCommunicationDevice(dev);
                    am.setSpeakerphoneOn(false);
                    stopBluetoothScoSafe(am);
                    return;
                }

                // No headset: drop any chosen communication device so the speaker below takes
                // over. An exception inside the try also ends up on the speaker.
                am.clearCommunicationDevice();
            } catch (Exception ignored) {
            }

            am.setSpeakerphoneOn(true);
            stopBluetoothScoSafe(am);

        } else {
            if (bt) {
                try {
                    am.startBluetoothSco();
                    am.setBluetoothScoOn(true);
                } catch (Exception ignored) {
                }
                am.setSpeakerphoneOn(false);
            } else {
                stopBluetoothScoSafe(am);
                // Before Android 12 without Bluetooth, the speaker is on only when no wired
                // headset is present.
                am.setSpeakerphoneOn(!wired);
            }
        }
    }

    /**
     * Each call has its own try so a failure in the first does not skip the second.
     */
    private void stopBluetoothScoSafe(AudioManager am) {
        try {
            am.setBluetoothScoOn(false);
        } catch (Exception ignored) {
        }
        try {
            am.stopBluetoothSco();
        } catch (Exception ignored) {
        }
    }

    private boolean hasWiredHeadset(AudioManager am) {
        try {
            // فقط Output ها
            AudioDeviceInfo[] outs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo d : outs) {
                int t = d.getType();
                if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || t == AudioDeviceInfo.TYPE_USB_HEADSET || t == AudioDeviceInfo.TYPE_USB_DEVICE) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private boolean hasBluetoothHeadset(AudioManager am) {
        try {
            AudioDeviceInfo[] outs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo d : outs) {
                int t = d.getType();

                if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return true;

                // TYPE_BLE_HEADSET exists only from Android 12, so it is checked only there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && t == AudioDeviceInfo.TYPE_BLE_HEADSET) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private AudioDeviceInfo findCommDevice(AudioManager am, int... types) {
        if (am == null) return null;
        try {
            AudioDeviceInfo[] outs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (int t : types) {
                // Types are tried in the order given, so the first listed type that is present
                // wins. Non-positive types are skipped.
                if (t <= 0) continue;
                for (AudioDeviceInfo d : outs) {
                    if (d.getType() == t) return d;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private void applyAudioRouteNow() {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am == null) return;

        am.setMode(AudioManager.MODE_IN_COMMUNICATION);

        if (speakerForced) {
            forceSpeaker(am);
        } else {
            forceEarpiece(am);
        }

        updateProximityLock();
    }

    private void forceSpeaker(AudioManager am) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                am.clearCommunicationDevice();
            } catch (Exception ignored) {
            }
        }
        try {
            am.setBluetoothScoOn(false);
        } catch (Exception ignored) {
        }
        try {
            am.stopBluetoothSco();
        } catch (Exception ignored) {
        }

        am.setSpeakerphoneOn(true);
    }

    private void forceEarpiece(AudioManager am) {
        try {
            am.setBluetoothScoOn(false);
            am.stopBluetoothSco();
        } catch (Exception ignored) {
        }

        am.setSpeakerphoneOn(false);
        // The mode becomes MODE_IN_CALL here, replacing the MODE_IN_COMMUNICATION that
        // applyAudioRouteNow set just before.
        am.setMode(AudioManager.MODE_IN_CALL);

        // اگر دستگاه اکسسوار صدا وصل بود، ترجیحاً روی هدفن بمون
        AudioDeviceInfo[] outs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        // With a wired or USB headset connected, routing is left to the accessory.
        for (AudioDeviceInfo d : outs) {
            if (d.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || d.getType() == AudioDeviceInfo.TYPE_USB_HEADSET) {
                return;
            }
        }

        // گوشی: رسما earpiece
        am.setSpeakerphoneOn(false);
    }

    private void updateProximityLock() {
        // The proximity lock is held only in earpiece mode, so the screen turns off near the ear.
        // The lock is created once and released when the speaker is forced.
        boolean proximityEnabled = !speakerForced;

        try {
            if (proximityEnabled) {
                if (proxLock == null) {
                    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                    if (pm == null) return;
                    proxLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Answering:prox");
                }
                if (!proxLock.isHeld()) {
                    proxLock.acquire();
                }
            } else {
                if (proxLock != null && proxLock.isHeld()) {
                    proxLock.release();
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void maybeShowEnterDialogOnce() {
        if (TextUtils.isEmpty(myUserId) || TextUtils.isEmpty(toAnsweringId)) return;

        String key = "answering_tips_hidden_" + myUserId + "_" + toAnsweringId;
        SharedPreferences prefs = getSharedPreferences("answering_tips_pref", MODE_PRIVATE);

        // The tips dialog reappears on every entry until "don't show" is checked. It is not
        // cancelable, so OK is the only way out.
        if (prefs.getBoolean(key, false)) return;

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_general_with_dont_show, null);

        TextView tvTitle = view.findViewById(R.id.dialogTitleDS);
        TextView tvMessage = view.findViewById(R.id.dialogMessageDS);
        CheckBox chk = view.findViewById(R.id.chk_dont_show);

        tvTitle.setText(getString(R.string.Answering_tips_title));
        tvMessage.setText(getString(R.string.Answering_tips_body));

        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).setCancelable(false).create();

        dialog.show();

        // The size is set after show(), at 90% by 80% of the screen. A 1080x2400 display gives
        // 972x1920.
        Window window = dialog.getWindow();
        if (window != null) {
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
            int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.80);
            window.setLayout(width, height);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            lp.dimAmount = 0.5f;
            window.setAttributes(lp);
        }

        View btnOk = view.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(v -> {
            if (chk.isChecked()) {
                prefs.edit().putBoolean(key, true).apply();
            }
            dialog.dismiss();
        });
    }

    private void restoreToUserIdIfNeeded() {
        // An empty id or "0" counts as unknown and is replaced by the value saved for this
        // answering id.
        if (!TextUtils.isEmpty(toUserId) && !"0".equals(toUserId)) return;

        SharedPreferences prefs = getSharedPreferences("answering_chat_pref", MODE_PRIVATE);
        String saved = prefs.getString("to_user_" + toAnsweringId, "");
        if (!TextUtils.isEmpty(saved)) toUserId = saved;
    }

    private void persistToUserId(String uid) {
        // Empty and "0" are never stored, so they cannot overwrite a real saved peer.
        if (TextUtils.isEmpty(uid) || "0".equals(uid)) return;

        SharedPreferences prefs = getSharedPreferences("answering_chat_pref", MODE_PRIVATE);
        prefs.edit().putString("to_user_" + toAnsweringId, uid).apply();
    }

    private void clearPersistedToUserId() {
        SharedPreferences prefs = getSharedPreferences("answering_chat_pref", MODE_PRIVATE);
        prefs.edit().remove("to_user_" + toAnsweringId).apply();
    }

    private void applySeenUiForMyMessages() {
        if (adapter == null || messages == null || messages.isEmpty()) return;

        int firstChanged = -1;

        for (int i = 0; i < messages.size(); i++) {
            AnsweringMessage m = messages.get(i);
            if (m == null) continue;

            // Only my unseen messages change. The notified range runs from the first changed item
            // to the end of the list.
            if (m.isMine && !m.isSeen) {
                m.isSeen = true;
                if (firstChanged == -1) firstChanged = i;
            }
        }

        if (firstChanged != -1) {
            adapter.notifyItemRangeChanged(firstChanged, messages.size() - firstChanged);
        }
    }

    private void handleBackPress(OnBackPressedCallback cb) {
        // While a started call has not ended, back returns to AnsweringActivity (reordered to
        // front, not recreated) and closes this screen.
        if (!callEnded && callStartAtMs > 0) {
            Intent i = new Intent(AnsweringTalabeActivity.this, AnsweringActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
            finish();
        } else {
            // The callback is disabled before re-dispatching so the default back handling runs
            // instead of re-entering this method.
            cb.setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * Selection locks 15 minutes before the answering time, measured on server-synced time. For
     * 10:00 it locks from 09:45. The string has no zone, so it is parsed in the device default
     * zone. Empty or unparseable dates never lock.
     */
    private boolean isSelectionLocked(String answeringDateStr) {
        if (answeringDateStr == null || answeringDateStr.isEmpty()) return false;

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        try {
            Date answeringDate = format.parse(answeringDateStr);
            if (answeringDate == null) return false;
            long now = ServerTimeSync.nowUtcMillis(this);
            long limit = answeringDate.getTime() - (15L * 60L * 1000L);
            return now >= limit;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isQueueNotStarted() {
        return !isSelectionLocked(answeringDate);
    }

    private void updateOfflineSendButton() {
        // Interaction needs answering type 1, a reservation, loaded history, a confirmed subject
        // with a topic, an enabled input, no submit yet and no request of any kind in flight.
        boolean canInteract = answeringType == 1 && !offlineSubmitted && offlineSubmitCall == null && offlineReservationId != null && offlineDraftCall == null && offlineHistoryReady && !isOfflineHistoryReviewBlocked() && offlineMessageCall == null && offlineFileCall == null && offlineSubjectSaveCall == null && subjectsMessage != null && subjectsMessage.subjectConfirmed && subjectsMessage.selectedTopicId != null && et_content.isEnabled();

        // Send also needs non-blank text. Attach does not.
        boolean enabled = canInteract && !et_content.getText().toString().trim().isEmpty();
        btn_send.setEnabled(enabled);
        btn_send.setAlpha(enabled ? 1.0f : 0.4f);
        attach_file.setEnabled(canInteract);
        attach_file.setAlpha(canInteract ? 1.0f : 0.4f);
    }

    private void showOfflineMessageError(String messageText) {
        if (TextUtils.isEmpty(messageText)) messageText = "ثبت پیام انجام نشد.";

        // Only one snackbar is shown at a time. It is indefinite, so it stays until the action is
        // tapped.
        if (currentSnack != null) currentSnack.dismiss();

        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), messageText, Snackbar.LENGTH_INDEFINITE);
        currentSnack = snackbar;

        currentSnack.setAction("متوجه شدم", v -> {
            snackbar.dismiss();
            et_content.requestFocus();
        });

        rtlify(currentSnack);

        View v = currentSnack.getView();
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp != null) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            v.setLayoutParams(lp);
        }

        v.setMinimumHeight(0);

        TextView tv = v.findViewById(com.google.android.material.R.id.snackbar_text);
        TextView actionView = v.findViewById(com.google.android.material.R.id.snackbar_action);

        if (tv != null) {
            tv.setSingleLine(false);
            tv.setMaxLines(Integer.MAX_VALUE);
            tv.setEllipsize(null);
            tv.setHorizontallyScrolling(false);
            tv.setIncludeFontPadding(true);
        }

        if (actionView != null) {
            actionView.setSingleLine(true);
            actionView.setEllipsize(null);
            actionView.setGravity(android.view.Gravity.CENTER);
        }

        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup viewGroup = (android.view.ViewGroup) v;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                // The first LinearLayout child holds the text and action. Making it vertical lets
                // long text wrap fully, with the action below it, aligned to the end.
                if (child instanceof LinearLayout) {
                    LinearLayout ll = (LinearLayout) child;
                    ll.setOrientation(LinearLayout.VERTICAL);

                    if (tv != null) {
                        tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }

                    if (actionView != null) {
                        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        alp.gravity = android.view.Gravity.END;
                        actionView.setLayoutParams(alp);
                    }
                    break;
                }
            }
        }

        currentSnack.show();
    }

    private void showOfflineQuestionCompletion() {
        if (completionMessage == null) {
            completionMessage = new AnsweringMessage(0, 0, "", null, "", false, false);
            completionMessage.isQuestionCompletion = true;
        }

        // A single completion item is reused. Any earlier copy is removed first so it always ends
        // up last.
        int oldPosition = messages.indexOf(completionMessage);
        if (oldPosition >= 0) {
            messages.remove(oldPosition);
            adapter.notifyItemRemoved(oldPosition);
        }

        messages.add(completionMessage);
        int position = messages.size() - 1;
        adapter.notifyItemInserted(position);

        answering_container.setVisibility(View.GONE);
        hideKeyboard();

        // Scrolling is posted so it runs after the RecyclerView processes the insertion.
        recycler_view.post(() -> {
            recycler_view.scrollToPosition(position);
        });
    }

}
