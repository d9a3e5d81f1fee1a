package com.lorsadex.fezzeh;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsadex.fezzeh.Adapters.AnsweringAdapter;
import com.lorsadex.fezzeh.Interfaces.APIInterface;
import com.lorsadex.fezzeh.Model.AnsweringDraftMessage;
import com.lorsadex.fezzeh.Model.AnsweringDraftResponse;
import com.lorsadex.fezzeh.Model.AnsweringFileResponse;
import com.lorsadex.fezzeh.Model.AnsweringMessage;
import com.lorsadex.fezzeh.Model.AnsweringMessageResponse;
import com.lorsadex.fezzeh.Model.AnsweringSubject;
import com.lorsadex.fezzeh.Model.AnsweringSubjectResponse;
import com.lorsadex.fezzeh.Model.AnsweringSubmitRequest;
import com.lorsadex.fezzeh.Model.AnsweringSubmitResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AnsweringTalabeActivity extends MyActivity {

    View answering_container;

    APIInterface requestAPI;
    List<AnsweringMessage> messages = new ArrayList<>();
    private RecyclerView recycler_view;
    private EditText et_content;
    AnsweringAdapter adapter;
    private AnsweringMessage subjectsMessage;
    private AnsweringMessage reservationMessage;
    private AnsweringMessage completionMessage;
    private final List<AnsweringSubject> offlineSubjects = new ArrayList<>();
    private Integer offlineReservationId;
    private int offlineFollowupReservationId;
    private int offlineFollowupTopicId;
    private Call<AnsweringSubjectResponse> offlineSubjectSaveCall;
    private Call<AnsweringSubmitResponse> offlineSubmitCall;
    private Call<AnsweringMessageResponse> offlineMessageCall;
    private Call<AnsweringFileResponse> offlineFileCall;
    private Call<AnsweringDraftResponse> offlineDraftCall;
    private boolean offlineHistoryReady = false;

    private boolean offlineSubmitted = false;
    private int answeringType;

    private void showOfflineDraftMessages(AnsweringDraftResponse response) {
        // Without a current user id, ownership cannot be decided, so no drafts are shown.
        if (response.getCurrentUserId() == null) {
            return;
        }
        for (AnsweringDraftMessage draftMessage : response.getMessages()) {
            if (draftMessage == null) {
                continue;
            }
            // A draft counts as a file only if it has both a file id and a name. It counts as text
            // only if it has both a message id and text. When both apply, the file wins, and
            // drafts with neither are skipped.
            boolean hasFile = draftMessage.getAnsweringFileId() != null
                    && !TextUtils.isEmpty(draftMessage.getFileName());
            boolean hasText = draftMessage.getAnsweringMessageId() != null
                    && !TextUtils.isEmpty(draftMessage.getMessage());
            if (!hasFile && !hasText) {
                continue;
            }

            boolean alreadyExists = false;
            // Only messages that are not history are checked. Files match by file id and texts by
            // message id, so reloading drafts never duplicates them.
            for (AnsweringMessage existing : messages) {
                if (existing.isHistory) {
                    continue;
                }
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
            // Drafts go just before the completion card so that it stays last. If there is no
            // card, or it is not in the list, they are appended.
            int insertPosition = completionMessage != null ? messages.indexOf(completionMessage) : -1;
            if (insertPosition < 0) {
                insertPosition = messages.size();
            }
            messages.add(insertPosition, message);
            adapter.notifyItemInserted(insertPosition);
        }
        if (!messages.isEmpty()) {
            // The scroll is posted so it runs after the inserted items are laid out.
            recycler_view.post(() -> recycler_view.scrollToPosition(messages.size() - 1));
        }
    }


    private void restoreOfflineDraftSubject(AnsweringDraftResponse response) {
        AnsweringSubject activeSubject = response.getSubject();
        // A follow-up reservation must keep the topic of the earlier question. If the topic is
        // missing or different, input is locked and an error is shown instead of a subject.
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
        // With no subject, or an inactive one before submission, the subject card is removed. The
        // reservation card counts as loaded only after submission or on a follow-up.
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

        // Only the draft's active subject is offered.
        offlineSubjects.clear();
        offlineSubjects.add(activeSubject);
        if (subjectsMessage == null) {
            subjectsMessage = new AnsweringMessage(0, 0, "", null, "", false, false);
            subjectsMessage.isSubjectSelection = true;
        }
        subjectsMessage.selectedTopicId = activeSubject.getTopicId();
        subjectsMessage.subjectConfirmed = true;
        // After submission or on a follow-up, the topic cannot be changed.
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
     * True only for a text draft sent by the current user. File drafts do not count.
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
     * Unsent text in the box counts as a question, as does any sent text of the user's own that is
     * not history.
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

    private void submitOfflineQuestion() {
        // Final submission needs loaded history, answering type 1, a confirmed subject and a
        // completion card. It is also refused while any other offline request is in flight, so two
        // requests never change the same state at once.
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
        // Text left unsent in the input box blocks final submission. The user must send it or
        // clear it first.
        if (!et_content.getText().toString().trim().isEmpty()) {
            showOfflineMessageError("متنی نوشته‌اید که هنوز ارسال نشده است. ابتدا آن را ارسال کنید یا از کادر نوشتن بردارید.");
            return;
        }
        // The reservation id is kept here so the callback can check that it still matches the
        // current reservation.
        final int reservationId = offlineReservationId;
        offlineSubmitCall = requestAPI.SubmitAnswering(
                new AnsweringSubmitRequest(reservationId, answeringType));
        // This disables the cards, input and send button until the callback runs.
        setOfflineQuestionSubmitting(true);
        offlineSubmitCall.enqueue(new Callback<AnsweringSubmitResponse>() {
            @Override
            public void onResponse(Call<AnsweringSubmitResponse> call, Response<AnsweringSubmitResponse> response) {
                // Ignore callbacks from a call that is no longer the current one, and from a
                // closing activity. Only the current call may clear the field or change the
                // screen.
                if (call != offlineSubmitCall || isFinishing() || isDestroyed()) {
                    return;
                }
                offlineSubmitCall = null;
                // The reservation changed while the request was in flight, so this result belongs
                // to another reservation and is dropped.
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
                    // A success flag alone is not accepted. The register id must match this
                    // reservation, the status must be 2, and a submit time must be present.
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
                // Cancelled calls return silently, so cancelling a request never shows the retry
                // error.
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
     * One switch covers the completion card, subject card, input and send button. Input stays
     * disabled once the question is submitted, even after submitting ends.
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
     * Marks the question as submitted. The completion card is created if it is missing, and the
     * reservation card is disabled with its timer cleared.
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
        recycler_view.addOnLayoutChangeListener((view, left, top, right, bottom,
                                                 oldLeft, oldTop, oldRight, oldBottom) -> {
            int newHeight = bottom - top;
            int oldHeight = oldBottom - oldTop;
            if (newHeight >= oldHeight || !et_content.hasFocus()) {
                return;
            }
            recycler_view.post(() -> {
                // The posted task may run after the activity started closing.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                RecyclerView.Adapter<?> recyclerAdapter = recycler_view.getAdapter();
                if (recyclerAdapter == null) {
                    return;
                }
                // The adapter's own count is used. An empty list gives -1 and no scroll.
                int lastPosition = recyclerAdapter.getItemCount() - 1;
                if (lastPosition >= 0) {
                    recycler_view.scrollToPosition(lastPosition);
                }
            });
        });
    }

}
