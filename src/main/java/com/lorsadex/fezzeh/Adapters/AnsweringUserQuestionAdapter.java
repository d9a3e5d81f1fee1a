/*
 * Shows a question's chat messages, with audio-recording rows, plus one optional feedback card as
 * the last row after the base adapter's rows. The card reads adapter-level state that the setters
 * change: the feedback and its reservation, and the saving, reload-required, follow-up reserving
 * and follow-up submitted flags. Most setters then rebind only the card's row; setFeedbackState
 * does not notify. setFeedbackState also records when the queue position of the same reservation
 * changes. That timestamp drives a ten-second pulse on the card, started on bind or attach and
 * stopped on recycle or detach. Click handlers call listeners only when the matching can-check
 * still passes at click time.
 */
package com.lorsadex.fezzeh.Adapters;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.lorsadex.fezzeh.Model.AnsweringMessage;
import com.lorsadex.fezzeh.Model.AnsweringUserFeedback;
import com.lorsadex.fezzeh.R;
import com.lorsadex.fezzeh.Utility.AnsweringRecordingPlayer;
import com.lorsadex.fezzeh.Utility.ShamsiDateUtils;
import com.lorsadex.fezzeh.Utility.Tools;
import com.lorsadex.fezzeh.widget.ChatBubbleLayout;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;

import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;

public class AnsweringUserQuestionAdapter extends AnsweringAdapter {

    private static final int CHAT_FEEDBACK = 100;
    private static final int CHAT_RECORDING = 101;
    /**
     * 19 repeats in REVERSE mode give 20 half cycles of 500 ms each, so the animation lasts the
     * same 10000 ms as QUEUE_PULSE_DURATION_MS.
     */
    private static final long QUEUE_PULSE_HALF_CYCLE_MS = 500;
    private static final long QUEUE_PULSE_DURATION_MS = 10000;
    /**
     * Opaque ARGB colour used only while pulsing; stopQueuePulse restores the colour captured when
     * the holder was created.
     */
    private static final int QUEUE_WARNING_TEXT_COLOR = 0xFF7B4B00;

    /**
     * getItemViewType indexes this list directly with the position of every non-card row.
     */
    private final List<AnsweringMessage> messages;
    private Function<AnsweringMessage, AnsweringRecordingPlayer> recordingProvider;
    private OnFeedbackChoiceListener feedbackChoiceListener;
    private Runnable followupClickListener;
    private boolean followupReserving;
    private boolean followupSubmitted;
    private AnsweringUserFeedback feedback;
    private boolean feedbackVisible;
    private boolean feedbackSaving;
    private boolean feedbackReloadRequired;
    /**
     * SystemClock uptime at the last queue-position change of the same reservation, or -1 when no
     * pulse should run.
     */
    private long queueChangedAt = -1;

    public AnsweringUserQuestionAdapter(List<AnsweringMessage> messages, String fileBaseUrl) {
        super(messages, fileBaseUrl);
        this.messages = messages;
    }

    /**
     * Rebinds the card; a later setFeedbackState clears this flag again.
     */
    public void setFollowupSubmitted(boolean followupSubmitted) {
        this.followupSubmitted = followupSubmitted;
        refreshFeedbackCard();
    }

    public void setRecordingProvider(Function<AnsweringMessage, AnsweringRecordingPlayer> recordingProvider) {
        this.recordingProvider = recordingProvider;
    }

    public void setOnFeedbackChoiceListener(OnFeedbackChoiceListener feedbackChoiceListener) {
        this.feedbackChoiceListener = feedbackChoiceListener;
    }

    public void setOnFollowupClickListener(Runnable followupClickListener) {
        this.followupClickListener = followupClickListener;
    }

    /**
     * Requires clarify to be chosen, with no save, reload or reservation pending and no follow-up
     * sent yet; the button's click handler checks this again.
     */
    public boolean canReserveFollowup() {
        // Feedback choices: 1 = complete, 2 = clarify, 3 = online meeting
        return feedbackVisible
                && Integer.valueOf(2).equals(getSelectedFeedbackChoice())
                && !feedbackSaving
                && !feedbackReloadRequired
                && !followupReserving
                && !followupSubmitted
                && followupClickListener != null;
    }

    public void setFollowupReserving(boolean followupReserving) {
        this.followupReserving = followupReserving;
        refreshFeedbackCard();
    }

    /**
     * Compares the old and new queue positions and stamps the time only when both exist, share a
     * register id and differ. For example, position 4 becoming 3 stamps now. Position 3 staying 3
     * keeps the old stamp, so a running pulse continues. A closed reservation or a different id
     * resets the stamp to -1. All transient flags are cleared, and nothing is notified, so the
     * caller must refresh the list.
     */
    public void setFeedbackState(boolean visible, AnsweringUserFeedback feedback) {
        AnsweringUserFeedback.OnlineReservation oldReservation = this.feedback == null ? null : this.feedback.getOnlineReservation();
        AnsweringUserFeedback.OnlineReservation newReservation = feedback == null ? null : feedback.getOnlineReservation();
        Integer oldQueue = queuePosition(oldReservation);
        Integer newQueue = queuePosition(newReservation);
        // The equals call cannot hit a null id, because queuePosition returns non-null only when
        // the id is set.
        if (visible && newQueue != null && oldQueue != null
                && newReservation.getAnsweringRegisterId().equals(oldReservation.getAnsweringRegisterId())) {
            if (!newQueue.equals(oldQueue)) queueChangedAt = SystemClock.uptimeMillis();
        } else {
            queueChangedAt = -1;
        }
        feedbackVisible = visible;
        this.feedback = feedback;
        feedbackSaving = false;
        feedbackReloadRequired = false;
        followupReserving = false;
        followupSubmitted = false;
    }

    /**
     * Returns null for a missing or closed reservation, a null register id, or a null or
     * non-positive queue number. For example, 0 gives null and 5 gives 5.
     */
    private static Integer queuePosition(AnsweringUserFeedback.OnlineReservation reservation) {
        if (reservation == null
                || reservation.isClosed()
                || reservation.getAnsweringRegisterId() == null) return null;
        Integer queueNumber = reservation.getQueueNumber();
        return queueNumber == null || queueNumber <= 0 ? null : queueNumber;
    }

    public Integer getSelectedFeedbackChoice() {
        return feedback == null ? null : feedback.getResponseChoice();
    }

    /**
     * A choice can be made only once; after any choice is recorded, this stays false until the
     * feedback is replaced.
     */
    public boolean canChooseFeedback() {
        return feedbackVisible
                && getSelectedFeedbackChoice() == null
                && !feedbackSaving
                && !feedbackReloadRequired
                && feedbackChoiceListener != null;
    }

    public void setFeedbackSaving(boolean saving) {
        feedbackSaving = saving;
        refreshFeedbackCard();
    }

    /**
     * Clears saving so that bind falls through to the reload message when no choice is recorded.
     * Both choosing and follow-up stay blocked until setFeedbackState resets the flags.
     */
    public void requireFeedbackReload() {
        feedbackSaving = false;
        feedbackReloadRequired = true;
        refreshFeedbackCard();
    }

    private void refreshFeedbackCard() {
        // The card sits at the base adapter's count, one past the last message. When the card is
        // hidden that row does not exist, so nothing is notified.
        if (feedbackVisible) notifyItemChanged(super.getItemCount());
    }

    @Override
    public int getItemCount() {
        return super.getItemCount() + (feedbackVisible ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // The card check must come before messages.get, because the card's position is past the
        // end of the list.
        if (feedbackVisible && position == super.getItemCount()) return CHAT_FEEDBACK;
        AnsweringMessage message = messages.get(position);
        // Any message with a recording key gets the recording row, whatever type the base adapter
        // would give it.
        if (message.recordingKey != null) return CHAT_RECORDING;
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == CHAT_RECORDING) {
            // An empty container built in code; the player view is added to it later in bind.
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.VERTICAL);
            row.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
            ));
            return new RecordingVH(row);
        }
        if (viewType == CHAT_FEEDBACK) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_answering_feedback, parent, false);
            ChatBubbleLayout bubble = view.findViewById(R.id.bubble_answering_feedback);
            bubble.setBubbleAppearance(false, Color.WHITE);
            return new FeedbackVH(view);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RecordingVH) {
            ((RecordingVH) holder).bind(recordingProvider == null ? null : recordingProvider.apply(messages.get(position)));
        } else if (holder instanceof FeedbackVH) {
            ((FeedbackVH) holder).bind();
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Recycling detaches the player so the same player can later be shown in another row.
        if (holder instanceof RecordingVH) ((RecordingVH) holder).bind(null);
        if (holder instanceof FeedbackVH) ((FeedbackVH) holder).stopQueuePulse();
        super.onViewRecycled(holder);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // The pulse runs only while the card is attached; updateQueuePulse restarts it at the
        // right offset when the card comes back.
        if (holder instanceof FeedbackVH) ((FeedbackVH) holder).updateQueuePulse();
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof FeedbackVH) ((FeedbackVH) holder).stopQueuePulse();
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Hosts a player view obtained from the provider and moves that view between rows as needed.
     */
    private static class RecordingVH extends RecyclerView.ViewHolder {
        private final LinearLayout row;

        RecordingVH(LinearLayout row) {
            super(row);
            this.row = row;
        }

        void bind(AnsweringRecordingPlayer player) {
            // Already hosting this player: leave it in place instead of removing and re-adding it.
            if (player != null && player.getParent() == row) return;
            row.removeAllViews();
            if (player == null) return;
            // A view may have only one parent, and addView throws if the child still has one, so
            // the player is first detached from its previous row.
            if (player.getParent() instanceof ViewGroup) {
                ((ViewGroup) player.getParent()).removeView(player);
            }
            row.addView(player);
        }
    }

    public interface OnFeedbackChoiceListener {
        void onChoose(int choice);
    }

    /**
     * Inner class, so it reads and acts on the enclosing adapter's shared feedback state.
     */
    private class FeedbackVH extends RecyclerView.ViewHolder {
        private final TextView title;
        private final View queueAlert;
        private final TextView queueTextView;
        private final int queueDefaultColor;
        private final MaterialButton completeButton;
        private final MaterialButton clarifyButton;
        private final MaterialButton onlineButton;
        private final MaterialButton followupButton;
        /**
         * Kept in a field so removeCallbacks can cancel the exact Runnable that was posted.
         */
        private final Runnable endQueuePulse = this::stopQueuePulse;
        private ObjectAnimator queuePulse;
        /**
         * The reservation id and queue position captured at the last bind; a pulse runs only while
         * these still match the current feedback.
         */
        private Integer boundReservationId;
        private Integer boundQueuePosition;
        /**
         * The queueChangedAt value the running pulse belongs to, or -1 when no pulse is running.
         */
        private long boundPulseStartedAt = -1;

        FeedbackVH(View view) {
            super(view);
            title = view.findViewById(R.id.txt_answering_feedback);
            queueAlert = view.findViewById(R.id.answering_feedback_queue_alert);
            queueTextView = view.findViewById(R.id.txt_answering_feedback_queue);
            // Captured before any pulse changes the colour, so stopQueuePulse can restore it.
            queueDefaultColor = queueTextView.getCurrentTextColor();
            completeButton = view.findViewById(R.id.btn_answering_feedback_complete);
            clarifyButton = view.findViewById(R.id.btn_answering_feedback_clarify);
            onlineButton = view.findViewById(R.id.btn_answering_feedback_online);
            followupButton = view.findViewById(R.id.btn_answering_followup);
        }

        /**
         * Picks the title in priority order: follow-up reserving, then choice 1, 2 or 3, then
         * reload required, then saving or the default prompt. Only choice 3 can produce queue
         * text.
         */
        void bind() {
            Integer selected = getSelectedFeedbackChoice();
            String queueText = null;
            if (followupReserving) {
                title.setText(R.string.answering_followup_reserving);
            } else if (Integer.valueOf(1).equals(selected)) {
                title.setText(R.string.answering_feedback_selected_complete);
            } else if (Integer.valueOf(2).equals(selected)) {
                title.setText(followupSubmitted
                        ? R.string.answering_followup_submitted_notice
                        : R.string.answering_feedback_selected_clarify);
            } else if (Integer.valueOf(3).equals(selected)) {
                queueText = bindOnlineReservation();
            } else if (feedbackReloadRequired) {
                title.setText(R.string.answering_feedback_reload_required);
            } else {
                title.setText(feedbackSaving ? R.string.answering_feedback_saving : R.string.answering_feedback_title);
            }
            AnsweringUserFeedback.OnlineReservation reservation = feedback == null
                    ? null : feedback.getOnlineReservation();
            // When queueText is non-null, reservation is non-null, because bindOnlineReservation
            // returns text only for an open reservation with a queue.
            boundReservationId = queueText == null ? null : reservation.getAnsweringRegisterId();
            boundQueuePosition = queueText == null ? null : queuePosition(reservation);
            // Rebinding with an unchanged position leaves the text view's current text untouched.
            if (queueText != null && !TextUtils.equals(queueText, queueTextView.getText())) {
                queueTextView.setText(queueText);
            }
            queueAlert.setVisibility(queueText == null ? View.GONE : View.VISIBLE);
            updateQueuePulse();

            boolean show = selected == null;
            completeButton.setVisibility(show ? View.VISIBLE : View.GONE);
            clarifyButton.setVisibility(show ? View.VISIBLE : View.GONE);
            onlineButton.setVisibility(show ? View.VISIBLE : View.GONE);
            // These enabled states are fixed at bind time; choose checks canChooseFeedback again,
            // because the state may change before the click.
            completeButton.setEnabled(canChooseFeedback());
            clarifyButton.setEnabled(canChooseFeedback());
            onlineButton.setEnabled(canChooseFeedback());
            completeButton.setOnClickListener(v -> choose(1));
            clarifyButton.setOnClickListener(v -> choose(2));
            onlineButton.setOnClickListener(v -> choose(3));

            // The follow-up button is shown for clarify until a follow-up is submitted, but it is
            // enabled only when canReserveFollowup holds.
            boolean followupVisible = Integer.valueOf(2).equals(selected)
                    && !followupSubmitted;
            followupButton.setVisibility(followupVisible ? View.VISIBLE : View.GONE);
            followupButton.setEnabled(canReserveFollowup());
            followupButton.setOnClickListener(v -> {
                // NO_POSITION means the holder is no longer bound to an adapter row, so the click
                // is dropped.
                if (getBindingAdapterPosition() != RecyclerView.NO_POSITION && canReserveFollowup()) {
                    followupClickListener.run();
                }
            });
        }

        // Pulses the queue text for a short while after the queue position has changed.
        private void updateQueuePulse() {
            long elapsed = SystemClock.uptimeMillis() - queueChangedAt;
            AnsweringUserFeedback.OnlineReservation reservation = feedback == null
                    ? null : feedback.getOnlineReservation();
            // Stops the pulse if there was no change, the 10 s window has passed, the card is
            // detached or hidden, no queue is bound, or the bound id or position no longer matches
            // the current reservation.
            if (queueChangedAt < 0
                    || elapsed >= QUEUE_PULSE_DURATION_MS
                    || !itemView.isAttachedToWindow()
                    || !feedbackVisible
                    || boundQueuePosition == null
                    || reservation == null
                    || !Objects.equals(boundReservationId, reservation.getAnsweringRegisterId())
                    || !boundQueuePosition.equals(queuePosition(reservation))) {
                stopQueuePulse();
                return;
            }
            // A pulse for this same change is already running, so repeated rebinds do not restart
            // it.
            if (boundPulseStartedAt == queueChangedAt) return;

            stopQueuePulse();
            boundPulseStartedAt = queueChangedAt;
            queueAlert.setBackgroundResource(R.drawable.bg_answering_queue_alert);
            queueTextView.setTextColor(QUEUE_WARNING_TEXT_COLOR);
            queuePulse = ObjectAnimator.ofPropertyValuesHolder(queueTextView,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.1f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.1f));
            queuePulse.setDuration(QUEUE_PULSE_HALF_CYCLE_MS);
            queuePulse.setRepeatMode(ObjectAnimator.REVERSE);
            queuePulse.setRepeatCount(19);
            queuePulse.start();
            // Resumes mid-way. For example, when rebound 3200 ms after the change, the animation
            // jumps to 3200 ms and the end callback is posted for 6800 ms later.
            queuePulse.setCurrentPlayTime(elapsed);
            queueTextView.postDelayed(endQueuePulse, QUEUE_PULSE_DURATION_MS - elapsed);
        }

        private void stopQueuePulse() {
            // The alert background and colour are changed only when a pulse starts, so with no
            // pulse there is nothing to undo.
            if (queuePulse == null) return;
            queueTextView.removeCallbacks(endQueuePulse);
            queuePulse.cancel();
            queuePulse = null;
            boundPulseStartedAt = -1;
            queueAlert.setBackground(null);
            queueTextView.setTextColor(queueDefaultColor);
            queueTextView.setScaleX(1f);
            queueTextView.setScaleY(1f);
        }

        /**
         * Sets the title for the online-meeting choice and returns queue text only for an open
         * reservation with a positive queue number; every other case returns null.
         */
        private String bindOnlineReservation() {
            AnsweringUserFeedback.OnlineReservation reservation = feedback.getOnlineReservation();
            if (reservation == null) {
                title.setText(R.string.answering_online_pending);
                return null;
            }
            try {
                // The request date is passed to the formatter as a date-time at midnight.
                String date = ShamsiDateUtils.formatShamsiDate(reservation.getRequestDate() + "T00:00:00");
                String summary = itemView.getContext().getString(R.string.answering_online_reserved,
                        date,
                        reservation.getStartTime().substring(0, 5));
                String capacity = reservation.hasCapacity()
                        ? itemView.getContext().getString(R.string.answering_online_capacity,
                        reservation.getAnsweringCount(),
                        reservation.getRegisteredCount(),
                        reservation.getRemainingCount())
                        : itemView.getContext().getString(R.string.answering_online_capacity_unavailable);
                summary = summary + "\n" + capacity;
                Integer queue = queuePosition(reservation);
                if (queue != null) {
                    title.setText(summary);
                    return formatQueuePosition(queue);
                }
                title.setText(summary + "\n" + onlineReservationStatus(reservation));
            } catch (RuntimeException ignored) {
                title.setText(R.string.answering_feedback_reload_required);
            }
            return null;
        }

        private String formatQueuePosition(int queue) {
            // Position 1 has its own string, positions 2 and 3 use the near string, and later
            // positions use the general one.
            if (queue == 1) return itemView.getContext().getString(R.string.answering_online_queue_first);
            String ordinal = Tools.toPersianOrdinal(queue);
            if (ordinal.isEmpty()) {
                // When no ordinal word is available, Persian-locale digits are joined to an
                // ordinal suffix by a zero-width non-joiner.
                ordinal = NumberFormat.getIntegerInstance(new Locale("fa", "IR")).format(queue)
                        + "\u200Cام";
            }
            return itemView.getContext().getString(
                    queue <= 3 ? R.string.answering_online_queue_near : R.string.answering_online_queue,
                    ordinal);
        }

        private String onlineReservationStatus(AnsweringUserFeedback.OnlineReservation reservation) {
            if (reservation.isClosed())
                return itemView.getContext().getString(R.string.answering_online_closed);
            // Parse failures or null values throw runtime exceptions, which the try block in
            // bindOnlineReservation catches.
            OffsetDateTime deadline = OffsetDateTime.parse(reservation.getBookingDeadline());
            OffsetDateTime serverTime = OffsetDateTime.parse(reservation.getServerTime());
            // Before the booking deadline, the deadline is shown as HH:mm in Asia/Tehran time; at
            // or after it, the reservation shows as pending.
            if (serverTime.isBefore(deadline)) {
                String time = deadline.atZoneSameInstant(ZoneId.of("Asia/Tehran"))
                        .format(DateTimeFormatter.ofPattern("HH:mm"));
                return itemView.getContext().getString(R.string.answering_online_queue_later, time);
            }
            return itemView.getContext().getString(R.string.answering_online_pending);
        }

        /**
         * Checks the position and canChooseFeedback again at click time, because the adapter state
         * may have changed since bind.
         */
        private void choose(int choice) {
            if (getBindingAdapterPosition() != RecyclerView.NO_POSITION && canChooseFeedback()) {
                feedbackChoiceListener.onChoose(choice);
            }
        }
    }
}
