/*
 * Drives the question screens of department 1 through Robolectric against the stub server, after
 * building each question's state directly over HTTP. A test first logs in through the app, which
 * stores the token the screens read. answeredQuestion then reserves a question, fills it in,
 * submits it and has the expert close it, so every screen opens on an answered question. The
 * static helpers are package-visible so AnsweringTalabeActivityTest can reuse them. api and send
 * assert that each reply is a 2xx whose success flag is absent or true, so a broken setup step
 * stops the test at the failing path.
 */
package com.lorsadex.fezzeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** My questions, question detail with feedback and follow-up, and attachments, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class AnsweringUserQuestionActivityTest {

    /**
     * The list is opened with department 1 and answering type 1, the same pair answeredQuestion
     * used, so its first row must be the seed's topic 1. Tapping that row must hand over this
     * question's register id, and the new-question button must pass the department on to the ask
     * screen.
     */
    @Test
    public void myQuestionsListsTheQuestionAndOpensItOrANewOne() throws Exception {
        String token = login("student1", "pass1", "40001");
        int register = answeredQuestion(token, false);
        ActivityController<AnsweringUserQuestionsActivity> c = Robolectric.buildActivity(
                AnsweringUserQuestionsActivity.class, extras(new Intent())).setup();
        RecyclerView list = c.get().findViewById(R.id.recycler_questions);
        // The list fills after a load that crosses threads, so the test waits until at least one
        // row is attached before it reads child 0.
        AppTestSupport.await(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0, 20000);
        assertEquals("Course selection", ((TextView) list.getChildAt(0).findViewById(R.id.tv_question_topic)).getText().toString());

        list.getChildAt(0).performClick();
        Intent detail = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(AnsweringUserQuestionActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(register, detail.getIntExtra("AnsweringRegisterId", -1));

        c.get().findViewById(R.id.btn_new_question).performClick();
        Intent ask = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(AnsweringTalabeActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(1, ask.getIntExtra("DepartmentId", 0));
    }

    /**
     * Asking for clarification on an answered question must reserve a new follow-up and open the
     * ask screen with the old topic fixed.
     */
    @Test
    public void clarifyFeedbackReservesAFollowupWithTheTopicLocked() throws Exception {
        String token = login("student2", "pass2", "40002");
        int register = answeredQuestion(token, false);
        AnsweringUserQuestionActivity detail = open(register);
        View clarify = detail.findViewById(R.id.btn_answering_feedback_clarify);
        // The conversation's last message must be the reply that answer() posted, which shows that
        // the detail loaded the closed question.
        assertEquals("پاسخ شما کامل است.", lastText(detail, R.id.text_content));
        clarify.performClick();
        AppTestSupport.await(() -> shadowOf(detail).peekNextStartedActivity() != null, 20000);
        Intent followup = shadowOf(detail).getNextStartedActivity();
        assertEquals(1, followup.getIntExtra("FollowupTopicId", 0));
        // The follow-up is a fresh reservation, so its id must come after the answered register's
        // id.
        assertTrue(followup.getIntExtra("FollowupReservationId", 0) > register);

        AnsweringTalabeActivity ask = Robolectric.buildActivity(AnsweringTalabeActivity.class, followup).setup().get();
        // With FollowupTopicId set, the ask screen titles itself with the chosen topic and hides
        // the confirm button, so the topic cannot be picked again.
        AppTestSupport.await(() -> ask.findViewById(R.id.txt_answering_subjects_title) != null
                && ((TextView) ask.findViewById(R.id.txt_answering_subjects_title)).getText().toString()
                .equals("موضوع انتخابی شما:\nCourse selection"), 20000);
        assertEquals(View.GONE, ask.findViewById(R.id.btn_confirm_answering_subject).getVisibility());
    }

    /** Choice 3 (online meeting) is read back as 3 from the open online reservation and validated. */
    @Test
    public void onlineFeedbackShowsTheOnlineReservation() throws Exception {
        // Choosing online feedback must replace the feedback title with the online-meeting text
        // and hide the button that marks the question complete.
        String token = login("student1", "pass1", "40001");
        AnsweringUserQuestionActivity detail = open(answeredQuestion(token, false));
        detail.findViewById(R.id.btn_answering_feedback_online).performClick();
        TextView title = detail.findViewById(R.id.txt_answering_feedback);
        AppTestSupport.await(() -> title.getText().toString().startsWith("جلسهٔ برخط:"), 20000);
        assertEquals(View.GONE, detail.findViewById(R.id.btn_answering_feedback_complete).getVisibility());

        // A reload accepts the stored choice 3 instead of failing the question's load.
        AnsweringUserQuestionActivity again = open(detail.getIntent());
        // Reopening from the same intent loads the stored choice again, and the reloaded feedback
        // text must still carry the reservation, with the figure 5 in it.
        assertTrue(((TextView) again.findViewById(R.id.txt_answering_feedback)).getText().toString()
                .contains("ظرفیت 5"));
    }

    /**
     * The question carries a 64 by 48 PNG. Downloading shows a preview, and tapping the preview
     * opens FullImageActivity. Saving there must insert a MediaStore image whose relative path,
     * read from the first recorded insert, is Pictures/Fezzeh.
     */
    @Test
    public void attachmentDownloadsOpensFullImageAndSaves() throws Exception {
        String token = login("student1", "pass1", "40001");
        AnsweringUserQuestionActivity detail = open(answeredQuestion(token, true));
        detail.findViewById(R.id.btn_download).performClick();
        View preview = detail.findViewById(R.id.img_preview);
        AppTestSupport.await(() -> preview.getVisibility() == View.VISIBLE, 20000);
        preview.performClick();
        Intent full = shadowOf(detail).getNextStartedActivity();
        assertEquals(FullImageActivity.class.getName(), full.getComponent().getClassName());

        FullImageActivity image = Robolectric.buildActivity(FullImageActivity.class, full).setup().get();
        image.findViewById(R.id.btn_save).performClick();
        assertEquals("Pictures/Fezzeh", shadowOf(image.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.RELATIVE_PATH));
    }

    // ---- shared with AnsweringTalabeActivityTest ----

    private static final OkHttpClient HTTP = new OkHttpClient();

    /** Logs in as the app does, through a screen that loads nothing before onStart. */
    static String login(String user, String password, String admissionId) {
        // Only create() runs, not setup(), so the screen makes no request of its own while the
        // login flow stores the token. The activity only gives AppTestSupport.login a context and
        // is destroyed afterwards.
        ActivityController<AnsweringUserQuestionsActivity> c =
                Robolectric.buildActivity(AnsweringUserQuestionsActivity.class).create();
        String token = AppTestSupport.login(c.get(), user, password, admissionId);
        c.destroy();
        return token;
    }

    /**
     * Department 1 and answering type 1 are the pair every request in this class uses, so a screen
     * opened with these extras shows the questions those requests made.
     */
    static Intent extras(Intent intent) {
        return intent.putExtra("DepartmentId", 1).putExtra("AnsweringType", 1);
    }

    /**
     * A question on topic 1 of department 1 that the user wrote (with an image when asked) and
     * submitted, and the expert answered and closed.
     */
    static int answeredQuestion(String token, boolean withImage) throws Exception {
        // release runs first so the user holds nothing in department 1; a reservation left over
        // from an earlier test would otherwise still be open when reserveanswering is called.
        release(token);
        int register = api(token, "reserveanswering", "{\"departmentId\":1,\"answeringType\":1}")
                .get("answeringRegisterId").getAsInt();
        // The register id and type go at the front of every later body. For register 12 the
        // fragment is "answeringRegisterId":12,"answeringType":1, and each call wraps it in
        // braces.
        String ids = "\"answeringRegisterId\":" + register + ",\"answeringType\":1";
        api(token, "saveansweringsubject", "{" + ids + ",\"topicId\":1}");
        api(token, "answeringmessage", "{" + ids + ",\"message\":\"چگونه درس‌های ترم بعد را انتخاب کنم؟\"}");
        if (withImage) {
            BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(picture, "png", png);
            // The image goes as a multipart form: the register and type as text parts, and the PNG
            // bytes under ImageFile. send applies the same success check as api.
            send(token, "uploadansweringfile", new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("answeringRegisterId", String.valueOf(register))
                    .addFormDataPart("answeringType", "1")
                    .addFormDataPart("ImageFile", "form.png", RequestBody.create(png.toByteArray(), MediaType.get("image/png")))
                    .build());
        }
        // The question is submitted after its subject, message and optional file, and answer then
        // has the expert reply and close it, so the returned register is a closed question.
        api(token, "submitanswering", "{" + ids + "}");
        answer(register);
        return register;
    }

    /**
     * Ends what the user still holds in department 1, so a new reservation can be made: the
     * expert answers an open question, a reservation is cancelled.
     */
    static void release(String token) throws Exception {
        // answeringinfo gives the user's current register in department 1, or JSON null when there
        // is none, in which case there is nothing to end.
        JsonObject info = api(token, "answeringinfo?departmentId=1&answeringType=1", "{}");
        if (info.get("answeringRegisterId").isJsonNull()) return;
        int register = info.get("answeringRegisterId").getAsInt();
        // Status 2 means a submitted question, and this branch has the expert answer and close it
        // rather than cancelling it.
        if (info.get("registrationStatus").getAsInt() == 2) {
            answer(register);
            return;
        }
        String ids = "answeringRegisterId=" + register + "&answeringType=1";
        JsonObject draft = api(token, "answeringdraft?" + ids, "{}");
        // Cancelling needs a topic id. A draft with no subject yet gets topic 1 saved first and
        // uses the topicId echoed back; otherwise the draft's own topic is used.
        int topic = draft.get("subject").isJsonNull() ? api(token, "saveansweringsubject",
                "{\"answeringRegisterId\":" + register + ",\"answeringType\":1,\"topicId\":1}").get("topicId").getAsInt()
                : draft.getAsJsonObject("subject").get("topicId").getAsInt();
        api(token, "cancelansweringhistoryreservation?departmentId=1&" + ids + "&topicId=" + topic, "{}");
    }

    /** The expert (support1) answers the question and closes it. */
    private static void answer(int register) throws Exception {
        // The expert logs in without a bearer token. ehrazlogin answers with a JSON array, and the
        // result field of its first element is the token.
        String support = JsonParser.parseString(call(null, "ehrazlogin", RequestBody.create(
                        "{\"UserName\":\"support1\",\"Password\":\"support1\",\"SiteName\":\"\"}", MediaType.get("application/json"))))
                .getAsJsonArray().get(0).getAsJsonObject().get("result").getAsString();
        // close true ends the question with this reply, which the detail tests then read back as
        // the last message.
        api(support, "admin/answeringreply", "{\"answeringRegisterId\":" + register
                + ",\"message\":\"پاسخ شما کامل است.\",\"close\":true}");
    }

    private static JsonObject api(String token, String path, String json) throws Exception {
        return send(token, path, RequestBody.create(json, MediaType.get("application/json")));
    }

    private static JsonObject send(String token, String path, RequestBody body) throws Exception {
        JsonObject o = JsonParser.parseString(call(token, path, body)).getAsJsonObject();
        // A reply without a success field passes, and a false flag fails with the path and the
        // whole reply in the message.
        assertTrue(path + ": " + o, !o.has("success") || o.get("success").getAsBoolean());
        return o;
    }

    private static String call(String token, String path, RequestBody body) throws Exception {
        // Every path is posted, including the queries that carry only URL parameters; those send
        // an empty JSON object as the body.
        Request.Builder b = new Request.Builder().url("https://app.example/api/" + path).post(body);
        if (token != null) b.header("Authorization", "Bearer " + token);
        // try-with-resources closes the response once its body is read, and a non-2xx status fails
        // with the path and the code.
        try (Response r = HTTP.newCall(b.build()).execute()) {
            assertTrue(path + " " + r.code(), r.isSuccessful());
            return r.body().string();
        }
    }

    private static AnsweringUserQuestionActivity open(int register) {
        // The detail screen needs the department and type extras as well as the register id.
        return open(extras(new Intent()).putExtra("AnsweringRegisterId", register));
    }

    private static AnsweringUserQuestionActivity open(Intent intent) {
        AnsweringUserQuestionActivity detail = Robolectric.buildActivity(
                AnsweringUserQuestionActivity.class, intent).setup().get();
        // The feedback view is looked up until it is found, and this test treats its presence as
        // the question's load having finished.
        AppTestSupport.await(() -> detail.findViewById(R.id.txt_answering_feedback) != null, 20000);
        return detail;
    }

    /** The text of the last view with that id in the conversation. */
    private static String lastText(AnsweringUserQuestionActivity activity, int id) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        String text = null;
        // Only rows currently attached to the RecyclerView are scanned, and each match overwrites
        // the one before, so the result is the last attached match. No match at all fails the
        // assertion.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView v = list.getChildAt(i).findViewById(id);
            if (v != null) text = v.getText().toString();
        }
        assertNotNull(text);
        return text;
    }
}
