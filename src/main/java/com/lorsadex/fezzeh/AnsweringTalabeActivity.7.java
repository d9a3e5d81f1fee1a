package com.lorsadex.fezzeh;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.snackbar.Snackbar;
import com.lorsadex.fezzeh.Adapters.AnsweringAdapter;
import com.lorsadex.fezzeh.Interfaces.APIInterface;
import com.lorsadex.fezzeh.Model.AnsweringDraftResponse;
import com.lorsadex.fezzeh.Model.AnsweringFileResponse;
import com.lorsadex.fezzeh.Model.AnsweringMessage;
import com.lorsadex.fezzeh.Model.AnsweringMessageResponse;
import com.lorsadex.fezzeh.Model.AnsweringReservationResponse;
import com.lorsadex.fezzeh.Model.AnsweringSubject;
import com.lorsadex.fezzeh.Model.AnsweringSubjectResponse;
import com.lorsadex.fezzeh.Model.AnsweringSubmitResponse;
import com.lorsadex.fezzeh.Model.AnsweringUserTopicHistoryResponse;
import com.lorsadex.fezzeh.Utility.AnsweringHistoryReviewController;
import com.lorsadex.fezzeh.Utility.AnsweringTopicHistoryHelper;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AnsweringTalabeActivity extends MyActivity {
    private static final String ANSWERING_HISTORY_REVIEW_PREFS = "answering_history_review";

    APIInterface requestAPI;
    
    private int answeringType;
    AnsweringAdapter adapter;
    private Snackbar currentSnack;
    private EditText et_content;
    private RecyclerView recycler_view;
    private AnsweringMessage subjectsMessage;
    private AnsweringMessage reservationMessage;
    private AnsweringMessage completionMessage;
    private Integer offlineReservationId;
    private String offlineReservationExpiresAt;
    private int offlineFollowupReservationId;
    private int departmentId;
    private AnsweringDraftResponse offlineDraft;
    private Call<AnsweringDraftResponse> offlineDraftCall;
    private Call<AnsweringUserTopicHistoryResponse> offlineHistoryCall;
    private boolean offlineHistoryReady = false;
    private boolean offlineSubmitted = false;
    private Call<AnsweringMessageResponse> offlineMessageCall;
    private Call<AnsweringFileResponse> offlineFileCall;
    private Call<AnsweringSubmitResponse> offlineSubmitCall;
    private Call<AnsweringSubjectResponse> offlineSubjectSaveCall;
    private Call<AnsweringReservationResponse> reservationCall;
    private Call<List<AnsweringSubject>> offlineSubjectsCall;
    private AnsweringHistoryReviewController offlineHistoryReview;
    View answering_container;

    List<AnsweringMessage> messages = new ArrayList<>();

    private void initializeOfflineHistoryReview() {
        offlineHistoryReview = new AnsweringHistoryReviewController(
                requestAPI,
                messages,
                new AnsweringHistoryReviewController.Host() {
                    @Override
                    public boolean isCurrent(int requestUserId, int reservationId, int topicId) {
                        // The controller asks this before applying a result. It stays current only
                        // while nothing is submitted and the user, reservation and confirmed topic
                        // still match the request.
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
                        // Cancelling clears the reservation and draft state, so it is allowed only
                        // after history has loaded and while no draft, subject, reservation,
                        // message, file or submit request is still pending.
                        return offlineHistoryReady
                                && offlineMessageCall == null
                                && offlineFileCall == null
                                && offlineSubmitCall == null
                                && offlineDraftCall == null
                                && offlineSubjectSaveCall == null
                                && reservationCall == null
                                && offlineSubjectsCall == null;
                    }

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
                        // Input stays disabled while the review blocks or after submission.
                        et_content.setEnabled(!historyReviewBlocking && !offlineSubmitted);
                        if (subjectsMessage != null) {
                            subjectsMessage.subjectSaving = subjectSaving;
                            // Once the review is cancelling or cancelled, the subject stays locked
                            // whatever the saving state is.
                            if (offlineHistoryReview != null && offlineHistoryReview.blocksTopicChange()) {
                                subjectsMessage.subjectLocked = true;
                            }
                            refreshOfflineSubjectCard();
                        }
                        if (completionMessage != null) {
                            completionMessage.historyReviewBlocking = historyReviewBlocking;
                            // Looked up by identity because history inserts and removals shift its
                            // position.
                            int completionPosition = messages.indexOf(completionMessage);
                            if (completionPosition >= 0) {
                                adapter.notifyItemChanged(completionPosition);
                            }
                        }
                        updateOfflineSendButton();
                        if (historyReviewBlocking) {
                            // The input area is shown again only in continued().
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
                        // Acceptance is stored per topic under "accepted:" plus the topic key.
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
        // The lambdas read offlineHistoryReview at click time, after it has been assigned above.
        adapter.setOnHistoryCancelClickListener(() -> offlineHistoryReview.cancelReview());
        adapter.setOnHistoryContinueClickListener(() -> offlineHistoryReview.continueReview());
    }

    private boolean isOfflineHistoryReviewBlocked() {
        return offlineHistoryReview != null && offlineHistoryReview.blocksSend();
    }

    private boolean isOfflineHistoryReviewCancellingOrCancelled() {
        return offlineHistoryReview != null && offlineHistoryReview.blocksTopicChange();
    }

    private void showOfflineHistoryCancelledState(String message) {
        // Clearing the reservation and draft makes pending draft and history callbacks fail their
        // identity checks and return.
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
        // reservationMessage must already exist here, since it is used without a null check.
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

    private void loadOfflineTopicHistory() {
        // After a cancel, history is never reloaded.
        if (isOfflineHistoryReviewCancellingOrCancelled()) {
            return;
        }

        // History needs type 1, a reservation, a confirmed topic, and a draft for that same
        // reservation with a positive user id.
        if (answeringType != 1 || offlineReservationId == null || subjectsMessage == null
                || !subjectsMessage.subjectConfirmed || subjectsMessage.selectedTopicId == null
                || offlineDraft == null || offlineDraft.getCurrentUserId() == null
                || offlineDraft.getCurrentUserId() <= 0
                || !offlineReservationId.equals(offlineDraft.getAnsweringRegisterId())) {
            return;
        }

        // The request's reservation, topic and user are copied into ints, so the callbacks compare
        // against the values this request was made for, not the current fields.
        int requestReservationId = offlineReservationId;
        int requestTopicId = subjectsMessage.selectedTopicId;
        int requestUserId = offlineDraft.getCurrentUserId();
        // Reset runs before the new call is stored, because it cancels whatever offlineHistoryCall
        // holds; storing first would cancel the request just created.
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
                if (!isCurrentOfflineHistoryCall(call, requestReservationId, requestTopicId)) {
                    return;
                }
                offlineHistoryCall = null;

                // Auth failures are checked before the body so they get their own message.
                if (response.code() == 401 || response.code() == 403) {
                    showOfflineHistoryError("دسترسی شما تأیید نشد؛ دوباره وارد حساب خود شوید.");
                    return;
                }

                AnsweringUserTopicHistoryResponse body = response.body();
                if (!response.isSuccessful() || body == null || !body.isSuccess()) {
                    // The server's message is used only when the body has a non-empty one.
                    showOfflineHistoryError(body == null || TextUtils.isEmpty(body.getMessage())
                            ? "دریافت سابقه انجام نشد؛ دوباره تلاش کنید."
                            : body.getMessage());
                    return;
                }

                final List<AnsweringMessage> historyMessages;
                try {
                    // The helper signals invalid content with IllegalArgumentException. Nothing is
                    // inserted in that case.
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
                // indexOf gives -1 when the subject card is gone, making insertPosition 0. The
                // result is dropped and offlineHistoryReady stays false.
                if (insertPosition <= 0) {
                    return;
                }
                messages.addAll(insertPosition, historyMessages);
                // Skipped for an empty list, where the range insert would cover zero items.
                if (!historyMessages.isEmpty()) {
                    adapter.notifyItemRangeInserted(insertPosition, historyMessages.size());
                }
                // This is the first position after the history. For example, with the subject card
                // at 2 and three entries, they fill 3 to 5 and the boundary is 6.
                int historyBoundaryPosition = insertPosition + historyMessages.size();
                // The controller gets the boundary only after insertion, so the positions it uses
                // match the list.
                offlineHistoryReview.show(body, offlineSubmitted, offlineFollowupReservationId > 0, historyBoundaryPosition);
                // Set only after the review is shown. canCancel depends on it.
                offlineHistoryReady = true;
                updateOfflineSendButton();
                if (completionMessage != null) {
                    int completionPosition = messages.indexOf(completionMessage);
                    if (completionPosition >= 0) {
                        adapter.notifyItemChanged(completionPosition);
                    }
                }
                if (!historyMessages.isEmpty()) {
                    int cardPosition = offlineHistoryReview.cardPosition();
                    // Scrolls to the review card when the controller placed one, otherwise to the
                    // first history entry.
                    int scrollPosition = cardPosition >= 0
                            ? cardPosition
                            : insertPosition;
                    // The scroll is posted until after the inserted rows are laid out. By then the
                    // reservation or topic may have changed, so they are checked again.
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

    private boolean isCurrentOfflineHistoryCall(Call<AnsweringUserTopicHistoryResponse> call,
                                                int requestReservationId,
                                                int requestTopicId) {
        // Only the most recent request counts: a replaced or cancelled call, a finished activity,
        // or a changed reservation or confirmed topic makes the result stale.
        return offlineHistoryCall == call && !call.isCanceled() && !isFinishing() && !isDestroyed()
                && Integer.valueOf(requestReservationId).equals(offlineReservationId)
                && subjectsMessage != null && subjectsMessage.subjectConfirmed
                && Integer.valueOf(requestTopicId).equals(subjectsMessage.selectedTopicId);
    }

    private void cancelOfflineHistoryCall() {
        // The field is cleared before cancelling, so the cancelled call's callbacks fail the
        // identity check.
        Call<AnsweringUserTopicHistoryResponse> call = offlineHistoryCall;
        offlineHistoryCall = null;
        if (call != null) {
            call.cancel();
        }
    }

    private void resetOfflineTopicHistory() {
        // resetOfflineTopicHistory also keeps the shown history in that state.
        if (isOfflineHistoryReviewCancellingOrCancelled()) {
            return;
        }
        if (offlineHistoryReview != null) {
            offlineHistoryReview.reset();
        }
        cancelOfflineHistoryCall();
        offlineHistoryReady = false;
        // Walks backwards so each removal leaves the unvisited indices unchanged and every
        // notifyItemRemoved index matches the adapter's current list.
        for (int index = messages.size() - 1; index >= 0; index--) {
            AnsweringMessage item = messages.get(index);
            if (item != null && item.isHistory) {
                messages.remove(index);
                adapter.notifyItemRemoved(index);
            }
        }
        updateOfflineSendButton();
    }

    private void showOfflineHistoryError(String message) {
        showOfflineMessageError(message);
        if (currentSnack != null) {
            // Adds a history retry to the snackbar held in currentSnack.
            currentSnack.setAction("تلاش مجدد", view -> loadOfflineTopicHistory());
        }
        updateOfflineSendButton();
    }

    private void loadOfflineDraft() {
        if (isOfflineHistoryReviewCancellingOrCancelled()) {
            return;
        }

        // No draft load starts while a submit, file or message request is pending, or without a
        // reservation.
        if (answeringType != 1 || offlineSubmitCall != null || offlineFileCall != null
                || offlineReservationId == null || offlineMessageCall != null) {
            return;
        }
        // History depends on the draft, so it is cleared here and reloaded once the draft arrives.
        resetOfflineTopicHistory();
        reservationMessage.reservationLoading = true;
        refreshReservationMessage();

        int requestedReservationId = offlineReservationId;
        // The earlier draft request is dropped. Its callbacks then fail the identity check below.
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
                // The loading flag is cleared first, then the body is discarded if the reservation
                // was cleared or changed during the request.
                if (offlineReservationId == null || offlineReservationId != requestedReservationId) {
                    return;
                }

                AnsweringDraftResponse body = response.body();
                // A draft is accepted only if it names a current user and belongs to the requested
                // reservation.
                if (!response.isSuccessful() || body == null || !body.isSuccess()
                        || body.getCurrentUserId() == null
                        || !Integer.valueOf(requestedReservationId).equals(body.getAnsweringRegisterId())) {
                    // The server's message is shown only when the body reports failure. Otherwise
                    // the generic text is used.
                    String message = body == null || body.isSuccess()
                            ? "دریافت پیام\u200cهای قبلی انجام نشد."
                            : body.getMessage();
                    showOfflineMessageError(message);
                    return;
                }

                // Order matters: loadOfflineTopicHistory needs offlineDraft set and the restored
                // subject confirmed, so both happen before it.
                offlineDraft = body;
                restoreOfflineDraftSubject(body);
                showOfflineDraftMessages(body);
                loadOfflineTopicHistory();
                // The submitted state takes precedence over the completion prompt.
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
                // Cancelled or replaced requests are ignored.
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

}
