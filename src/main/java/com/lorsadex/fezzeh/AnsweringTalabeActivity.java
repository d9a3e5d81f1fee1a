package com.lorsadex.fezzeh;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.WindowCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.lorsadex.fezzeh.Adapters.AnsweringAdapter;
import com.lorsadex.fezzeh.Interfaces.APIInterface;
import com.lorsadex.fezzeh.Model.AnsweringDraftResponse;
import com.lorsadex.fezzeh.Model.AnsweringFileResponse;
import com.lorsadex.fezzeh.Model.AnsweringInfoResponse;
import com.lorsadex.fezzeh.Model.AnsweringMessage;
import com.lorsadex.fezzeh.Model.AnsweringMessageResponse;
import com.lorsadex.fezzeh.Model.AnsweringReservationResponse;
import com.lorsadex.fezzeh.Model.AnsweringSubject;
import com.lorsadex.fezzeh.Model.AnsweringSubjectResponse;
import com.lorsadex.fezzeh.Model.AnsweringSubmitResponse;
import com.lorsadex.fezzeh.Model.AnsweringUserTopicHistoryResponse;
import com.lorsadex.fezzeh.Utility.APIClient;
import com.lorsadex.fezzeh.Utility.AnsweringHistoryReviewController;
import com.lorsadex.fezzeh.Utility.ShamsiDateUtils;
import com.lorsadex.fezzeh.Utility.Tools;
import com.lorsadex.fezzeh.signaling.AnsweringHubClient;
import com.lorsadex.fezzeh.signaling.OnlineUsersClient;
import java.util.ArrayList;
import java.util.List;
import org.threeten.bp.DateTimeException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AnsweringTalabeActivity extends MyActivity {

    private static final String TAG = "answeringHub";

    /* ====== UPLOAD limits ====== */
    private static final long MAX_BYTES = 5L * 1024 * 1024; // 5MB
    private static final int MAX_LEN = 1000;
    private static final String SPECIAL_TEXT = "OpenChatUser";
    private static final String USER_READY_TEXT = "ReadyTalabe";

    private static final String KEY_TO_USER_PREFIX = "to_user_";
    private static final String PREF_CHAT = "answering_chat_pref";
    private static final String PREF_QUEUE = "answering_queue_pref";
    private static final String KEY_QUEUE_HIDDEN_PREFIX = "queue_hidden_";
    private static final String KEY_ANSWERING_TIPS_HIDDEN = "answering_tips_hidden_";

    private static final int REQ_BT_CONNECT = 1001;


    /* ====== Views/State ====== */
    View overlay, answering_container, cardQueue;
    TextView txtQueue;
    CircularProgressIndicator progressUpload;
    private TextView txtStatus;
    String myUserId = "";
    String toUserId = "";
    String toAnsweringId = "";

    AnsweringAdapter adapter;

    private final Handler callUiH = new Handler(Looper.getMainLooper());
    OnlineUsersClient online = MainActivity.getOnline();
    boolean doAction = false;
    Boolean statusAnswering = null;
    List<AnsweringMessage> messages = new ArrayList<>();
    TextView stateText;
    private RecyclerView recycler_view;       // لیست پیام‌ها
    private EditText et_content;
    private ImageView btn_send, attach_file;
    private Snackbar currentSnack;

    // Proximity Lock برای تماس
    private PowerManager.WakeLock proxLock;
    private long callStartAtMs = 0;
    private Runnable callTimerR;
    private boolean callEnded = false;
    private String supportStatusLine = "";   // متن وضعیت پشتیبان

    /* ====== Status handling ====== */
    private String lastPhaseTitle = "", lastPhaseSub = "";                     // آخرین متن دستگیره‌ی وضعیت
    private String answeringDate = "";

    /* ====== Queue animation & position ====== */
    private final Handler queueAnimH = new Handler(Looper.getMainLooper());
    private Runnable queueAnimR = null;
    private int queueAnimToken = 0;
    boolean cardQueueShow = true;
    private boolean speakerForced = true;


    private volatile boolean isSupportOnline = false;
    private volatile boolean isChatOpenedBySupport = false;
    private boolean queueNotStartedTextAnimated = false;



    private boolean onlineSessionActive = false;
    private final List<AnsweringSubject> offlineSubjects = new ArrayList<>();
    private int answeringType;
    private int departmentId;
    private int offlineFollowupReservationId;
    private int offlineFollowupTopicId;
    private boolean offlineHistoryReady = false;
    private boolean offlineSubmitted = false;
    private Integer offlineReservationId;
    private String offlineReservationExpiresAt;
    APIInterface requestAPI;
    private AnsweringInfoResponse answeringInfo;
    private AnsweringMessage reservationMessage;
    private AnsweringMessage subjectsMessage;
    private AnsweringMessage completionMessage;
    private AnsweringDraftResponse offlineDraft;
    private AnsweringHistoryReviewController offlineHistoryReview;
    private Call<AnsweringInfoResponse> answeringInfoCall;
    private Call<AnsweringReservationResponse> reservationCall;
    private Call<List<AnsweringSubject>> offlineSubjectsCall;
    private Call<AnsweringSubjectResponse> offlineSubjectSaveCall;
    private Call<AnsweringUserTopicHistoryResponse> offlineHistoryCall;
    private Call<AnsweringDraftResponse> offlineDraftCall;
    private Call<AnsweringFileResponse> offlineFileCall;
    private Call<AnsweringSubmitResponse> offlineSubmitCall;
    private Call<AnsweringMessageResponse> offlineMessageCall;

    // در حالت آفلاین، دکمه‌ی ارسال با تغییر متن به‌روز می‌شود
    private TextWatcher contentWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            // During an online session the send button is not driven by the text watcher.
            if (!onlineSessionActive) updateOfflineSendButton();
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
    };

    private ActivityResultLauncher<Intent> pickImageLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancelled pick or a result without data or a URI is ignored.
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    Uri uri = result.getData().getData();
                    if (uri != null) handlePickedImage(uri);
                }
            }
    );

    /* ====== Call timer ====== */
    private static long S_callStartAtMs = 0L;
    private static String S_lastPhaseTitle = "", S_lastPhaseSub = "";
    /**
     * Static fields are shared by every instance of this activity and outlive any single one.
     */
    private static volatile boolean sentUserReadyAck = false;
    private AnsweringHubClient answeringHub;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answering_talabe);
        // Missing extras default to department 1 and answering type 1. A follow-up reservation or
        // topic id of 0 means there is no follow-up.
        departmentId = getIntent().getIntExtra("DepartmentId", 1);
        answeringType = getIntent().getIntExtra("AnsweringType", 1);
        offlineFollowupReservationId = getIntent().getIntExtra("FollowupReservationId", 0);
        offlineFollowupTopicId = getIntent().getIntExtra("FollowupTopicId", 0);

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        Tools.applyWindowInsetsPadding(this); //تنظیمات مربوط به تنظیم رفتار وقتی سیستم صفحه کلید یا باری بالا میاد از طریق این کلاس مدیریت میشود

        initToolbar();
        ((TextView) findViewById(R.id.NameSupport)).setText(R.string.qa_online_title);
        txtStatus = findViewById(R.id.StatusSupport);
        txtStatus.setText("");
        stateText = findViewById(R.id.txt_connection_state);


        progressUpload = findViewById(R.id.progress_upload);
        overlay = findViewById(R.id.progressBar_answering_talabe);
        overlay.setVisibility(View.GONE);
        cardQueue = findViewById(R.id.cardQueue);
        cardQueue.setVisibility(View.GONE);
        answering_container = findViewById(R.id.answering_container);
        answering_container.setVisibility(View.GONE);
        et_content = findViewById(R.id.text_content);
        btn_send = findViewById(R.id.btn_send);
        attach_file = findViewById(R.id.attach_file);
        // Send and attach start disabled and dimmed to 0.4 alpha. They become usable only after
        // the offline state allows it.
        btn_send.setEnabled(false);
        btn_send.setAlpha(0.4f);
        et_content.addTextChangedListener(contentWatcher);
        btn_send.setOnClickListener(v -> sendOfflineMessage());

        attach_file.setEnabled(false);
        attach_file.setAlpha(0.4f);
        attach_file.setOnClickListener(v -> {
            // Image picking is allowed only for answering type 1 and only while the button is
            // enabled.
            if (answeringType != 1 || !attach_file.isEnabled()) return;
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType("image/*");
            pickImageLauncher.launch(i);
        });

        findViewById(R.id.lyt_back).setOnClickListener(v ->
                finish()
        );

        recycler_view = findViewById(R.id.recyclerView);
        recycler_view.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AnsweringAdapter(messages, "https://app.example/upload/AnsweringFiles/");
        adapter.setOnNotReadyClickListener(() -> finish());
        adapter.setOnReservationClickListener(message -> reserveOfflineAnswering());
        adapter.setOnSelectTopicClickListener(this::loadOfflineSubjects);
        adapter.setOnSubjectConfirmListener(this::confirmOfflineSubject);
        adapter.setOnQuestionContinueClickListener(() -> {
            // Continuing is ignored while history review blocks it, while a message or submit
            // request is in flight, after submission, and until a subject has been confirmed.
            if (isOfflineHistoryReviewBlocked()
                    || offlineMessageCall != null
                    || offlineSubmitted
                    || offlineSubmitCall != null
                    || subjectsMessage == null
                    || !subjectsMessage.subjectConfirmed) {
                return;
            }
            answering_container.setVisibility(View.VISIBLE);
            if (completionMessage != null) {
                // The completion card is removed by index so the adapter gets the right position;
                // if it is no longer in the list, only the reference is cleared.
                int completionIndex = messages.indexOf(completionMessage);
                if (completionIndex >= 0) {
                    messages.remove(completionIndex);
                    adapter.notifyItemRemoved(completionIndex);
                }
                completionMessage = null;
            }
            et_content.setHint("توضیحات تکمیلی سؤال را بنویسید…");
            et_content.requestFocus();
            updateOfflineSendButton();
        });
        adapter.setOnQuestionSubmitClickListener(this::submitOfflineQuestion);
        recycler_view.setAdapter(adapter);
        keepLatestMessageVisibleOnResize();

        requestAPI = APIClient.getClient("https://app.example/api/", this).create(APIInterface.class);
        initializeOfflineHistoryReview();
        // The list is cleared first so the reservation card is always at index 0, matching
        // notifyItemInserted(0).
        messages.clear();
        reservationMessage = new AnsweringMessage(0, 0,
                "پاسخگویی معاونت آموزش", null, "", false, false);
        reservationMessage.isReservation = true;
        // Reserving stays off until loadAnsweringInfo has checked the server's answer.
        reservationMessage.reservationEnabled = false;
        messages.add(reservationMessage);
        adapter.notifyItemInserted(0);
        loadAnsweringInfo();
    }

    private void loadAnsweringInfo() {
        // A new load cancels any request still in flight and resets the card to its loading state
        // before the request is sent.
        if (answeringInfoCall != null) answeringInfoCall.cancel();
        answeringInfo = null;
        reservationMessage.reservationLoading = true;
        reservationMessage.reservationEnabled = false;
        reservationMessage.reservationHint = getString(R.string.answering_reservation_loading);
        refreshReservationMessage();
        answeringInfoCall = requestAPI.GetAnsweringInfo(departmentId, answeringType);
        answeringInfoCall.enqueue(new Callback<AnsweringInfoResponse>() {
            @Override
            public void onResponse(Call<AnsweringInfoResponse> call, Response<AnsweringInfoResponse> response) {
                // Answers from a call that has since been replaced are dropped, because
                // loadAnsweringInfo cancels and swaps answeringInfoCall on every run. Views are
                // not touched once the activity is finishing or destroyed.
                if (call != answeringInfoCall || isFinishing() || isDestroyed()) return;
                reservationMessage.reservationLoading = false;
                if (!response.isSuccessful() || response.body() == null) {
                    reservationMessage.reservationHint = response.code() == 401
                            ? "برای دریافت اطلاعات، دوباره وارد حساب شوید."
                            : "دریافت اطلاعات پاسخگویی انجام نشد. کد: " + response.code();
                    refreshReservationMessage();
                    return;
                }
                try {
                    AnsweringInfoResponse body = response.body();
                    // A follow-up is only accepted when the server's current registration matches
                    // the one passed in: a positive topic id, the same department, answering type
                    // 1 and the same register id. On any mismatch everything stays disabled and
                    // answeringInfo stays null.
                    if (offlineFollowupReservationId > 0
                            && (offlineFollowupTopicId <= 0
                            || body.getDepartmentId() != departmentId
                            || body.getAnsweringType() != 1
                            || !Integer.valueOf(offlineFollowupReservationId)
                            .equals(body.getAnsweringRegisterId()))) {
                        reservationMessage.hasReservation = false;
                        reservationMessage.subjectsLoaded = true;
                        reservationMessage.reservationEnabled = false;
                        reservationMessage.reservationHint = "وضعیت این نوبت تغییر کرده است؛ از سؤال قبلی دوباره «رزرو و ادامهٔ سؤال» را بزنید.";
                        answering_container.setVisibility(View.GONE);
                        et_content.setEnabled(false);
                        refreshReservationMessage();
                        updateOfflineSendButton();
                        return;
                    }
                    // Treated as submitted only when the status is exactly 2 and a register id
                    // exists. A null status gives false, not an exception.
                    offlineSubmitted = Integer.valueOf(2).equals(body.getRegistrationStatus())
                            && body.getAnsweringRegisterId() != null;
                    String date = TextUtils.isEmpty(body.getRequestDate()) ? "—"
                            : ShamsiDateUtils.formatShamsiDate(body.getRequestDate() + "T00:00:00");
                    reservationMessage.text = "پاسخگویی " + (TextUtils.isEmpty(body.getDepartmentName()) ? "" : body.getDepartmentName())
                            + "\nتاریخ نوبت: " + date
                            + "\nساعت پاسخگویی: " + (!TextUtils.isEmpty(body.getStartTime()) ? body.getStartTime() : "—");
                    // Remaining capacity and the booking deadline are shown only before
                    // submission.
                    if (!offlineSubmitted) reservationMessage.text += "\nظرفیت باقی‌مانده: " + body.getRemainingCount()
                            + "\nآخرین مهلت نوبت‌گیری: " + formatReservationTime(body.getBookingDeadline());
                    reservationMessage.text += "\nپاسخگویی، روزهای کاری: شنبه تا چهارشنبه، به‌جز تعطیلات";
                    if (!body.canReserve()) {
                        reservationMessage.reservationHint = body.getMessage();
                    } else {
                        if (body.getAnsweringRegisterId() != null) {
                            reservationMessage.reservationHint = body.getMessage()
                                    + "\nمهلت تکمیل سؤال: " + formatReservationTime(body.getReservationExpiresAt());
                        } else {
                            reservationMessage.reservationHint = getString(R.string.answering_reservation_hint)
                                    + "\nدر صورت رزرو در این لحظه، حداکثر مهلت تکمیل: "
                                    + formatReservationTime(body.getCompletionDeadline());
                        }
                    }
                    answeringInfo = body;
                    offlineReservationId = body.getAnsweringRegisterId();
                    offlineReservationExpiresAt = body.getReservationExpiresAt();
                    reservationMessage.hasReservation = offlineReservationId != null;
                    reservationMessage.subjectsLoaded = offlineSubmitted || offlineFollowupReservationId > 0;
                    // Reserving is offered only when nothing is submitted, the server allows it
                    // and no reservation exists yet.
                    reservationMessage.reservationEnabled = !offlineSubmitted
                            && body.canReserve()
                            && offlineReservationId == null;
                    answering_container.setVisibility(View.GONE);
                    et_content.setEnabled(!offlineSubmitted);
                    updateOfflineSendButton();
                    if (offlineSubmitted) showOfflineSubmittedState();
                    // An existing reservation may have a saved draft, so it is loaded right after
                    // the state above is set.
                    if (offlineReservationId != null) loadOfflineDraft();
                } catch (DateTimeException e) {
                    answeringInfo = null;
                    reservationMessage.reservationEnabled = false;
                    reservationMessage.reservationHint = "اطلاعات تاریخ و ساعت دریافتی معتبر نیست.";
                }
                // Runs after both the normal path and the date-error path; the follow-up mismatch
                // path refreshes before its early return.
                refreshReservationMessage();
            }

            @Override
            public void onFailure(Call<AnsweringInfoResponse> call, Throwable t) {
                // Cancelling the previous call ends in onFailure, so canceled calls must return
                // here; otherwise a reload would show the connection error over the new request.
                if (call.isCanceled() || call != answeringInfoCall || isFinishing() || isDestroyed()) return;
                reservationMessage.reservationLoading = false;
                reservationMessage.reservationEnabled = false;
                reservationMessage.reservationHint = "ارتباط با سرور برقرار نشد؛ دوباره وارد پاسخگویی شوید.";
                refreshReservationMessage();
            }
        });
    }

}
