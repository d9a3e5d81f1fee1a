/*
 * Lists the user's submitted questions, using ListAdapter's background diffing keyed by register
 * id. Each row shows the topic, the submitted and closed dates formatted in Tehran time, and a
 * status text coloured by whether the question is closed. setQuestions hands ListAdapter a fresh
 * copy of the caller's list. Stable ids come from the same register id used for item identity. The
 * optional click listener is fixed at construction and receives the row's current item.
 */
package com.lorsadex.fezzeh.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsadex.fezzeh.Model.AnsweringUserQuestion;
import com.lorsadex.fezzeh.R;
import com.lorsadex.fezzeh.Utility.ShamsiDateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeParseException;

public class AnsweringUserQuestionsAdapter
        extends ListAdapter<AnsweringUserQuestion, AnsweringUserQuestionsAdapter.ViewHolder> {

    public interface OnQuestionClickListener {
        void onQuestionClick(AnsweringUserQuestion question);
    }

    /**
     * Items match by register id. Contents compare the fields shown in the row and several others,
     * so a change to any of them rebinds the row.
     */
    private static final DiffUtil.ItemCallback<AnsweringUserQuestion> DIFF_CALLBACK =
            new DiffUtil.ItemCallback<AnsweringUserQuestion>() {
                @Override
                public boolean areItemsTheSame(AnsweringUserQuestion oldItem,
                                               AnsweringUserQuestion newItem) {
                    return oldItem.getAnsweringRegisterId() == newItem.getAnsweringRegisterId();
                }

                @Override
                public boolean areContentsTheSame(AnsweringUserQuestion oldItem,
                                                  AnsweringUserQuestion newItem) {
                    return oldItem.getUserId() == newItem.getUserId()
                            && oldItem.getDepartmentId() == newItem.getDepartmentId()
                            && Objects.equals(oldItem.getTopicId(), newItem.getTopicId())
                            && Objects.equals(oldItem.getTopicName(), newItem.getTopicName())
                            && Objects.equals(oldItem.getRequestDate(), newItem.getRequestDate())
                            && Objects.equals(oldItem.getSubmittedAt(), newItem.getSubmittedAt())
                            && Objects.equals(oldItem.getClosedAt(), newItem.getClosedAt())
                            && Objects.equals(oldItem.getStatusAnswer(), newItem.getStatusAnswer())
                            && Objects.equals(oldItem.getStatusText(), newItem.getStatusText())
                            && oldItem.isClosed() == newItem.isClosed();
                }
            };

    private final OnQuestionClickListener clickListener;

    public AnsweringUserQuestionsAdapter(OnQuestionClickListener clickListener) {
        super(DIFF_CALLBACK);
        this.clickListener = clickListener;
        // Stable ids come from the register id, so the ids must be unique within a submitted list.
        setHasStableIds(true);
    }

    public void setQuestions(List<AnsweringUserQuestion> questions) {
        setQuestions(questions, null);
    }

    public void setQuestions(List<AnsweringUserQuestion> questions, Runnable commitCallback) {
        // Null becomes an empty list. The copy matters because ListAdapter ignores a resubmission
        // of the same list instance, so edits made to the caller's list would never be diffed.
        // commitCallback runs once the new list is committed.
        submitList(questions == null ? Collections.emptyList() : new ArrayList<>(questions), commitCallback);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getAnsweringRegisterId();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_answering_user_question, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // Rows are clickable and focusable only when a listener exists.
        view.setClickable(clickListener != null);
        view.setFocusable(clickListener != null);
        if (clickListener != null) {
            view.setOnClickListener(v -> {
                int position = holder.getBindingAdapterPosition();
                // Clicks on a holder that has no adapter position, for example during removal, are
                // ignored.
                if (position == RecyclerView.NO_POSITION) return;
                clickListener.onQuestionClick(getItem(position));
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AnsweringUserQuestion question = getItem(position);
        Context context = holder.itemView.getContext();
        // Used for missing or unparseable dates, and as the closed date of any question that is
        // still open.
        String placeholder = context.getString(R.string.answering_question_date_missing);
        String topic = question.getTopicName();
        holder.topic.setText(topic == null || topic.trim().isEmpty()
                ? context.getString(R.string.answering_question_topic_missing) : topic.trim());
        holder.submittedAt.setText(formatDate(question.getSubmittedAt(), placeholder));
        holder.closedAt.setText(question.isClosed()
                ? formatDate(question.getClosedAt(), placeholder) : placeholder);
        String statusText = question.getStatusText();
        // A blank status text falls back to answered or waiting, chosen by the closed flag; a
        // non-blank text is shown untrimmed.
        holder.status.setText(statusText == null || statusText.trim().isEmpty()
                ? context.getString(question.isClosed()
                ? R.string.answering_question_answered : R.string.answering_question_waiting)
                : statusText);
        holder.status.setTextColor(ContextCompat.getColor(context,
                question.isClosed() ? R.color.light_green_900 : R.color.grey_60));
    }

    /**
     * Trims the input, parses it as an offset date-time and converts it to the Asia/Tehran zone
     * before Shamsi formatting. Blank or unparseable input yields the placeholder.
     */
    private static String formatDate(String rawDate, String placeholder) {
        if (rawDate == null || rawDate.trim().isEmpty()) return placeholder;
        try {
            return ShamsiDateUtils.formatTehranShamsi(OffsetDateTime.parse(rawDate.trim())
                    .atZoneSameInstant(ZoneId.of("Asia/Tehran")));
        } catch (DateTimeParseException ignored) {
            return placeholder;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView topic;
        final TextView submittedAt;
        final TextView closedAt;
        final TextView status;

        ViewHolder(View view) {
            super(view);
            topic = view.findViewById(R.id.tv_question_topic);
            submittedAt = view.findViewById(R.id.tv_question_submitted_at);
            closedAt = view.findViewById(R.id.tv_question_closed_at);
            status = view.findViewById(R.id.tv_question_status);
        }
    }
}
