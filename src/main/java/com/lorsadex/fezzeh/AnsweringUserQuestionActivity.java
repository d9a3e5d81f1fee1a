/*
 * Displays one question conversation for the signed-in user in read-only form, and lets them
 * record a feedback choice on a closed question and reserve a follow-up question. Each onStart
 * calls loadQuestion, which cancels pending work, checks the intent ids and the stored token, then
 * fetches the conversation. The response is cross-checked against those ids before showQuestion
 * turns its draft messages into adapter rows. Adapter callbacks send feedback choices to
 * saveFeedback and follow-up clicks to reserveFollowup. Each request lives in its own Call field,
 * which marks it as pending and lets its callback spot stale replies; notices share one indefinite
 * Snackbar, and recording players are paused on stop and released on destroy.
 */
package com.lorsadex.fezzeh;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.BidiFormatter;
import androidx.core.text.TextDirectionHeuristicsCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.lorsadex.fezzeh.Adapters.AnsweringUserQuestionAdapter;
import com.lorsadex.fezzeh.Interfaces.APIInterface;
import com.lorsadex.fezzeh.Model.AnsweringDraftMessage;
import com.lorsadex.fezzeh.Model.AnsweringFollowupReservation;
import com.lorsadex.fezzeh.Model.AnsweringFollowupReservationResponse;
import com.lorsadex.fezzeh.Model.AnsweringMessage;
import com.lorsadex.fezzeh.Model.AnsweringUserFeedback;
import com.lorsadex.fezzeh.Model.AnsweringUserFeedbackResponse;
import com.lorsadex.fezzeh.Model.AnsweringUserQuestion;
import com.lorsadex.fezzeh.Model.AnsweringUserQuestionResponse;
import com.lorsadex.fezzeh.Utility.APIClient;
import com.lorsadex.fezzeh.Utility.AnsweringFollowupValidator;
import com.lorsadex.fezzeh.Utility.AnsweringRecordingPlayer;
import com.lorsadex.fezzeh.Utility.ShamsiDateUtils;
import com.lorsadex.fezzeh.Utility.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.threeten.bp.DateTimeException;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AnsweringUserQuestionActivity extends MyActivity {
    /**
     * These three ids come from the intent extras and are sent with every request; each server
     * reply must echo the same values back.
     */
    private int departmentId;
    private int answeringType;
    private int answeringRegisterId;
    /**
     * Filled from the server reply in showQuestion; 0 means no question is loaded, and
     * saveFeedback and reserveFollowup refuse to act while it is not positive.
     */
    private int currentUserId;
    /**
     * Null until a reply passes validation; the feedback and follow-up paths read its closed flag,
     * user id and topic id.
     */
    private AnsweringUserQuestion loadedQuestion;
    private AnsweringUserQuestionAdapter adapter;
    private RecyclerView recyclerView;
    private View loading;
    private TextView loadingText;
    private TextView topicView;
    private TextView statusView;
    /**
     * Each Call field is non-null only while its request is pending. The guards in saveFeedback
     * and reserveFollowup use these fields to allow one request at a time.
     */
    private Call<AnsweringUserQuestionResponse> questionCall;
    private Call<AnsweringUserFeedbackResponse> feedbackCall;
    private Call<AnsweringFollowupReservationResponse> followupCall;
    /**
     * Set just before the follow-up screen is launched, so no further feedback or reservation
     * request starts until onStart clears it.
     */
    private boolean openingFollowup;
    private Snackbar currentSnack;
    private final List<AnsweringMessage> messages = new ArrayList<>();
    /** One player per call recording, kept across reloads so playback survives them. */
    private final Map<String, AnsweringRecordingPlayer> recordings = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answering_talabe);
        Tools.applyWindowInsetsPadding(this);

        // A missing DepartmentId or AnsweringType defaults to 1, while a missing register id
        // defaults to -1, which loadQuestion rejects as invalid.
        departmentId = getIntent().getIntExtra("DepartmentId", 1);
        answeringType = getIntent().getIntExtra("AnsweringType", 1);
        answeringRegisterId = getIntent().getIntExtra("AnsweringRegisterId", -1);
        topicView = findViewById(R.id.NameSupport);
        statusView = findViewById(R.id.StatusSupport);
        loading = findViewById(R.id.progressBar_answering_talabe);
        loadingText = findViewById(R.id.txt_connection_state);
        recyclerView = findViewById(R.id.recyclerView);

        findViewById(R.id.lyt_back).setOnClickListener(v -> finish());
        findViewById(R.id.cardQueue).setVisibility(View.GONE);
        findViewById(R.id.answering_container).setVisibility(View.GONE);
        // Browse-only screen: the message input controls are disabled.
        findViewById(R.id.text_content).setEnabled(false);
        findViewById(R.id.btn_send).setEnabled(false);
        findViewById(R.id.attach_file).setEnabled(false);
        findViewById(R.id.toolbar).setVisibility(View.GONE);
        // Gives the topic's container zero width with weight 1 so it takes the remaining row
        // width; the cast assumes the container sits in a LinearLayout.
        ViewGroup topicParent = (ViewGroup) topicView.getParent();
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) topicParent.getLayoutParams();
        layoutParams.width = 0;
        layoutParams.weight = 1f;
        topicParent.setLayoutParams(layoutParams);
        topicView.setMaxLines(2);
        topicView.setEllipsize(TextUtils.TruncateAt.END);
        topicView.setText(R.string.answering_questions_title);
        statusView.setText("");

        // Makes sure the base ends with a slash, so appending the upload path gives
        // host/upload/... rather than two segments run together.
        String baseUrl = "https://app.example".endsWith("/") ? "https://app.example" : "https://app.example/";
        adapter = new AnsweringUserQuestionAdapter(messages, baseUrl + "upload/AnsweringFiles/");
        // The adapter reports user actions back through these callbacks and asks for a shared
        // player per recording.
        adapter.setOnFeedbackChoiceListener(this::saveFeedback);
        adapter.setOnFollowupClickListener(this::reserveFollowup);
        adapter.setRecordingProvider(this::recordingPlayer);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs again on return from the follow-up screen, so clearing the flag here
        // re-enables requests, and the reload below refreshes the status shown.
        openingFollowup = false;
        loadQuestion();
    }

    private void loadQuestion() {
        // Every pending request is dropped first, so a late reply from an older request cannot
        // overwrite the new load.
        cancelQuestionCall();
        cancelFollowupCall();
        cancelFeedbackCall();
        // With no question and user id 0, saveFeedback and reserveFollowup return early until this
        // load succeeds.
        loadedQuestion = null;
        currentUserId = 0;
        adapter.setFeedbackState(false, null);
        adapter.notifyDataSetChanged();
        if (currentSnack != null) currentSnack.dismiss();

        // Only answering type 1 is handled; any other type, or a non-positive id, ends in an error
        // whose action closes the screen.
        if (departmentId <= 0 || answeringRegisterId <= 0 || answeringType != 1) {
            showError("اطلاعات سؤال انتخاب‌شده معتبر نیست.", false);
            return;
        }

        // Without a stored token no request is made and the user is told to sign in first.
        String token = getSharedPreferences("tokenPreference", MODE_PRIVATE).getString("token", "");
        if (TextUtils.isEmpty(token)) {
            showError("برای مشاهده سؤال، ابتدا وارد «آموزش غیرحضوری» شوید.", false);
            return;
        }

        recyclerView.setVisibility(View.GONE);
        loadingText.setText("در حال دریافت گفت‌وگو…");
        loading.setVisibility(View.VISIBLE);
        // The Call is stored before enqueue so the callbacks can compare themselves with
        // questionCall.
        questionCall = APIClient.getClient("https://app.example/api/", this).create(APIInterface.class)
                .GetAnsweringUserQuestion(departmentId, answeringType, answeringRegisterId);
        questionCall.enqueue(new Callback<AnsweringUserQuestionResponse>() {
            @Override
            public void onResponse(@NonNull Call<AnsweringUserQuestionResponse> call, @NonNull Response<AnsweringUserQuestionResponse> response) {
                // Replies from a replaced or cancelled call, or ones that arrive after the
                // activity is finishing or destroyed, are ignored.
                if (!isCurrentCall(call)) return;
                questionCall = null;
                // Access and not-found errors offer no retry, so the Snackbar action closes the
                // activity.
                if (response.code() == 401 || response.code() == 403) {
                    showError("دسترسی شما تأیید نشد. از «آموزش غیرحضوری» خارج و دوباره وارد شوید.", false);
                    return;
                }
                if (response.code() == 404) {
                    showError("سؤال موردنظر یافت نشد یا دسترسی به آن ندارید.", false);
                    return;
                }

                AnsweringUserQuestionResponse data = response.body();
                if (!response.isSuccessful() || data == null || !data.isSuccess()) {
                    String message = data == null ? null : data.getMessage();
                    // Prefers the server's own message; otherwise the generic text is shown with
                    // the HTTP code, for example 500.
                    showError(TextUtils.isEmpty(message) ? "دریافت گفت‌وگو انجام نشد. کد: " + response.code() : message, true);
                    return;
                }
                AnsweringUserQuestion question = data.getQuestion();
                // The envelope ids and the question's own ids must all match the intent, and the
                // question must belong to the user the server reports as current.
                if (data.getCurrentUserId() == null || data.getCurrentUserId() <= 0
                        || !Integer.valueOf(departmentId).equals(data.getDepartmentId())
                        || !Integer.valueOf(answeringType).equals(data.getAnsweringType())
                        || !Integer.valueOf(answeringRegisterId).equals(data.getAnsweringRegisterId())
                        || question == null
                        || question.getAnsweringRegisterId() != answeringRegisterId
                        || question.getDepartmentId() != departmentId
                        || question.getUserId() != data.getCurrentUserId()) {
                    showError("اطلاعات گفت‌وگوی دریافتی معتبر نیست.", true);
                    return;
                }
                // A closed question must come with feedback that matches it; no choice yet is
                // accepted only when its selection time is also empty.
                if (question.isClosed()
                        && !isValidFeedback(data.getFeedback(), question, false)) {
                    showError("وضعیت انتخاب قبلی سؤال دریافت نشد؛ دوباره تلاش کنید.", true);
                    return;
                }
                showQuestion(data);
            }

            @Override
            public void onFailure(@NonNull Call<AnsweringUserQuestionResponse> call, @NonNull Throwable t) {
                if (!isCurrentCall(call)) return;
                questionCall = null;
                showError("ارتباط با سرور برقرار نشد؛ دوباره تلاش کنید.", true);
            }
        });
    }

    private void showQuestion(AnsweringUserQuestionResponse data) {
        AnsweringUserQuestion question = data.getQuestion();
        loadedQuestion = question;
        currentUserId = data.getCurrentUserId();
        String topic = question.getTopicName();
        topicView.setText(TextUtils.isEmpty(topic) ? getString(R.string.answering_question_topic_missing) : topic);
        String status = question.getStatusText();
        statusView.setText(TextUtils.isEmpty(status)
                ? getString(question.isClosed() ? R.string.answering_question_answered : R.string.answering_question_waiting)
                : status);

        // Rebuilt from scratch on each load, so a reload never duplicates rows.
        messages.clear();
        for (AnsweringDraftMessage source : data.getMessages()) {
            if (source == null) continue;
            // A row needs a file id with a name, a message id with text, or a recording key;
            // entries with none of these are skipped.
            boolean hasFile = source.getAnsweringFileId() != null && !TextUtils.isEmpty(source.getFileName());
            boolean hasText = source.getAnsweringMessageId() != null && !TextUtils.isEmpty(source.getMessage());
            if (!hasFile && !hasText && source.getRecordingKey() == null) continue;

            // When both a file and text are present, the file wins and the text is dropped. A row
            // counts as the user's own only when its sender equals the current user id, so a null
            // sender is never the user's.
            AnsweringMessage message = new AnsweringMessage(
                    source.getFromUserId() != null ? source.getFromUserId() : 0,
                    0,
                    hasFile ? null : source.getMessage(),
                    hasFile ? source.getFileName() : null,
                    formatMessageTime(source.getSendAt()),
                    data.getCurrentUserId().equals(source.getFromUserId()),
                    source.isSeen()
            );
            message.answeringMessageId = source.getAnsweringMessageId();
            message.answeringFileId = source.getAnsweringFileId();
            message.recordingKey = source.getRecordingKey();
            messages.add(message);
        }
        // An open question gets an extra empty row flagged as a question-completion step so the
        // adapter can show a waiting state at the end.
        if (!question.isClosed()) {
            AnsweringMessage waitingStep = new AnsweringMessage(0, 0, "", null, "", false, false);
            waitingStep.isQuestionCompletion = true;
            waitingStep.questionSubmitted = true;
            messages.add(waitingStep);
        }

        adapter.setFeedbackState(question.isClosed(), data.getFeedback());
        // A follow-up counts as submitted when choice 2 was made and the server status says so.
        adapter.setFollowupSubmitted(question.isClosed()
                && Integer.valueOf(2).equals(adapter.getSelectedFeedbackChoice())
                && getString(R.string.answering_question_followup_submitted).equals(question.getStatusText()));
        adapter.notifyDataSetChanged();
        loading.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        if (adapter.getItemCount() > 0) {
            // Scrolling is posted to run after layout; the guard re-checks the activity and item
            // count because both may change before the runnable runs.
            recyclerView.post(() -> {
                if (!isFinishing() && !isDestroyed() && adapter.getItemCount() > 0) {
                    recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                }
            });
        }
    }

    /** Starting one recording pauses the others. */
    private AnsweringRecordingPlayer recordingPlayer(AnsweringMessage message) {
        // Players are keyed by recording key, so rows that share a key share one player, and a
        // reload reuses the existing player.
        String key = message.recordingKey;
        AnsweringRecordingPlayer player = recordings.get(key);
        if (player == null) {
            // When this player starts, the callback pauses every other cached player whose key
            // differs.
            player = new AnsweringRecordingPlayer(this, key, () -> {
                for (Map.Entry<String, AnsweringRecordingPlayer> other : recordings.entrySet())
                    if (!other.getKey().equals(key)) other.getValue().pausePlayback();
            });
            recordings.put(key, player);
        }
        // Set on every request, so a reused player picks up the sent time from the latest row.
        player.setRecordingDate(message.sentAt);
        return player;
    }

    /**
     * Checks that the feedback belongs to this question by register id, department and topic. A
     * missing choice is valid only when requireChoice is false and the selection time is empty. A
     * choice is valid only if it is 1, 2, or 3 with a valid online reservation, and has a selection
     * time. For example, choice 2 with a time is valid and choice 1 without a time is not.
     */
    private boolean isValidFeedback(@Nullable AnsweringUserFeedback feedback,
                                    @Nullable AnsweringUserQuestion question,
                                    boolean requireChoice) {
        // Topic ids are compared with Objects.equals, so two null topic ids count as a match.
        if (feedback == null || question == null
                || !Integer.valueOf(answeringRegisterId).equals(feedback.getAnsweringRegisterId())
                || !Integer.valueOf(departmentId).equals(feedback.getDepartmentId())
                || !Objects.equals(question.getTopicId(), feedback.getTopicId())) {
            return false;
        }
        Integer choice = feedback.getResponseChoice();
        boolean missingSelectedAt = TextUtils.isEmpty(feedback.getSelectedAt());
        if (choice == null) {
            return !requireChoice && missingSelectedAt;
        }
        return (choice == 1 || choice == 2 || (choice == 3 && feedback.isOnlineReservationValid(
                question.getUserId(), departmentId, answeringRegisterId, question.getTopicId())))
                && !missingSelectedAt;
    }

    private void saveFeedback(int responseChoice) {
        // Only one request runs at a time. Feedback is refused while any call is pending or a
        // follow-up is being opened, and only choices 1 to 3 are accepted.
        if (loadedQuestion == null || !loadedQuestion.isClosed() || currentUserId <= 0
                || questionCall != null || feedbackCall != null
                || followupCall != null || openingFollowup
                || !adapter.canChooseFeedback()
                || responseChoice < 1 || responseChoice > 3) {
            return;
        }
        // Clears any old notice and puts the adapter in its saving state before the request
        // starts.
        if (currentSnack != null) currentSnack.dismiss();
        adapter.setFeedbackSaving(true);
        feedbackCall = APIClient.getClient("https://app.example/api/", this).create(APIInterface.class)
                .SaveAnsweringUserFeedback(departmentId, answeringType, answeringRegisterId, responseChoice);
        feedbackCall.enqueue(new Callback<AnsweringUserFeedbackResponse>() {
            @Override
            public void onResponse(@NonNull Call<AnsweringUserFeedbackResponse> call, @NonNull Response<AnsweringUserFeedbackResponse> response) {
                // Same stale-reply check as the question load. Clearing the field afterward lets
                // later requests pass the guards.
                if (!isCurrentFeedbackCall(call)) return;
                feedbackCall = null;
                if (response.code() == 401 || response.code() == 403) {
                    adapter.requireFeedbackReload();
                    showError("دسترسی شما تأیید نشد. از «آموزش غیرحضوری» خارج و دوباره وارد شوید.", false);
                    return;
                }
                if (response.code() == 404) {
                    adapter.requireFeedbackReload();
                    showError("سؤال موردنظر یافت نشد یا دسترسی به آن ندارید.", false);
                    return;
                }
                AnsweringUserFeedbackResponse data = response.body();
                if (!response.isSuccessful() || data == null) {
                    showFeedbackReloadNotice("پاسخ ثبت انتخاب دریافت نشد؛ وضعیت سؤال را دوباره دریافت کنید.");
                    return;
                }
                AnsweringUserFeedback feedback = data.getFeedback();
                // This branch covers a refusal that echoes the same ids and holds valid feedback
                // with no choice. The empty feedback state is shown and the server's explanation
                // appears without a retry.
                if (!data.isSuccess() && !data.isChanged()
                        && Integer.valueOf(currentUserId).equals(data.getCurrentUserId())
                        && Integer.valueOf(departmentId).equals(data.getDepartmentId())
                        && Integer.valueOf(answeringType).equals(data.getAnsweringType())
                        && Integer.valueOf(answeringRegisterId).equals(data.getAnsweringRegisterId())
                        && feedback != null
                        && feedback.getResponseChoice() == null
                        && isValidFeedback(feedback, loadedQuestion, false)) {
                    adapter.setFeedbackState(true, feedback);
                    // Only the last row is refreshed, not the whole list.
                    adapter.notifyItemChanged(adapter.getItemCount() - 1);
                    showConversationNotice(TextUtils.isEmpty(data.getMessage())
                            ? "شما یک سؤال باز دارید؛ تا پایان پاسخگویی آن، امکان درخواست سؤال مجدد ندارید."
                            : data.getMessage(), false);
                    return;
                }
                // A failure that carries no feedback cannot be checked, so the user is asked to
                // reload.
                if (!data.isSuccess() && feedback == null) {
                    showFeedbackReloadNotice(TextUtils.isEmpty(data.getMessage())
                            ? "ثبت انتخاب تأیید نشد؛ وضعیت سؤال را دوباره دریافت کنید."
                            : data.getMessage());
                    return;
                }
                // Rejects mismatched ids, feedback that is invalid once a choice is required, a
                // success that stored a different choice from the one sent, or a refusal that
                // claims a change. For example, sending 2 and receiving success with choice 1
                // lands here.
                if (!Integer.valueOf(currentUserId).equals(data.getCurrentUserId())
                        || !Integer.valueOf(departmentId).equals(data.getDepartmentId())
                        || !Integer.valueOf(answeringType).equals(data.getAnsweringType())
                        || !Integer.valueOf(answeringRegisterId).equals(data.getAnsweringRegisterId())
                        || !isValidFeedback(feedback, loadedQuestion, true)
                        || (data.isSuccess()
                        && !Integer.valueOf(responseChoice).equals(feedback.getResponseChoice()))
                        || (!data.isSuccess() && data.isChanged())) {
                    showFeedbackReloadNotice("اطلاعات ثبت انتخاب معتبر نیست؛ وضعیت سؤال را دوباره دریافت کنید.");
                    return;
                }

                // Reached either by a success with the requested choice or by a refusal, with no
                // change, that returns an earlier valid choice.
                adapter.setFeedbackState(true, feedback);
                adapter.notifyItemChanged(adapter.getItemCount() - 1);
                // Choice 1 shows the confirmed status; choices 2 and 3 show the answered status.
                statusView.setText(Integer.valueOf(1).equals(feedback.getResponseChoice())
                        ? R.string.answering_question_confirmed
                        : R.string.answering_question_answered);
                // A newly saved choice 2 goes straight on to a reservation. feedbackCall is
                // already null, so reserveFollowup's guard does not block it on that account.
                if (data.isSuccess() && Integer.valueOf(2).equals(feedback.getResponseChoice())) {
                    reserveFollowup();
                }
                // A refusal that returns an earlier choice means the choice was already set and
                // cannot be changed, so that is explained without a retry.
                if (!data.isSuccess()) {
                    showConversationNotice(TextUtils.isEmpty(data.getMessage())
                            ? "انتخاب شما قبلاً ثبت شده است و قابل تغییر نیست."
                            : data.getMessage(), false);
                }
            }

            @Override
            public void onFailure(@NonNull Call<AnsweringUserFeedbackResponse> call, @NonNull Throwable t) {
                if (!isCurrentFeedbackCall(call)) return;
                feedbackCall = null;
                showFeedbackReloadNotice("ارتباط قطع شد؛ برای بررسی ثبت انتخاب، وضعیت سؤال را دوباره دریافت کنید.");
            }
        });
    }

    /**
     * The notice offers a retry action that reloads the whole question to learn what the server
     * actually stored.
     */
    private void showFeedbackReloadNotice(String message) {
        adapter.requireFeedbackReload();
        showConversationNotice(message, true);
    }

    private void reserveFollowup() {
        // Uses the same one-request-at-a-time guard as saveFeedback, and also requires the adapter
        // to allow a reservation.
        if (loadedQuestion == null || !loadedQuestion.isClosed() || currentUserId <= 0
                || questionCall != null || feedbackCall != null
                || followupCall != null || openingFollowup
                || !adapter.canReserveFollowup()) {
            return;
        }
        if (currentSnack != null) currentSnack.dismiss();
        adapter.setFollowupReserving(true);
        followupCall = APIClient.getClient("https://app.example/api/", this).create(APIInterface.class)
                .ReserveAnsweringFollowup(departmentId, answeringType, answeringRegisterId);
        followupCall.enqueue(new Callback<AnsweringFollowupReservationResponse>() {
            @Override
            public void onResponse(@NonNull Call<AnsweringFollowupReservationResponse> call, @NonNull Response<AnsweringFollowupReservationResponse> response) {
                if (!isCurrentFollowupCall(call)) return;
                followupCall = null;
                // The reserving state is cleared before any branch, so the button returns on every
                // outcome.
                adapter.setFollowupReserving(false);
                if (response.code() == 401 || response.code() == 403) {
                    showError("دسترسی شما تأیید نشد؛ دوباره وارد حساب خود شوید.", false);
                    return;
                }
                if (response.code() == 404) {
                    showError("سؤال قبلی یافت نشد یا دسترسی به آن ندارید.", false);
                    return;
                }
                AnsweringFollowupReservationResponse data = response.body();
                if (!response.isSuccessful() || data == null) {
                    showConversationNotice("پاسخ رزرو دریافت نشد؛ دوباره روی «رزرو و ادامه\u0654 سؤال» بزنید.", false);
                    return;
                }
                if (!data.isSuccess()) {
                    showConversationNotice(TextUtils.isEmpty(data.getMessage())
                            ? "رزرو سؤال مجدد انجام نشد؛ دوباره تلاش کنید."
                            : data.getMessage(), false);
                    return;
                }
                // The validator also receives the loaded question's topic, so a reservation for
                // another topic is rejected.
                if (!AnsweringFollowupValidator.isValid(data, currentUserId, departmentId,
                        answeringType, answeringRegisterId, loadedQuestion.getTopicId())) {
                    showConversationNotice("اطلاعات یا مهلت رزرو معتبر نیست؛ دوباره روی «رزرو و ادامه\u0654 سؤال» بزنید.", false);
                    return;
                }
                AnsweringFollowupReservation reservation = data.getReservation();
                // Registration status 2 is treated as already submitted: the adapter and status
                // text are updated and nothing new is opened.
                if (Integer.valueOf(2).equals(reservation.getRegistrationStatus())) {
                    adapter.setFollowupSubmitted(true);
                    statusView.setText(R.string.answering_question_followup_submitted);
                    showConversationNotice(getString(R.string.answering_followup_submitted_notice), false);
                    return;
                }
                // Any other valid reservation opens the question screen with the reserved register
                // and topic ids, plus the current department and type.
                Intent intent = new Intent(AnsweringUserQuestionActivity.this, AnsweringTalabeActivity.class);
                intent.putExtra("FollowupReservationId", reservation.getAnsweringRegisterId().intValue());
                intent.putExtra("FollowupTopicId", reservation.getTopicId().intValue());
                intent.putExtra("DepartmentId", departmentId);
                intent.putExtra("AnsweringType", answeringType);
                // Set before starting the activity so no request can start while the follow-up
                // screen opens.
                openingFollowup = true;
                startActivity(intent);
            }

            @Override
            public void onFailure(@NonNull Call<AnsweringFollowupReservationResponse> call, @NonNull Throwable t) {
                if (!isCurrentFollowupCall(call)) return;
                followupCall = null;
                adapter.setFollowupReserving(false);
                showConversationNotice("ارتباط قطع شد؛ با «رزرو و ادامه\u0654 سؤال» وضعیت نوبت را دوباره بررسی کنید.", false);
            }
        });
    }

    private boolean isCurrentFollowupCall(Call<AnsweringFollowupReservationResponse> call) {
        // A callback counts only if it belongs to the latest follow-up call, was not cancelled,
        // and the activity is still alive.
        return followupCall == call && !call.isCanceled() && !isFinishing() && !isDestroyed();
    }

    private void cancelFollowupCall() {
        // The field is cleared before cancel so that any callback caused by the cancel fails the
        // identity check; the adapter null check covers calls before onCreate assigns it.
        Call<AnsweringFollowupReservationResponse> call = followupCall;
        followupCall = null;
        if (call != null) call.cancel();
        if (adapter != null) adapter.setFollowupReserving(false);
    }

    /**
     * With retry the action reloads the question; otherwise it just dismisses the notice and the
     * screen stays open.
     */
    private void showConversationNotice(String message, boolean retry) {
        if (currentSnack != null) currentSnack.dismiss();
        currentSnack = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE)
                .setAction(retry ? "دریافت مجدد" : "متوجه شدم", view -> {
                    if (retry) loadQuestion();
                });
        styleSnack(currentSnack);
        currentSnack.show();
    }

    /**
     * The send time is parsed as an ISO local date-time and read in the Asia/Tehran zone; any
     * parse failure gives an empty string.
     */
    private String formatMessageTime(String sendAt) {
        if (TextUtils.isEmpty(sendAt)) return "";
        try {
            org.threeten.bp.ZonedDateTime tehran = LocalDateTime.parse(sendAt)
                    .atZone(ZoneId.of("Asia/Tehran"));
            // The formatter works in a right-to-left context and wraps the Shamsi date as
            // left-to-right, so its digits and separators keep their order inside Persian text.
            return BidiFormatter.getInstance(true).unicodeWrap(
                    ShamsiDateUtils.formatTehranShamsi(tehran),
                    TextDirectionHeuristicsCompat.LTR
            );
        } catch (DateTimeException ignored) {
            return "";
        }
    }

    /**
     * Hides both the list and the loading view, so the Snackbar is the only feedback; without
     * retry its action closes the activity.
     */
    private void showError(String error, boolean retry) {
        loading.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        statusView.setText("");
        if (currentSnack != null) currentSnack.dismiss();
        currentSnack = Snackbar.make(findViewById(android.R.id.content), error, Snackbar.LENGTH_INDEFINITE)
                .setAction(retry ? "تلاش مجدد" : "متوجه شدم", view -> {
                    if (retry) loadQuestion();
                    else finish();
                });
        styleSnack(currentSnack);
        currentSnack.show();
    }

    /**
     * Sets right-to-left layout on the Snackbar and removes the line limit so long Persian
     * messages show in full.
     */
    private void styleSnack(Snackbar snack) {
        View view = snack.getView();
        ViewCompat.setLayoutDirection(view, ViewCompat.LAYOUT_DIRECTION_RTL);
        TextView text = view.findViewById(com.google.android.material.R.id.snackbar_text);
        if (text != null) {
            text.setTextDirection(View.TEXT_DIRECTION_RTL);
            text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            text.setMaxLines(Integer.MAX_VALUE);
            text.setEllipsize(null);
        }
    }

    private boolean isCurrentFeedbackCall(Call<AnsweringUserFeedbackResponse> call) {
        return feedbackCall == call && !call.isCanceled() && !isFinishing() && !isDestroyed();
    }

    private void cancelFeedbackCall() {
        Call<AnsweringUserFeedbackResponse> call = feedbackCall;
        feedbackCall = null;
        if (call != null) call.cancel();
    }

    private boolean isCurrentCall(Call<AnsweringUserQuestionResponse> call) {
        return questionCall == call && !call.isCanceled() && !isFinishing() && !isDestroyed();
    }

    private void cancelQuestionCall() {
        Call<AnsweringUserQuestionResponse> call = questionCall;
        questionCall = null;
        if (call != null) call.cancel();
    }

    @Override
    protected void onStop() {
        // All requests are cancelled while the screen is hidden; onStart reloads anyway, and
        // playback is paused rather than released so the players can resume.
        cancelQuestionCall();
        cancelFeedbackCall();
        cancelFollowupCall();
        for (AnsweringRecordingPlayer player : recordings.values()) player.pausePlayback();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        cancelQuestionCall();
        cancelFeedbackCall();
        cancelFollowupCall();
        if (currentSnack != null) currentSnack.dismiss();
        // Players are released only here, when the activity is destroyed.
        for (AnsweringRecordingPlayer player : recordings.values()) player.release();
        super.onDestroy();
    }
}
