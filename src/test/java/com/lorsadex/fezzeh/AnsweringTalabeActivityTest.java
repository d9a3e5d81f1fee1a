/*
 * Follows the offline question flow in AnsweringTalabeActivity: reserving, choosing and confirming
 * a topic, passing the text checks, attaching an image and submitting, then reopening to see the
 * locked draft. The other tests cover branches that lock the screen instead: an earlier answer on
 * the same topic, answering turned off for a department, and a follow-up naming another
 * reservation. Login, the default extras and the seeded answered question come from
 * AnsweringUserQuestionActivityTest. Each step waits on views, because the screen fills in after
 * server calls.
 */
package com.lorsadex.fezzeh;

import static com.lorsadex.fezzeh.AnsweringUserQuestionActivityTest.extras;
import static com.lorsadex.fezzeh.AnsweringUserQuestionActivityTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/** The offline question in AnsweringTalabeActivity, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class AnsweringTalabeActivityTest {

    @Test
    public void offlineQuestionFromReservationToSubmit() throws Exception {
        // The login token is passed to release from the other test class before the reservation
        // starts.
        AnsweringUserQuestionActivityTest.release(login("student3", "pass3", "40003"));
        AnsweringTalabeActivity a = start(extras(new Intent()));
        reserveAndConfirmTopic(a);
        // Only the label prefix is checked, because the remaining time keeps changing.
        assertTrue(text(a, R.id.txt_answering_reservation_timer).startsWith("زمان باقی‌مانده برای تکمیل سؤال: "));

        // The checks on the text: at most 1000 characters, then 6 words and 30 letters once
        // greetings are removed.
        EditText input = a.findViewById(R.id.answering_container).findViewById(R.id.text_content);
        // Five characters repeated 250 times give 1250, past the 1000 limit.
        assertRefused(a, input, "سؤال ".repeat(250), "حداکثر طول پیام ۱۰۰۰ کاراکتر است.");
        // Mostly greetings, so once they are removed too few words remain.
        assertRefused(a, input, "سلام وقت بخیر خوبی درس انتخاب واحد", "توضیح شما کافی نیست");
        // Six words, but each has four letters, 24 in all, under the 30-letter minimum.
        assertRefused(a, input, "درسی کلاس نمره دفتر برگه پایه", "توضیح شما کافی نیست");
        input.setText("چگونه درس‌های ترم بعد را با توجه به نمره‌های این ترم انتخاب کنم؟");
        a.findViewById(R.id.btn_send).performClick();
        // An accepted text reveals the submit button instead of setting an error.
        await(() -> shown(a, R.id.btn_submit_answering_question));

        // Attach an image from the gallery.
        a.findViewById(R.id.attach_file).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The supplier returns a new stream on each call, so the app can open the URI more than
        // once.
        byte[] png = png();
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The preview appears once the picked image has been read.
        await(() -> shown(a, R.id.img_preview));

        a.findViewById(R.id.btn_submit_answering_question).performClick();
        await(() -> text(a, R.id.txt_answering_reservation_hint).equals("سؤال شما برای کارشناس ارسال شد."));
        assertEquals("منتظر دریافت پاسخ از طرف کارشناس باشید.", text(a, R.id.txt_answering_completion));
        // Submitting disables the input, so the sent question cannot be edited.
        assertFalse(input.isEnabled());

        // Coming back restores the draft in its submitted, locked state.
        AnsweringTalabeActivity again = start(extras(new Intent()));
        // Also waits for the topic title view, which appears only once the restored state is
        // applied.
        await(() -> text(again, R.id.txt_answering_reservation_hint).equals("سؤال شما برای کارشناس ارسال شد.")
                && again.findViewById(R.id.txt_answering_subjects_title) != null);
        assertEquals("موضوع انتخابی شما:\nCourse selection", text(again, R.id.txt_answering_subjects_title));
        // The confirm button is hidden because the topic is already fixed.
        assertEquals(View.GONE, again.findViewById(R.id.btn_confirm_answering_subject).getVisibility());
        assertFalse(shown(again, R.id.btn_reserve_answering));
    }

    @Test
    public void earlierAnswersOnTheTopicOfferAReviewWhoseCancelLocksTheScreen() throws Exception {
        String token = login("student1", "pass1", "40001");
        // Seeds an earlier answered question for student1, which makes the reservation below offer
        // a review instead of input.
        AnsweringUserQuestionActivityTest.answeredQuestion(token, false);
        AnsweringTalabeActivity a = start(extras(new Intent()));
        reserveAndConfirmTopicWithoutWaitingForInput(a);
        await(() -> shown(a, R.id.btn_answering_history_cancel));
        // The last laid-out chat row holds the earlier answer's text.
        assertEquals("پاسخ شما کامل است.", lastChatText(a));
        // Attachments stay off while the review is offered.
        assertFalse(a.findViewById(R.id.attach_file).isEnabled());

        a.findViewById(R.id.btn_answering_history_cancel).performClick();
        // Cancelling the review cancels the reservation itself, and the input stays disabled
        // afterwards.
        await(() -> text(a, R.id.txt_answering_reservation_hint).equals("نوبت رزرو شما لغو شد."));
        assertEquals(View.GONE, a.findViewById(R.id.btn_answering_history_cancel).getVisibility());
        assertFalse(a.findViewById(R.id.answering_container).findViewById(R.id.text_content).isEnabled());
    }

    @Test
    public void disabledAnsweringShowsTheNoticeInsteadOfReserving() {
        login("student1", "pass1", "40001");
        // The shared extras are not used here: department 2 with answering type 1 leads to the
        // disabled notice.
        AnsweringTalabeActivity a = start(new Intent().putExtra("DepartmentId", 2).putExtra("AnsweringType", 1));
        await(() -> shown(a, R.id.txt_answering_disabled_notice));
        assertEquals("پاسخگویی غیرحضوری در حال حاضر فعال نیست.", text(a, R.id.txt_answering_disabled_notice));
        assertFalse(shown(a, R.id.btn_reserve_answering));
        assertTrue(shown(a, R.id.btn_not_ready_answering));
    }

    @Test
    public void followupOfAnotherReservationLocksEverything() {
        login("student1", "pass1", "40001");
        // Reservation 99999 is another reservation than the one this screen holds, so the
        // follow-up is refused and the screen is locked.
        AnsweringTalabeActivity a = start(extras(new Intent()).putExtra("FollowupReservationId", 99999)
                .putExtra("FollowupTopicId", 1));
        await(() -> text(a, R.id.txt_answering_reservation_hint).startsWith("وضعیت این نوبت تغییر کرده است"));
        assertFalse(shown(a, R.id.btn_select_answering_topic));
        assertFalse(a.findViewById(R.id.answering_container).findViewById(R.id.text_content).isEnabled());
    }

    private static AnsweringTalabeActivity start(Intent intent) {
        return Robolectric.buildActivity(AnsweringTalabeActivity.class, intent).setup().get();
    }

    private static void reserveAndConfirmTopic(AnsweringTalabeActivity a) {
        reserveAndConfirmTopicWithoutWaitingForInput(a);
        // The attach button is enabled only after the topic is confirmed and input is allowed.
        await(() -> a.findViewById(R.id.attach_file).isEnabled());
    }

    private static void reserveAndConfirmTopicWithoutWaitingForInput(AnsweringTalabeActivity a) {
        // The reserve button must be both visible and enabled before the tap, since it can show
        // before it accepts taps.
        await(() -> shown(a, R.id.btn_reserve_answering) && a.findViewById(R.id.btn_reserve_answering).isEnabled());
        a.findViewById(R.id.btn_reserve_answering).performClick();
        await(() -> shown(a, R.id.btn_select_answering_topic));
        a.findViewById(R.id.btn_select_answering_topic).performClick();
        // Two subject options are expected; the first one is picked, and the title check below
        // expects Course selection.
        await(() -> a.findViewById(R.id.group_answering_subjects) != null
                && ((RadioGroup) a.findViewById(R.id.group_answering_subjects)).getChildCount() == 2);
        ((RadioGroup) a.findViewById(R.id.group_answering_subjects)).getChildAt(0).performClick();
        a.findViewById(R.id.btn_confirm_answering_subject).performClick();
        await(() -> text(a, R.id.txt_answering_subjects_title).equals("موضوع انتخابی شما:\nCourse selection"));
    }

    private static void assertRefused(AnsweringTalabeActivity a, EditText input, String text, String error) {
        // Item count before the send; the same count afterwards shows the refused text was not
        // added to the chat.
        int items = ((androidx.recyclerview.widget.RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
        input.setText(text);
        a.findViewById(R.id.btn_send).performClick();
        // The actual error is the failure message, so a wrong or missing error is shown when the
        // check fails.
        assertTrue(String.valueOf(input.getError()), input.getError() != null && input.getError().toString().startsWith(error));
        assertEquals(items, ((androidx.recyclerview.widget.RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    private static String lastChatText(AnsweringTalabeActivity a) {
        androidx.recyclerview.widget.RecyclerView list = a.findViewById(R.id.recyclerView);
        String last = null;
        // Only attached children are read, so this covers the laid-out rows; the last one with a
        // text_content view wins, and null means none had one.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView v = list.getChildAt(i).findViewById(R.id.text_content);
            if (v != null) last = v.getText().toString();
        }
        return last;
    }

    private static boolean shown(Activity a, int id) {
        View v = a.findViewById(id);
        // isShown also requires every ancestor to be visible, not just the view.
        return v != null && v.isShown();
    }

    private static String text(Activity a, int id) {
        TextView v = a.findViewById(id);
        return v == null ? "" : v.getText().toString();
    }

    private static void await(java.util.function.BooleanSupplier condition) {
        // Every wait in this class uses the same 20000 limit.
        AppTestSupport.await(condition, 20000);
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new BufferedImage is all black; 640 by 640 gives a square image for the preview.
        ImageIO.write(new BufferedImage(640, 640, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
