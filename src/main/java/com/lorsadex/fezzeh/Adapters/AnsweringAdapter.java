/*
 * Shows a chat-style list of AnsweringMessage rows in a RecyclerView, choosing one of eight row
 * kinds from each message's flags: history review, reservation, subject selection, question
 * completion, or file or text split by sender. onCreateViewHolder inflates the layout for a kind
 * and swaps its first CardView for a ChatBubbleLayout, and onBindViewHolder hands the message to
 * that holder's bind. The holders are inner classes, so they read the host's callbacks from the
 * adapter fields, both when binding and when a button is clicked. File rows look for an already
 * saved copy first; startDownload fetches fileBaseUrl plus fileName on one background thread and
 * posts every state change back to the main thread, where it changes the message and calls
 * notifyItemChanged. The message list is kept by reference, so the caller's edits show up after
 * the matching notify call.
 */
package com.lorsadex.fezzeh.Adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.lorsadex.fezzeh.FullImageActivity;
import com.lorsadex.fezzeh.Model.AnsweringMessage;
import com.lorsadex.fezzeh.Model.AnsweringSubject;
import com.lorsadex.fezzeh.R;
import com.lorsadex.fezzeh.widget.ChatBubbleLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class AnsweringAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes. getItemViewType returns them and onCreateViewHolder branches on them; the
     * values only need to be distinct within this adapter.
     */
    private static final int CHAT_ME_TEXT = 1;
    private static final int CHAT_YOU_TEXT = 2;
    private static final int CHAT_ME_FILE = 3;
    private static final int CHAT_YOU_FILE = 4;
    private static final int CHAT_RESERVATION = 5;
    private static final int CHAT_SUBJECTS = 6;
    private static final int CHAT_COMPLETION = 7;
    private static final int CHAT_HISTORY_REVIEW = 8;

    /**
     * One HTTP client shared by every download started from this adapter.
     */
    private final OkHttpClient http = new OkHttpClient();
    /**
     * Single-thread executor, so downloads run one after another in the order they were requested,
     * never in parallel.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler. The download thread posts through it so that message fields are changed
     * and notifyItemChanged is called only on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private static final String TAG = "DL_CHAT";
    /**
     * Prefix for download URLs. startDownload joins it to the message's fileName through
     * normalizeBase.
     */
    private final String fileBaseUrl;
    /**
     * Held by reference, not copied. Binding and downloading write state back into these same
     * message objects, such as download progress and selectedTopicId.
     */
    private final List<AnsweringMessage> list;
    /**
     * Host callbacks, each of which may stay null. A null callback leaves the matching button
     * disabled, and a click does nothing. The enabled state is worked out at bind time, so a
     * listener set later only enables its button after the row is bound again.
     */
    private Runnable historyCancelClickListener;
    private Runnable historyContinueClickListener;
    private Runnable questionSubmitClickListener;
    private Runnable questionContinueClickListener;
    private OnSubjectConfirmListener subjectConfirmListener;
    private OnReservationClickListener reservationClickListener;
    private Runnable notReadyClickListener;
    private Runnable selectTopicClickListener;

    /**
     * Callbacks that need to know which message row was acted on; they receive the bound message
     * itself.
     */
    public interface OnSubjectConfirmListener { void onConfirm(AnsweringMessage message); }
    public interface OnReservationClickListener { void onReserve(AnsweringMessage message); }

    /**
     * The list must not be null, because getItemCount and every bind read it directly.
     */
    public AnsweringAdapter(List<AnsweringMessage> list, String fileBaseUrl) {
        this.list = list;
        this.fileBaseUrl = fileBaseUrl;
    }

    /**
     * Stores the callback for the history-review cancel button. HistoryReviewVH reads it at bind
     * time to enable the button and again at click time.
     */
    public void setOnHistoryCancelClickListener(Runnable listener) {
        this.historyCancelClickListener = listener;
    }

    public void setOnHistoryContinueClickListener(Runnable listener) {
        this.historyContinueClickListener = listener;
    }

    /**
     * Stores the callback for the completion row's submit button. It is checked both when binding
     * and inside the click handler.
     */
    public void setOnQuestionSubmitClickListener(Runnable listener) {
        this.questionSubmitClickListener = listener;
    }

    public void setOnQuestionContinueClickListener(Runnable listener) {
        this.questionContinueClickListener = listener;
    }

    /**
     * Stores the subject-confirm callback. Without it, the confirm button in the subject row stays
     * disabled.
     */
    public void setOnSubjectConfirmListener(OnSubjectConfirmListener listener) {
        this.subjectConfirmListener = listener;
    }

    /**
     * Stores the reservation callback. ReservationVH enables the reserve button only when this is
     * set and the message allows reserving.
     */
    public void setOnReservationClickListener(OnReservationClickListener listener) {
        this.reservationClickListener = listener;
    }

    /**
     * Stores the callback for the not-ready button in the reservation row.
     */
    public void setOnNotReadyClickListener(Runnable listener) {
        this.notReadyClickListener = listener;
    }

    /**
     * Stores the callback for the select-topic button shown after a reservation exists.
     */
    public void setOnSelectTopicClickListener(Runnable listener) {
        this.selectTopicClickListener = listener;
    }

    /**
     * The order of the checks sets the priority: a message with several flags gets the first
     * match. For example, isReservation and isSubjectSelection both true gives CHAT_RESERVATION. A
     * fileName of only spaces counts as no file, so the row is shown as text.
     */
    @Override
    public int getItemViewType(int position) {
        AnsweringMessage chatMessage = list.get(position);
        if (chatMessage.isHistoryReview) return CHAT_HISTORY_REVIEW;
        if (chatMessage.isReservation) return CHAT_RESERVATION;
        if (chatMessage.isSubjectSelection) return CHAT_SUBJECTS;
        if (chatMessage.isQuestionCompletion) return CHAT_COMPLETION;
        if (chatMessage.fileName != null && !chatMessage.fileName.trim().isEmpty())
            return chatMessage.isMine ? CHAT_ME_FILE : CHAT_YOU_FILE;
        return chatMessage.isMine ? CHAT_ME_TEXT : CHAT_YOU_TEXT;
    }

    /**
     * Finds the first direct CardView child of the item root and puts a ChatBubbleLayout at the
     * same index. The bubble keeps the card's layout params, default background color and minimum
     * size, and takes over the card's children. The root must be a ViewGroup. If it has no
     * CardView child, the layout is left as inflated. leftTailForOutgoing is passed straight to
     * setBubbleAppearance.
     */
    private void installChatBubble(View itemView, boolean leftTailForOutgoing) {
        android.view.ViewGroup root = (android.view.ViewGroup) itemView;
        for (int index = 0; index < root.getChildCount(); index++) {
            View child = root.getChildAt(index);
            if (!(child instanceof CardView)) continue;
            CardView card = (CardView) child;
            // Uses only the default-state color, so any pressed or disabled colors on the card are
            // not carried over.
            int color = card.getCardBackgroundColor().getDefaultColor();
            android.view.ViewGroup.LayoutParams params = card.getLayoutParams();
            ChatBubbleLayout bubble = new ChatBubbleLayout(itemView.getContext());
            bubble.setBubbleAppearance(leftTailForOutgoing, color);
            bubble.setMinimumWidth(card.getMinimumWidth());
            bubble.setMinimumHeight(card.getMinimumHeight());
            // Always takes child 0, because removing a view shifts the rest down, so the children
            // move over in their original order. A MATCH_PARENT height becomes WRAP_CONTENT inside
            // the bubble, while the width is kept as it was.
            while (card.getChildCount() > 0) {
                View content = card.getChildAt(0);
                android.view.ViewGroup.LayoutParams contentParams = content.getLayoutParams();
                card.removeView(content);
                bubble.addView(content, new LinearLayout.LayoutParams(contentParams.width,
                        contentParams.height == LinearLayout.LayoutParams.MATCH_PARENT
                                ? LinearLayout.LayoutParams.WRAP_CONTENT : contentParams.height));
            }
            // Removing and re-adding at the same index keeps the sibling order. The return stops
            // the loop after the first card is replaced.
            root.removeViewAt(index);
            root.addView(bubble, index, params);
            return;
        }
    }

    /**
     * Outgoing text and file rows get a bubble tail argument of true; every other row kind gets
     * false. The final, unconditional branch covers CHAT_YOU_FILE and any type code not listed
     * above.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == CHAT_HISTORY_REVIEW) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_answering_history_review, parent, false);
            installChatBubble(view, false);
            return new HistoryReviewVH(view);
        }
        if (viewType == CHAT_RESERVATION) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_answering_reservation, parent, false);
            installChatBubble(view, false);
            return new ReservationVH(view);
        }
        if (viewType == CHAT_SUBJECTS) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.answeringsubjects, parent, false);
            installChatBubble(view, false);
            return new SubjectsVH(view);
        }
        if (viewType == CHAT_COMPLETION) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_answering_completion, parent, false);
            installChatBubble(view, false);
            return new QuestionCompletionVH(view);
        }
        if (viewType == CHAT_ME_TEXT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_me, parent, false);
            installChatBubble(view, true);
            return new MeTextVH(view);
        }
        if (viewType == CHAT_YOU_TEXT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_you, parent, false);
            installChatBubble(view, false);
            return new YouTextVH(view);
        }
        if (viewType == CHAT_ME_FILE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_file_me, parent, false);
            installChatBubble(view, true);
            return new MeFileVH(view);
        }
        // Reached for CHAT_YOU_FILE, or for any other type code not handled above.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_file_you, parent, false);
        installChatBubble(view, false);
        return new YouFileVH(view);
    }

    /**
     * Dispatches on the holder's class, not on the view type. Each bind reads the message's
     * current fields, so notifyItemChanged after changing a message is enough to refresh the row.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        AnsweringMessage item = list.get(position);
        if (holder instanceof HistoryReviewVH) {
            ((HistoryReviewVH) holder).bind(item);
            return;
        }
        if (holder instanceof ReservationVH) {
            ((ReservationVH) holder).bind(item);
            return;
        }
        if (holder instanceof SubjectsVH) {
            ((SubjectsVH) holder).bind(item);
            return;
        }
        if (holder instanceof QuestionCompletionVH) {
            ((QuestionCompletionVH) holder).bind(item);
            return;
        }
        if (holder instanceof MeTextVH) {
            ((MeTextVH) holder).bind(item);
            return;
        }
        if (holder instanceof YouTextVH) {
            ((YouTextVH) holder).bind(item);
            return;
        }
        if (holder instanceof MeFileVH) {
            ((MeFileVH) holder).bind(item);
            return;
        }
        if (holder instanceof YouFileVH) {
            ((YouFileVH) holder).bind(item);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Static because it uses no adapter state. It shows an incoming message's text and its time
     * string.
     */
    static class YouTextVH extends RecyclerView.ViewHolder {
        TextView txtMessage, txtTime;
        YouTextVH(@NonNull View itemView) {
            super(itemView);
            txtMessage = itemView.findViewById(R.id.text_content);
            txtTime = itemView.findViewById(R.id.text_time);
        }
        void bind(AnsweringMessage item){
            txtMessage.setText(item.text);
            txtTime.setText(item.sentAt);
        }
    }

    /**
     * Outgoing text row. The seen flag picks between the double-tick and single-tick drawables.
     */
    static class MeTextVH extends RecyclerView.ViewHolder {
        TextView txtMessage, txtTime;
        ImageView imgSeen;
        MeTextVH(@NonNull View itemView) {
            super(itemView);
            txtMessage = itemView.findViewById(R.id.text_content);
            txtTime = itemView.findViewById(R.id.text_time);
            imgSeen = itemView.findViewById(R.id.me_is_seen);
        }
        void bind(AnsweringMessage item){
            txtMessage.setText(item.text);
            txtTime.setText(item.sentAt);
            imgSeen.setImageResource(item.isSeen ? R.drawable.ic_done_all : R.drawable.ic_done);
        }
    }

    /**
     * Reservation row. Which buttons, hint, notice and timer are shown depends on hasReservation,
     * reservationLoading and answeringDisabled, and click handlers check those flags again when
     * tapped.
     */
    class ReservationVH extends RecyclerView.ViewHolder {
        private final TextView info;
        private final TextView hint;
        private final TextView disabledNotice;
        private final TextView timer;
        private final MaterialButton reserveButton;
        private final ProgressBar progress;
        private final MaterialButton notReadyButton;
        private final MaterialButton selectTopicButton;

        ReservationVH(@NonNull View itemView) {
            super(itemView);
            info = itemView.findViewById(R.id.txt_answering_reservation_info);
            hint = itemView.findViewById(R.id.txt_answering_reservation_hint);
            disabledNotice = itemView.findViewById(R.id.txt_answering_disabled_notice);
            // The disabled notice uses the hint's typeface, so the two look the same when one
            // takes the other's place.
            disabledNotice.setTypeface(hint.getTypeface());
            timer = itemView.findViewById(R.id.txt_answering_reservation_timer);
            reserveButton = itemView.findViewById(R.id.btn_reserve_answering);
            progress = itemView.findViewById(R.id.progress_reserve_answering);
            notReadyButton = itemView.findViewById(R.id.btn_not_ready_answering);
            selectTopicButton = itemView.findViewById(R.id.btn_select_answering_topic);
        }

        void bind(AnsweringMessage item) {
            info.setText(item.text);
            // Falls back to the string resource when the message has no hint of its own.
            String hintString = item.reservationHint != null
                    ? item.reservationHint
                    : itemView.getContext().getString(R.string.answering_reservation_hint);
            android.text.SpannableString disabledMessage = new android.text.SpannableString(hintString);
            // Bolds this fixed phrase only where it appears in the hint. If indexOf gives -1, the
            // text is left unstyled. The same spanned text is reused for the disabled notice
            // below.
            String boldPart = "مهلت تکمیل حداکثر یک ساعت است.";
            int boldStart = hintString.indexOf(boldPart);
            if (boldStart >= 0) {
                disabledMessage.setSpan(new StyleSpan(Typeface.BOLD), boldStart,
                        boldStart + boldPart.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            hint.setText(disabledMessage);
            // The spinner is shown only while the reservation request is in progress.
            progress.setVisibility(item.reservationLoading ? View.VISIBLE : View.GONE);

            // A null or blank timer string hides the timer view rather than showing an empty line.
            boolean hasTimer = item.reservationTimer != null && !item.reservationTimer.trim().isEmpty();
            timer.setText(hasTimer ? item.reservationTimer : "");
            timer.setVisibility(hasTimer ? View.VISIBLE : View.GONE);

            // The reservation buttons appear only before a reservation exists and while nothing is
            // loading. Example: hasReservation=false, loading=false, answeringDisabled=true gives
            // a hidden reserve button, a hidden hint, a visible disabled notice carrying the hint
            // text, and a still visible not-ready button.
            boolean showReservationButtons = !item.hasReservation && !item.reservationLoading;
            boolean answeringUnavailable = showReservationButtons && item.answeringDisabled;

            reserveButton.setVisibility(showReservationButtons && !answeringUnavailable
                    ? View.VISIBLE : View.GONE);
            hint.setVisibility(answeringUnavailable ? View.GONE : View.VISIBLE);
            disabledNotice.setText(answeringUnavailable ? disabledMessage : "");
            disabledNotice.setVisibility(answeringUnavailable ? View.VISIBLE : View.GONE);
            notReadyButton.setVisibility(showReservationButtons ? View.VISIBLE : View.GONE);
            // Offers topic selection once a reservation exists and subjects have not been loaded
            // yet.
            boolean showSelectTopic = item.hasReservation && !item.reservationLoading && !item.subjectsLoaded;
            selectTopicButton.setVisibility(showSelectTopic
                    ? View.VISIBLE : View.GONE);
            selectTopicButton.setEnabled(showSelectTopic && selectTopicClickListener != null);
            // The lambda captures the bound message and checks its flags again when clicked.
            // NO_POSITION means the holder is no longer bound to a row, so such clicks are
            // ignored.
            selectTopicButton.setOnClickListener(view -> {
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION && !item.subjectsLoaded
                        && selectTopicClickListener != null && item.hasReservation
                        && !item.reservationLoading)
                    selectTopicClickListener.run();
            });

            // Enabled only when a callback is set, the message allows reserving, and no request is
            // running. The click handler repeats the same test.
            reserveButton.setEnabled(reservationClickListener != null
                    && item.reservationEnabled && !item.reservationLoading);
            reserveButton.setOnClickListener(view -> {
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION && reservationClickListener != null
                        && item.reservationEnabled && !item.reservationLoading)
                    reservationClickListener.onReserve(item);
            });
            // The not-ready action depends only on a callback being present.
            notReadyButton.setEnabled(notReadyClickListener != null);
            notReadyButton.setOnClickListener(view -> {
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION && notReadyClickListener != null)
                    notReadyClickListener.run();
            });
        }
    }

    /**
     * Subject row. Before confirmation it lists the active subjects as radio buttons; after
     * confirmation it shows the chosen title and its description. The choice is written into
     * item.selectedTopicId.
     */
    class SubjectsVH extends RecyclerView.ViewHolder {
        private final RadioGroup group;
        private final TextView title;
        private final TextView description;
        private final MaterialButton confirmButton;
        /**
         * Saved once when the holder is created, so bind can set the margin to 0 and later restore
         * it on a recycled holder.
         */
        private final int originalTitleBottomMargin;

        SubjectsVH(@NonNull View itemView) {
            super(itemView);
            group = itemView.findViewById(R.id.group_answering_subjects);
            title = itemView.findViewById(R.id.txt_answering_subjects_title);
            description = itemView.findViewById(R.id.txt_answering_subject_description);
            // Assumes the title sits in a LinearLayout; the margin casts in bind make the same
            // assumption.
            originalTitleBottomMargin = ((LinearLayout.LayoutParams) title.getLayoutParams()).bottomMargin;
            description.setTypeface(title.getTypeface(), Typeface.NORMAL);
            // 4dp of extra line spacing; for example, a density of 2.0 gives 8px.
            description.setLineSpacing(4f * itemView.getResources().getDisplayMetrics().density, 1f);
            // API 29 and up set justification directly; API 26 to 28 go through
            // setLegacyJustification, which makes the same call. Below 26 the text is not
            // justified.
            if (android.os.Build.VERSION.SDK_INT >= 29)
                description.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
            else if (android.os.Build.VERSION.SDK_INT >= 26)
                setLegacyJustification(description);
            confirmButton = itemView.findViewById(R.id.btn_confirm_answering_subject);
        }

        void bind(AnsweringMessage item) {
            // Detach the previous listener so rebinding a recycled RadioGroup
            // does not fire it.
            group.setOnCheckedChangeListener(null);
            title.setLineSpacing(4f * itemView.getResources().getDisplayMetrics().density, 1f);
            // Once confirmed, the message text is shown as the title; otherwise the select-topic
            // prompt is shown.
            title.setText(item.subjectConfirmed
                    ? item.text
                    : itemView.getContext().getString(R.string.answering_select_topic));
            String selectedDescription = null;
            // Looks up the first non-null subject whose topic id equals the stored selection.
            // item.subjects is iterated directly, so it must not be null.
            if (item.subjectConfirmed && item.selectedTopicId != null) {
                for (AnsweringSubject subject : item.subjects) {
                    if (subject != null && subject.getTopicId() == item.selectedTopicId) {
                        selectedDescription = subject.getDescription();
                        break;
                    }
                }
            }
            // A blank description is hidden. When a description shows, the title loses its bottom
            // margin and the description gets a top margin equal to the title's extra line
            // spacing, for example 8px at density 2.0.
            boolean hasDescription = selectedDescription != null
                    && !selectedDescription.trim().isEmpty();
            description.setText(hasDescription ? selectedDescription.trim() : "");
            description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
            LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) title.getLayoutParams();
            titleParams.bottomMargin = hasDescription ? 0 : originalTitleBottomMargin;
            title.setLayoutParams(titleParams);
            LinearLayout.LayoutParams descriptionParams =
                    (LinearLayout.LayoutParams) description.getLayoutParams();
            descriptionParams.topMargin = Math.round(title.getLineSpacingExtra());
            description.setLayoutParams(descriptionParams);
            // The radio list is hidden once confirmed. A locked subject hides the confirm button,
            // and its label switches between confirm and change.
            group.setVisibility(item.subjectConfirmed ? View.GONE : View.VISIBLE);
            confirmButton.setVisibility(item.subjectLocked ? View.GONE : View.VISIBLE);
            confirmButton.setText(item.subjectConfirmed
                    ? R.string.answering_change_topic
                    : R.string.answering_confirm_topic);
            // Ignores clicks while locked or saving, with no selection, or with no listener, so
            // onConfirm only gets a message that has a selected topic.
            confirmButton.setOnClickListener(view -> {
                if (getBindingAdapterPosition() == RecyclerView.NO_POSITION || item.subjectLocked
                        || item.subjectSaving || item.selectedTopicId == null
                        || subjectConfirmListener == null) return;
                subjectConfirmListener.onConfirm(item);
            });
            // When confirmed, the method stops here, so the radio buttons are not rebuilt and the
            // listener stays detached.
            if (item.subjectConfirmed) {
                confirmButton.setEnabled(!item.subjectSaving
                        && !item.subjectLocked && subjectConfirmListener != null);
                return;
            }

            // The group is rebuilt from scratch on each unconfirmed bind. Recycled holders may
            // still hold another message's buttons, so the old check and children are cleared
            // before new ones are added.
            group.setOnCheckedChangeListener(null);
            group.clearCheck();
            group.removeAllViews();
            for (AnsweringSubject subject : item.subjects) {
                // Null and inactive subjects get no button. A stored selection that points at an
                // inactive subject is therefore cleared below.
                if (subject == null || !subject.isActive()) continue;
                RadioButton radioButton = new RadioButton(itemView.getContext());
                // A generated id gives each button a unique id for group.check. The tag stores the
                // topic id, which the change listener reads back as an Integer.
                radioButton.setId(View.generateViewId());
                radioButton.setTag(subject.getTopicId());
                radioButton.setText(subject.getTopicName());
                radioButton.setTypeface(ResourcesCompat.getFont(itemView.getContext(), R.font.iran), Typeface.NORMAL);
                radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                radioButton.setTextColor(Color.BLACK);
                radioButton.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL);
                radioButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                // Minimum height of 48dp; for example, a density of 3.0 gives 144px.
                radioButton.setMinHeight(Math.round(48f * itemView.getResources()
                        .getDisplayMetrics().density));
                radioButton.setButtonTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(itemView.getContext(), R.color.public_color)));
                group.addView(radioButton, new RadioGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Checks the button matching the message's existing selection, so the choice
                // survives rebinding.
                if (item.selectedTopicId != null
                        && item.selectedTopicId == subject.getTopicId())
                    group.check(radioButton.getId());
            }
            // If no button ended up checked, the stored id is cleared. For example,
            // selectedTopicId=7 with topic 7 inactive becomes null, which keeps confirm disabled.
            if (group.getCheckedRadioButtonId() == View.NO_ID) item.selectedTopicId = null;
            confirmButton.setEnabled(item.selectedTopicId != null && subjectConfirmListener != null);
            // Attached only after the initial check, so building the list does not change the
            // message. Later taps store the tagged topic id and update the confirm button's
            // enabled state.
            group.setOnCheckedChangeListener((radioGroup, checkedId) -> {
                RadioButton checked = radioGroup.findViewById(checkedId);
                item.selectedTopicId = checked == null ? null : (Integer) checked.getTag();
                confirmButton.setEnabled(item.selectedTopicId != null && subjectConfirmListener != null);
            });
        }

        /**
         * Only called for API 26 to 28; the version guard repeats the caller's check.
         */
        private void setLegacyJustification(TextView textView) {
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                textView.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
            }
        }
    }


    /**
     * Outgoing file row. A local content or file URI is shown directly; otherwise the row reflects
     * download state, showing a preview once an image is on disk, or else a progress ring or
     * download button.
     */
    class MeFileVH extends RecyclerView.ViewHolder {
        TextView txtTime;
        TextView txtProgress;
        ImageView btnDownload, imgSeen, imgPreview;
        FrameLayout progressWrap;
        ProgressBar progressCircle;

        MeFileVH(@NonNull View itemView) {
            super(itemView);
            txtTime = itemView.findViewById(R.id.text_time);
            txtProgress = itemView.findViewById(R.id.txt_progress);
            btnDownload = itemView.findViewById(R.id.btn_download);
            imgSeen = itemView.findViewById(R.id.me_is_seen);
            progressWrap = itemView.findViewById(R.id.progress_wrap);
            progressCircle = itemView.findViewById(R.id.progress_circle);
            imgPreview = itemView.findViewById(R.id.img_preview);
        }

        void bind(AnsweringMessage item) {
            txtTime.setText(item.sentAt);
            imgSeen.setImageResource(item.isSeen ? R.drawable.ic_done_all : R.drawable.ic_done);

            if (item.fileName != null && (item.fileName.startsWith("content://") || item.fileName.startsWith("file://"))) {
                imgPreview.setVisibility(View.VISIBLE);
                btnDownload.setVisibility(View.GONE);
                progressWrap.setVisibility(View.GONE);
                txtProgress.setText("");
                Glide.with(itemView).load(Uri.parse(item.fileName)).dontAnimate().into(imgPreview);

                // Listeners are cleared first because holders are recycled and could still carry
                // another message's handlers.
                imgPreview.setOnClickListener(null);
                imgPreview.setOnLongClickListener(null);
                imgPreview.setOnClickListener(v -> showFullImage(itemView.getContext(), item.fileName));
                return;
            }

            boolean isImage = isImageFile(item.fileName);

            // Before showing a download button, checks whether a non-empty file with this name
            // already exists in the download folder. If so, the message is marked downloaded.
            // fileInDir returns null for names that resolve outside that folder, which skips the
            // check.
            if (!item.isDownloaded && item.localPath == null && item.fileName != null && !item.fileName.startsWith("content://")) {
                // getExternalFilesDir returns null when shared storage is unavailable; the app's
                // internal files folder is then used, the same choice startDownload makes.
                File downloadDir = itemView.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (downloadDir == null) downloadDir = itemView.getContext().getFilesDir();
                File target = fileInDir(downloadDir, item.fileName);
                if (target != null && target.exists() && target.length() > 0L) {
                    item.isDownloaded = true;
                    item.localPath = target.getAbsolutePath();
                    item.downloadProgress = 100;
                    item.isDownloading = false;
                }
            }

            // A downloaded image is decoded in full on the UI thread into the preview. Tapping
            // opens it full screen, and a long press copies it into the gallery and reports the
            // result in a snackbar.
            if (isImage && item.isDownloaded && item.localPath != null) {
                imgPreview.setVisibility(View.VISIBLE);
                imgPreview.setImageBitmap(BitmapFactory.decodeFile(item.localPath));
                progressWrap.setVisibility(View.GONE);
                btnDownload.setVisibility(View.GONE);

                imgPreview.setOnClickListener(null);
                imgPreview.setOnLongClickListener(null);
                imgPreview.setOnClickListener(v -> showFullImage(itemView.getContext(), item.localPath));
                imgPreview.setOnLongClickListener(v -> {
                    boolean saved = saveImageToGallery(itemView.getContext(), new File(item.localPath));
                    // Anchored to the window's content view so the snackbar shows over the whole
                    // screen.
                    Snackbar sb = Snackbar.make(v.getRootView().findViewById(android.R.id.content),
                            saved ? "تصویر در گالری ذخیره شد" : "ذخیره تصویر در گالری انجام نشد", Snackbar.LENGTH_LONG);
                    // Opaque black background and opaque white text, written as ARGB integers.
                    sb.setBackgroundTint(0xFF000000);
                    sb.setTextColor(0xFFFFFFFF);
                    rtlify(sb);
                    sb.show();
                    return true;
                });
            } else {
                // Covers non-image files and images not yet on disk. Even a downloaded non-image
                // shows the download button; tapping it reaches startDownload, which finds the
                // existing file and only marks the message as downloaded.
                imgPreview.setVisibility(View.GONE);
                imgPreview.setOnClickListener(null);
                imgPreview.setOnLongClickListener(null);

                if (item.isDownloading) {
                    btnDownload.setVisibility(View.GONE);
                    progressWrap.setVisibility(View.VISIBLE);
                    progressCircle.setProgress(item.downloadProgress);
                    txtProgress.setText(item.downloadProgress + "%");
                } else {
                    progressWrap.setVisibility(View.GONE);
                    btnDownload.setVisibility(View.VISIBLE);
                }
                // The position is read at click time, so startDownload gets the row's current
                // index, or NO_POSITION if the holder has been detached.
                btnDownload.setOnClickListener(v -> startDownload(itemView.getContext(), item, getBindingAdapterPosition()));
            }
        }
    }

    /**
     * Incoming file row. Unlike MeFileVH, it has no seen icon and no local-URI branch.
     */
    class YouFileVH extends RecyclerView.ViewHolder {
        TextView txtTime, txtProgress;
        ImageView btnDownload, imgPreview;
        FrameLayout progressWrap;
        ProgressBar progressCircle;

        YouFileVH(@NonNull View itemView) {
            super(itemView);
            txtTime = itemView.findViewById(R.id.text_time);
            txtProgress = itemView.findViewById(R.id.txt_progress);
            btnDownload = itemView.findViewById(R.id.btn_download);
            progressWrap = itemView.findViewById(R.id.progress_wrap);
            progressCircle = itemView.findViewById(R.id.progress_circle);
            imgPreview = itemView.findViewById(R.id.img_preview);
        }

        void bind(AnsweringMessage item) {
            txtTime.setText(item.sentAt);

            boolean isImage = isImageFile(item.fileName);

            // Resets every view to the not-downloaded state first, so a recycled holder shows
            // nothing left over from its previous message.
            btnDownload.setVisibility(View.VISIBLE);
            progressWrap.setVisibility(View.GONE);
            txtProgress.setText("0%");
            progressCircle.setProgress(0);
            imgPreview.setOnClickListener(null);
            imgPreview.setOnLongClickListener(null);
            btnDownload.setOnClickListener(null);

            // Same probe for an existing non-empty download as in MeFileVH, using the same folder
            // fallback.
            if (!item.isDownloaded && item.localPath == null && item.fileName != null && !item.fileName.startsWith("content://")) {
                File downloadDir = itemView.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (downloadDir == null) downloadDir = itemView.getContext().getFilesDir();
                File target = fileInDir(downloadDir, item.fileName);
                if (target != null && target.exists() && target.length() > 0L) {
                    item.isDownloaded = true;
                    item.localPath = target.getAbsolutePath();
                    item.downloadProgress = 100;
                    item.isDownloading = false;
                }
            }

            // Downloaded image: shows the decoded preview with the same tap and long-press actions
            // as the outgoing row.
            if (isImage && item.isDownloaded && item.localPath != null) {

                imgPreview.setVisibility(View.VISIBLE);
                imgPreview.setImageBitmap(BitmapFactory.decodeFile(item.localPath));

                progressWrap.setVisibility(View.GONE);
                btnDownload.setVisibility(View.GONE);

                imgPreview.setOnClickListener(v -> showFullImage(itemView.getContext(), item.localPath));
                imgPreview.setOnLongClickListener(v -> {
                    boolean saved = saveImageToGallery(itemView.getContext(), new File(item.localPath));
                    // Falls back to the root view when no content view is found, so Snackbar.make
                    // always gets an anchor.
                    View content = v.getRootView().findViewById(android.R.id.content);
                    Snackbar sb = Snackbar.make(content == null ? v.getRootView() : content,
                            saved ? "تصویر در گالری ذخیره شد" : "ذخیره تصویر در گالری انجام نشد", Snackbar.LENGTH_LONG);
                    sb.setBackgroundTint(0xFF000000);
                    sb.setTextColor(0xFFFFFFFF);
                    rtlify(sb);
                    sb.show();
                    return true;
                });

            } else {
                imgPreview.setVisibility(View.GONE);

                // The download button stays visible while a download runs; repeated taps are
                // ignored because startDownload returns early when isDownloading is set.
                if (item.isDownloading) {
                    progressWrap.setVisibility(View.VISIBLE);
                    progressCircle.setProgress(item.downloadProgress);
                    txtProgress.setText(item.downloadProgress + "%");
                } else {
                    progressWrap.setVisibility(View.GONE);
                }

                btnDownload.setOnClickListener(v -> startDownload(itemView.getContext(), item, getBindingAdapterPosition()));
            }
        }

    }

    /**
     * History-review row. It shows guide text, an optional result, and cancel and continue buttons
     * driven by the resolved, loading and cancel-only flags.
     */
    class HistoryReviewVH extends RecyclerView.ViewHolder {
        private final TextView guide;
        private final TextView result;
        private final MaterialButton cancelButton;
        private final MaterialButton continueButton;

        HistoryReviewVH(@NonNull View itemView) {
            super(itemView);
            guide = itemView.findViewById(R.id.txt_answering_history_review);
            result = itemView.findViewById(R.id.txt_answering_history_review_result);
            cancelButton = itemView.findViewById(R.id.btn_answering_history_cancel);
            continueButton = itemView.findViewById(R.id.btn_answering_history_continue);
        }

        void bind(AnsweringMessage item) {
            guide.setText(item.text);
            result.setText(item.historyReviewResult);
            // A null or blank result hides the result view.
            result.setVisibility(item.historyReviewResult == null
                    || item.historyReviewResult.trim().isEmpty()
                    ? View.GONE : View.VISIBLE);

            // A resolved review hides both buttons. Loading disables both, and cancel-only
            // disables just continue. The click handlers check the same flags again.
            boolean hideButtons = item.historyReviewResolved;
            cancelButton.setVisibility(hideButtons ? View.GONE : View.VISIBLE);
            continueButton.setVisibility(hideButtons ? View.GONE : View.VISIBLE);
            cancelButton.setEnabled(!hideButtons && !item.historyReviewLoading
                    && historyCancelClickListener != null);
            continueButton.setEnabled(!hideButtons && !item.historyReviewLoading
                    && !item.historyReviewCancelOnly && historyContinueClickListener != null);

            cancelButton.setOnClickListener(view -> {
                if (getBindingAdapterPosition() != RecyclerView.NO_POSITION
                        && !item.historyReviewLoading && !item.historyReviewResolved
                        && historyCancelClickListener != null)
                    historyCancelClickListener.run();
            });
            continueButton.setOnClickListener(view -> {
                if (getBindingAdapterPosition() != RecyclerView.NO_POSITION
                        && !item.historyReviewLoading && !item.historyReviewResolved
                        && !item.historyReviewCancelOnly
                        && historyContinueClickListener != null)
                    historyContinueClickListener.run();
            });
        }

    }

    /**
     * Completion row at the end of a question. It lets the user submit or keep writing, then shows
     * a waiting message whose wording depends on whether the other side has replied.
     */
    class QuestionCompletionVH extends RecyclerView.ViewHolder {
        private final TextView title;
        private final MaterialButton submitButton;
        private final MaterialButton continueButton;

        QuestionCompletionVH(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.txt_answering_completion);
            submitButton = itemView.findViewById(R.id.btn_submit_answering_question);
            continueButton = itemView.findViewById(R.id.btn_continue_answering_question);
        }

        void bind(AnsweringMessage item) {
            // Three title states: submitted shows one of two waiting messages, submitting shows a
            // sending message, and otherwise the completion question from resources is shown.
            if (item.questionSubmitted) {
                // Look for a non-empty reply from the other side in the current timeline.
                boolean providerReplied = false;
                // Scans the whole adapter list on every bind. It skips history, own messages,
                // senders with fromUserId of 0 or less, and action rows; the first remaining
                // message with non-blank text or a file counts as a reply.
                for (AnsweringMessage message : list) {
                    if (message == null || message.isHistory || message.isMine
                            || message.fromUserId <= 0 || message.isReservation
                            || message.isSubjectSelection
                            || message.isQuestionCompletion) continue;
                    if ((message.text != null && !message.text.trim().isEmpty())
                            || message.hasFile()) {
                        providerReplied = true;
                        break;
                    }
                }
                title.setText(providerReplied
                        ? "منتظر تکمیل پاسخ از طرف کارشناس باشید."
                        : "منتظر دریافت پاسخ از طرف کارشناس باشید.");
            } else if (item.questionSubmitting) {
                title.setText("در حال ارسال نهایی سؤال…");
            } else {
                title.setText(R.string.answering_completion_question);
            }
            // Both buttons are hidden while submitting, after submission, or while a history
            // review is blocking. The click guards check submitting and submitted again at tap
            // time.
            boolean editable = !item.questionSubmitting && !item.questionSubmitted
                    && !item.historyReviewBlocking;
            submitButton.setVisibility(editable ? View.VISIBLE : View.GONE);
            continueButton.setVisibility(editable ? View.VISIBLE : View.GONE);
            submitButton.setEnabled(editable && questionSubmitClickListener != null);
            continueButton.setEnabled(editable && questionContinueClickListener != null);

            submitButton.setOnClickListener(view -> {
                if (getBindingAdapterPosition() != RecyclerView.NO_POSITION
                        && !item.questionSubmitting
                        && !item.questionSubmitted
                        && questionSubmitClickListener != null)
                    questionSubmitClickListener.run();
            });
            continueButton.setOnClickListener(view -> {
                if (getBindingAdapterPosition() != RecyclerView.NO_POSITION
                        && !item.questionSubmitting
                        && !item.questionSubmitted
                        && questionContinueClickListener != null)
                    questionContinueClickListener.run();
            });
        }

    }

    /**
     * Downloads a message's file into the app's download folder and tracks progress on the message
     * itself. Any state change is followed by notifyItemChanged(position) on the main thread, and
     * bind reads the new state.
     */
    private void startDownload(Context context, @NonNull AnsweringMessage item, int position) {
        // Ignores detached holders and downloads already in progress, so a second tap does not
        // start a second transfer.
        if (position == RecyclerView.NO_POSITION || item.isDownloading) return;

        File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadDir == null) downloadDir = context.getFilesDir();
        if (!downloadDir.exists()) downloadDir.mkdirs();
        // A name that resolves outside the download folder is logged and dropped, leaving the
        // message's state unchanged.
        File target = fileInDir(downloadDir, item.fileName);
        if (target == null) {
            Log.e(TAG, "Invalid file name: " + item.fileName);
            return;
        }

        // An existing non-empty file is reused without any network request.
        if (target.exists() && target.length() > 0) {
            item.isDownloading = false;
            item.downloadProgress = 100;
            item.isDownloaded = true;
            item.localPath = target.getAbsolutePath();
            notifyItemChanged(position);
            return;
        }

        // Marks the message as downloading and refreshes the row before the request starts, so the
        // row switches to a 0% progress ring at once.
        item.isDownloading = true;
        item.downloadProgress = 0;
        item.isDownloaded = false;
        item.localPath = null;
        notifyItemChanged(position);

        // Example: a base of "X/files" and a name of "a.jpg" give "X/files/a.jpg". A null base
        // gives the file name alone. The name is appended as is, with no encoding.
        final String fullUrl = normalizeBase(fileBaseUrl) + item.fileName;

        // Runs on the single IO thread. The message is only changed inside main.post blocks.
        io.execute(() -> {
            InputStream in = null;
            FileOutputStream out = null;
            okhttp3.Response resp = null;
            try {
                Request req = new Request.Builder().url(fullUrl).get().build();
                resp = http.newCall(req).execute();
                // A non-2xx status is turned into an exception, so it goes through the same
                // cleanup as a network failure.
                if (!resp.isSuccessful()) throw new Exception("HTTP " + resp.code());
                okhttp3.ResponseBody body = resp.body();
                if (body == null) throw new Exception("Empty body");

                // contentLength is -1 when the server sends no length. No progress updates are
                // posted then, and the row stays at 0% until the final update.
                long total = body.contentLength();
                in = body.byteStream();
                out = new FileOutputStream(target);

                byte[] buf = new byte[8192];
                long downloaded = 0;
                int read;
                int lastProgress = -1;

                while ((read = in.read(buf)) != -1) {
                    out.write(buf, 0, read);
                    downloaded += read;
                    if (total > 0) {
                        // Computed in long so large files do not overflow; for example, 3,000,000
                        // of 6,000,000 bytes gives 50. An update is posted only when the whole
                        // percent changes, which keeps it to at most about 101 posts.
                        int progress = (int)((downloaded * 100L) / total);
                        if (progress > 100) progress = 100;
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            final int finalProgress = progress;
                            main.post(() -> {
                                item.downloadProgress = finalProgress;
                                notifyItemChanged(position);
                            });
                        }
                    }
                }
                out.flush();

                // Posted after the loop, so the row flips to downloaded only once every byte has
                // been written. The fields are set before notifyItemChanged so bind sees the final
                // state.
                main.post(() -> {
                    item.isDownloading = false;
                    item.downloadProgress = 100;
                    item.localPath = target.getAbsolutePath();
                    item.isDownloaded = true;

                    // Diagnostic log of the finished file. It checks the extension
                    // case-sensitively, separately from isImageFile.
                    Log.d(TAG, "DONE pos=" + position
                            + " file=" + item.fileName
                            + " path=" + (target != null ? target.getAbsolutePath() : "null")
                            + " exists=" + (target != null && target.exists())
                            + " len=" + (target != null ? target.length() : -1)
                            + " isDownloaded=" + item.isDownloaded
                            + " isImage=" + (item.fileName != null &&
                            (item.fileName.endsWith(".jpg") || item.fileName.endsWith(".jpeg") ||
                                    item.fileName.endsWith(".png")  || item.fileName.endsWith(".webp"))));

                    notifyItemChanged(position);
                });

            } catch (Exception e) {
                // A partial file is deleted. Otherwise the existing-file checks in bind and
                // startDownload, which accept any non-empty file, would treat it as complete.
                Log.e(TAG, "Download failed: " + fullUrl, e);
                //noinspection ResultOfMethodCallIgnored
                try { if (target != null && target.exists()) target.delete(); } catch (Exception ignore) {}
                // Resets the message to not-downloaded so the row shows the download button again
                // for a retry.
                main.post(() -> {
                    item.isDownloading = false;
                    item.downloadProgress = 0;
                    item.isDownloaded = false;
                    item.localPath = null;
                    notifyItemChanged(position);
                });
            } finally {
                // Closes the streams and response on the background thread in every outcome; the
                // main-thread posts are already queued by then.
                try { if (out != null) out.close(); } catch (Exception ignore) {}
                try { if (in != null) in.close(); } catch (Exception ignore) {}
                try { if (resp != null) resp.close(); } catch (Exception ignore) {}
            }
        });
    }

    /**
     * Adds a trailing slash when missing, so "base" and "base/" both join with the file name into
     * the same URL.
     */
    private String normalizeBase(String base) {
        if (base == null) return "";
        return base.endsWith("/") ? base : base + "/";
    }

    /**
     * Resolves the name against the folder and accepts it only if the canonical result lies
     * strictly inside that folder. For example, with folder /d, "sub/a.png" gives /d/sub/a.png,
     * while "../a.png" gives /a.png and returns null. A name resolving to the folder itself, or an
     * IOException, also returns null.
     */
    private static File fileInDir(File dir, String name) {
        if (name == null) return null;
        try {
            File base = dir.getCanonicalFile();
            File file = new File(base, name).getCanonicalFile();
            String basePath = base.getPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (file.getPath().startsWith(prefix)) return file;
        } catch (java.io.IOException ignore) {
        }
        return null;
    }

    /**
     * Decides by extension only, ignoring case; for example, "PHOTO.JPG" is an image and "a.gif"
     * is not.
     */
    private boolean isImageFile(String name) {
        if (name == null) return false;
        String s = name.toLowerCase();
        return s.endsWith(".jpg") || s.endsWith(".jpeg") || s.endsWith(".png") || s.endsWith(".webp");
    }
    /**
     * Opens the full-screen viewer with the path in the "path" extra. Callers pass either an
     * absolute file path or a content or file URI string.
     */
    private void showFullImage(Context context, String localPath) {
        android.content.Intent i = new android.content.Intent(context, FullImageActivity.class);
        i.putExtra("path", localPath);
        context.startActivity(i);
    }

    /**
     * On API 29 and above the copy goes to Pictures/Fezzeh as a pending entry, which is cleared
     * only after the bytes are written, so it appears complete. Returns false when the copy does
     * not complete, after removing the entry it inserted.
     */
    private boolean saveImageToGallery(Context context, File source) {
        // Gallery copy, going through MediaStore so no direct file path into shared storage is
        // needed.
        android.content.ContentResolver resolver = context.getContentResolver();
        android.net.Uri uri = null;
        try {
            String displayName = source.getName();
            android.content.ContentValues values = new android.content.ContentValues();
            values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            String mimeType = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    displayName.substring(displayName.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT));
            values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "image/*");
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                values.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Fezzeh");
                values.put(android.provider.MediaStore.Images.Media.IS_PENDING, 1);
            }
            // A null insert result skips the copy and returns false with nothing to delete.
            uri = resolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                java.io.OutputStream os = resolver.openOutputStream(uri);
                if (os != null) {
                    // Both streams are closed by try-with-resources before the pending flag is
                    // cleared, so the entry is only marked ready once the data is fully written.
                    try (java.io.OutputStream out = os; java.io.InputStream is = new java.io.FileInputStream(source)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = is.read(buf)) != -1) out.write(buf, 0, n);
                        out.flush();
                    }
                    if (android.os.Build.VERSION.SDK_INT >= 29) {
                        values.clear();
                        values.put(android.provider.MediaStore.Images.Media.IS_PENDING, 0);
                        resolver.update(uri, values, null, null);
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Gallery save failed", e);
        }
        // Reached after an exception or a null output stream, and removes the half-made gallery
        // entry.
        if (uri != null) resolver.delete(uri, null, null);
        return false;
    }
    /**
     * Forces right-to-left layout on the snackbar and its action. The message text reads right to
     * left, is aligned to the start side, is gravity-aligned to the end, and wraps to at most
     * three lines. Views missing from the snackbar layout are skipped by the null checks.
     */
    private void rtlify(@NonNull Snackbar sb) {
        View v = sb.getView();
        ViewCompat.setLayoutDirection(v, ViewCompat.LAYOUT_DIRECTION_RTL);
        TextView tv = v.findViewById(com.google.android.material.R.id.snackbar_text);
        if (tv != null) {
            tv.setTextDirection(View.TEXT_DIRECTION_RTL);
            tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            tv.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            tv.setMaxLines(3);
        }
        TextView action = v.findViewById(com.google.android.material.R.id.snackbar_action);
        if (action != null) {
            ViewCompat.setLayoutDirection(action, ViewCompat.LAYOUT_DIRECTION_RTL);
            action.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
    }

}
