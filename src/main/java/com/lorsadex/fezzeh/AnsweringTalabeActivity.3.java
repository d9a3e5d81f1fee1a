package com.lorsadex.fezzeh;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.text.BidiFormatter;
import androidx.core.text.TextDirectionHeuristicsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorsadex.fezzeh.Adapters.AnsweringAdapter;
import com.lorsadex.fezzeh.Interfaces.APIInterface;
import com.lorsadex.fezzeh.Model.AnsweringDraftResponse;
import com.lorsadex.fezzeh.Model.AnsweringFileResponse;
import com.lorsadex.fezzeh.Model.AnsweringMessage;
import com.lorsadex.fezzeh.Model.AnsweringMessageRequest;
import com.lorsadex.fezzeh.Model.AnsweringMessageResponse;
import com.lorsadex.fezzeh.Model.AnsweringState;
import com.lorsadex.fezzeh.Model.AnsweringSubmitResponse;
import com.lorsadex.fezzeh.Utility.ShamsiDateUtils;
import com.lorsadex.fezzeh.Utility.Tools;
import com.lorsadex.fezzeh.signaling.AnsweringHubClient;
import com.lorsadex.fezzeh.signaling.OnlineUsersClient;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AnsweringTalabeActivity extends MyActivity {
    private int answeringType;// 0 anlineSupport, 1 async questioning
    private static long S_callStartAtMs = 0;

    View answering_container;
    private ImageView  attach_file;
    private EditText et_content;
    private RecyclerView recycler_view ;
    private AnsweringMessage subjectsMessage;
    AnsweringAdapter adapter;
    List<AnsweringMessage> messages = new ArrayList<>();
    View overlay;
    CircularProgressIndicator progressUpload;
    APIInterface requestAPI;
    String myUserId = "", toUserId = "",toAnsweringId="";
    private long callStartAtMs = 0L;
    OnlineUsersClient online= MainActivity.getOnline();


    TextView txtQueue;
    TextView stateText;
    private static String S_lastPhaseTitle = "";
    private static String S_lastPhaseSub   = "";
    private String lastPhaseTitle = "";
    private String lastPhaseSub   = "";
    private String answeringDate = "";
    boolean doAction=false;
    boolean cardQueueShow=true;
    View cardQueue;
    private TextView txtStatus;
    private AnsweringHubClient answeringHub;
    private volatile boolean isSupportOnline = false;
    private volatile boolean isChatOpenedBySupport = false;
    private boolean queueNotStartedTextAnimated = false;
    private boolean onlineSessionActive = false;
    private boolean offlineHistoryReady = false;
    private boolean offlineSubmitted = false;

    private Integer offlineReservationId;
    private Call<AnsweringSubmitResponse> offlineSubmitCall;
    private Call<AnsweringFileResponse> offlineFileCall;
    private Call<AnsweringDraftResponse> offlineDraftCall;
    private Call<AnsweringMessageResponse> offlineMessageCall;

    // Launcher امن برای انتخاب عکس
    private ActivityResultLauncher<Intent> pickImageLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
                // A picker result is used only when it is RESULT_OK and carries a non-null data
                // URI.
                if (r.getResultCode() == RESULT_OK && r.getData() != null) {
                    Uri uri = r.getData().getData();
                    if (uri != null) handlePickedImage(uri);
                }
            });

    private void sendOfflineMessage() {
        // At most one offline request of any kind may be in flight. Sending also needs loaded
        // history, async mode (type 1), a reservation id, and no earlier submit.
        if (!offlineHistoryReady || isOfflineHistoryReviewBlocked() || answeringType != 1 || offlineSubmitted
                || offlineSubmitCall != null || offlineFileCall != null || offlineDraftCall != null
                || offlineReservationId == null || offlineMessageCall != null) {
            return;
        }
        if (subjectsMessage == null || !subjectsMessage.subjectConfirmed || subjectsMessage.selectedTopicId == null) {
            return;
        }

        String text = et_content.getText().toString().trim();
        if (text.isEmpty()) {
            et_content.setError("متن سؤال را وارد کنید.");
            return;
        }
        if (!validateOfflineInitialMessage()) {
            return;
        }
        et_content.setError(null);
        // The call is stored before enqueue so that the guard above rejects repeat taps and the
        // callbacks can check their identity against it.
        offlineMessageCall = requestAPI.AddAnsweringMessage(new AnsweringMessageRequest(
                offlineReservationId, answeringType, text));
        setOfflineMessageSending(true);
        offlineMessageCall.enqueue(new Callback<AnsweringMessageResponse>() {
            @Override
            public void onResponse(Call<AnsweringMessageResponse> call, Response<AnsweringMessageResponse> response) {
                // Only the call stored in offlineMessageCall may apply its result, so a stale or
                // replaced request never changes the UI. Nothing runs once the activity is
                // finishing or destroyed, because the views are going away.
                if (call != offlineMessageCall || isFinishing() || isDestroyed()) return;
                offlineMessageCall = null;
                setOfflineMessageSending(false);
                AnsweringMessageResponse body = response.body();
                if (!response.isSuccessful() || body == null) {
                    Toast.makeText(AnsweringTalabeActivity.this,
                            response.code() == 401
                                    ? "لطفاً دوباره وارد حساب خود شوید."
                                    : "پاسخ ثبت پیام دریافت نشد.",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!body.isSuccess()) {
                    showOfflineMessageError(body.getMessage());
                    return;
                }
                // Without a message id or sender id, the reply is not shown and the typed text
                // stays in the box.
                if (body.getAnsweringMessageId() == null || body.getFromUserId() == null) {
                    Toast.makeText(AnsweringTalabeActivity.this,
                            "اطلاعات پیام ذخیره\u200cشده کامل نیست.",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // If the server echoes no text, the trimmed local text is shown instead.
                AnsweringMessage savedMessage = new AnsweringMessage(
                        body.getFromUserId(), 0,
                        body.getText() != null ? body.getText() : text, null,
                        formatOfflineMessageTime(body.getSendAt()),
                        true, false);
                savedMessage.answeringMessageId = body.getAnsweringMessageId();
                savedMessage.sourceAnsweringRegisterId = offlineReservationId;
                messages.add(savedMessage);
                int position = messages.size() - 1;
                adapter.notifyItemInserted(position);
                recycler_view.scrollToPosition(position);
                // The input is cleared only after the server confirms the save.
                et_content.setText("");
                showOfflineQuestionCompletion();
            }

            @Override
            public void onFailure(Call<AnsweringMessageResponse> call, Throwable t) {
                // Cancelled calls are ignored silently. On a real failure et_content is not
                // cleared, which is why the toast can say the question text is kept.
                if (call.isCanceled() || call != offlineMessageCall || isFinishing() || isDestroyed()) return;
                offlineMessageCall = null;
                setOfflineMessageSending(false);
                Toast.makeText(AnsweringTalabeActivity.this,
                        "پاسخ سرور دریافت نشد؛ متن سؤال شما حفظ شده است.",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setOfflineMessageSending(boolean sending) {
        et_content.setEnabled(!sending);
        updateOfflineSendButton();
    }

    /**
     * sendAt must be an ISO local date-time without an offset. It is read as Tehran time. Null,
     * empty or unparseable input gives "". The result is wrapped as left-to-right inside a
     * right-to-left context so the date's digits and separators keep their order.
     */
    private String formatOfflineMessageTime(String sendAt) {
        if (TextUtils.isEmpty(sendAt)) return "";
        try {
            String persianDate = ShamsiDateUtils.formatTehranShamsi(
                    LocalDateTime.parse(sendAt).atZone(ZoneId.of("Asia/Tehran")));
            return BidiFormatter.getInstance(true)
                    .unicodeWrap(persianDate, TextDirectionHeuristicsCompat.LTR);
        } catch (Exception ignored) {
            return "";
        }
    }

    private void initOnlineAnswering() {
        onlineSessionActive = true;
        stateText = findViewById(R.id.txt_connection_state);
        overlay          = findViewById(R.id.progressBar_answering_talabe);
        progressUpload   = findViewById(R.id.progress_upload);
        attach_file = findViewById(R.id.attach_file);
        // Missing int extras become the string "0". The restore step runs before persisting, so
        // whatever it restores is what gets stored.
        toAnsweringId = String.valueOf(getIntent().getIntExtra("AnsweringId",0));
        answeringDate = getIntent().getStringExtra("AnsweringDate");
        toUserId      = String.valueOf(getIntent().getIntExtra("ToUserId",0));
        restoreToUserIdIfNeeded();

        persistToUserId(toUserId);
        doAction        = getIntent().getBooleanExtra("DO_ACTION", false);
        answering_container = findViewById(R.id.answering_container);
        cardQueue  = findViewById(R.id.cardQueue);
        txtQueue   = findViewById(R.id.txtQueue);
        // These static values outlive the activity instance within the process, so a recreated
        // screen keeps the call start time and the last phase text.
        if (S_callStartAtMs > 0) callStartAtMs = S_callStartAtMs;
        if (!TextUtils.isEmpty(S_lastPhaseTitle)) {
            lastPhaseTitle = S_lastPhaseTitle;
            lastPhaseSub   = S_lastPhaseSub;
        }
        // A value of 0 means there is no notification to cancel.
        int cancelNid = getIntent().getIntExtra("CANCEL_NID", 0);
        if (cancelNid != 0) {
            android.app.NotificationManager nm =
                    (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(cancelNid);
        }

        SharedPreferences myPrefs = getSharedPreferences("tokenPreference", Context.MODE_PRIVATE);
        String Mytoken = myPrefs.getString("token", "");
        // Only whether a token exists is logged, never its value.
        Log.i("answeringHub", "token:" + (Mytoken.isEmpty() ? "none" : "***"));

        // شناسه کاربر از payload توکن JWT خوانده می‌شود
        if (!Mytoken.isEmpty()) {
            try {
                // The JWT payload is the second dot-separated segment, in URL-safe Base64. A
                // malformed token or a missing claim is caught, and myUserId stays "".
                String[] parts = Mytoken.split("\\.");
                String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
                JSONObject json = new JSONObject(payload);
                myUserId = json.getString(
                        "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/nameidentifier");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // فقط یک‌بار نمایش داده شود
        loadQueueHidden();          // مخفی نگهداشته کارت تا پاسخ بیاید
        maybeShowEnterDialogOnce();


        txtStatus = findViewById(R.id.StatusSupport);


        // دریافت لحظه‌ای وضعیت حضور
        if (online != null) {
            online.setListener(new OnlineUsersClient.Listener() {
                @Override
                public void onUsersOnlineUpdated(String usersJson) {
                    try {
                        JsonArray users = JsonParser.parseString(usersJson).getAsJsonArray();
                        // An empty or non-numeric myUserId throws here, so the update is skipped
                        // and the queue card is left as it was.
                        int myId = Integer.parseInt(myUserId);
                        boolean iAmWaiting = false;
                        int peopleAheadNotEvaluated = 0; // فقط افرادی که statusAnswer == null
                        for (JsonElement e : users) {
                            if (!e.isJsonObject()) continue;
                            JsonObject u = e.getAsJsonObject();
                            int uid = u.get("userId").getAsInt();
                            if (uid == myId) {
                                if (u.has("statusAnswer") && u.get("statusAnswer").isJsonNull()) {
                                    iAmWaiting = true;
                                }
                                break;
                            }
                            // از بالای لیست که به نوبت ما برسیم، افراد جلوتر (که هنوز تعیین وضعیت نشده‌اند) را جمع می‌زنیم
                            if (u.has("statusAnswer") && u.get("statusAnswer").isJsonNull()) {
                                peopleAheadNotEvaluated++;
                            }
                        }
                        int myPosition = peopleAheadNotEvaluated + 1; // جایگاه من: تعداد جلویی‌ها + 1
                        // This copy exists because the lambda needs an effectively final value,
                        // and iAmWaiting is reassigned.
                        boolean waiting = iAmWaiting;
                        runOnUiThread(() -> {
                            if (cardQueue == null || txtQueue == null) return;
                            if(!cardQueueShow)
                            {
                                cardQueue.setVisibility(View.GONE);
                                return;
                            }
                            // Precedence is: hidden by cardQueueShow, then the not-started notice,
                            // then hidden when not waiting, then the position text. The notice
                            // animates only once per activity instance.
                            if (isQueueNotStarted()) {
                                Log.i("answeringHub", "queue message: checkStartQueue message");
                                cardQueue.setVisibility(View.VISIBLE);
                                if (!queueNotStartedTextAnimated) {
                                    queueNotStartedTextAnimated = true;
                                    animateQueueText(txtQueue, "شماره نوبت شما ۱۵ دقیقه قبل از شروع پاسخگویی نمایش داده می\u200cشود، لذا برای صحبت برخط با کارشناس لازم است در ساعت پاسخگویی تعیین شده مراجعه نمایید.");
                                }
                                return;
                            }

                            if (!waiting) {
                                cardQueue.setVisibility(View.GONE);
                                return;
                            }
                            cardQueue.setVisibility(View.VISIBLE);

                            // Position 1 means it is my turn. Positions 2 and 3 get an extra
                            // prompt to stay ready. Any later position gets only the number.
                            if (myPosition == 1) {
                                animateQueueText(txtQueue, "نوبت شما فرا رسیده است؛ منتظر تماس کارشناس باشید");
                            } else if (myPosition <= 3) {
                                animateQueueText(
                                        txtQueue,
                                        "شما نفر " + Tools.toPersianOrdinal(myPosition) + " در صف انتظار هستید — در موقعیت پاسخگویی منتظر بمانید"
                                );
                            } else {
                                animateQueueText(
                                        txtQueue,
                                        "شما نفر " + Tools.toPersianOrdinal(myPosition) + " در صف انتظار هستید"
                                );
                            }
                        });

                    } catch (Exception ex) {
                        Log.e("answeringHub", "count_failed", ex);
                    }
                }

                @Override public void onError(String message, Throwable error) {}

                @Override
                public void onSupportOnline(boolean isOnline) {
                    if (isFinishing() || isDestroyed()) return;

                    // The seen marks are applied once, when support comes online after opening the
                    // chat. The flag is then reset so later online events don't reapply them.
                    runOnUiThread(() -> {
                        if (txtStatus != null) {
                            isSupportOnline = isOnline;
                            setSupportStatus(isOnline);
                            if (isOnline && isChatOpenedBySupport) {
                                applySeenUiForMyMessages();
                                isChatOpenedBySupport = false;
                            }
                        }
                    });
                    Log.i("answeringHub", "isOnline: " + isOnline);
                }

                @Override public void onStateChanged(String state) {}
            });
        }
        // =================================== ui ===================================
        initToolbar();

        // =================================== Hub ===================================
        answeringHub = MainActivity.getAnsweringHub();
        // Without a hub the screen stops here, with no attach-file handler and no custom back
        // handling.
        if (answeringHub == null) return;
        iniAnswering();
        attach_file.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            pickImageLauncher.launch(intent);
        });
        // ============================= back button =============================
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackPress(this);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The lifecycle hooks act only after initOnlineAnswering has run.
        if (!onlineSessionActive) return;

        // کاربر وارد چت شد
        AnsweringState.setChatVisible(true);

        // اگر از پوش آمده، یک بار آماده بازنشانی بفرست
        if (doAction) {
            // doAction is consumed so the ready ack is sent once, not on every later onStart.
            maybeSendUserReadyAck();
            doAction = false;
        }
        if (callStartAtMs > 0) startCallTimerIfNeeded();
    }
    @Override
    protected void onStop() {
        super.onStop();
        if (!onlineSessionActive) return;
        // Once ready has been marked, the chat stays flagged visible even while the activity is
        // stopped.
        if (!AnsweringState.isReadyMarked()) {
            AnsweringState.setChatVisible(false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Calling setIntent makes later getIntent calls see the newest extras. The ready ack is
        // attempted on every new intent.
        setIntent(intent);
        if (!onlineSessionActive) return;

        int cancelNid = intent.getIntExtra("CANCEL_NID", 0);
        if (cancelNid != 0) {
            android.app.NotificationManager nm =
                    (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(cancelNid);
        }

        maybeSendUserReadyAck();
    }
}
