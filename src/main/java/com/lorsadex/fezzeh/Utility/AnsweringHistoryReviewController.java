/*
 * Manages one history-review card inserted into a shared message list and mirrors every list and
 * state change through the Host callbacks. show inserts the card and sets pending, which blocks
 * sending. continueReview records the review as accepted. cancelReview starts one enqueued API
 * call, and its reply is ignored unless it is still the active call for the same user, register
 * and topic. Once cancellation has started, show and reset do nothing and topic change stays
 * blocked; destroy cancels any call in flight.
 */
package com.lorsadex.fezzeh.Utility;

import com.lorsadex.fezzeh.Interfaces.APIInterface;
import com.lorsadex.fezzeh.Model.AnsweringHistoryReservationCancelResponse;
import com.lorsadex.fezzeh.Model.AnsweringMessage;
import com.lorsadex.fezzeh.Model.AnsweringUserTopicHistoryResponse;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Owns history reservation review, continuation, cancellation, and request races. */
public final class AnsweringHistoryReviewController {
    public interface Host {
        boolean isCurrent(int userId, int registerId, int topicId);
        boolean canCancel();
        boolean hasAcceptedReview(String key);
        void saveAcceptedReview(String key);
        void inserted(int position);
        void changed(int position);
        void removed(int position);
        void stateChanged(boolean locked, boolean cancelInProgress);
        void continued();
        void cancelled(String message);
        void error(String message);
    }

    private final APIInterface api;
    private final List<AnsweringMessage> messages;
    private final Host host;
    private final String guide;
    private final String continueText;
    private final String cancellingText;
    /**
     * Keys in user:department:register:topic form for reviews accepted by this controller; they
     * are checked together with host.hasAcceptedReview.
     */
    private final Set<String> accepted = new HashSet<>();

    /**
     * The inserted card, or null. Its position is looked up with indexOf each time rather than
     * stored, because other items may be added or removed around it.
     */
    private AnsweringMessage card;
    /**
     * Non-null only while a cancellation request is active; callbacks compare against it to drop
     * stale replies.
     */
    private Call<AnsweringHistoryReservationCancelResponse> cancelCall;
    /**
     * True while the card waits for a choice; it blocks sending.
     */
    private boolean pending;
    /**
     * Set only after the server confirms cancellation and never cleared, so sending and topic
     * change stay blocked.
     */
    private boolean cancelled;
    /**
     * Set when a cancel request is sent and never cleared, even after a failed attempt, so topic
     * change stays blocked.
     */
    private boolean cancellationStarted;
    private boolean destroyed;
    /**
     * Ids taken from the last history response that was shown; they form the review key and are
     * rechecked with host.isCurrent before each action.
     */
    private int userId;
    private int departmentId;
    private int registerId;
    private int topicId;

    public AnsweringHistoryReviewController(APIInterface api,
                                            List<AnsweringMessage> messages,
                                            Host host, String guide,
                                            String continueText,
                                            String cancellingText) {
        this.api = api;
        this.messages = messages;
        this.host = host;
        this.guide = guide;
        this.continueText = continueText;
        this.cancellingText = cancellingText;
    }

    public boolean blocksSend() { return pending || cancelled; }
    public boolean isCancelling() { return cancelCall != null; }
    public boolean isCancelled() { return cancelled; }
    public boolean blocksTopicChange() { return cancellationStarted || cancelled; }

    /**
     * Returns -1 when there is no card or when it is no longer in the list.
     */
    public int cardPosition() {
        return card == null ? -1 : messages.indexOf(card);
    }

    /**
     * Clears any earlier card, then inserts a new one only if there is no conversation, the chat
     * has not ended, the server reports history, the ids are current and the review was not
     * already accepted. insertAt is clamped into 0..size; for a 5-item list, 9 becomes 5 and -2
     * becomes 0.
     */
    public void show(AnsweringUserTopicHistoryResponse response,
                     boolean hasConversation, boolean ended, int insertAt) {
        if (destroyed || blocksTopicChange() || isCancelling()) return;
        reset();
        if (hasConversation || ended
                || !Boolean.TRUE.equals(response.getHasHistory())) return;

        userId = response.getCurrentUserId();
        departmentId = response.getDepartmentId();
        registerId = response.getAnsweringRegisterId();
        topicId = response.getTopicId();
        if (!host.isCurrent(userId, registerId, topicId)
                || accepted.contains(key())
                || host.hasAcceptedReview(key())) return;
        if (hasCurrentQuestionItem()) {
            // An existing question item for this register counts as an accepted review.
            accepted.add(key());
            host.saveAcceptedReview(key());
            return;
        }
        // A synthetic message: isHistoryReview marks it for the review display and
        // sourceAnsweringRegisterId ties it to this register.
        card = new AnsweringMessage(0, 0, guide, null, "", false, false);
        card.isHistory = true;
        card.isHistoryReview = true;
        card.sourceAnsweringRegisterId = registerId;
        pending = true;
        int index = Math.max(0, Math.min(insertAt, messages.size()));
        messages.add(index, card);
        host.inserted(index);
        host.stateChanged(true, false);
    }

    /**
     * Ignored unless a card is pending, no cancellation has started and the ids are still current.
     * The key is stored here and through the host so the card is not offered again for the same
     * register, and then the card is marked resolved and the lock is lifted.
     */
    public void continueReview() {
        if (destroyed || cancellationStarted || cancelled
                || !pending || isCancelling()
                || !host.isCurrent(userId, registerId, topicId)) return;
        accepted.add(key());
        host.saveAcceptedReview(key());
        pending = false;
        card.historyReviewResolved = true;
        card.historyReviewResult = continueText;
        notifyCard();
        host.stateChanged(false, false);
        host.continued();
    }

    /**
     * This checks cancelled rather than cancellationStarted, so it can run again after a failed
     * attempt; it also requires host.canCancel.
     */
    public void cancelReview() {
        if (destroyed || cancelled
                || !pending || isCancelling()
                || !host.isCurrent(userId, registerId, topicId)
                || !host.canCancel()) return;
        // The ids are copied so the callbacks check the reply against the values of this
        // particular request.
        int attemptUserId = userId;
        int attemptDepartmentId = departmentId;
        int attemptRegisterId = registerId;
        int attemptTopicId = topicId;
        // The answering type is sent as 1, the same value validCancellation expects back.
        cancelCall = api.CancelAnsweringHistoryReservation(
                departmentId, 1, registerId, topicId);
        cancellationStarted = true;
        card.historyReviewCancelOnly = true;
        card.historyReviewLoading = true;
        card.historyReviewResult = cancellingText;
        notifyCard();
        host.stateChanged(true, true);
        cancelCall.enqueue(new Callback<AnsweringHistoryReservationCancelResponse>() {
            @Override
            public void onResponse(
                    Call<AnsweringHistoryReservationCancelResponse> call,
                    Response<AnsweringHistoryReservationCancelResponse> response) {
                // A reply for a destroyed controller, a replaced or cancelled call, or ids that
                // are no longer current is dropped, and no state is touched.
                if (!isCurrentCall(call, attemptUserId, attemptRegisterId, attemptTopicId)) {
                    return;
                }
                cancelCall = null;
                AnsweringHistoryReservationCancelResponse body = response.body();
                // HTTP 401 or 403 gets a sign-in message; other failures use the server's message
                // when it is not blank, otherwise a generic retry text. pending stays true, so the
                // user can retry.
                if (!response.isSuccessful() || body == null
                        || !body.isSuccess()) {
                    failure(response.code() == 401 || response.code() == 403
                            ? "دسترسی شما تأیید نشد؛ دوباره وارد حساب خود شوید."
                            : message(body, "لغو نوبت انجام نشد؛ دوباره تلاش کنید."));
                    return;
                }
                // A successful body still fails unless it echoes the request's user, department,
                // register and topic, type 1, status 3 and a non-null changed flag.
                if (!validCancellation(body, attemptUserId, attemptDepartmentId,
                        attemptRegisterId, attemptTopicId)) {
                    failure("پاسخ لغو نوبت معتبر نیست؛ دوباره تلاش کنید.");
                    return;
                }
                // The lock stays on after cancellation, and the card shows the server's message or
                // a default.
                pending = false;
                cancelled = true;
                card.historyReviewLoading = false;
                card.historyReviewResolved = true;
                card.historyReviewResult = message(body, "نوبت رزرو شما لغو شد.");
                notifyCard();
                host.stateChanged(true, false);
                host.cancelled(card.historyReviewResult);
            }

            @Override
            public void onFailure(
                    Call<AnsweringHistoryReservationCancelResponse> call,
                    Throwable t) {
                if (!isCurrentCall(call, attemptUserId, attemptRegisterId, attemptTopicId)) {
                    return;
                }
                cancelCall = null;
                failure("ارتباط قطع شد؛ لغو نوبت را دوباره امتحان کنید.");
            }
        });
    }

    /**
     * Removes the card and clears pending, but does nothing after destroy or once cancellation has
     * started. Because a cancelled controller returns early, cancelled is false here and the host
     * receives an unlocked state.
     */
    public void reset() {
        if (destroyed || blocksTopicChange()
                || isCancelling()) return;
        int position = cardPosition();
        if (position >= 0) {
            messages.remove(position);
            host.removed(position);
        }
        card = null;
        pending = false;
        host.stateChanged(cancelled, false);
    }

    /**
     * Later calls and any late callback are ignored from here on; cancelCall is cleared before the
     * request is cancelled, so the callback cannot match it.
     */
    public void destroy() {
        destroyed = true;
        Call<AnsweringHistoryReservationCancelResponse> call = cancelCall;
        cancelCall = null;
        if (call != null) call.cancel();
    }

    private boolean isCurrentCall(
            Call<AnsweringHistoryReservationCancelResponse> call,
            int attemptUserId,
            int attemptRegisterId,
            int attemptTopicId) {
        return !destroyed
                && call == cancelCall
                && !call.isCanceled()
                && host.isCurrent(attemptUserId, attemptRegisterId, attemptTopicId);
    }

    /**
     * pending, cancellationStarted and the unresolved card are left as they are, so cancelReview
     * can be tried again.
     */
    private void failure(String text) {
        card.historyReviewLoading = false;
        card.historyReviewResult = text;
        notifyCard();
        host.stateChanged(true, false);
        host.error(text);
    }

    private void notifyCard() {
        int position = cardPosition();
        if (position >= 0) host.changed(position);
    }

    /**
     * Looks for a non-history message from this user for this register that holds either a saved
     * message with non-blank text or a saved file with a non-blank name, each with a positive id.
     */
    private boolean hasCurrentQuestionItem() {
        for (AnsweringMessage message : messages) {
            if (message == null || message.isHistory
                    || message.fromUserId != userId
                    || !Integer.valueOf(registerId)
                    .equals(message.sourceAnsweringRegisterId)) {
                continue;
            }
            boolean hasMessage = message.answeringMessageId != null
                    && message.answeringMessageId > 0
                    && message.text != null
                    && !message.text.trim().isEmpty();
            boolean hasFile = message.answeringFileId != null
                    && message.answeringFileId > 0
                    && message.fileName != null
                    && !message.fileName.trim().isEmpty();
            if (hasMessage || hasFile) return true;
        }
        return false;
    }

    /**
     * For example, user 7, department 3, register 42 and topic 5 give 7:3:42:5.
     */
    private String key() {
        return userId + ":" + departmentId + ":" + registerId + ":" + topicId;
    }

    private static boolean validCancellation(
            AnsweringHistoryReservationCancelResponse response,
            int requestUserId, int requestDepartmentId,
            int requestRegisterId, int requestTopicId) {
        return response.getChanged() != null
                && Integer.valueOf(requestUserId).equals(response.getCurrentUserId())
                && Integer.valueOf(requestDepartmentId)
                .equals(response.getDepartmentId())
                && Integer.valueOf(1).equals(
                response.getAnsweringType())
                && Integer.valueOf(requestRegisterId)
                .equals(response.getAnsweringRegisterId())
                && Integer.valueOf(requestTopicId)
                .equals(response.getTopicId())
                && Integer.valueOf(3).equals(response.getRegistrationStatus());
    }

    private static String message(AnsweringHistoryReservationCancelResponse response,
                                  String fallback) {
        return response == null || response.getMessage() == null
                || response.getMessage().trim().isEmpty() ? fallback
                : response.getMessage();
    }
}
