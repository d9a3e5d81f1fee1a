/*
 * Mutable chat-row state with public fields. The constructor fills the sender and recipient ids,
 * text, file name, send time and the mine and seen flags. Every other field keeps its Java default
 * or the value given here until a caller sets it. Besides the core fields, the flags track
 * download progress and the reservation, subject, question and history-review steps, and nothing
 * in the class keeps them consistent with each other.
 */
package com.lorsadex.fezzeh.Model;

import java.util.ArrayList;
import java.util.List;

public class AnsweringMessage {

    public String recordingKey;
    public int fromUserId;
    public int toUserId;
    public String text;
    public String fileName;
    public String sentAt;
    public Long answeringMessageId;
    public Long answeringFileId;

    public Integer sourceAnsweringRegisterId;
    public Integer selectedTopicId;

    public boolean isMine;
    public boolean isSeen;

    public boolean isDownloading = false;
    public int downloadProgress = 0;
    public boolean isDownloaded = false;
    public String localPath;

    public boolean isReservation = false;
    public String onlineTimelineKey;
    public String reservationHint;
    public String reservationTimer;
    public boolean answeringDisabled = false;
    public boolean reservationEnabled = false;
    public boolean reservationLoading = false;
    public boolean hasReservation = false;
    public boolean subjectsLoaded = false;
    public boolean isSubjectSelection = false;
    public boolean isQuestionCompletion = false;
    /**
     * Starts as an empty ArrayList, so callers can add subjects without a null check.
     */
    public List<AnsweringSubject> subjects = new ArrayList<>();
    public boolean subjectConfirmed = false;
    public boolean subjectSaving = false;
    public boolean isHistory = false;
    public boolean isHistoryReview = false;
    public boolean historyReviewLoading = false;
    public boolean historyReviewResolved = false;
    public String historyReviewResult;
    public boolean historyReviewBlocking = false;
    public boolean historyReviewCancelOnly = false;
    public boolean subjectLocked = false;
    public boolean questionSubmitting = false;
    public boolean questionSubmitted = false;

    public AnsweringMessage(
            int fromUserId,
            int toUserId,
            String text,
            String fileName,
            String sentAt,
            boolean isMine,
            boolean isSeen
    ) {
        this.fromUserId = fromUserId;
        this.toUserId = toUserId;
        this.text = text;
        this.fileName = fileName;
        this.sentAt = sentAt;
        this.isMine = isMine;
        this.isSeen = isSeen;
    }

    /**
     * True only for a non-null name that has a non-whitespace character, so a name made only of
     * spaces counts as no file.
     */
    public boolean hasFile() {
        return fileName != null && !fileName.trim().isEmpty();
    }
}
