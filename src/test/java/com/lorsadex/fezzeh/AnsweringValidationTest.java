/*
 * Checks that the app's validators reject server replies that don't match what was asked, using
 * hand-written JSON parsed by Gson. history builds a topic-history reply for user 7, department 1,
 * type 1, register 50 and topic 3, then passes it to AnsweringTopicHistoryHelper with those same
 * values. followup and online do the same for AnsweringFollowupValidator and
 * AnsweringUserFeedback. Each case changes one part of the reply and asserts whether it passes or,
 * for history, whether it throws IllegalArgumentException.
 */
package com.lorsadex.fezzeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.lorsadex.fezzeh.Model.AnsweringFollowupReservationResponse;
import com.lorsadex.fezzeh.Model.AnsweringMessage;
import com.lorsadex.fezzeh.Model.AnsweringUserFeedback;
import com.lorsadex.fezzeh.Model.AnsweringUserTopicHistoryResponse;
import com.lorsadex.fezzeh.Utility.AnsweringFollowupValidator;
import com.lorsadex.fezzeh.Utility.AnsweringTopicHistoryHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The rules the server's answers must pass: topic history, follow-up reservation, online feedback. */
@RunWith(RobolectricTestRunner.class)
public class AnsweringValidationTest {
    private static final Gson GSON = new Gson();

    /**
     * hasHistory is derived from count, so callers vary only the item list and
     * historyQuestionCount.
     */
    private static List<AnsweringMessage> history(String items, int count) {
        String json = "{\"success\":true,\"currentUserId\":7,\"departmentId\":1,\"answeringType\":1,"
                + "\"answeringRegisterId\":50,\"topicId\":3,\"hasHistory\":" + (count > 0)
                + ",\"historyQuestionCount\":" + count + ",\"history\":[" + items + "]}";
        return AnsweringTopicHistoryHelper.createMessages(GSON.fromJson(json, AnsweringUserTopicHistoryResponse.class),
                7, 1, 1, 50, 3, value -> value);
    }

    /**
     * Every item is closed, on topic 3 and from user 7, the same user as currentUserId. The ids
     * fragment adds either a message or a file.
     */
    private static String item(int register, String ids) {
        return "{\"answeringRegisterId\":" + register + ",\"topicId\":3,\"isClosed\":true,\"fromUserId\":7," + ids
                + ",\"sendAt\":\"2025-01-01T10:00:00\"}";
    }

    @Test
    public void topicHistoryMustEchoTheRequestAndCountItsQuestions() {
        // Three items on registers 40 and 41 make two questions, which matches count 2, and
        // produce four messages. The assertions check the history flag on the first message,
        // ownership on the second and a file on the third.
        List<AnsweringMessage> ok = history(item(40, "\"answeringMessageId\":1,\"message\":\"q\"") + ","
                + item(40, "\"answeringFileId\":1,\"fileName\":\"a.jpg\"") + ","
                + item(41, "\"answeringMessageId\":2,\"message\":\"r\""), 2);
        assertEquals(4, ok.size());
        assertTrue(ok.get(0).isHistory && ok.get(2).hasFile() && ok.get(1).isMine);
        // An empty history with count 0 is accepted and produces no messages.
        assertEquals(0, history("", 0).size());

        // The current register, an item with both ids, a wrong count, another topic in the echo.
        assertThrows(IllegalArgumentException.class, () -> history(item(50, "\"answeringMessageId\":1,\"message\":\"q\""), 1));
        assertThrows(IllegalArgumentException.class,
                () -> history(item(40, "\"answeringMessageId\":1,\"answeringFileId\":1,\"message\":\"q\""), 1));
        assertThrows(IllegalArgumentException.class, () -> history(item(40, "\"answeringMessageId\":1,\"message\":\"q\""), 2));
        // This reply echoes topic 4 while topic 3 was asked for, and its history is otherwise
        // empty.
        assertThrows(IllegalArgumentException.class, () -> AnsweringTopicHistoryHelper.createMessages(
                GSON.fromJson("{\"success\":true,\"currentUserId\":7,\"departmentId\":1,\"answeringType\":1,"
                        + "\"answeringRegisterId\":50,\"topicId\":4,\"hasHistory\":false,\"historyQuestionCount\":0,"
                        + "\"history\":[]}", AnsweringUserTopicHistoryResponse.class), 7, 1, 1, 50, 3, v -> v));
    }

    /**
     * The reservation is a follow-up of register 40 on topic 3, with the server time at 10:00,
     * +03:30. Callers supply the status with its time field, and the changed flag.
     */
    private static boolean followup(String reservation, boolean changed) {
        String json = "{\"success\":true,\"changed\":" + changed + ",\"currentUserId\":7,\"departmentId\":1,"
                + "\"answeringType\":1,\"previousAnsweringRegisterId\":40,\"serverTime\":\"2025-01-01T10:00:00+03:30\","
                + "\"reservation\":{\"answeringRegisterId\":60,\"previousAnsweringRegisterId\":40,\"departmentId\":1,"
                + "\"topicId\":3,\"topicName\":\"t\",\"requestDate\":\"2025-01-01\",\"subjectLocked\":true," + reservation + "}}";
        return AnsweringFollowupValidator.isValid(GSON.fromJson(json, AnsweringFollowupReservationResponse.class),
                7, 1, 1, 40, 3);
    }

    @Test
    public void followupReservationIsOpenUntilItsExpiryOrAlreadySubmittedUnchanged() {
        // Status 1 passes while its expiry is after the server time, as with 11:00, and fails at
        // 09:59. Status 2 passes only with changed false, that is, an already submitted
        // reservation that comes back unchanged. Status 3 fails.
        assertTrue(followup("\"registrationStatus\":1,\"reservationExpiresAt\":\"2025-01-01T11:00:00+03:30\"", true));
        assertFalse(followup("\"registrationStatus\":1,\"reservationExpiresAt\":\"2025-01-01T09:59:00+03:30\"", true));
        assertTrue(followup("\"registrationStatus\":2,\"submittedAt\":\"2025-01-01T09:00:00+03:30\"", false));
        assertFalse(followup("\"registrationStatus\":2,\"submittedAt\":\"2025-01-01T09:00:00+03:30\"", true));
        assertFalse(followup("\"registrationStatus\":3,\"submittedAt\":\"2025-01-01T09:00:00+03:30\"", false));
    }

    /**
     * The meeting starts at 10:00, +03:30. Callers set the booking deadline, the server time and
     * the queue number; the queue is a raw JSON literal, so "null" leaves it unset.
     */
    private static boolean online(String deadline, String serverTime, String queue) {
        String json = "{\"answeringRegisterId\":40,\"departmentId\":1,\"topicId\":3,\"onlineReservation\":{"
                + "\"answeringRegisterId\":70,\"previousAnsweringRegisterId\":40,\"userId\":7,\"departmentId\":1,"
                + "\"topicId\":3,\"requestDate\":\"2025-01-01\",\"startTime\":\"10:00:00\",\"answeringType\":2,"
                + "\"queueNumber\":" + queue + ",\"bookingDeadline\":\"" + deadline + "\",\"isClosed\":false,"
                + "\"selectedAt\":\"2025-01-01T08:00:00+03:30\",\"serverTime\":\"" + serverTime + "\"}}";
        return GSON.fromJson(json, AnsweringUserFeedback.class).isOnlineReservationValid(7, 1, 40, 3);
    }

    @Test
    public void onlineFeedbackNeedsTheDeadlineFifteenMinutesBeforeStartAndAQueueOnlyAfterIt() {
        // A 09:45 deadline, fifteen minutes before the start, passes with no queue while the
        // server time is before it. 06:15Z is that same instant in UTC, and it passes with queue 2
        // at 09:50, after the deadline. A 09:40 deadline fails, and so does a queue number before
        // the deadline.
        assertTrue(online("2025-01-01T09:45:00+03:30", "2025-01-01T09:00:00+03:30", "null"));
        assertTrue(online("2025-01-01T06:15:00Z", "2025-01-01T09:50:00+03:30", "2"));
        assertFalse(online("2025-01-01T09:40:00+03:30", "2025-01-01T09:00:00+03:30", "null"));
        assertFalse(online("2025-01-01T09:45:00+03:30", "2025-01-01T09:00:00+03:30", "1"));
    }
}
