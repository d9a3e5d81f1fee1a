/*
 * Runs one question-and-answer screen in two modes, chosen in onCreate. When the intent carries
 * AnsweringId it runs a live session: chat over a hub client, queue position from a presence feed,
 * a call timer and audio routing. Otherwise it runs a booking flow for written questions over
 * REST: load answering info, reserve, pick and save a subject, load the draft and topic history,
 * send text and images, then submit. Both modes draw everything from one messages list shown by
 * the adapter, and the reservation, subject and completion cards are entries in it found with
 * indexOf. Each REST request is kept in its own Call field, which also serves as a busy flag, and
 * each callback drops any response whose call is no longer the stored one.
 */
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
import android.widget.Toast;
import androidx.core.text.BidiFormatter;
import androidx.core.text.TextDirectionHeuristicsCompat;
import com.lorsadex.fezzeh.Model.AnsweringReservationRequest;
import com.lorsadex.fezzeh.Model.AnsweringSubjectRequest;
import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.ZoneId;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;
import androidx.activity.OnBackPressedCallback;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorsadex.fezzeh.Model.AnsweringMessageRequest;
import com.lorsadex.fezzeh.Model.AnsweringState;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.threeten.bp.LocalDateTime;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.PersistableBundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import com.lorsadex.fezzeh.Model.MessagesUser;
import com.lorsadex.fezzeh.Utility.ShowSupportReadyCallNotification;
import com.lorsadex.fezzeh.signaling.PendingCallStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import retrofit2.Retrofit;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import androidx.core.view.ViewCompat;
import com.lorsadex.fezzeh.Model.UploadImageResponse;
import com.lorsadex.fezzeh.Utility.ProgressRequestBody;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import android.Manifest;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import androidx.appcompat.app.AlertDialog;
import com.lorsadex.fezzeh.Utility.ServerTimeSync;
import com.lorsadex.fezzeh.Utility.AnsweringTopicHistoryHelper;
import com.lorsadex.fezzeh.Model.AnsweringDraftMessage;
import com.lorsadex.fezzeh.Model.AnsweringSubmitRequest;

/**
 * A single activity serves both modes, so most lifecycle callbacks and menu hooks first check
 * onlineSessionActive and return early in booking mode.
 */
public class AnsweringTalabeActivity extends MyActivity {

    private static final String TAG = "answeringHub";

    /* ====== UPLOAD limits ====== */
    private static final long MAX_BYTES = 5L * 1024 * 1024; // 5MB
    /**
     * Character cap checked against the trimmed input, both by sendChat in the live chat and by
     * validateOfflineInitialMessage in the booking flow; String.length counts UTF-16 units, not
     * letters.
     */
    private static final int MAX_LEN = 1000;
    /**
     * Same text that onReceivePrivateMessage compares as a literal: the control message from the
     * expert that marks the chat as opened, which is never shown as typed.
     */
    private static final String SPECIAL_TEXT = "OpenChatUser";
    /**
     * Same text that is sent back as a literal, from onReceivePrivateMessage and
     * maybeSendUserReadyAck, to tell the expert this user is ready.
     */
    private static final String USER_READY_TEXT = "ReadyTalabe";

    /**
     * Same prefix as the literal used by restoreToUserIdIfNeeded, persistToUserId and
     * clearPersistedToUserId; the key is this prefix plus toAnsweringId and holds the peer's user
     * id as a string.
     */
    private static final String KEY_TO_USER_PREFIX = "to_user_";
    /**
     * Preferences file name that the peer-id helpers use as a literal.
     */
    private static final String PREF_CHAT = "answering_chat_pref";
    /**
     * Preferences file name that loadQueueHidden and setQueueHidden use as a literal.
     */
    private static final String PREF_QUEUE = "answering_queue_pref";
    /**
     * Key prefix for the hidden-queue flag; the full key adds myUserId and toAnsweringId with
     * underscores, so each user and answering slot has its own flag.
     */
    private static final String KEY_QUEUE_HIDDEN_PREFIX = "queue_hidden_";
    /**
     * Key prefix for the tips flag; maybeShowEnterDialogOnce builds the full key from it plus
     * myUserId and toAnsweringId and stores it in the "answering_tips_pref" file.
     */
    private static final String KEY_ANSWERING_TIPS_HIDDEN = "answering_tips_hidden_";

    /**
     * Request code that routeCallAudio passes when it asks for BLUETOOTH_CONNECT.
     */
    private static final int REQ_BT_CONNECT = 1001;
    /**
     * Preferences file holding one boolean per topic key, stored as "accepted:" plus the key, and
     * read and written through the history-review host callbacks.
     */
    private static final String ANSWERING_HISTORY_REVIEW_PREFS = "answering_history_review";


    /* ====== Views/State ====== */
    View overlay, answering_container, cardQueue;
    /**
     * Text view inside cardQueue that animateQueueText writes into; it is looked up only on the
     * live path.
     */
    TextView txtQueue;
    CircularProgressIndicator progressUpload;
    private TextView txtStatus;
    /**
     * Numeric user id taken from the token's name-identifier claim on the live path;
     * Integer.parseInt is later applied to it, so it must stay numeric once set. In booking mode
     * it stays empty.
     */
    String myUserId = "";
    /**
     * Peer user id as a string. Empty or "0" means unknown; it is refreshed from every incoming
     * message or file and from hangups, and is persisted per answering id so a reopened screen can
     * still reply.
     */
    String toUserId = "";
    /**
     * Answering slot id as a string, taken from the AnsweringId extra; it is part of the keys for
     * the peer id, queue flag and tips flag, and is sent with every hub message.
     */
    String toAnsweringId = "";

    /**
     * Built in onCreate for booking mode, and built again by iniAnswering for the live path over
     * the same messages list.
     */
    AnsweringAdapter adapter;

    /**
     * Main-thread handler shared by the live call timer and the booking reservation countdown;
     * both loops repost themselves every second on it.
     */
    private final Handler callUiH = new Handler(Looper.getMainLooper());
    /**
     * Presence client read from a static in MainActivity when the activity object is built; it may
     * be null, and every use checks for that.
     */
    OnlineUsersClient online = MainActivity.getOnline();
    /**
     * True when the screen was opened from a push with DO_ACTION; onStart sends the ready
     * acknowledgment once and then clears it.
     */
    boolean doAction = false;
    /**
     * StatusAnswer of the last history row loaded by iniAnswering; a non-null value means the
     * session is already closed and triggers CloseAnsweringAction.
     */
    Boolean statusAnswering = null;
    /**
     * The only list backing the adapter. Every insert, remove or change is paired with the
     * matching notify call; cards and history entries share this list with the chat bubbles.
     */
    List<AnsweringMessage> messages = new ArrayList<>();
    TextView stateText;
    private RecyclerView recycler_view;       // لیست پیام‌ها
    private EditText et_content;
    private ImageView btn_send, attach_file;
    /**
     * The error snackbar currently shown, if any; showOfflineMessageError dismisses it before
     * showing a new one, so at most one is on screen.
     */
    private Snackbar currentSnack;

    // Proximity Lock برای تماس
    private PowerManager.WakeLock proxLock;
    /**
     * Wall-clock start of the current call in milliseconds; 0 means no call is running. It is
     * mirrored into S_callStartAtMs so a recreated activity keeps counting from the same start.
     */
    private long callStartAtMs = 0;
    /**
     * Non-null while the call timer loop is scheduled; startCallTimerIfNeeded checks it so a
     * second start does not post a second loop.
     */
    private Runnable callTimerR;
    /**
     * Set by the hangup handler; handleBackPress uses it to decide whether back returns to the
     * call screen or closes normally.
     */
    private boolean callEnded = false;
    /**
     * First line of the status text, rebuilt by setSupportStatus and prefixed by setPhase before
     * the call-phase line.
     */
    private String supportStatusLine = "";   // متن وضعیت پشتیبان

    /* ====== Status handling ====== */
    private String lastPhaseTitle = "", lastPhaseSub = "";                     // آخرین متن دستگیره‌ی وضعیت
    /**
     * Slot start time from the AnsweringDate extra, parsed by isSelectionLocked as
     * "yyyy-MM-dd'T'HH:mm:ss" in Tehran time to decide whether the queue has started.
     */
    private String answeringDate = "";

    /* ====== Queue animation & position ====== */
    private final Handler queueAnimH = new Handler(Looper.getMainLooper());
    /**
     * The pending typewriter step, removed before each new animation so that only one word loop
     * runs.
     */
    private Runnable queueAnimR = null;
    /**
     * Bumped by every animateQueueText call; every scheduled step and every animation end action
     * compares its captured token with this value and stops once it is stale.
     */
    private int queueAnimToken = 0;
    /**
     * False once the queue card has been hidden for this user and slot, from stored preferences or
     * after the ready exchange; presence updates then keep the card hidden.
     */
    boolean cardQueueShow = true;
    /**
     * True routes call audio to the loudspeaker and false to the earpiece; the menu toggles it and
     * applyAudioRouteNow applies it.
     */
    private boolean speakerForced = true;


    /**
     * Latest presence of the expert, written on the UI thread and read by sendChat to set the seen
     * flag of a newly sent bubble.
     */
    private volatile boolean isSupportOnline = false;
    /**
     * Set when the expert opens the chat; when the expert is or becomes online, the user's bubbles
     * are marked seen and the flag is cleared.
     */
    private volatile boolean isChatOpenedBySupport = false;
    /**
     * Makes the before-start notice animate only once, instead of restarting the word animation on
     * every presence update.
     */
    private boolean queueNotStartedTextAnimated = false;



    /**
     * Set only by initOnlineAnswering; onStart, onStop, onNewIntent, onDestroy, the permission
     * result and the menu all use it to skip live-only work in booking mode.
     */
    private boolean onlineSessionActive = false;
    /**
     * Active subjects from the last subject fetch, or the single subject restored from the draft;
     * showOfflineSubjects copies it into the subject card.
     */
    private final List<AnsweringSubject> offlineSubjects = new ArrayList<>();
    /**
     * Intent extra defaulting to 1. Every booking-flow guard requires 1, and the live path forces
     * it to 0, which turns those guards into early returns.
     */
    private int answeringType;
    /**
     * Department from the intent, default 1; sent with the info and history requests and checked
     * against the info response for follow-ups.
     */
    private int departmentId;
    /**
     * Non-zero when this screen continues an earlier question. Reserving and changing the subject
     * are then blocked, and the info response must report exactly this reservation.
     */
    private int offlineFollowupReservationId;
    /**
     * Topic that a follow-up must keep; restoreOfflineDraftSubject rejects a draft whose subject
     * has another topic id.
     */
    private int offlineFollowupTopicId;
    /**
     * False until the topic history for the confirmed subject has been loaded and shown; send,
     * upload and submit all require it, and resetOfflineTopicHistory clears it.
     */
    private boolean offlineHistoryReady = false;
    /**
     * True once the server reports registration status 2 or a submit succeeds; after that the
     * editor, reservation and subject changes stay disabled.
     */
    private boolean offlineSubmitted = false;
    /**
     * The reservation being worked on, or null for none. It comes from the info response, is set
     * again after a successful reserve, and is cleared when the history review is cancelled.
     */
    private Integer offlineReservationId;
    /**
     * Offset date-time string of the reservation deadline; reservationCountdown parses it on each
     * tick.
     */
    private String offlineReservationExpiresAt;
    APIInterface requestAPI;
    /**
     * Latest successful info response; null while loading or after a failure, and
     * reserveOfflineAnswering refuses to run without it.
     */
    private AnsweringInfoResponse answeringInfo;
    /**
     * First card in the list in booking mode; it carries the reservation text, hint, timer,
     * loading state and button state that the adapter shows.
     */
    private AnsweringMessage reservationMessage;
    /**
     * Subject-selection card, created on the first subject fetch or draft restore; null when there
     * are no subjects to show.
     */
    private AnsweringMessage subjectsMessage;
    /**
     * Card with the continue and submit actions; showOfflineQuestionCompletion keeps it as the
     * last entry of the list.
     */
    private AnsweringMessage completionMessage;
    /**
     * Draft from the server; loadOfflineTopicHistory and the history host need its current user id
     * and its reservation id.
     */
    private AnsweringDraftResponse offlineDraft;
    private AnsweringHistoryReviewController offlineHistoryReview;
    /**
     * Each of these Call fields is non-null only while its request is in flight; guards read them
     * as busy flags, and callbacks compare the call they got with the field so an outdated or
     * replaced call changes nothing.
     */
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
            if (!onlineSessionActive) updateOfflineSendButton();
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
    };

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started; a picked image goes to handlePickedImage, which decides the upload
     * path.
     */
    private ActivityResultLauncher<Intent> pickImageLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Cancelled picks and results without data are ignored.
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    Uri uri = result.getData().getData();
                    if (uri != null) handlePickedImage(uri);
                }
            }
    );

    /* ====== Call timer ====== */
    private static long S_callStartAtMs = 0L;
    /**
     * Static copies of the call phase and start time. Statics outlive a recreated activity, so
     * initOnlineAnswering can restore the last status line and keep the timer counting.
     */
    private static String S_lastPhaseTitle = "", S_lastPhaseSub = "";
    /**
     * Once set it stays true for the life of the process, so maybeSendUserReadyAck sends the ready
     * message at most once across all instances of this screen.
     */
    private static volatile boolean sentUserReadyAck = false;
    /**
     * Hub client shared through a static in MainActivity; the live path returns early if it is
     * null.
     */
    private AnsweringHubClient answeringHub;
    /**
     * Reads the intent extras, sets up common views, then either hands over to initOnlineAnswering
     * or builds the booking flow: adapter callbacks, API client, history-review controller,
     * reservation card, and finally loadAnsweringInfo.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answering_talabe);
        // Extras default to department 1 and type 1; the follow-up ids default to 0, which means
        // this is not a follow-up.
        departmentId = getIntent().getIntExtra("DepartmentId", 1);
        answeringType = getIntent().getIntExtra("AnsweringType", 1);
        offlineFollowupReservationId = getIntent().getIntExtra("FollowupReservationId", 0);
        offlineFollowupTopicId = getIntent().getIntExtra("FollowupTopicId", 0);

        // Draws edge to edge; the insets helper on the next line pads the views so the content
        // still clears the system bars and the keyboard.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        Tools.applyWindowInsetsPadding(this); //تنظیمات مربوط به تنظیم رفتار وقتی سیستم صفحه کلید یا باری بالا میاد از طریق این کلاس مدیریت میشود

        initToolbar();
        ((TextView) findViewById(R.id.NameSupport)).setText(R.string.qa_online_title);
        txtStatus = findViewById(R.id.StatusSupport);
        // Cleared here; in live mode setSupportStatus and setPhase fill it later.
        txtStatus.setText("");
        stateText = findViewById(R.id.txt_connection_state);


        progressUpload = findViewById(R.id.progress_upload);
        overlay = findViewById(R.id.progressBar_answering_talabe);
        // The loading overlay, queue card and input bar start hidden; each mode shows them when
        // its own state allows.
        overlay.setVisibility(View.GONE);
        cardQueue = findViewById(R.id.cardQueue);
        cardQueue.setVisibility(View.GONE);
        answering_container = findViewById(R.id.answering_container);
        answering_container.setVisibility(View.GONE);
        et_content = findViewById(R.id.text_content);
        btn_send = findViewById(R.id.btn_send);
        attach_file = findViewById(R.id.attach_file);
        // An online session (the slot screen sends AnsweringId and AnsweringDate) runs the online
        // path only; the offline set-up below stays out of it.
        if (getIntent().hasExtra("AnsweringId")) {
            // Type 0 makes every booking guard that requires type 1 return early, so booking
            // callbacks cannot act during a live session.
            answeringType = 0;
            answering_container.setVisibility(View.VISIBLE);
            initOnlineAnswering();
            return;
        }
        // Send starts disabled and dimmed; only updateOfflineSendButton enables it, once a
        // reservation, a confirmed subject and the topic history are in place.
        btn_send.setEnabled(false);
        btn_send.setAlpha(0.4f);
        et_content.addTextChangedListener(contentWatcher);
        btn_send.setOnClickListener(v -> sendOfflineMessage());

        // Attach starts disabled for the same reason; updateOfflineSendButton enables it together
        // with send, except that attach does not need typed text.
        attach_file.setEnabled(false);
        attach_file.setAlpha(0.4f);
        attach_file.setOnClickListener(v -> {
            // The click checks type and enabled state again, because a dimmed view can still get a
            // click delivered.
            if (answeringType != 1 || !attach_file.isEnabled()) return;
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType("image/*");
            pickImageLauncher.launch(i);
        });

        findViewById(R.id.lyt_back).setOnClickListener(v ->
                finish()
        );

        // The message list in booking mode; the adapter gets the shared messages list and the base
        // address for attachment file names.
        recycler_view = findViewById(R.id.recyclerView);
        recycler_view.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AnsweringAdapter(messages, "https://app.example/upload/AnsweringFiles/");
        // The adapter's not-ready action simply closes the screen.
        adapter.setOnNotReadyClickListener(() -> finish());
        // Taps on the reservation card, the select-topic action and the subject confirm button map
        // to reserve, fetch subjects, and save or change the subject.
        adapter.setOnReservationClickListener(message -> reserveOfflineAnswering());
        adapter.setOnSelectTopicClickListener(this::loadOfflineSubjects);
        adapter.setOnSubjectConfirmListener(this::confirmOfflineSubject);
        // Continue lets the user add more to an already sent question. It is ignored while a send
        // or submit is running, after submission, during a blocking history review, or when no
        // subject is confirmed.
        adapter.setOnQuestionContinueClickListener(() -> {
            if (isOfflineHistoryReviewBlocked()
                    || offlineMessageCall != null
                    || offlineSubmitted
                    || offlineSubmitCall != null
                    || subjectsMessage == null
                    || !subjectsMessage.subjectConfirmed) {
                return;
            }
            answering_container.setVisibility(View.VISIBLE);
            // The completion card is taken out while the user types more; the next successful send
            // or upload puts it back at the end through showOfflineQuestionCompletion.
            if (completionMessage != null) {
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
        // Submit finalises the question; submitOfflineQuestion checks its own guards.
        adapter.setOnQuestionSubmitClickListener(this::submitOfflineQuestion);
        recycler_view.setAdapter(adapter);
        // Keeps the newest entry visible when the keyboard shrinks the list.
        keepLatestMessageVisibleOnResize();

        // The API client must exist before initializeOfflineHistoryReview, which hands it to the
        // controller.
        requestAPI = APIClient.getClient("https://app.example/api/", this).create(APIInterface.class);
        initializeOfflineHistoryReview();
        // The reservation card becomes index 0, so the insert is reported at position 0; every
        // later card is placed relative to it.
        messages.clear();
        reservationMessage = new AnsweringMessage(0, 0,
                "پاسخگویی معاونت آموزش", null, "", false, false);
        reservationMessage.isReservation = true;
        // The reserve button stays disabled until the info response says reserving is allowed.
        reservationMessage.reservationEnabled = false;
        messages.add(reservationMessage);
        adapter.notifyItemInserted(0);
        loadAnsweringInfo();
    }

    /**
     * Fetches the department's answering slot, cancelling any earlier fetch. The response fills
     * the reservation card, decides whether a reservation or submission already exists, starts the
     * countdown, and loads the draft when a reservation is present.
     */
    private void loadAnsweringInfo() {
        // Cancelling the earlier call and replacing the field makes any late reply from it fail
        // the identity check in its callback.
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
                // Replies from replaced calls and replies that arrive after the screen closed are
                // dropped.
                if (call != answeringInfoCall || isFinishing() || isDestroyed()) return;
                reservationMessage.reservationLoading = false;
                // An HTTP error or empty body leaves answeringInfo null, so reserving stays
                // impossible; 401 gets its own sign-in hint.
                if (!response.isSuccessful() || response.body() == null) {
                    reservationMessage.reservationHint = response.code() == 401
                            ? "برای دریافت اطلاعات، دوباره وارد حساب شوید."
                            : "دریافت اطلاعات پاسخگویی انجام نشد. کد: " + response.code();
                    refreshReservationMessage();
                    return;
                }
                try {
                    AnsweringInfoResponse body = response.body();
                    // A follow-up is accepted only when its topic id is set, the department
                    // matches, the type is 1, and the server's current reservation is exactly the
                    // one passed in; otherwise the card shows a hint to restart from the previous
                    // question, and input is disabled.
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
                    // Registration status 2 with a reservation id means the question was already
                    // submitted; later steps switch to the read-only submitted view.
                    offlineSubmitted = Integer.valueOf(2).equals(body.getRegistrationStatus())
                            && body.getAnsweringRegisterId() != null;
                    // The request date has no time part, so midnight is appended to give the
                    // Shamsi formatter a full date-time.
                    String date = TextUtils.isEmpty(body.getRequestDate()) ? "—"
                            : ShamsiDateUtils.formatShamsiDate(body.getRequestDate() + "T00:00:00");
                    reservationMessage.text = "پاسخگویی " + (TextUtils.isEmpty(body.getDepartmentName()) ? "" : body.getDepartmentName())
                            + "\nتاریخ نوبت: " + date
                            + "\nساعت پاسخگویی: " + (!TextUtils.isEmpty(body.getStartTime()) ? body.getStartTime() : "—");
                    // Remaining capacity and the booking deadline only matter before submission,
                    // so they are left out afterwards.
                    if (!offlineSubmitted) reservationMessage.text += "\nظرفیت باقی‌مانده: " + body.getRemainingCount()
                            + "\nآخرین مهلت نوبت‌گیری: " + formatReservationTime(body.getBookingDeadline());
                    reservationMessage.text += "\nپاسخگویی، روزهای کاری: شنبه تا چهارشنبه، به‌جز تعطیلات";
                    // Three hints: the server message when reserving is refused, the server
                    // message plus the completion deadline when a reservation exists, or the
                    // generic hint plus the deadline that would apply to a reservation made now.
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
                    // State is committed only after all parsing succeeded, so a DateTimeException
                    // from formatReservationTime leaves the earlier values untouched.
                    answeringInfo = body;
                    offlineReservationId = body.getAnsweringRegisterId();
                    offlineReservationExpiresAt = body.getReservationExpiresAt();
                    reservationMessage.hasReservation = offlineReservationId != null;
                    reservationMessage.answeringDisabled = body.isAnsweringDisabled();
                    // A submitted question or a follow-up needs no subject list, so the card
                    // treats subjects as already loaded.
                    reservationMessage.subjectsLoaded = offlineSubmitted || offlineFollowupReservationId > 0;
                    // The reserve button is live only when nothing is submitted, the server allows
                    // reserving, and no reservation exists yet.
                    reservationMessage.reservationEnabled = !offlineSubmitted
                            && body.canReserve()
                            && offlineReservationId == null;
                    answering_container.setVisibility(View.GONE);
                    et_content.setEnabled(!offlineSubmitted);
                    updateOfflineSendButton();
                    if (offlineSubmitted) showOfflineSubmittedState();
                    // Running the countdown directly shows the first value at once; it reschedules
                    // itself only while a live reservation has time left.
                    reservationCountdown.run();
                    // With a reservation present, the draft brings back the subject and any
                    // earlier messages.
                    if (offlineReservationId != null) loadOfflineDraft();
                } catch (DateTimeException e) {
                    answeringInfo = null;
                    reservationMessage.reservationEnabled = false;
                    reservationMessage.reservationHint = "اطلاعات تاریخ و ساعت دریافتی معتبر نیست.";
                }
                refreshReservationMessage();
            }

            @Override
            public void onFailure(Call<AnsweringInfoResponse> call, Throwable t) {
                if (call.isCanceled() || call != answeringInfoCall || isFinishing() || isDestroyed()) return;
                reservationMessage.reservationLoading = false;
                reservationMessage.reservationEnabled = false;
                reservationMessage.reservationHint = "ارتباط با سرور برقرار نشد؛ دوباره وارد پاسخگویی شوید.";
                refreshReservationMessage();
            }
        });
    }

    /**
     * Parses an offset date-time, moves it to Tehran time, formats it as a Shamsi date, and wraps
     * it as a left-to-right run so digits keep their order inside right-to-left text. Empty input
     * gives a dash; bad input throws DateTimeException to the caller.
     */
    private String formatReservationTime(String reservationAt) {
        if (TextUtils.isEmpty(reservationAt)) return "—";

        String formatted = ShamsiDateUtils.formatTehranShamsi(OffsetDateTime.parse(reservationAt)
                .atZoneSameInstant(ZoneId.of("Asia/Tehran")));
        return BidiFormatter.getInstance(true)
                .unicodeWrap(formatted, TextDirectionHeuristicsCompat.LTR);
    }

    /**
     * Shows the time left until the reservation expires, on server-synced time, once a second
     * until the question is submitted or the reservation is gone.
     */
    private final Runnable reservationCountdown = new Runnable() {
        // The countdown subtracts server-synced time from the deadline and redraws the reservation
        // card with the remaining minutes and seconds.
        @Override
        public void run() {
            // Removing pending posts first lets callers run it directly at any time without ending
            // up with two one-second loops.
            callUiH.removeCallbacks(this);
            // Stops for good after submission, with no reservation, or with no deadline; nothing
            // is posted, so the loop ends.
            if (offlineSubmitted || offlineReservationId == null
                    || TextUtils.isEmpty(offlineReservationExpiresAt)) return;
            long left;
            try {
                // Server-synced time is used, so a wrong device clock does not change the
                // remaining time. For example, a deadline 125000 ms ahead shows 02:05.
                left = OffsetDateTime.parse(offlineReservationExpiresAt).toInstant().toEpochMilli()
                        - ServerTimeSync.nowUtcMillis(AnsweringTalabeActivity.this);
            } catch (DateTimeException e) {
                return;
            }
            // At zero or below, the card shows the expired message and the loop is not
            // rescheduled.
            reservationMessage.reservationTimer = left > 0
                    ? "زمان باقی‌مانده برای تکمیل سؤال: " + fmt(left)
                    : "مهلت تکمیل سؤال به پایان رسید.";
            refreshReservationMessage();
            if (left > 0) callUiH.postDelayed(this, 1000);
        }
    };

    /**
     * Redraws the reservation card at its current index; if it is not in the list, nothing
     * happens.
     */
    private void refreshReservationMessage() {
        int position = messages.indexOf(reservationMessage);
        if (position >= 0) adapter.notifyItemChanged(position);
    }

    /**
     * Asks the server for a reservation on this department and type. It is refused during a
     * cancelled history review, for follow-ups, before info has loaded, while loading, or when a
     * reservation already exists. On success it reloads the info so the card reflects the server's
     * state.
     */
    private void reserveOfflineAnswering() {
        if (isOfflineHistoryReviewCancellingOrCancelled() || offlineFollowupReservationId > 0) return;
        if (answeringInfo == null || !answeringInfo.canReserve()
                || reservationMessage.reservationLoading
                || offlineReservationId != null) return;

        reservationMessage.reservationLoading = true;
        reservationMessage.reservationEnabled = false;
        reservationMessage.reservationHint = "در حال ثبت رزرو…";
        refreshReservationMessage();

        // The third field is sent as null.
        AnsweringReservationRequest request = new AnsweringReservationRequest(
                departmentId, answeringType, null
        );
        reservationCall = requestAPI.ReserveAnswering(request);

        reservationCall.enqueue(new Callback<AnsweringReservationResponse>() {
            @Override
            public void onResponse(Call<AnsweringReservationResponse> call,
                                   Response<AnsweringReservationResponse> response) {
                if (call != reservationCall || isFinishing() || isDestroyed()) return;
                // Clearing the field lets the history host's canCancel see that no reservation
                // request is running.
                reservationCall = null;
                reservationMessage.reservationLoading = false;

                if (!response.isSuccessful() || response.body() == null) {
                    // After 401 the button stays off until the user signs in again; other HTTP
                    // errors leave it on for a retry.
                    reservationMessage.reservationEnabled = response.code() != 401;
                    reservationMessage.reservationHint = response.code() == 401
                            ? "برای ثبت رزرو، دوباره وارد حساب شوید."
                            : "نتیجه ثبت رزرو دریافت نشد؛ دوباره تلاش کنید.";
                    refreshReservationMessage();
                    return;
                }

                AnsweringReservationResponse result = response.body();
                // A reply the server marks as failed disables the button and shows the server's
                // message, or a generic one when that is empty.
                if (!result.isSuccess()) {
                    reservationMessage.reservationEnabled = false;
                    reservationMessage.reservationHint = TextUtils.isEmpty(result.getMessage())
                            ? "ثبت رزرو انجام نشد." : result.getMessage();
                    refreshReservationMessage();
                    return;
                }

                // A success without a positive reservation id or a deadline is treated as
                // incomplete, and the button is re-enabled for another try.
                if (result.getAnsweringRegisterId() == null
                        || result.getAnsweringRegisterId() <= 0
                        || TextUtils.isEmpty(result.getReservationExpiresAt())) {
                    reservationMessage.reservationEnabled = true;
                    reservationMessage.reservationHint = "پاسخ ثبت رزرو کامل نیست؛ دوباره تلاش کنید.";
                    refreshReservationMessage();
                    return;
                }

                offlineReservationId = result.getAnsweringRegisterId();
                offlineReservationExpiresAt = result.getReservationExpiresAt();
                reservationMessage.hasReservation = true;

                // The info reload sets loading again, rebuilds the card text and hint from the
                // server, restarts the countdown and fetches the draft.
                loadAnsweringInfo();
            }

            @Override
            public void onFailure(Call<AnsweringReservationResponse> call, Throwable t) {
                // A network failure re-enables the button, since the reservation may not exist
                // yet.
                if (call.isCanceled() || call != reservationCall
                        || isFinishing() || isDestroyed()) return;
                reservationCall = null;
                reservationMessage.reservationLoading = false;
                reservationMessage.reservationEnabled = true;
                reservationMessage.reservationHint = "نتیجه ثبت رزرو دریافت نشد؛ دوباره تلاش کنید.";
                refreshReservationMessage();
            }
        });
    }


    /**
     * Fetches subjects for the current reservation and keeps the active ones. With
     * confirmedSubjectChange true, the user is changing a confirmed subject, so the confirmation
     * is undone and the old history removed, but only when there is something to choose instead.
     */
    private void loadOfflineSubjects(boolean confirmedSubjectChange) {
        // No subject changes during a cancelled review or for follow-ups.
        if (isOfflineHistoryReviewCancellingOrCancelled() || offlineFollowupReservationId > 0) return;
        if (answeringType != 1 || offlineSubmitted
                || offlineSubmitCall != null
                || offlineReservationId == null
                || reservationMessage.reservationLoading) return;

        // Cleared before the request, so a failed fetch leaves an empty list until the next
        // successful one.
        offlineSubjects.clear();
        reservationMessage.reservationLoading = true;
        refreshReservationMessage();

        offlineSubjectsCall = requestAPI.GetAnsweringSubjects(offlineReservationId, answeringType);
        offlineSubjectsCall.enqueue(new Callback<List<AnsweringSubject>>() {
            @Override
            public void onResponse(Call<List<AnsweringSubject>> call,
                                   Response<List<AnsweringSubject>> response) {
                if (call != offlineSubjectsCall || isFinishing() || isDestroyed()) return;
                offlineSubjectsCall = null;
                reservationMessage.reservationLoading = false;
                if (response.isSuccessful() && response.body() != null) {
                    for (AnsweringSubject subject : response.body()) {
                        // Null entries and inactive subjects are skipped.
                        if (subject != null && subject.isActive()) offlineSubjects.add(subject);
                    }
                    reservationMessage.subjectsLoaded = !offlineSubjects.isEmpty();
                    // The old topic stays confirmed when the new list is empty, so a failed change
                    // does not leave the user without a subject.
                    if (confirmedSubjectChange && !offlineSubjects.isEmpty()
                            && subjectsMessage != null) {
                        subjectsMessage.subjectConfirmed = false;
                        resetOfflineTopicHistory();
                        answering_container.setVisibility(View.GONE);
                        hideKeyboard();
                        updateOfflineSendButton();
                    }
                    if (offlineSubjects.isEmpty()) {
                        Toast.makeText(AnsweringTalabeActivity.this,
                                "موضوع فعالی برای این رزرو دریافت نشد.", Toast.LENGTH_LONG).show();
                    }
                    refreshReservationMessage();
                    // With an empty list this removes the subject card altogether.
                    showOfflineSubjects();
                } else {
                    // HTTP errors only show a toast; the list stays empty.
                    Toast.makeText(AnsweringTalabeActivity.this,
                            response.code() == 401
                                    ? "برای ادامه، دوباره وارد حساب شوید."
                                    : "دریافت موضوعات انجام نشد؛ دوباره تلاش کنید.",
                            Toast.LENGTH_LONG).show();
                    refreshReservationMessage();
                }
            }

            @Override
            public void onFailure(Call<List<AnsweringSubject>> call, Throwable t) {
                if (call.isCanceled() || call != offlineSubjectsCall
                        || isFinishing() || isDestroyed()) return;
                offlineSubjectsCall = null;
                reservationMessage.reservationLoading = false;
                Toast.makeText(AnsweringTalabeActivity.this,
                        "ارتباط برقرار نشد؛ دریافت موضوعات را دوباره امتحان کنید.",
                        Toast.LENGTH_LONG).show();
                refreshReservationMessage();
            }
        });
    }

    /**
     * Parameterless form used by the adapter's select-topic action; it never undoes a
     * confirmation.
     */
    private void loadOfflineSubjects() { loadOfflineSubjects(false); }

    /**
     * Removes the subject card when there are no subjects; otherwise creates it if needed, copies
     * in the subjects, places it right after the reservation card or redraws it in place, and
     * scrolls it to the top.
     */
    private void showOfflineSubjects() {
        int existing = subjectsMessage == null ? -1 : messages.indexOf(subjectsMessage);
        if (offlineSubjects.isEmpty()) {
            if (existing >= 0) {
                messages.remove(existing);
                adapter.notifyItemRemoved(existing);
            }
            subjectsMessage = null;
            return;
        }
        if (subjectsMessage == null) {
            subjectsMessage = new AnsweringMessage(
                    0, 0, "", null, "", false, false
            );
            subjectsMessage.isSubjectSelection = true;
        }
        subjectsMessage.subjects.clear();
        subjectsMessage.subjects.addAll(offlineSubjects);
        if (existing < 0) {
            // Right after the reservation card; if that card is missing, indexOf gives -1 and the
            // subject card goes to index 0.
            existing = messages.indexOf(reservationMessage) + 1;
            messages.add(existing, subjectsMessage);
            adapter.notifyItemInserted(existing);
        } else adapter.notifyItemChanged(existing);
        int finalPos = existing;
        // Posting waits until the adapter change has been laid out, so the offset scroll lands on
        // the card's new position.
        recycler_view.post(() -> {
            RecyclerView.LayoutManager lm = recycler_view.getLayoutManager();
            if (lm instanceof LinearLayoutManager) {
                ((LinearLayoutManager) lm).scrollToPositionWithOffset(finalPos, 0);
            }
        });
    }

    /**
     * Handles the subject card's confirm button. It is ignored while any send, upload, submit or
     * save runs, for follow-ups, for a stale card, or without a selection. A confirmed card means
     * the user wants to change the subject; otherwise the selected active subject is saved.
     */
    private void confirmOfflineSubject(AnsweringMessage card) {
        if (isOfflineHistoryReviewCancellingOrCancelled() || offlineFollowupReservationId > 0
                || offlineMessageCall != null || offlineSubmitted
                || offlineSubmitCall != null || offlineSubjectSaveCall != null
                || offlineFileCall != null
                || card != subjectsMessage || offlineReservationId == null
                || card.selectedTopicId == null) return;

        // Pressing the button on a confirmed card starts a change: the subject list is fetched
        // again and the confirmation is undone there.
        if (card.subjectConfirmed) {
            loadOfflineSubjects(true);
            return;
        }

        AnsweringSubject selected = null;
        // The selection must still be among the card's active subjects; a selection that no longer
        // matches is ignored.
        for (AnsweringSubject subject : card.subjects) {
            if (subject != null && subject.isActive()
                    && subject.getTopicId() == card.selectedTopicId.intValue()) {
                selected = subject;
                break;
            }
        }
        if (selected == null) return;

        saveOfflineSelectedSubject(card, selected);
    }

    /**
     * Saves the chosen topic for the reservation. On success it marks the card confirmed with the
     * server's topic id and name, loads that topic's history, and opens the editor; on failure it
     * shows the server or a generic error and leaves the card unconfirmed.
     */
    private void saveOfflineSelectedSubject(AnsweringMessage card, AnsweringSubject selected) {

        AnsweringSubjectRequest request =
                new AnsweringSubjectRequest(
                        offlineReservationId,
                        answeringType,
                        selected.getTopicId()
                );

        offlineSubjectSaveCall =
                requestAPI.SaveAnsweringSubject(request);

        // The saving flag makes the adapter show progress on the card until the callback clears
        // it.
        card.subjectSaving = true;
        refreshOfflineSubjectCard();

        offlineSubjectSaveCall.enqueue(
                new Callback<AnsweringSubjectResponse>() {

                    @Override
                    public void onResponse(
                            Call<AnsweringSubjectResponse> call,
                            Response<AnsweringSubjectResponse> response
                    ) {

                        // Only the latest save call may change the card.
                        if (call != offlineSubjectSaveCall
                                || isFinishing()
                                || isDestroyed()) {
                            return;
                        }

                        offlineSubjectSaveCall = null;
                        card.subjectSaving = false;

                        AnsweringSubjectResponse result =
                                response.body();

                        // A save only counts with an HTTP success, a success flag and a topic id
                        // from the server.
                        if (response.isSuccessful()
                                && result != null
                                && result.isSuccess()
                                && result.getTopicId() != null) {

                            // The server's topic id replaces the local selection, so later history
                            // requests use what was actually stored.
                            card.selectedTopicId =
                                    result.getTopicId();

                            // Falls back to the locally selected name when the server sends none.
                            String topicName =
                                    result.getTopicName() != null
                                            ? result.getTopicName()
                                            : selected.getTopicName();

                            card.text =
                                    "موضوع انتخابی شما:\n"
                                            + topicName;

                            card.subjectConfirmed = true;

                            // The history load needs offlineDraft. Without it no request is made,
                            // offlineHistoryReady stays false, and send stays disabled until a
                            // draft load brings the history.
                            loadOfflineTopicHistory();

                            refreshOfflineSubjectCard();

                            answering_container.setVisibility(View.VISIBLE);
                            et_content.setHint(
                                    "سؤال خود را بنویسید…"
                            );
                            et_content.requestFocus();

                            updateOfflineSendButton();

                            // The prompt appears only when nothing is typed and no saved question
                            // of the user's is in the list.
                            if (!hasOfflineQuestionText()) {
                                Toast.makeText(
                                        AnsweringTalabeActivity.this,
                                        "حالا سؤال خود را بنویسید.",
                                        Toast.LENGTH_SHORT
                                ).show();
                            }

                        } else {

                            // The card is redrawn to drop its saving state.
                            refreshOfflineSubjectCard();

                            // The server's message is used only when it explicitly failed; HTTP
                            // errors and empty bodies get the generic text.
                            showOfflineMessageError(
                                    result != null
                                            && !result.isSuccess()
                                            ? result.getMessage()
                                            : "ذخیره موضوع انجام نشد."
                            );
                        }
                    }

                    @Override
                    public void onFailure(
                            Call<AnsweringSubjectResponse> call,
                            Throwable t
                    ) {

                        // A cancelled or replaced save call is ignored.
                        if (call.isCanceled()
                                || call != offlineSubjectSaveCall
                                || isFinishing()
                                || isDestroyed()) {
                            return;
                        }

                        offlineSubjectSaveCall = null;

                        card.subjectSaving = false;

                        refreshOfflineSubjectCard();

                        showOfflineMessageError(
                                "پاسخ ذخیره موضوع دریافت نشد."
                        );
                    }
                }
        );
    }

    /**
     * Redraws the subject card at its current index; nothing happens when it is missing.
     */
    private void refreshOfflineSubjectCard() {

        if (subjectsMessage != null) {

            int pos =
                    messages.indexOf(subjectsMessage);

            if (pos >= 0) {
                adapter.notifyItemChanged(pos);
            }
        }
    }

    /**
     * Checks that the first question has real content. Length is checked on the raw text; then
     * Persian letter forms are unified, punctuation becomes spaces, listed greetings are removed,
     * and at least six words and thirty letters or digits must remain.
     */
    private boolean validateOfflineInitialMessage() {
        String rawText = et_content.getText().toString().trim();
        if (rawText.length() > MAX_LEN) {
            et_content.setError("حداکثر طول پیام ۱۰۰۰ کاراکتر است.");
            et_content.requestFocus();
            return false;
        }
        // Arabic yeh and kaf become their Persian forms, and the zero-width non-joiner becomes a
        // space, so joined words count as separate words; anything that is not a letter, digit or
        // space is then blanked out.
        String text = rawText
                .replace('ي', 'ی').replace('ك', 'ک')
                .replace('\u200c', ' ')
                .replaceAll("[^\\p{L}\\p{N}\\s]", " ")
                .replaceAll("\\s+", " ")
                .trim();
        // Removes a fixed list of greeting and small-talk phrases, but only as whole
        // space-separated tokens: the lookarounds require whitespace or a text boundary on both
        // sides.
        text = text.replaceAll("(?<!\\S)(?:سلام(?: علیکم)?|درود|وقت بخیر|خوبی|خوبید|چطوری|چطورید|چه خبر|چی کار می کنی|چی کار میکنی|چه کار می کنی|چه کار میکنی)(?!\\S)", " ")
                .replaceAll("\\s+", " ").trim();
        // An empty string would split into one empty word, so it is counted as zero.
        int words = text.isEmpty() ? 0 : text.split("\\s+").length;
        // Only letters and digits remain, counted by code point.
        String letters = text.replaceAll("[^\\p{L}\\p{N}]", "");
        // Both limits must be met. For example, five long words with 40 letters fail on words, and
        // six two-letter words give only 12 letters and fail on length.
        if (words < 6 || letters.codePointCount(0, letters.length()) < 30) {
            et_content.setError("توضیح شما کافی نیست. لطفاً سوال و مشکل خود را در یک جملهٔ کامل توضیح دهید ");
            et_content.requestFocus();
            return false;
        }
        et_content.setError(null);
        return true;
    }

    /**
     * Saves one text message to the reservation. It runs only when the history is ready, no
     * request is in flight, nothing is submitted, and a subject is confirmed. On success it
     * appends the saved bubble, clears the editor, and moves the completion card to the end.
     */
    private void sendOfflineMessage() {
        if (!offlineHistoryReady || isOfflineHistoryReviewBlocked() || answeringType != 1 || offlineSubmitted
                || offlineSubmitCall != null || offlineFileCall != null || offlineDraftCall != null
                || offlineReservationId == null || offlineMessageCall != null) {
            return;
        }
        if (subjectsMessage == null || !subjectsMessage.subjectConfirmed || subjectsMessage.selectedTopicId == null) {
            return;
        }

        String text = et_content.getText().toString().trim();
        // An empty editor gets its own error before the content check.
        if (text.isEmpty()) {
            et_content.setError("متن سؤال را وارد کنید.");
            return;
        }
        if (!validateOfflineInitialMessage()) {
            return;
        }
        et_content.setError(null);
        // The trimmed text is sent as typed; the normalised copy exists only for the content
        // check.
        offlineMessageCall = requestAPI.AddAnsweringMessage(new AnsweringMessageRequest(
                offlineReservationId, answeringType, text));
        // Disables the editor and, through updateOfflineSendButton, both buttons, because
        // offlineMessageCall is already set.
        setOfflineMessageSending(true);
        offlineMessageCall.enqueue(new Callback<AnsweringMessageResponse>() {
            @Override
            public void onResponse(Call<AnsweringMessageResponse> call, Response<AnsweringMessageResponse> response) {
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
                // Without the saved message id, later draft loads could not recognise this bubble
                // as a duplicate, so such a reply is treated as incomplete.
                if (body.getAnsweringMessageId() == null || body.getFromUserId() == null) {
                    Toast.makeText(AnsweringTalabeActivity.this,
                            "اطلاعات پیام ذخیره\u200cشده کامل نیست.",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The server's stored text is preferred and the local text is the fallback; the
                // send time is formatted as Tehran time.
                AnsweringMessage savedMessage = new AnsweringMessage(
                        body.getFromUserId(), 0,
                        body.getText() != null ? body.getText() : text, null,
                        formatOfflineMessageTime(body.getSendAt()),
                        true, false);
                // The message id and reservation id let showOfflineDraftMessages skip this bubble
                // when the draft is loaded again.
                savedMessage.answeringMessageId = body.getAnsweringMessageId();
                savedMessage.sourceAnsweringRegisterId = offlineReservationId;
                messages.add(savedMessage);
                int position = messages.size() - 1;
                adapter.notifyItemInserted(position);
                recycler_view.scrollToPosition(position);
                // The editor is cleared only after a confirmed save, so a failed send keeps the
                // text for another try.
                et_content.setText("");
                // Moves the completion card below the new bubble and hides the editor.
                showOfflineQuestionCompletion();
            }

            @Override
            public void onFailure(Call<AnsweringMessageResponse> call, Throwable t) {
                if (call.isCanceled() || call != offlineMessageCall || isFinishing() || isDestroyed()) return;
                offlineMessageCall = null;
                setOfflineMessageSending(false);
                Toast.makeText(AnsweringTalabeActivity.this,
                        "پاسخ سرور دریافت نشد؛ متن سؤال شما حفظ شده است.",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Disables the editor while sending; updateOfflineSendButton reads both the editor state and
     * offlineMessageCall, so it runs after both are set.
     */
    private void setOfflineMessageSending(boolean sending) {
        et_content.setEnabled(!sending);
        updateOfflineSendButton();
    }

    /**
     * The send time has no offset and is taken as Tehran wall time, shown as a left-to-right
     * Shamsi run. Empty or unparsable input gives an empty string, never an exception.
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

    /**
     * Sets up the live session: reads ids from the intent and the saved token, restores the peer
     * id and call state, shows the tips dialog, subscribes to presence, and, when the hub exists,
     * loads history and wires chat, files and back handling.
     */
    private void initOnlineAnswering() {
        onlineSessionActive = true;
        stateText = findViewById(R.id.txt_connection_state);
        overlay          = findViewById(R.id.progressBar_answering_talabe);
        progressUpload   = findViewById(R.id.progress_upload);
        attach_file = findViewById(R.id.attach_file);
        // Missing extras become "0", which the peer-id helpers and maybeSendUserReadyAck treat as
        // unknown.
        toAnsweringId = String.valueOf(getIntent().getIntExtra("AnsweringId",0));
        answeringDate = getIntent().getStringExtra("AnsweringDate");
        toUserId      = String.valueOf(getIntent().getIntExtra("ToUserId",0));
        // Restores the peer id saved for this slot when the intent had none.
        restoreToUserIdIfNeeded();

        // Saving right away keeps the peer id for the next time this slot is opened; "0" or empty
        // is never saved.
        persistToUserId(toUserId);
        doAction        = getIntent().getBooleanExtra("DO_ACTION", false);
        answering_container = findViewById(R.id.answering_container);
        cardQueue  = findViewById(R.id.cardQueue);
        txtQueue   = findViewById(R.id.txtQueue);
        // Restores the timer start and the last phase line from the statics, so a recreated screen
        // continues the running call display.
        if (S_callStartAtMs > 0) callStartAtMs = S_callStartAtMs;
        if (!TextUtils.isEmpty(S_lastPhaseTitle)) {
            lastPhaseTitle = S_lastPhaseTitle;
            lastPhaseSub   = S_lastPhaseSub;
        }
        // Dismisses the notification that opened this screen, when its id was passed.
        int cancelNid = getIntent().getIntExtra("CANCEL_NID", 0);
        if (cancelNid != 0) {
            android.app.NotificationManager nm =
                    (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(cancelNid);
        }

        SharedPreferences myPrefs = getSharedPreferences("tokenPreference", Context.MODE_PRIVATE);
        String Mytoken = myPrefs.getString("token", "");
        // The log shows only whether a token exists. With an empty token the parsing block is
        // skipped and myUserId stays empty.
        Log.i("answeringHub", "token:" + (Mytoken.isEmpty() ? "none" : "***"));

        // شناسه کاربر از payload توکن JWT خوانده می‌شود
        if (!Mytoken.isEmpty()) {
            try {
                // The JWT payload is the second dot-separated segment, in URL-safe Base64. A
                // malformed token or a missing claim is caught, and the screen is closed.
                String[] parts = Mytoken.split("\\.");
                String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
                JSONObject json = new JSONObject(payload);
                // The claim value must be numeric, because later code passes myUserId to
                // Integer.parseInt.
                myUserId = json.getString(
                        "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/nameidentifier");
            } catch (Exception e) {
                e.printStackTrace();
                finish();
                return;
            }
        }

        // فقط یک‌بار نمایش داده شود
        loadQueueHidden();          // مخفی نگهداشته کارت تا پاسخ بیاید
        // The tips dialog needs both myUserId and toAnsweringId, which are set above.
        maybeShowEnterDialogOnce();


        txtStatus = findViewById(R.id.StatusSupport);


        // دریافت لحظه‌ای وضعیت حضور
        if (online != null) {
            // Presence updates decide the queue card, and support presence decides the status line
            // and seen marks; both callbacks move their UI work to the main thread.
            online.setListener(new OnlineUsersClient.Listener() {
                @Override
                public void onUsersOnlineUpdated(String usersJson) {
                    // Counts the users still waiting (statusAnswer null) before this user's entry.
                    // Any parse error, such as a missing userId, is logged and leaves the UI
                    // unchanged.
                    try {
                        JsonArray users = JsonParser.parseString(usersJson).getAsJsonArray();
                        int myId = Integer.parseInt(myUserId);
                        boolean iAmWaiting = false;
                        int peopleAheadNotEvaluated = 0; // فقط افرادی که statusAnswer == null
                        // The walk stops at this user's own entry. For example, [A waiting, B
                        // answered, C waiting, me waiting] gives two ahead and position 3. If the
                        // user is absent, everyone is counted, but iAmWaiting stays false and the
                        // card is hidden.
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
                        // Effectively final copies are needed for the lambda.
                        boolean waiting = iAmWaiting;
                        runOnUiThread(() -> {
                            if (cardQueue == null || txtQueue == null) return;
                            // Once hidden for this user and slot, the card stays hidden whatever
                            // the feed says.
                            if(!cardQueueShow)
                            {
                                cardQueue.setVisibility(View.GONE);
                                return;
                            }
                            // Before the queue opens, only a fixed notice is shown, and it
                            // animates once; positions are not shown yet.
                            if (isQueueNotStarted()) {
                                Log.i("answeringHub", "queue message: checkStartQueue message");
                                cardQueue.setVisibility(View.VISIBLE);
                                if (!queueNotStartedTextAnimated) {
                                    queueNotStartedTextAnimated = true;
                                    animateQueueText(txtQueue, "شماره نوبت شما ۱۵ دقیقه قبل از شروع پاسخگویی نمایش داده می\u200cشود، لذا برای صحبت برخط با کارشناس لازم است در ساعت پاسخگویی تعیین شده مراجعه نمایید.");
                                }
                                return;
                            }

                            // A user who is not waiting, or not in the list, sees no card.
                            if (!waiting) {
                                cardQueue.setVisibility(View.GONE);
                                return;
                            }
                            cardQueue.setVisibility(View.VISIBLE);

                            // Position 1 gets the "your turn" text, positions 2 and 3 a
                            // waiting-nearby text with the ordinal, and later positions just the
                            // ordinal.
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
                    // Skips updates for a closing screen; the UI work below runs only while the
                    // status view exists.
                    if (isFinishing() || isDestroyed()) return;

                    runOnUiThread(() -> {
                        if (txtStatus != null) {
                            isSupportOnline = isOnline;
                            setSupportStatus(isOnline);
                            // Expert online plus an opened chat marks the user's bubbles as seen,
                            // then clears the flag so this happens once per opening.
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
        // Without a hub client the live screen shows no history and gets no send, attach or back
        // handling.
        if (answeringHub == null) return;
        iniAnswering();
        // In live mode attach always opens the gallery; handlePickedImage then uses uploadImage
        // because onlineSessionActive is set.
        attach_file.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            pickImageLauncher.launch(intent);
        });
        // ============================= back button =============================
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Back goes through handleBackPress, so during a running call it returns to the call
            // screen instead of simply closing.
            @Override
            public void handleOnBackPressed() {
                handleBackPress(this);
            }
        });
    }

    /**
     * In live mode marks the chat as visible, sends a pending ready acknowledgment for a push
     * launch, and restarts the call timer when a call start is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (!onlineSessionActive) return;

        // کاربر وارد چت شد
        AnsweringState.setChatVisible(true);

        // اگر از پوش آمده، یک بار آماده بازنشانی بفرست
        if (doAction) {
            // maybeSendUserReadyAck checks chat visibility, which is set just above, so the
            // visibility must be set first.
            maybeSendUserReadyAck();
            doAction = false;
        }
        if (callStartAtMs > 0) startCallTimerIfNeeded();
    }
    /**
     * The chat is marked invisible when the screen stops, except after the ready exchange, when it
     * stays marked visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!onlineSessionActive) return;
        if (!AnsweringState.isReadyMarked()) {
            AnsweringState.setChatVisible(false);
        }
    }

    /**
     * setIntent makes later getIntent calls see the new extras; in live mode it dismisses the
     * notification that opened the screen and tries the ready acknowledgment again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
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

    /**
     * Cancels every pending booking request so late callbacks see a cancelled call or a destroyed
     * activity, stops the countdown, and ends the review controller. In live mode it also detaches
     * hub and presence listeners, clears keep-screen-on, and releases the proximity lock.
     */
    @Override
    protected void onDestroy() {
        if (offlineHistoryReview != null) offlineHistoryReview.destroy();
        callUiH.removeCallbacks(reservationCountdown);
        cancelOfflineHistoryCall();
        if (currentSnack != null) currentSnack.dismiss();
        if (answeringInfoCall != null) answeringInfoCall.cancel();
        if (reservationCall != null) reservationCall.cancel();
        if (offlineSubjectsCall != null) offlineSubjectsCall.cancel();
        if (offlineMessageCall != null) offlineMessageCall.cancel();
        if (offlineSubjectSaveCall != null) offlineSubjectSaveCall.cancel();
        if (offlineDraftCall != null) offlineDraftCall.cancel();
        if (offlineFileCall != null) offlineFileCall.cancel();
        if (offlineSubmitCall != null) offlineSubmitCall.cancel();

        if (!onlineSessionActive) {
            super.onDestroy();

            return;
        }
        // The hangup handler and the listeners capture this activity, so they are removed from
        // the shared clients before the activity goes away.
        if (answeringHub != null && answeringHub.getHub() != null)
            answeringHub.getHub().remove("webrtc:hangup");
        // Clearing the listeners stops the shared clients from calling into a destroyed screen.
        if (answeringHub != null) answeringHub.setListener(null);
        if (online != null) online.setListener(null);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // Releasing a lock that is not held would throw, hence the isHeld check; any other
            // error is ignored.
            if (proxLock != null && proxLock.isHeld()) proxLock.release();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
    /**
     * Only request code 1 is handled, and only in live mode; on a grant the call audio route is
     * applied again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (!onlineSessionActive) return;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyAudioRouteNow();
                    Log.d("answeringHub", "Permission granted");
                } else {
                    Log.d("answeringHub", "Permission denied");
                }
                break;
        }
    }


    /**
     * Uses the layout's toolbar as the action bar with no title and no up button; the live path
     * calls it a second time, which only repeats the setup.
     */
    public void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);

        actionBar.setTitle(null);
    }




    /**
     * Shows the overlay, builds a new adapter and API client, loads this user's message history
     * for the slot, and installs the hub listener and hangup handler. It also wires send and back;
     * the overlay stays up until the history arrives.
     */
    public void iniAnswering() {
        overlay.setVisibility(View.VISIBLE);

        Retrofit retrofit;
        recycler_view = findViewById(R.id.recyclerView);
        String baseUrl = "https://server.example";
        // Ensures exactly one slash before the attachment folder path.
        if (!baseUrl.endsWith("/")) baseUrl += "/";
        String imageBase = baseUrl + "upload/AnsweringFiles/";

        adapter = new AnsweringAdapter(messages, imageBase);
        retrofit = APIClient.getClient("https://server.example/api/", this);
        recycler_view.setLayoutManager(new LinearLayoutManager(this));
        recycler_view.setAdapter(adapter);
        requestAPI = retrofit.create(APIInterface.class);

        // History for this user and slot; both ids are parsed from strings, so they must be
        // numeric here.
        requestAPI.GetMessagesUser(new MessagesUser(Integer.parseInt(myUserId), Integer.parseInt(toAnsweringId))).enqueue(new Callback<List<MessagesUser>>() {
            @Override
            public void onResponse(Call<List<MessagesUser>> call, Response<List<MessagesUser>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    for (MessagesUser item : response.body()) {
                        String timeOnly = "";
                        String sendAt = item.SendAt;
                        // In an ISO date-time, characters 11 to 16 are the hours and minutes; for
                        // the pattern "yyyy-MM-ddTHH:mm:ss" the result is "HH:mm". Shorter strings
                        // give no time.
                        if (sendAt != null && sendAt.length() >= 16) {
                            timeOnly = sendAt.substring(11, 16);
                        }
                        // Overwritten on every row, so it ends as the last row's status.
                        statusAnswering = item.StatusAnswer;
                        messages.add(new AnsweringMessage(
                                item.FromUserId,
                                item.ToUserId,
                                item.Message,
                                item.FileName,
                                timeOnly,
                                item.FromUserId == Integer.parseInt(myUserId),
                                item.IsSeen
                        ));
                    }
                    runOnUiThread(() -> {
                        adapter.notifyDataSetChanged();
                        if (!messages.isEmpty()) recycler_view.scrollToPosition(messages.size() - 1);
                    });
                    overlay.setVisibility(View.GONE);
                    // A status on the last row means the session has ended, so the closing notice
                    // is added and input is removed.
                    if (statusAnswering != null) {
                        CloseAnsweringAction();
                    }
                } else {
                    Toast.makeText(AnsweringTalabeActivity.this,
                            "خطا در پاسخ سرور: " + response.code(), Toast.LENGTH_SHORT).show();
                    overlay.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<List<MessagesUser>> call, Throwable t) {
                if (call.isCanceled()) return;
                Toast.makeText(AnsweringTalabeActivity.this,
                        getString(R.string.error_connection_server) + (t.getMessage() != null ? t.getMessage() : ""), Toast.LENGTH_SHORT).show();
                overlay.setVisibility(View.GONE);
                Log.d("answeringHub", "err: " + t.getMessage());
            }
        });


        // Handles live events from the expert: text, files, connection state, closing and errors.
        // Incoming ids also refresh the saved peer id.
        answeringHub.setListener(new AnsweringHubClient.Listener() {
            @Override
            public void onReceivePrivateMessage(String fromUserId, String fromConnectionId, JsonElement sendAtJson, String message) {

                // The sender becomes the reply target, and is saved so a reopened screen can reply
                // without extras.
                toUserId=fromUserId;
                persistToUserId(toUserId);

                String timeOnly = "";
                // Same hours-and-minutes slice as the history rows.
                if (sendAtJson != null && sendAtJson.getAsString().length() >= 16) {
                    timeOnly = sendAtJson.getAsString().substring(11, 16);
                }
                boolean isMine = fromUserId.equals(myUserId);

                String msgStr = message;
                // The first opening signal is shown as the ready bubble and answered with the
                // ready message; the queue card is hidden for good and the user's bubbles are
                // marked seen.
                if (!TextUtils.isEmpty(msgStr) && "OpenChatUser".equals(msgStr) && AnsweringState.markReadyOnce()) {
                    msgStr = getString(R.string.answering_ready);
                    if (doAction) {
                        doAction=false;
                    }
                    runOnUiThread(() -> {
                        answeringHub.sendPrivateMessage(toUserId, toAnsweringId, "ReadyTalabe");
                        cardQueue.setVisibility(View.GONE);
                        setQueueHidden(true);
                        isChatOpenedBySupport = true;
                        applySeenUiForMyMessages();
                    });
                }
                // The first signal was already replaced above, so this catches only repeats: when
                // the ready state is marked they refresh the seen marks and add no bubble.
                if (!TextUtils.isEmpty(msgStr) && "OpenChatUser".equals(msgStr) && AnsweringState.isReadyMarked()) {
                    isChatOpenedBySupport = true;
                    applySeenUiForMyMessages();
                    return;
                }

                // Incoming bubbles are created as seen.
                AnsweringMessage packet = new AnsweringMessage(
                        Integer.parseInt(fromUserId),
                        Integer.parseInt(myUserId),
                        msgStr,
                        null,
                        timeOnly,
                        isMine,
                        true
                );
                runOnUiThread(() -> {
                    messages.add(packet);
                    adapter.notifyItemInserted(messages.size() - 1);
                    recycler_view.scrollToPosition(messages.size() - 1);
                });
            }
            // Same handling as text, but the bubble carries the server file path instead of text.
            @Override
            public void onReceivePrivateFile(String fromUserId, String fromConnectionId, JsonElement sendAtJson, String filePath) {

                toUserId=fromUserId;
                persistToUserId(toUserId);

                String timeOnly = "";
                if (sendAtJson != null && sendAtJson.getAsString().length() >= 16) {
                    timeOnly = sendAtJson.getAsString().substring(11, 16);
                }
                boolean isMine = fromUserId.equals(myUserId);
                AnsweringMessage packet = new AnsweringMessage(
                        Integer.parseInt(fromUserId),
                        Integer.parseInt(myUserId),
                        null,
                        filePath,
                        timeOnly,
                        isMine,
                        true
                );

                runOnUiThread(() -> {
                    messages.add(packet);
                    adapter.notifyItemInserted(messages.size() - 1);
                    recycler_view.scrollToPosition(messages.size() - 1);
                });
            }

            // Any state other than "connected" shows the overlay with a message for closed,
            // connecting, or any other state (reconnecting).
            @Override
            public void onStateChanged(String state) {
                runOnUiThread(() -> {
                    if ("connected".equals(state)) {
                        overlay.setVisibility(View.GONE);
                    } else {
                        overlay.setVisibility(View.VISIBLE);
                        if ("closed".equals(state))
                            stateText.setText("ارتباط قطع شد، تلاش مجدد…");
                        else if ("connecting".equals(state))
                            stateText.setText("در حال اتصال…");
                        else
                            stateText.setText("در حال اتصال مجدد…");
                    }
                });
            }

            // A close event adds the closing notice and removes the input bar, unless the input
            // container was never found.
            @Override
            public void onCloseAnswering(String reason) {

                if(answering_container==null)
                    return;
                else
                    CloseAnsweringAction();

            }




            // Errors are shown like a dropped connection and leave the overlay up.
            @Override
            public void onError(String where, Throwable err) {
                runOnUiThread(() -> {
                    overlay.setVisibility(View.VISIBLE);
                    stateText.setText("ارتباط قطع شد، تلاش مجدد…");
                });
            }
        });

        // The expert hung up: the call notification and pending call are cleared, the timer stops,
        // the status shows the end-of-call line with the duration, and both start times reset so
        // the next call starts from zero.
        answeringHub.getHub().on("webrtc:hangup", (fromUserId, payload) -> {
            callEnded = true;
            toUserId=fromUserId;
            ShowSupportReadyCallNotification.cancel(this);
            PendingCallStore.clear(this);
            Log.i("answeringHub", "HANGUP <= from=" + fromUserId + " payload=" + payload);
            runOnUiThread(() -> {
                // Duration from the stored start; with no start, 0, and the subtitle is left
                // empty.
                long dur = (callStartAtMs == 0) ? 0 : System.currentTimeMillis() - callStartAtMs;
                stopCallTimer();
                setPhase("تماس پایان یافت", dur > 0 ? ("مدت: " + fmt(dur)) : "");
                callStartAtMs = 0;
                S_callStartAtMs = 0;
            });
        }, String.class, String.class);

        btn_send = findViewById(R.id.btn_send);
        et_content = findViewById(R.id.text_content);

        // In live mode send goes straight to the hub.
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendChat();
            }
        });
        // The watcher does nothing here, because onlineSessionActive is true.
        et_content.addTextChangedListener(contentWatcher);
        View btn_back = findViewById(R.id.lyt_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dispatches a back press, which reaches the callback registered in
                // initOnlineAnswering.
                onBackPressed();
            }   });
    }





    /**
     * Adds the bubble locally with the current HH:mm time and the expert's online state as its
     * seen flag, then sends the text through the hub. Both user ids are parsed as integers, so
     * toUserId must be known and numeric.
     */
    private void sendChat() {
        String input = et_content.getText().toString().trim();
        if (input.isEmpty()) return;
        if (input.length() > MAX_LEN) {
            Toast.makeText(this, "حداکثر طول پیام ۱۰۰۰ حرف است", Toast.LENGTH_SHORT).show();
            return;
        }
        String nowSend = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        AnsweringMessage cm = new AnsweringMessage(
                Integer.parseInt(myUserId), Integer.parseInt(toUserId),
                input, null, nowSend, true, isSupportOnline
        );
        messages.add(cm);
        adapter.notifyItemInserted(messages.size() - 1);
        recycler_view.scrollToPosition(messages.size() - 1);

        answeringHub.sendPrivateMessage(toUserId,toAnsweringId,input);
        et_content.setText("");

    }



    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);
        this.hideKeyboard();
    }

    /**
     * Hides the soft keyboard only when a view has focus, since its window token is needed.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Formats a duration as minutes and seconds; minutes are not capped at 60. For example, 125000
     * ms gives 02:05 and 3725000 ms gives 62:05.
     */
    private static String fmt(long ms) {
        long s = ms / 1000, m = s / 60, r = s % 60;
        return String.format(Locale.US, "%02d:%02d", m, r);
    }

    /**
     * Builds the status as the support line, a newline, two spaces, the title and then the
     * subtitle. A green phone icon covers the first space of the last line. The end-of-call title
     * adds a shake and then turns the icon red. The phase is copied to the statics for recreation.
     */
    private void setPhase(String title, String subtitle) {
        if (txtStatus == null) {
            return;
        }

        lastPhaseTitle = title;
        lastPhaseSub   = subtitle;

        StringBuilder text = new StringBuilder();

        if (supportStatusLine != null && !supportStatusLine.isEmpty()) {
            text.append(supportStatusLine);
        }

        // The first of the two spaces is the placeholder that the icon span replaces.
        text.append("\n  ").append(title);

        if (subtitle != null && !subtitle.isEmpty()) {
            text.append("  ").append(subtitle);
        }

        SpannableString spannable = new SpannableString(text.toString());
        Drawable d = ContextCompat.getDrawable(this, R.drawable.ic_phone_call);
        if (d != null) {
            d = DrawableCompat.wrap(d);
            DrawableCompat.setTint(d, Color.parseColor("#00E676"));
            int size = dp(18); // اندازه‌ی آیکن
            d.setBounds(0, 0, size, size);
            ImageSpan span = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BOTTOM);
            // With an empty support line the text starts with the newline, so the icon goes at
            // index 1.
            int iconIndex = text.lastIndexOf("\n") + 1; // جایگاه آیکن، اول خطِ آخر
            spannable.setSpan(span, iconIndex, iconIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        txtStatus.setText(spannable);
        // For the end-of-call title the span is rebuilt with a mutated drawable, so the red tint
        // below does not change the shared icon used elsewhere.
        if ("تماس پایان یافت".equals(title)) {
            Drawable iconSource = ContextCompat.getDrawable(this, R.drawable.ic_phone_call);
            if (iconSource == null) return;
            Drawable icon = DrawableCompat.wrap(iconSource).mutate();

            int size = dp(18);
            icon.setBounds(0, 0, size, size);

            DrawableCompat.setTint(icon, Color.parseColor("#00E676"));
            SpannableString ss = new SpannableString(txtStatus.getText());
            String str = ss.toString();
            int iconIndex = str.lastIndexOf("\n") + 1;
            ss.setSpan(new ImageSpan(icon, DynamicDrawableSpan.ALIGN_BOTTOM),
                    iconIndex, iconIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtStatus.setText(ss);

            ObjectAnimator shake = ObjectAnimator.ofFloat(txtStatus,
                    "translationX", 0f, -6f, 6f, -6f, 6f, 0f);
            shake.setDuration(350);
            shake.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Tints red after the shake and sets the text again so the span is redrawn in
                    // the new colour.
                    DrawableCompat.setTint(icon, Color.parseColor("#F44336"));
                    txtStatus.setText(ss);
                }
            });
            shake.start();

        }

        // Updated on every call so a recreated activity shows the latest phase.
        S_lastPhaseTitle = lastPhaseTitle;
        S_lastPhaseSub   = lastPhaseSub;
    }

    /**
     * Converts dp to pixels, truncating. For example, 18 dp at density 2.75 gives 49.5, stored as
     * 49.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    /**
     * Keeps an existing start time, for example one restored from the static, so a resumed timer
     * does not reset, then posts a loop that redraws the talking phase every second.
     */
    private void startCallTimerIfNeeded() {
        if (callStartAtMs == 0) callStartAtMs = System.currentTimeMillis();
        S_callStartAtMs = callStartAtMs;
        if (callTimerR != null) return;
        callTimerR = new Runnable() {
            @Override
            public void run() {
                long diff = System.currentTimeMillis() - callStartAtMs;
                setPhase("در حال صحبت", "مدت: " + fmt(diff));
                callUiH.postDelayed(this, 1000);
            }
        };
        callUiH.post(callTimerR);
    }

    /**
     * Removes the pending tick and clears the field so a later start can schedule again.
     */
    private void stopCallTimer() {
        if (callTimerR != null) {
            callUiH.removeCallbacks(callTimerR);
            callTimerR = null;
        }
    }

    /**
     * Sets the green online or red offline line. If a phase is showing it is redrawn under the new
     * line; otherwise only the line is shown.
     */
    private void setSupportStatus(boolean connected) {
        supportStatusLine = connected ? "🟢 کارشناس آنلاین است" : "🔴 کارشناس آفلاین است";
        if (txtStatus != null) {
            if (lastPhaseTitle != null && !lastPhaseTitle.isEmpty()) {
                setPhase(lastPhaseTitle, lastPhaseSub);
            } else {
                txtStatus.setText(supportStatusLine);
            }
        }
    }

    /**
     * Booking mode has no menu. In live mode the speaker item shows the loudspeaker icon when
     * speakerForced is true, else the phone icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!onlineSessionActive) return false;
        getMenuInflater().inflate(R.menu.menu_answering_talabe, menu);
        MenuItem mi = menu.findItem(R.id.action_speaker);
        if (mi != null) {
            mi.setIcon(speakerForced
                    ? android.R.drawable.ic_lock_silent_mode_off
                    : R.drawable.ic_call);
        }
        return true;
    }

    /**
     * Toggling the speaker flips the flag, swaps the icon, applies the route at once (which also
     * updates the proximity lock), and shows a right-to-left snackbar.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_speaker) {
            speakerForced = !speakerForced;
            item.setIcon(speakerForced
                    ? android.R.drawable.ic_lock_silent_mode_off
                    : R.drawable.ic_call);
            applyAudioRouteNow();
            Snackbar s = Snackbar.make(findViewById(android.R.id.content),
                    speakerForced ? "صدا به اسپیکر منتقل شد" : "صدا به گوشی منتقل شد",
                    Snackbar.LENGTH_LONG);
            rtlify(s);
            s.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Compresses the picked image off the main thread, then on the main thread sends it to the
     * booking upload (type 1) or the live upload. A null file means no size under 5 MB could be
     * reached.
     */
    private void handlePickedImage(final Uri uri) {
        // In booking mode attach may have been disabled while the picker was open; the pick is
        // then dropped.
        if (answeringType == 1 && !attach_file.isEnabled()) return;
        new Thread(() -> {
            try {
                final File file = compressToUnder5MB(uri);
                runOnUiThread(() -> {
                    // The activity may have closed while compressing, so nothing is touched then.
                    if (isFinishing() || isDestroyed()) return;
                    if (file != null) {
                        if (answeringType == 1) {
                            uploadOfflineImage(file);
                        } else if (onlineSessionActive) {
                            uploadImage(file, uri);
                        }
                    } else {
                        Toast.makeText(AnsweringTalabeActivity.this,
                                "عکس آماده نشد؛ حداکثر حجم عکس باید ۵ مگابایت باشد.",
                                Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                Log.e("answeringHub", "prepare image failed", e);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    Toast.makeText(AnsweringTalabeActivity.this,
                            "خطا در آماده\u200cسازی عکس",
                            Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /**
     * Decodes at most about 1280 px per side, then writes JPEG at quality 90, lowering by 10 until
     * the file is under MAX_BYTES. Below 40 it shrinks by 15% and starts again at 85, giving up
     * when a side drops below 600.
     */
    private File compressToUnder5MB(Uri uri) throws Exception {
        final int MAX_DIM = 1280;
        Bitmap bmp = decodeBitmapFromUri(uri, MAX_DIM, MAX_DIM);
        if (bmp == null) return null;
        File out = new File(getCacheDir(), "up_" + System.currentTimeMillis() + ".jpg");
        int quality = 90;
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        while (true) {
            writeJpeg(bmp, out, quality);
            if (out.length() <= MAX_BYTES) {
                return out;
            }
            quality -= 10;
            // Qualities 90 down to 40 are tried first. For example, 1280x960 that never fits
            // shrinks to 1088x816, then 924x693, and then 785x589, which is below 600 and returns
            // null.
            if (quality < 40) {
                width = (int) (width * 0.85f);
                height = (int) (height * 0.85f);
                if (width < 600 || height < 600) {
                    if (out.exists()) {
                        out.delete();
                    }
                    return null;
                }
                Bitmap scaled = Bitmap.createScaledBitmap(bmp, width, height, true);
                // The previous bitmap is recycled only when scaling made a new one, since
                // createScaledBitmap may return the same object.
                if (scaled != bmp) {
                    bmp.recycle();
                }
                bmp = scaled;
                quality = 85;
            }
        }
    }

    /**
     * Overwrites the same output file on every pass, so only the last attempt stays on disk.
     */
    private void writeJpeg(Bitmap bmp, File out, int quality) throws Exception {
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
        }
    }

    /**
     * First decodes only the bounds to choose a sample size, then decodes for real; the stream is
     * opened again because the first one has been consumed.
     */
    private Bitmap decodeBitmapFromUri(Uri uri, int reqW, int reqH) throws Exception {
        ContentResolver resolver = getContentResolver();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        try (InputStream is1 = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(is1, null, opts);
        }
        opts.inSampleSize = calcInSampleSize(opts, reqW, reqH);
        opts.inJustDecodeBounds = false;
        try (InputStream is2 = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(is2, null, opts);
        }
    }

    /**
     * Doubles the sample until both sides fit the limits. For example, 4000x3000 against 1280
     * gives 4, decoding to about 1000x750. Unknown bounds (0) give 1.
     */
    private int calcInSampleSize(BitmapFactory.Options options, int reqW, int reqH) {
        int h = options.outHeight, w = options.outWidth, sample = 1;
        while (h / sample > reqH || w / sample > reqW) {
            sample *= 2;
        }
        return Math.max(1, sample);
    }

    /**
     * Uploads the compressed file with the slot, peer and user ids as text fields, showing
     * determinate progress in place of the attach button. On success it adds a bubble for the
     * picked image and sends the server's file name to the expert through the hub.
     */
    private void uploadImage(File compressed, Uri originalUri) {
        progressUpload.setIndeterminate(false);
        progressUpload.setProgress(0);
        progressUpload.setVisibility(View.VISIBLE);
        attach_file.setVisibility(View.GONE);
        ProgressRequestBody body = new ProgressRequestBody(compressed, "image/jpeg", (uploaded, total) -> {
            // Progress as a percentage; 2621440 of 5242880 bytes gives 50, and an unknown total
            // shows 0.
            int percent = (total <= 0) ? 0 : (int) (uploaded * 100L / total);
            runOnUiThread(() -> progressUpload.setProgress(percent));
        });
        MultipartBody.Part partImage = MultipartBody.Part.createFormData("ImageFile", compressed.getName(), body);
        RequestBody answeringId = RequestBody.create(String.valueOf(toAnsweringId), MediaType.parse("text/plain"));
        RequestBody toId = RequestBody.create(String.valueOf(toUserId), MediaType.parse("text/plain"));
        RequestBody myId = RequestBody.create(String.valueOf(myUserId), MediaType.parse("text/plain"));
        requestAPI = APIClient.getClient("https://api.example/api/", this).create(APIInterface.class);
        requestAPI.UploadImage(toId, answeringId, myId, partImage).enqueue(new Callback<UploadImageResponse>() {
            @Override
            public void onResponse(Call<UploadImageResponse> call, Response<UploadImageResponse> response) {
                runOnUiThread(() -> {
                    progressUpload.setProgress(100);
                    progressUpload.setVisibility(View.GONE);
                    attach_file.setVisibility(View.VISIBLE);
                });
                if (response.isSuccessful() && response.body() != null) {
                    String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
                    int fromId = Integer.parseInt(myUserId);
                    int toIdInt = TextUtils.isEmpty(toUserId) ? 0 : Integer.parseInt(toUserId);
                    // The local bubble shows the picked image's Uri rather than the uploaded file
                    // name.
                    AnsweringMessage chatMessage = new AnsweringMessage(fromId, toIdInt, null, originalUri.toString(), time, true, false);
                    runOnUiThread(() -> {
                        messages.add(chatMessage);
                        adapter.notifyItemInserted(messages.size() - 1);
                        recycler_view.scrollToPosition(messages.size() - 1);
                    });
                    if (answeringHub != null) {
                        answeringHub.sendPrivateFile(toUserId, toAnsweringId, response.body().FileName);
                    }
                } else {
                    Toast.makeText(AnsweringTalabeActivity.this, "آپلود ناموفق", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<UploadImageResponse> call, Throwable t) {
                runOnUiThread(() -> {
                    progressUpload.setProgress(100);
                    progressUpload.setVisibility(View.GONE);
                    attach_file.setVisibility(View.VISIBLE);
                });
                Toast.makeText(AnsweringTalabeActivity.this, "خطا در اتصال", Toast.LENGTH_SHORT).show();
                Log.e("answeringHub", "upload fail", t);
            }
        });
    }

    /**
     * Locks the editor and swaps the attach button for the progress indicator while a booking
     * upload runs.
     */
    private void setOfflineFileSending(boolean sending) {
        et_content.setEnabled(!sending);
        progressUpload.setVisibility(sending ? View.VISIBLE : View.GONE);
        attach_file.setVisibility(sending ? View.GONE : View.VISIBLE);
        updateOfflineSendButton();
    }

    /**
     * Uploads a compressed image as an attachment of the current reservation. It needs a ready
     * history, a confirmed subject and no other request in flight. A saved file is inserted above
     * the completion card and shown from the local copy.
     */
    private void uploadOfflineImage(File compressed) {
        if (!offlineHistoryReady || isOfflineHistoryReviewBlocked()
                || answeringType != 1 || offlineSubmitted
                || offlineSubmitCall != null || offlineReservationId == null
                || offlineDraftCall != null || offlineMessageCall != null
                || offlineFileCall != null || offlineSubjectSaveCall != null
                || subjectsMessage == null || !subjectsMessage.subjectConfirmed) {
            return;
        }
        // The reservation id is captured so a reply that arrives after the reservation changed can
        // be ignored.
        final int reservationId = offlineReservationId;
        ProgressRequestBody body = new ProgressRequestBody(
                compressed, "image/jpeg", (uploaded, total) -> {
            int percent = (total <= 0) ? 0 : (int) (uploaded * 100L / total);
            runOnUiThread(() -> {
                // Late progress events are ignored once the call has finished.
                if (isFinishing() || isDestroyed() || offlineFileCall == null) return;
                progressUpload.setProgress(percent);
            });
        });
        MultipartBody.Part part = MultipartBody.Part.createFormData(
                "ImageFile", compressed.getName(), body);
        RequestBody registerId = RequestBody.create(
                String.valueOf(reservationId), MediaType.parse("text/plain"));
        RequestBody qType = RequestBody.create(
                String.valueOf(answeringType), MediaType.parse("text/plain"));
        // The call is stored before setOfflineFileSending(true), so updateOfflineSendButton
        // already sees the upload in progress.
        offlineFileCall = requestAPI.UploadAnsweringFile(registerId, qType, part);
        progressUpload.setIndeterminate(false);
        progressUpload.setProgress(0);
        setOfflineFileSending(true);
        offlineFileCall.enqueue(new Callback<AnsweringFileResponse>() {
            @Override
            public void onResponse(Call<AnsweringFileResponse> call,
                                   Response<AnsweringFileResponse> response) {
                if (call != offlineFileCall || isFinishing() || isDestroyed()) return;
                offlineFileCall = null;
                setOfflineFileSending(false);
                // The reservation changed or was cleared while uploading; the reply no longer
                // applies.
                if (offlineReservationId == null || offlineReservationId != reservationId) {
                    return;
                }
                AnsweringFileResponse res = response.body();
                if (!response.isSuccessful() || res == null) {
                    String error = response.code() == 401
                            ? "لطفاً دوباره وارد حساب خود شوید."
                            : "پاسخ ثبت پیوست دریافت نشد.";
                    showOfflineMessageError(error);
                    return;
                }
                if (!res.isSuccess()) {
                    showOfflineMessageError(res.getMessage());
                    return;
                }
                // A saved attachment needs its file id, sender and file name; the id is also what
                // draft loads use to skip this bubble as a duplicate.
                if (res.getAnsweringFileId() == null || res.getFromUserId() == null
                        || TextUtils.isEmpty(res.getFileName())) {
                    showOfflineMessageError("اطلاعات پیوست ذخیره\u200cشده کامل نیست.");
                    return;
                }
                AnsweringMessage fileMessage = new AnsweringMessage(
                        res.getFromUserId(), 0, null, res.getFileName(),
                        formatOfflineMessageTime(res.getSendAt()), true, false);
                fileMessage.answeringFileId = res.getAnsweringFileId();
                fileMessage.sourceAnsweringRegisterId = offlineReservationId;
                // Pointing at the local compressed file and marking it downloaded lets the adapter
                // show it without fetching it from the server.
                fileMessage.localPath = compressed.getAbsolutePath();
                fileMessage.isDownloaded = true;
                fileMessage.downloadProgress = 100;
                // The attachment goes above the completion card when that card is in the list,
                // otherwise at the end.
                int completionIndex = completionMessage == null
                        ? messages.size()
                        : messages.indexOf(completionMessage);
                if (completionIndex < 0) completionIndex = messages.size();
                messages.add(completionIndex, fileMessage);
                adapter.notifyItemInserted(completionIndex);
                recycler_view.scrollToPosition(completionIndex);
                showOfflineQuestionCompletion();
            }

            @Override
            public void onFailure(Call<AnsweringFileResponse> call, Throwable t) {
                if (call.isCanceled() || call != offlineFileCall
                        || isFinishing() || isDestroyed()) return;
                offlineFileCall = null;
                setOfflineFileSending(false);
                showOfflineMessageError("پاسخ ارسال پیوست دریافت نشد؛ وضعیت ثبت آن مشخص نیست.");
            }
        });
    }

    /**
     * Sends the ready message once per process, and only while the chat is visible, the hub
     * exists, and both peer and slot ids are known and non-zero. It then shows a notice and hides
     * the queue card for good.
     */
    private void maybeSendUserReadyAck() {
        if (!AnsweringState.isChatVisible()) return;
        if (sentUserReadyAck) return;
        if (answeringHub == null) return;
        if (TextUtils.isEmpty(toUserId) || "0".equals(toUserId) || TextUtils.isEmpty(toAnsweringId) || "0".equals(toAnsweringId)) return;
        answeringHub.sendPrivateMessage(toUserId, toAnsweringId, "ReadyTalabe");
        Snackbar s = Snackbar.make(findViewById(android.R.id.content), R.string.answering_ready, Snackbar.LENGTH_LONG);
        rtlify(s);
        s.show();
        sentUserReadyAck = true;
        setQueueHidden(true);
        runOnUiThread(() -> cardQueue.setVisibility(View.GONE));
    }

    // ---- RTL helper for Snackbar ----
    private void rtlify(Snackbar s) {
        // Forces right-to-left layout on the snackbar and its text, aligns the text to the start,
        // and allows up to three lines.
        View sv = s.getView();
        ViewCompat.setLayoutDirection(sv, ViewCompat.LAYOUT_DIRECTION_RTL);
        TextView tv = sv.findViewById(com.google.android.material.R.id.snackbar_text);
        if (tv != null) {
            tv.setTextDirection(View.TEXT_DIRECTION_RTL);
            tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            tv.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            tv.setMaxLines(3);
        }
        TextView action = sv.findViewById(com.google.android.material.R.id.snackbar_action);
        if (action != null) {
            ViewCompat.setLayoutDirection(action, ViewCompat.LAYOUT_DIRECTION_RTL);
            action.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
    }

    /**
     * Adds the closing notice from the expert, hides the input bar and removes the saved peer id.
     * The list's bottom padding shrinks by the bar's height so no empty gap is left below the last
     * bubble.
     */
    private void CloseAnsweringAction() {
        AnsweringMessage answeringMessage = new AnsweringMessage(Integer.parseInt(toUserId), Integer.parseInt(myUserId), getString(R.string.close_answering), null, null, false, true);
        runOnUiThread(() -> {
            messages.add(answeringMessage);
            adapter.notifyItemInserted(messages.size() - 1);
            answering_container.setVisibility(View.GONE);
            // The height is read before any new layout pass, so it is still the bar's last
            // measured height.
            int answeringHeight = answering_container.getHeight();
            recycler_view.setPadding(recycler_view.getPaddingLeft(), recycler_view.getPaddingTop(), recycler_view.getPaddingRight(), Math.max(0, recycler_view.getPaddingBottom() - answeringHeight));
            recycler_view.setClipToPadding(true);
            recycler_view.scrollToPosition(messages.size() - 1);
            clearPersistedToUserId();
        });
    }

    /**
     * Shows the text word by word every 90 ms, then pulses the scale three times. A new call bumps
     * the token and cancels the old one, so only the newest text animates.
     */
    private void animateQueueText(TextView tv, String fullText) {
        if (tv == null) return;

        final int token = ++queueAnimToken;

        // Removes the pending step of an earlier animation before starting this one.
        if (queueAnimR != null) queueAnimH.removeCallbacks(queueAnimR);

        // Stops any running scale animation and resets the scale, so a new text never starts
        // enlarged.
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
                // A stale step ends quietly once a newer animation has started.
                if (token != queueAnimToken) return;

                if (i[0] < words.length) {
                    CharSequence cur = tv.getText();
                    String next = (cur == null || cur.length() == 0) ? words[i[0]] : (cur + " " + words[i[0]]);
                    tv.setText(next);
                    i[0]++;
                    queueAnimH.postDelayed(this, 90);
                    return;
                }

                // After the last word: one grow-and-shrink pulse here, then two more through
                // pulseZoom.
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
     * Runs `remaining` more grow-and-shrink pulses of 240 ms each, stopping early when the token
     * is stale.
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

    /**
     * Reads the hidden flag for this user and slot; the card shows when the flag is absent.
     */
    private void loadQueueHidden() {
        SharedPreferences prefs = getSharedPreferences("answering_queue_pref", MODE_PRIVATE);
        String key = "queue_hidden_" + myUserId + "_" + toAnsweringId;
        boolean hidden = prefs.getBoolean(key, false);
        cardQueueShow = !hidden;
    }

    /**
     * Updates the in-memory flag at once and saves it asynchronously under the user-and-slot key.
     */
    private void setQueueHidden(boolean hidden) {
        cardQueueShow = !hidden;
        SharedPreferences prefs = getSharedPreferences("answering_queue_pref", MODE_PRIVATE);
        String key = "queue_hidden_" + myUserId + "_" + toAnsweringId;
        prefs.edit().putBoolean(key, hidden).apply();
    }

    /**
     * Picks the call output in this order: Bluetooth headset, then wired or USB headset, then
     * loudspeaker. On Android 12 and later, Bluetooth without BLUETOOTH_CONNECT counts as absent
     * and the permission is requested.
     */
    private void routeCallAudio(AudioManager am) {
        boolean wired = hasWiredHeadset(am);
        boolean bt = hasBluetoothHeadset(am);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && bt) {
            boolean granted = checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                bt = false;
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQ_BT_CONNECT);
            }
        }

        // From Android 12 the communication-device API chooses the output; errors from it are
        // ignored, and the code falls through to the loudspeaker.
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

                // No headset: the chosen device is cleared and the loudspeaker used.
                am.clearCommunicationDevice();
            } catch (Exception ignored) {
            }

            am.setSpeakerphoneOn(true);
            stopBluetoothScoSafe(am);

        } else {
            // Before Android 12 Bluetooth is routed through SCO; otherwise SCO is stopped and the
            // loudspeaker is used unless a wired headset is present.
            if (bt) {
                try {
                    am.startBluetoothSco();
                    am.setBluetoothScoOn(true);
                } catch (Exception ignored) {
                }
                am.setSpeakerphoneOn(false);
            } else {
                stopBluetoothScoSafe(am);
                am.setSpeakerphoneOn(!wired);
            }
        }
    }

    /**
     * Each step has its own try, so a failure turning SCO off does not skip stopping it.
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

    /**
     * True when any output is a wired or USB headset or headphones; query errors count as none.
     */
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

    /**
     * True for a Bluetooth SCO output or, on Android 12 and later, a BLE headset.
     */
    private boolean hasBluetoothHeadset(AudioManager am) {
        try {
            AudioDeviceInfo[] outs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo d : outs) {
                int t = d.getType();

                if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return true;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && t == AudioDeviceInfo.TYPE_BLE_HEADSET) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Types are tried in the given order, and the first type found among the outputs wins;
     * non-positive types are skipped, and errors give null.
     */
    private AudioDeviceInfo findCommDevice(AudioManager am, int... types) {
        if (am == null) return null;
        try {
            AudioDeviceInfo[] outs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (int t : types) {
                if (t <= 0) continue;
                for (AudioDeviceInfo d : outs) {
                    if (d.getType() == t) return d;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Switches to communication mode, routes audio by speakerForced, then holds or releases the
     * proximity lock to match.
     */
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

    /**
     * Clears any chosen communication device on Android 12 and later, stops Bluetooth SCO, and
     * turns the loudspeaker on.
     */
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

    /**
     * Turns off SCO and the loudspeaker and switches to in-call mode. A wired or USB headset keeps
     * the audio; otherwise it goes to the earpiece.
     */
    private void forceEarpiece(AudioManager am) {
        try {
            am.setBluetoothScoOn(false);
            am.stopBluetoothSco();
        } catch (Exception ignored) {
        }

        am.setSpeakerphoneOn(false);
        am.setMode(AudioManager.MODE_IN_CALL);

        // اگر دستگاه اکسسوار صدا وصل بود، ترجیحاً روی هدفن بمون
        AudioDeviceInfo[] outs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo d : outs) {
            if (d.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || d.getType() == AudioDeviceInfo.TYPE_USB_HEADSET) {
                return;
            }
        }

        // گوشی: رسما earpiece
        am.setSpeakerphoneOn(false);
    }

    /**
     * The proximity lock is held only in earpiece mode. It is created on first need and never
     * acquired twice; errors are ignored, so audio routing still works without it.
     */
    private void updateProximityLock() {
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

    /**
     * Shows the tips dialog for this user and slot unless it was turned off. The dialog cannot be
     * cancelled and takes 90% by 80% of the screen; the flag is saved only if the box is ticked
     * when OK is pressed.
     */
    private void maybeShowEnterDialogOnce() {
        if (TextUtils.isEmpty(myUserId) || TextUtils.isEmpty(toAnsweringId)) return;

        String key = "answering_tips_hidden_" + myUserId + "_" + toAnsweringId;
        SharedPreferences prefs = getSharedPreferences("answering_tips_pref", MODE_PRIVATE);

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

    /**
     * Falls back to the peer id saved for this slot only when the current id is empty or "0".
     */
    private void restoreToUserIdIfNeeded() {
        if (!TextUtils.isEmpty(toUserId) && !"0".equals(toUserId)) return;

        SharedPreferences prefs = getSharedPreferences("answering_chat_pref", MODE_PRIVATE);
        String saved = prefs.getString("to_user_" + toAnsweringId, "");
        if (!TextUtils.isEmpty(saved)) toUserId = saved;
    }

    /**
     * Saves the peer id under this slot; empty and "0" are never saved.
     */
    private void persistToUserId(String uid) {
        if (TextUtils.isEmpty(uid) || "0".equals(uid)) return;

        SharedPreferences prefs = getSharedPreferences("answering_chat_pref", MODE_PRIVATE);
        prefs.edit().putString("to_user_" + toAnsweringId, uid).apply();
    }

    /**
     * Forgets the saved peer id once the session is closed.
     */
    private void clearPersistedToUserId() {
        SharedPreferences prefs = getSharedPreferences("answering_chat_pref", MODE_PRIVATE);
        prefs.edit().remove("to_user_" + toAnsweringId).apply();
    }

    /**
     * Marks every unseen bubble of the user's as seen and redraws from the first changed one to
     * the end. For example, with 10 items and the first change at 4, items 4 to 9 are redrawn.
     */
    private void applySeenUiForMyMessages() {
        if (adapter == null || messages == null || messages.isEmpty()) return;

        int firstChanged = -1;

        for (int i = 0; i < messages.size(); i++) {
            AnsweringMessage m = messages.get(i);
            if (m == null) continue;

            if (m.isMine && !m.isSeen) {
                m.isSeen = true;
                if (firstChanged == -1) firstChanged = i;
            }
        }

        if (firstChanged != -1) {
            adapter.notifyItemRangeChanged(firstChanged, messages.size() - firstChanged);
        }
    }

    /**
     * During a running call back reopens the call screen and finishes this one. Otherwise the
     * callback turns itself off and dispatches back again, so the default handling runs instead of
     * calling this method again.
     */
    private void handleBackPress(OnBackPressedCallback cb) {
        if (!callEnded && callStartAtMs > 0) {
            Intent i = new Intent(AnsweringTalabeActivity.this, AnsweringActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
            finish();
        } else {
            cb.setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * True from 15 minutes before the slot start, read as Tehran time, using server-synced time. A
     * 10:00 slot is locked from 09:45. An empty or unparsable date gives false, meaning the queue
     * has not started.
     */
    private boolean isSelectionLocked(String answeringDateStr) {
        if (answeringDateStr == null || answeringDateStr.isEmpty()) return false;

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Tehran"));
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

    /**
     * The queue counts as not started until isSelectionLocked becomes true.
     */
    private boolean isQueueNotStarted() {
        return !isSelectionLocked(answeringDate);
    }

    /**
     * Interaction needs type 1, a reservation, no submission, a ready history not blocked by
     * review, a confirmed subject, an enabled editor and no request in flight. Send also needs
     * non-blank text; attach does not.
     */
    private void updateOfflineSendButton() {
        boolean canInteract = answeringType == 1 && !offlineSubmitted && offlineSubmitCall == null && offlineReservationId != null && offlineDraftCall == null && offlineHistoryReady && !isOfflineHistoryReviewBlocked() && offlineMessageCall == null && offlineFileCall == null && offlineSubjectSaveCall == null && subjectsMessage != null && subjectsMessage.subjectConfirmed && subjectsMessage.selectedTopicId != null && et_content.isEnabled();

        boolean enabled = canInteract && !et_content.getText().toString().trim().isEmpty();
        btn_send.setEnabled(enabled);
        btn_send.setAlpha(enabled ? 1.0f : 0.4f);
        attach_file.setEnabled(canInteract);
        attach_file.setAlpha(canInteract ? 1.0f : 0.4f);
    }

    /**
     * Shows a snackbar that stays until dismissed, with an action that closes it and focuses the
     * editor. Its layout is changed so long messages wrap fully with the action below; an empty
     * message gets a generic text.
     */
    private void showOfflineMessageError(String messageText) {
        if (TextUtils.isEmpty(messageText)) messageText = "ثبت پیام انجام نشد.";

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

        // The snackbar's inner layout is found as its first LinearLayout child and made vertical,
        // so the text takes the full width and the action sits below it at the end.
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup viewGroup = (android.view.ViewGroup) v;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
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

    /**
     * Creates the completion card if needed and moves it to the end of the list, then hides the
     * editor so the user picks continue or submit.
     */
    private void showOfflineQuestionCompletion() {
        if (completionMessage == null) {
            completionMessage = new AnsweringMessage(0, 0, "", null, "", false, false);
            completionMessage.isQuestionCompletion = true;
        }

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

        // Scrolling is posted so it happens after the insert has been laid out.
        recycler_view.post(() -> {
            recycler_view.scrollToPosition(position);
        });
    }

    /**
     * Builds the history-review controller over the shared list. The host tells it whether a
     * result is still current, whether cancelling is allowed, how to redraw items, and how to
     * react to state changes, continue, cancel, errors and stored acceptances. The adapter's
     * history buttons are routed to it.
     */
    private void initializeOfflineHistoryReview() {
        offlineHistoryReview = new AnsweringHistoryReviewController(
                requestAPI,
                messages,
                new AnsweringHistoryReviewController.Host() {
                    @Override
                    public boolean isCurrent(int requestUserId, int reservationId, int topicId) {
                        return !isFinishing() && !isDestroyed()
                                && !offlineSubmitted
                                && offlineDraft != null
                                && Integer.valueOf(requestUserId).equals(offlineDraft.getCurrentUserId())
                                && Integer.valueOf(reservationId).equals(offlineReservationId)
                                && subjectsMessage != null
                                && subjectsMessage.subjectConfirmed
                                && Integer.valueOf(topicId).equals(subjectsMessage.selectedTopicId);
                    }

                    @Override
                    public boolean canCancel() {
                        return offlineHistoryReady
                                && offlineMessageCall == null
                                && offlineFileCall == null
                                && offlineSubmitCall == null
                                && offlineDraftCall == null
                                && offlineSubjectSaveCall == null
                                && reservationCall == null
                                && offlineSubjectsCall == null;
                    }

                    // The controller changes the shared list itself and reports positions here, so
                    // the adapter stays in sync.
                    @Override
                    public void inserted(int position) {
                        adapter.notifyItemInserted(position);
                    }

                    @Override
                    public void changed(int position) {
                        adapter.notifyItemChanged(position);
                    }

                    @Override
                    public void removed(int position) {
                        adapter.notifyItemRemoved(position);
                    }

                    @Override
                    public void stateChanged(boolean historyReviewBlocking, boolean subjectSaving) {
                        et_content.setEnabled(!historyReviewBlocking && !offlineSubmitted);
                        if (subjectsMessage != null) {
                            subjectsMessage.subjectSaving = subjectSaving;
                            if (offlineHistoryReview != null && offlineHistoryReview.blocksTopicChange()) {
                                subjectsMessage.subjectLocked = true;
                            }
                            refreshOfflineSubjectCard();
                        }
                        if (completionMessage != null) {
                            completionMessage.historyReviewBlocking = historyReviewBlocking;
                            int completionPosition = messages.indexOf(completionMessage);
                            if (completionPosition >= 0) {
                                adapter.notifyItemChanged(completionPosition);
                            }
                        }
                        updateOfflineSendButton();
                        if (historyReviewBlocking) {
                            answering_container.setVisibility(View.GONE);
                            hideKeyboard();
                        }
                    }

                    @Override
                    public void continued() {
                        answering_container.setVisibility(View.VISIBLE);
                        et_content.setHint("سؤال خود را بنویسید…");
                        et_content.requestFocus();
                        updateOfflineSendButton();
                    }

                    @Override
                    public void cancelled(String reservationHint) {
                        showOfflineHistoryCancelledState(reservationHint);
                    }

                    @Override
                    public void error(String message) {
                        showOfflineMessageError(message);
                    }

                    @Override
                    public boolean hasAcceptedReview(String topicKey) {
                        return getSharedPreferences(ANSWERING_HISTORY_REVIEW_PREFS, MODE_PRIVATE)
                                .getBoolean("accepted:" + topicKey, false);
                    }

                    @Override
                    public void saveAcceptedReview(String topicKey) {
                        getSharedPreferences(ANSWERING_HISTORY_REVIEW_PREFS, MODE_PRIVATE).edit()
                                .putBoolean("accepted:" + topicKey, true)
                                .apply();
                    }
                },
                getString(R.string.answering_history_review_guide),
                getString(R.string.answering_history_review_continue),
                getString(R.string.answering_history_review_cancelling));
        // The adapter's history cancel and continue buttons go straight to the controller.
        adapter.setOnHistoryCancelClickListener(() -> offlineHistoryReview.cancelReview());
        adapter.setOnHistoryContinueClickListener(() -> offlineHistoryReview.continueReview());
    }

    /**
     * True while the review forbids sending.
     */
    private boolean isOfflineHistoryReviewBlocked() {
        return offlineHistoryReview != null && offlineHistoryReview.blocksSend();
    }

    /**
     * True once cancelling has started or ended; topic changes, reservations, subject loads and
     * history resets all stop then.
     */
    private boolean isOfflineHistoryReviewCancellingOrCancelled() {
        return offlineHistoryReview != null && offlineHistoryReview.blocksTopicChange();
    }

    /**
     * Puts the screen in the cancelled state. Reservation, deadline and draft are cleared, which
     * also ends the countdown at its next tick. The completion card is removed, the subject
     * locked, and the editor emptied and disabled.
     */
    private void showOfflineHistoryCancelledState(String message) {
        offlineReservationId = null;
        offlineReservationExpiresAt = null;
        offlineDraft = null;
        if (completionMessage != null) {
            int completionPosition = messages.indexOf(completionMessage);
            if (completionPosition >= 0) {
                messages.remove(completionPosition);
                adapter.notifyItemRemoved(completionPosition);
            }
            completionMessage = null;
        }
        if (subjectsMessage != null) {
            subjectsMessage.subjectLocked = true;
            subjectsMessage.subjectSaving = false;
            refreshOfflineSubjectCard();
        }
        reservationMessage.reservationEnabled = false;
        reservationMessage.reservationLoading = false;
        reservationMessage.hasReservation = false;
        reservationMessage.subjectsLoaded = true;
        reservationMessage.reservationTimer = "";
        reservationMessage.reservationHint = message;
        refreshReservationMessage();
        et_content.setText("");
        et_content.setEnabled(false);
        answering_container.setVisibility(View.GONE);
        hideKeyboard();
        updateOfflineSendButton();
    }

    /**
     * Fetches the history for the confirmed topic. It needs the draft's user id for the same
     * reservation. It clears older history, checks on reply that reservation and topic are
     * unchanged, inserts the entries under the subject card, and passes them to the review
     * controller before marking the history ready.
     */
    private void loadOfflineTopicHistory() {
        if (isOfflineHistoryReviewCancellingOrCancelled()) {
            return;
        }

        if (answeringType != 1 || offlineReservationId == null || subjectsMessage == null
                || !subjectsMessage.subjectConfirmed || subjectsMessage.selectedTopicId == null
                || offlineDraft == null || offlineDraft.getCurrentUserId() == null
                || offlineDraft.getCurrentUserId() <= 0
                || !offlineReservationId.equals(offlineDraft.getAnsweringRegisterId())) {
            return;
        }

        // Request ids are captured so the reply can be checked against the current state.
        int requestReservationId = offlineReservationId;
        int requestTopicId = subjectsMessage.selectedTopicId;
        int requestUserId = offlineDraft.getCurrentUserId();
        // Removes earlier history entries and cancels an older history call before the new request
        // starts.
        resetOfflineTopicHistory();
        offlineHistoryCall = requestAPI.GetAnsweringUserTopicHistory(
                departmentId,
                answeringType,
                requestReservationId,
                requestTopicId);
        updateOfflineSendButton();
        offlineHistoryCall.enqueue(new Callback<AnsweringUserTopicHistoryResponse>() {
            @Override
            public void onResponse(Call<AnsweringUserTopicHistoryResponse> call,
                                   Response<AnsweringUserTopicHistoryResponse> response) {
                // The reply applies only if this call is still stored and the reservation and
                // topic are unchanged.
                if (!isCurrentOfflineHistoryCall(call, requestReservationId, requestTopicId)) {
                    return;
                }
                offlineHistoryCall = null;

                // Access errors get a sign-in hint with a retry action.
                if (response.code() == 401 || response.code() == 403) {
                    showOfflineHistoryError("دسترسی شما تأیید نشد؛ دوباره وارد حساب خود شوید.");
                    return;
                }

                AnsweringUserTopicHistoryResponse body = response.body();
                if (!response.isSuccessful() || body == null || !body.isSuccess()) {
                    showOfflineHistoryError(body == null || TextUtils.isEmpty(body.getMessage())
                            ? "دریافت سابقه انجام نشد؛ دوباره تلاش کنید."
                            : body.getMessage());
                    return;
                }

                final List<AnsweringMessage> historyMessages;
                try {
                    // The helper turns the body into list items and throws
                    // IllegalArgumentException for data it rejects.
                    historyMessages = AnsweringTopicHistoryHelper.createMessages(
                            body,
                            requestUserId,
                            departmentId,
                            answeringType,
                            requestReservationId,
                            requestTopicId,
                            instant -> formatOfflineMessageTime(instant));
                } catch (IllegalArgumentException invalidResponse) {
                    showOfflineHistoryError("اطلاعات سابقه معتبر نیست؛ دوباره دریافت کنید.");
                    return;
                }

                // History entries go directly below the subject card.
                int insertPosition = messages.indexOf(subjectsMessage) + 1;
                // If the subject card is gone, indexOf gives -1 and the position 0; nothing is
                // inserted and the history stays not ready.
                if (insertPosition <= 0) {
                    return;
                }
                messages.addAll(insertPosition, historyMessages);
                if (!historyMessages.isEmpty()) {
                    adapter.notifyItemRangeInserted(insertPosition, historyMessages.size());
                }
                // Position right after the last history entry, passed to the controller as the
                // boundary.
                int historyBoundaryPosition = insertPosition + historyMessages.size();
                offlineHistoryReview.show(body, offlineSubmitted, offlineFollowupReservationId > 0, historyBoundaryPosition);
                // Only now can send, upload and submit be enabled.
                offlineHistoryReady = true;
                updateOfflineSendButton();
                // The completion card is redrawn because it shows the review's blocking state.
                if (completionMessage != null) {
                    int completionPosition = messages.indexOf(completionMessage);
                    if (completionPosition >= 0) {
                        adapter.notifyItemChanged(completionPosition);
                    }
                }
                // Scrolls to the review card when the controller placed one, else to the first
                // history entry; the post re-checks that reservation and topic are still the same.
                if (!historyMessages.isEmpty()) {
                    int cardPosition = offlineHistoryReview.cardPosition();
                    int scrollPosition = cardPosition >= 0
                            ? cardPosition
                            : insertPosition;
                    recycler_view.post(() -> {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        if (!Integer.valueOf(requestReservationId).equals(offlineReservationId)
                                || subjectsMessage == null
                                || !subjectsMessage.subjectConfirmed
                                || !Integer.valueOf(requestTopicId).equals(subjectsMessage.selectedTopicId)) {
                            return;
                        }
                        RecyclerView.LayoutManager layoutManager = recycler_view.getLayoutManager();
                        if (layoutManager instanceof LinearLayoutManager) {
                            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(scrollPosition, 0);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<AnsweringUserTopicHistoryResponse> call, Throwable throwable) {
                if (!isCurrentOfflineHistoryCall(call, requestReservationId, requestTopicId)) {
                    return;
                }
                offlineHistoryCall = null;
                showOfflineHistoryError("ارتباط قطع شد؛ سابقه را دوباره دریافت کنید.");
            }
        });
    }

    /**
     * True only for the stored, uncancelled call of an open screen whose reservation and confirmed
     * topic still match the ids of the request.
     */
    private boolean isCurrentOfflineHistoryCall(Call<AnsweringUserTopicHistoryResponse> call,
                                                int requestReservationId,
                                                int requestTopicId) {
        return offlineHistoryCall == call && !call.isCanceled() && !isFinishing() && !isDestroyed()
                && Integer.valueOf(requestReservationId).equals(offlineReservationId)
                && subjectsMessage != null && subjectsMessage.subjectConfirmed
                && Integer.valueOf(requestTopicId).equals(subjectsMessage.selectedTopicId);
    }

    /**
     * The field is cleared before cancelling, so the callback from the cancelled call fails the
     * identity check.
     */
    private void cancelOfflineHistoryCall() {
        Call<AnsweringUserTopicHistoryResponse> call = offlineHistoryCall;
        offlineHistoryCall = null;
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * Removes all history entries and makes the history not ready. It does nothing once the review
     * is cancelling or cancelled, so that state's items stay. The loop runs backwards so removals
     * do not shift indexes still to be visited.
     */
    private void resetOfflineTopicHistory() {
        if (isOfflineHistoryReviewCancellingOrCancelled()) {
            return;
        }
        if (offlineHistoryReview != null) {
            offlineHistoryReview.reset();
        }
        cancelOfflineHistoryCall();
        offlineHistoryReady = false;
        for (int index = messages.size() - 1; index >= 0; index--) {
            AnsweringMessage item = messages.get(index);
            if (item != null && item.isHistory) {
                messages.remove(index);
                adapter.notifyItemRemoved(index);
            }
        }
        updateOfflineSendButton();
    }

    /**
     * Shows the error snackbar and replaces its action with a retry that reloads the history.
     */
    private void showOfflineHistoryError(String message) {
        showOfflineMessageError(message);
        if (currentSnack != null) {
            currentSnack.setAction("تلاش مجدد", view -> loadOfflineTopicHistory());
        }
        updateOfflineSendButton();
    }

    /**
     * Loads the reservation's saved state, replacing any earlier draft call. On a valid reply it
     * restores the subject, adds new saved messages, loads the topic history and, when needed,
     * shows the submitted or completion view.
     */
    private void loadOfflineDraft() {
        if (isOfflineHistoryReviewCancellingOrCancelled()) {
            return;
        }

        if (answeringType != 1 || offlineSubmitCall != null || offlineFileCall != null
                || offlineReservationId == null || offlineMessageCall != null) {
            return;
        }
        resetOfflineTopicHistory();
        reservationMessage.reservationLoading = true;
        refreshReservationMessage();

        int requestedReservationId = offlineReservationId;
        // A newer draft load replaces the older one; the old reply then fails the identity check.
        if (offlineDraftCall != null) {
            offlineDraftCall.cancel();
        }
        offlineDraftCall = requestAPI.GetAnsweringDraft(
                requestedReservationId,
                answeringType);
        updateOfflineSendButton();
        offlineDraftCall.enqueue(new Callback<AnsweringDraftResponse>() {
            @Override
            public void onResponse(Call<AnsweringDraftResponse> call,
                                   Response<AnsweringDraftResponse> response) {
                if (call != offlineDraftCall || isFinishing() || isDestroyed()) {
                    return;
                }
                offlineDraftCall = null;
                reservationMessage.reservationLoading = false;
                refreshReservationMessage();
                updateOfflineSendButton();
                // Ignored when the reservation changed or was cleared while loading.
                if (offlineReservationId == null || offlineReservationId != requestedReservationId) {
                    return;
                }

                AnsweringDraftResponse body = response.body();
                // A draft counts only with a success flag, a user id and the requested reservation
                // id.
                if (!response.isSuccessful() || body == null || !body.isSuccess()
                        || body.getCurrentUserId() == null
                        || !Integer.valueOf(requestedReservationId).equals(body.getAnsweringRegisterId())) {
                    // An explicit failure shows the server message; a missing body or mismatched
                    // data gets the generic text.
                    String message = body == null || body.isSuccess()
                            ? "دریافت پیام\u200cهای قبلی انجام نشد."
                            : body.getMessage();
                    showOfflineMessageError(message);
                    return;
                }

                // Order matters: the history load needs offlineDraft and a confirmed subject, so
                // the draft is stored and the subject restored first.
                offlineDraft = body;
                restoreOfflineDraftSubject(body);
                showOfflineDraftMessages(body);
                loadOfflineTopicHistory();
                // Already submitted shows the read-only view; otherwise a saved question of the
                // user's brings back the completion card.
                if (offlineSubmitted) {
                    showOfflineSubmittedState();
                } else if (subjectsMessage != null
                        && subjectsMessage.subjectConfirmed
                        && hasOfflineDraftQuestion(body)) {
                    showOfflineQuestionCompletion();
                }
            }

            @Override
            public void onFailure(Call<AnsweringDraftResponse> call, Throwable throwable) {
                if (call.isCanceled() || call != offlineDraftCall || isFinishing() || isDestroyed()) {
                    return;
                }
                offlineDraftCall = null;
                reservationMessage.reservationLoading = false;
                refreshReservationMessage();
                updateOfflineSendButton();
                showOfflineMessageError("دریافت پیام\u200cهای قبلی انجام نشد.");
            }
        });
    }

    /**
     * Adds draft messages that are not already in the list, each above the completion card, then
     * scrolls to the end. A message with both a file and text is treated as a file.
     */
    private void showOfflineDraftMessages(AnsweringDraftResponse response) {
        if (response.getCurrentUserId() == null) {
            return;
        }
        for (AnsweringDraftMessage draftMessage : response.getMessages()) {
            if (draftMessage == null) {
                continue;
            }
            boolean hasFile = draftMessage.getAnsweringFileId() != null
                    && !TextUtils.isEmpty(draftMessage.getFileName());
            boolean hasText = draftMessage.getAnsweringMessageId() != null
                    && !TextUtils.isEmpty(draftMessage.getMessage());
            if (!hasFile && !hasText) {
                continue;
            }

            boolean alreadyExists = false;
            for (AnsweringMessage existing : messages) {
                if (existing.isHistory) {
                    continue;
                }
                // File entries are matched by file id and text entries by message id; history
                // entries are skipped, and items without ids never match.
                alreadyExists = hasFile
                        ? draftMessage.getAnsweringFileId().equals(existing.answeringFileId)
                        : draftMessage.getAnsweringMessageId().equals(existing.answeringMessageId);
                if (alreadyExists) {
                    break;
                }
            }
            if (alreadyExists) {
                continue;
            }

            // Sender and current user are compared as Integer objects; a null sender is not the
            // user.
            boolean isMine = response.getCurrentUserId().equals(draftMessage.getFromUserId());
            AnsweringMessage message = new AnsweringMessage(
                    draftMessage.getFromUserId() != null ? draftMessage.getFromUserId().intValue() : 0,
                    0,
                    hasFile ? null : draftMessage.getMessage(),
                    hasFile ? draftMessage.getFileName() : null,
                    formatOfflineMessageTime(draftMessage.getSendAt()),
                    isMine,
                    draftMessage.isSeen()
            );
            message.answeringMessageId = draftMessage.getAnsweringMessageId();
            message.answeringFileId = draftMessage.getAnsweringFileId();
            message.sourceAnsweringRegisterId = response.getAnsweringRegisterId();
            // Each message goes just above the completion card, or at the end when there is none.
            int insertPosition = completionMessage != null ? messages.indexOf(completionMessage) : -1;
            if (insertPosition < 0) {
                insertPosition = messages.size();
            }
            messages.add(insertPosition, message);
            adapter.notifyItemInserted(insertPosition);
        }
        if (!messages.isEmpty()) {
            recycler_view.post(() -> recycler_view.scrollToPosition(messages.size() - 1));
        }
    }


    /**
     * Restores the subject from the draft. A follow-up with another topic is rejected with an
     * error. A missing subject, or an inactive one before submission, removes the subject card.
     * Otherwise the card shows the saved topic as confirmed, locked when submitted or a follow-up.
     */
    private void restoreOfflineDraftSubject(AnsweringDraftResponse response) {
        AnsweringSubject activeSubject = response.getSubject();
        if (offlineFollowupReservationId > 0
                && (activeSubject == null || activeSubject.getTopicId() != offlineFollowupTopicId)) {
            reservationMessage.subjectsLoaded = true;
            answering_container.setVisibility(View.GONE);
            et_content.setEnabled(false);
            refreshReservationMessage();
            updateOfflineSendButton();
            showOfflineMessageError("موضوع این نوبت با سؤال قبلی مطابقت ندارد؛ از سؤال قبلی دوباره ادامه دهید.");
            return;
        }
        // An inactive subject is still shown after submission, since the question is then
        // read-only.
        if (activeSubject == null
                || (!offlineSubmitted && !activeSubject.isActive())) {
            if (subjectsMessage != null) {
                int subjectIndex = messages.indexOf(subjectsMessage);
                if (subjectIndex >= 0) {
                    messages.remove(subjectIndex);
                    adapter.notifyItemRemoved(subjectIndex);
                }
                subjectsMessage = null;
            }
            reservationMessage.subjectsLoaded = offlineSubmitted
                    || offlineFollowupReservationId > 0;
            answering_container.setVisibility(View.GONE);
            refreshReservationMessage();
            updateOfflineSendButton();
            return;
        }

        // The saved subject becomes the only choice, so the card shows just that topic.
        offlineSubjects.clear();
        offlineSubjects.add(activeSubject);
        if (subjectsMessage == null) {
            subjectsMessage = new AnsweringMessage(0, 0, "", null, "", false, false);
            subjectsMessage.isSubjectSelection = true;
        }
        subjectsMessage.selectedTopicId = activeSubject.getTopicId();
        subjectsMessage.subjectConfirmed = true;
        // Submitted questions and follow-ups cannot change topic.
        subjectsMessage.subjectLocked = offlineSubmitted || offlineFollowupReservationId > 0;
        subjectsMessage.subjectSaving = false;
        subjectsMessage.text = "موضوع انتخابی شما:\n" + activeSubject.getTopicName();
        reservationMessage.subjectsLoaded = true;

        showOfflineSubjects();
        refreshReservationMessage();
        et_content.setEnabled(!offlineSubmitted);
        if (offlineSubmitted) {
            answering_container.setVisibility(View.GONE);
            hideKeyboard();
        } else {
            answering_container.setVisibility(View.VISIBLE);
            et_content.setHint("سؤال خود را بنویسید…");
        }
        updateOfflineSendButton();
    }

    /**
     * True when the draft holds a text message with an id from the current user.
     */
    private boolean hasOfflineDraftQuestion(AnsweringDraftResponse response) {
        for (AnsweringDraftMessage draftMessage : response.getMessages()) {
            if (draftMessage != null
                    && draftMessage.getAnsweringMessageId() != null
                    && !TextUtils.isEmpty(draftMessage.getMessage())
                    && response.getCurrentUserId() != null
                    && response.getCurrentUserId().equals(draftMessage.getFromUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the editor has text or the list holds a saved, non-history text message of the
     * user's.
     */
    private boolean hasOfflineQuestionText() {
        if (!et_content.getText().toString().trim().isEmpty()) {
            return true;
        }
        for (AnsweringMessage message : messages) {
            if (message != null && !message.isHistory && message.isMine
                    && message.answeringMessageId != null
                    && message.text != null && !message.text.trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finalises the question for the current reservation. It needs a ready, unblocked history, a
     * confirmed subject, the completion card and no request in flight, and it refuses while unsent
     * text is in the editor.
     */
    private void submitOfflineQuestion() {
        if (!offlineHistoryReady || isOfflineHistoryReviewBlocked()
                || answeringType != 1
                || offlineSubmitted
                || offlineSubmitCall != null || offlineReservationId == null
                || offlineMessageCall != null || offlineFileCall != null
                || offlineDraftCall != null || offlineSubjectSaveCall != null
                || reservationMessage == null || reservationMessage.reservationLoading
                || subjectsMessage == null || !subjectsMessage.subjectConfirmed
                || subjectsMessage.selectedTopicId == null
                || completionMessage == null) {
            return;
        }
        // Typed text that was not sent would otherwise be lost on submit, so the user must send it
        // or clear it first.
        if (!et_content.getText().toString().trim().isEmpty()) {
            showOfflineMessageError("متنی نوشته‌اید که هنوز ارسال نشده است. ابتدا آن را ارسال کنید یا از کادر نوشتن بردارید.");
            return;
        }
        final int reservationId = offlineReservationId;
        offlineSubmitCall = requestAPI.SubmitAnswering(
                new AnsweringSubmitRequest(reservationId, answeringType));
        setOfflineQuestionSubmitting(true);
        offlineSubmitCall.enqueue(new Callback<AnsweringSubmitResponse>() {
            @Override
            public void onResponse(Call<AnsweringSubmitResponse> call, Response<AnsweringSubmitResponse> response) {
                if (call != offlineSubmitCall || isFinishing() || isDestroyed()) {
                    return;
                }
                offlineSubmitCall = null;
                // A reply for a reservation that is no longer current only ends the submitting
                // state.
                if (!Integer.valueOf(reservationId).equals(offlineReservationId)) {
                    setOfflineQuestionSubmitting(false);
                    return;
                }
                AnsweringSubmitResponse body = response.body();
                if (response.isSuccessful()
                    && body != null) {
                    if (!body.isSuccess()) {
                        setOfflineQuestionSubmitting(false);
                        showOfflineMessageError(body.getMessage());
                        return;
                    }
                    // Success also needs the same reservation id, registration status 2 and a
                    // submission time; anything less is shown as incomplete.
                    if (!Integer.valueOf(reservationId).equals(body.getAnsweringRegisterId())
                            || !Integer.valueOf(2).equals(body.getRegistrationStatus())
                            || TextUtils.isEmpty(body.getSubmittedAt())) {
                        setOfflineQuestionSubmitting(false);
                        showOfflineMessageError("تأیید کامل ثبت نهایی دریافت نشد؛ دوباره تلاش کنید.");
                        return;
                    }
                    showOfflineSubmittedState();
                } else {
                    setOfflineQuestionSubmitting(false);
                    showOfflineMessageError(response.code() == 401
                            ? "لطفاً دوباره وارد حساب خود شوید."
                            : "پاسخ ارسال نهایی دریافت نشد؛ دوباره تلاش کنید.");
                }
            }

            @Override
            public void onFailure(Call<AnsweringSubmitResponse> call, Throwable throwable) {
                if (call.isCanceled() || call != offlineSubmitCall
                        || isFinishing() || isDestroyed()) {
                    return;
                }
                offlineSubmitCall = null;
                setOfflineQuestionSubmitting(false);
                showOfflineMessageError("پاسخ ارسال نهایی دریافت نشد؛ دوباره تلاش کنید.");
            }
        });
    }

    /**
     * Shows submitting progress on the completion card, locks the subject card by its saving flag,
     * and disables the editor while running or once submitted.
     */
    private void setOfflineQuestionSubmitting(boolean submitting) {
        if (completionMessage != null) {
            completionMessage.questionSubmitting = submitting;
            int completionIndex = messages.indexOf(completionMessage);
            if (completionIndex >= 0) {
                adapter.notifyItemChanged(completionIndex);
            }
        }
        if (subjectsMessage != null) {
            subjectsMessage.subjectSaving = submitting;
            refreshOfflineSubjectCard();
        }
        et_content.setEnabled(!submitting && !offlineSubmitted);
        updateOfflineSendButton();
    }

    /**
     * Marks the question submitted, locks the subject, sets the completion card to submitted, and
     * updates the reservation card. The countdown stops at its next tick because offlineSubmitted
     * is checked there.
     */
    private void showOfflineSubmittedState() {
        offlineSubmitted = true;
        if (subjectsMessage != null) {
            subjectsMessage.subjectLocked = true;
        }
        if (completionMessage == null) {
            completionMessage = new AnsweringMessage(0, 0, "", null, "", false, false);
            completionMessage.isQuestionCompletion = true;
        }
        completionMessage.questionSubmitted = true;
        reservationMessage.reservationEnabled = false;
        reservationMessage.subjectsLoaded = true;
        reservationMessage.reservationHint = "سؤال شما برای کارشناس ارسال شد.";
        reservationMessage.reservationTimer = "";
        setOfflineQuestionSubmitting(false);
        refreshReservationMessage();
        showOfflineQuestionCompletion();
    }


    // Scrolls to the last item when the list shrinks (e.g. the keyboard opens) while typing.
    private void keepLatestMessageVisibleOnResize() {
        // Acts only when the list got shorter and the editor has focus, which is the case when the
        // keyboard opens while typing.
        recycler_view.addOnLayoutChangeListener((view, left, top, right, bottom,
                                                 oldLeft, oldTop, oldRight, oldBottom) -> {
            int newHeight = bottom - top;
            int oldHeight = oldBottom - oldTop;
            if (newHeight >= oldHeight || !et_content.hasFocus()) {
                return;
            }
            recycler_view.post(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                RecyclerView.Adapter<?> recyclerAdapter = recycler_view.getAdapter();
                if (recyclerAdapter == null) {
                    return;
                }
                int lastPosition = recyclerAdapter.getItemCount() - 1;
                if (lastPosition >= 0) {
                    recycler_view.scrollToPosition(lastPosition);
                }
            });
        });
    }

}
