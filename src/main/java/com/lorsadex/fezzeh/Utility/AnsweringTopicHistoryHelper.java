/*
 * Turns a server reply about earlier question-and-answer rounds on one topic into chat messages.
 * createMessages checks that the reply matches every identifier the caller holds. It then
 * validates each history item and builds one message per file or text record, and finally checks
 * the count of distinct earlier registers against the reply's own count and flag. Any mismatch
 * throws IllegalArgumentException, so callers get a whole list or nothing, headed by a label when
 * history exists.
 */
package com.lorsadex.fezzeh.Utility;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorsadex.fezzeh.Model.AnsweringMessage;
import com.lorsadex.fezzeh.Model.AnsweringUserTopicHistoryItem;
import com.lorsadex.fezzeh.Model.AnsweringUserTopicHistoryResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AnsweringTopicHistoryHelper {
    /**
     * Supplied by the caller to turn an item's raw send time, which may be null, into the text
     * shown on the message.
     */
    public interface TimeFormatter {
        String format(@Nullable String value);
    }

    private AnsweringTopicHistoryHelper() {
    }

    /**
     * Only answering type 1 is accepted. Identifiers are compared through Integer.equals, so a
     * missing value on the reply side counts as a mismatch.
     */
    @NonNull
    public static List<AnsweringMessage> createMessages(
            @Nullable AnsweringUserTopicHistoryResponse response,
            int currentUserId,
            int departmentId,
            int answeringType,
            int currentAnsweringRegisterId,
            int topicId,
            @NonNull TimeFormatter formatter) {
        if (response == null
                || !response.isSuccess()
                || !response.hasHistoryPayload()
                || currentUserId <= 0
                || departmentId <= 0
                || answeringType != 1
                || currentAnsweringRegisterId <= 0
                || topicId <= 0
                || !Integer.valueOf(currentUserId).equals(response.getCurrentUserId())
                || !Integer.valueOf(departmentId).equals(response.getDepartmentId())
                || !Integer.valueOf(answeringType).equals(response.getAnsweringType())
                || !Integer.valueOf(currentAnsweringRegisterId).equals(response.getAnsweringRegisterId())
                || !Integer.valueOf(topicId).equals(response.getTopicId())
                || response.getHasHistory() == null
                || response.getHistoryQuestionCount() == null
                || response.getHistoryQuestionCount() < 0) {
            throw new IllegalArgumentException("Invalid history response");
        }

        List<AnsweringMessage> messages = new ArrayList<>();
        // Distinct earlier register ids, including those of items skipped for carrying no record;
        // several items of one register count once.
        Set<Integer> registerIds = new HashSet<>();
        // Keys are prefixed by kind, so file 5 and message 5 stay distinct while a second message
        // 5 is rejected.
        Set<String> records = new HashSet<>();

        for (AnsweringUserTopicHistoryItem item : response.getHistory()) {
            // An item may not belong to the register being answered now, and must share the
            // requested topic.
            if (item == null
                    || item.getAnsweringRegisterId() == null
                    || item.getAnsweringRegisterId() <= 0
                    || item.getAnsweringRegisterId() == currentAnsweringRegisterId
                    || !Integer.valueOf(topicId).equals(item.getTopicId())
                    || item.getIsClosed() == null) {
                throw new IllegalArgumentException("Invalid history item");
            }

            registerIds.add(item.getAnsweringRegisterId());

            boolean hasFileId = item.getAnsweringFileId() != null;
            boolean hasMessageId = item.getAnsweringMessageId() != null;

            long recordId;
            String content;
            if (hasFileId) {
                // A record naming both a file and a message has no single kind, so it is refused.
                if (hasMessageId) {
                    throw new IllegalArgumentException("Ambiguous history item");
                }
                recordId = item.getAnsweringFileId();
                content = item.getFileName();
            } else if (hasMessageId) {
                recordId = item.getAnsweringMessageId();
                content = item.getMessage();
            } else {
                // Items with neither a file ID nor a message ID are skipped,
                // though their register ID still counts.
                continue;
            }

            if (recordId <= 0
                    || item.getFromUserId() == null
                    || item.getFromUserId() <= 0
                    || content == null
                    || content.trim().isEmpty()) {
                throw new IllegalArgumentException("Incomplete or repeated history item");
            }

            String uniqueKey = (hasFileId ? "f:" : "m:") + recordId;
            if (!records.add(uniqueKey)) {
                throw new IllegalArgumentException("Incomplete or repeated history item");
            }

            // An absent recipient becomes 0, only one of message text and file name is filled, and
            // the message counts as the user's own when its sender is the current user.
            AnsweringMessage message = new AnsweringMessage(
                    item.getFromUserId(),
                    item.getToUserId() == null ? 0 : item.getToUserId(),
                    hasFileId ? null : item.getMessage(),
                    hasFileId ? item.getFileName() : null,
                    formatter.format(item.getSendAt()),
                    Integer.valueOf(currentUserId).equals(item.getFromUserId()),
                    item.isSeen());
            message.answeringMessageId = item.getAnsweringMessageId();
            message.answeringFileId = item.getAnsweringFileId();
            message.isHistory = true;
            message.sourceAnsweringRegisterId = item.getAnsweringRegisterId();
            messages.add(message);
        }

        // Example: items from registers 7, 7 and 9 give two ids, so the reply must report a count
        // of 2 and hasHistory true; an empty history needs 0 and false.
        if (registerIds.size() != response.getHistoryQuestionCount()
                || response.getHasHistory() != !registerIds.isEmpty()) {
            throw new IllegalArgumentException("Invalid history count");
        }
        // The label depends on registers, not messages, so it is added even when every history
        // item was skipped.
        if (!registerIds.isEmpty()) {
            messages.add(0, historyLabel("پرسش و پاسخ‌های قبلی در همین موضوع"));
        }
        return messages;
    }

    /**
     * Builds a header row with zero user ids, the text in the message slot, no file and an empty
     * time, marked as history like the items it heads.
     */
    @NonNull
    private static AnsweringMessage historyLabel(@NonNull String text) {
        AnsweringMessage label = new AnsweringMessage(0, 0, text, null, "", false, false);
        label.isHistory = true;
        return label;
    }
}
