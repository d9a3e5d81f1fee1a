/*
 * Drives a student through a live answering session on AnsweringTalabeActivity while a second
 * party, the support agent, talks to the same server over its own SignalR hub connections. The app
 * side signs in through MainActivity, whose static hubs must be connected before any chat screen
 * opens. The test then plays both roles in turn and polls conditions, because hub traffic arrives
 * asynchronously. The Agent records every private message and file it receives as a "from:text"
 * string, and the assertions search that list. One OkHttpClient serves the login calls and the
 * fetch of uploaded files.
 */
package com.lorsadex.fezzeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lorsadex.fezzeh.Model.AnsweringMessage;
import com.lorsadex.fezzeh.Utility.Tools;
import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionBuilder;
import com.microsoft.signalr.HubConnectionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import io.reactivex.rxjava3.core.Single;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The online answering session in AnsweringTalabeActivity against the stub server; the support
 * agent is a second party with its own hub connections.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class AnsweringOnlineTest {
    /**
     * Shared by token() and the upload check, so every HTTP request in both tests goes through
     * this one client.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    @Test
    public void registerEnterWaitChatWithSupportSendAnImageAndSeeTheClose() throws Exception {
        // The student must be signed in with both hubs connected before the slots screen loads, so
        // that register and enter act for a live session.
        signIn("student1", "pass1", "40001");
        AnsweringActivity slots = Robolectric.buildActivity(AnsweringActivity.class).setup().get();
        RecyclerView list = slots.findViewById(R.id.recyclerViewAnswering);
        // Five rows are expected, one per seed slot; waiting on the child count makes sure the
        // view holders used below exist.
        await(() -> list.getAdapter() != null && list.getChildCount() == 5);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_item_answering).performClick();
        await(() -> list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_item_enter_answering).isShown());
        // Granting both permissions before the enter tap lets it go straight to the chat instead
        // of raising the permission snackbars.
        shadowOf(slots.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_item_enter_answering).performClick();
        await(() -> shadowOf(slots).peekNextStartedActivity() != null);
        // The intent is kept so the same slot can be reopened after the session closes.
        Intent enter = shadowOf(slots).getNextStartedActivity();

        // The slot starts tomorrow: the queue shows the 15-minute notice, not a position.
        AnsweringTalabeActivity a = open(enter);
        await(() -> text(a, R.id.txtQueue).startsWith("شماره نوبت شما ۱۵ دقیقه قبل از شروع") && a.findViewById(R.id.cardQueue).isShown());
        // Sent before any agent exists; this is the message later expected to be marked seen.
        send(a, "سلام، درباره انتخاب واحد سؤال دارم");

        try (Agent support = new Agent("support1", "support1")) {
            // OpenChatUser addressed to user 1001 in slot 501 tells the app the agent has taken
            // this student; the app answers with ReadyTalabe, which the agent side waits for
            // below.
            support.send("SendPrivateMessage", "1001", "501", "OpenChatUser");
            await(() -> lastText(a).equals(a.getString(R.string.answering_ready)));
            await(() -> support.received.contains("1001:ReadyTalabe"));
            // Index 0 is the message sent while waiting, so opening the chat marks earlier
            // messages as seen.
            assertTrue(a.messages.get(0).isSeen);
            assertEquals(View.GONE, a.findViewById(R.id.cardQueue).getVisibility());

            support.send("SendPrivateMessage", "1001", "501", "بفرمایید، در خدمتم");
            await(() -> lastText(a).equals("بفرمایید، در خدمتم"));
            send(a, "کدام درس‌ها را ترم بعد بردارم؟");
            await(() -> support.received.contains("1001:کدام درس‌ها را ترم بعد بردارم؟"));

            // Image: pick, compress, uploadimage, then the hub's file message to support.
            a.findViewById(R.id.attach_file).performClick();
            ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
            Uri picked = Uri.parse("content://media/external/images/media/11");
            byte[] png = png();
            shadowOf(a.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png));
            shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
            // The upload and the hub call happen after the result is delivered, so the file name
            // is only known once the agent receives it.
            await(() -> support.received.stream().anyMatch(m -> m.startsWith("1001:file:")));
            // substring(10) drops the "1001:file:" prefix: four digits, a colon, "file" and a
            // colon make 10 characters, leaving the stored name.
            String file = support.received.stream().filter(m -> m.startsWith("1001:file:")).findFirst().get().substring(10);
            try (Response r = HTTP.newCall(new Request.Builder().url("https://server.example/upload/AnsweringFiles/" + file).build()).execute()) {
                // The picked image is a PNG, so a JPEG content type shows the app re-encodes it
                // before uploading.
                assertEquals("image/jpeg", r.header("Content-Type"));
            }
            // The local message keeps the picked content URI as its file name, not the name the
            // server stored.
            assertEquals(picked.toString(), a.messages.get(a.messages.size() - 1).fileName);

            // CloseAnswering is invoked with the slot as a number and the user as a string.
            support.send("CloseAnswering", 501, "1001", "پایان جلسه");
            await(() -> lastText(a).equals(a.getString(R.string.close_answering)));
            // Hiding the input container is what keeps the student from writing after the close.
            assertEquals(View.GONE, a.findViewById(R.id.answering_container).getVisibility());
        }

        // Coming back: getmessagesuser gives the stored session, which ends closed.
        AnsweringTalabeActivity again = open(enter);
        await(() -> lastText(again).equals(again.getString(R.string.close_answering)));
        assertEquals(View.GONE, again.findViewById(R.id.answering_container).getVisibility());
        StringBuilder history = new StringBuilder();
        // Files are written as [file] because their stored names are generated by the server and
        // cannot appear in the expected string.
        for (AnsweringMessage m : again.messages) history.append(m.fileName != null ? "[file]" : m.text).append('|');
        // Entries follow send order, with the agent's closing text followed by the app's own close
        // notice.
        assertEquals("سلام، درباره انتخاب واحد سؤال دارم|بفرمایید، در خدمتم|کدام درس‌ها را ترم بعد بردارم؟|[file]|پایان جلسه|"
                + again.getString(R.string.close_answering) + "|", history.toString());
    }

    @Test
    public void queuePositionAndSupportPresenceFollowUpdateUsersOnline() throws Exception {
        // student2 is online before student3, and both wait in slot 504 (starting in 10 minutes).
        Robolectric.buildActivity(MainActivity.class).setup();
        // Each updateUsersOnline payload is kept as JSON text; copy-on-write because hub callbacks
        // may add to it while the test thread reads it.
        List<String> ahead = new CopyOnWriteArrayList<>();
        // student2 joins the online-users hub under the answering page with only its token and no
        // app instance, which is enough for it to count ahead of student3 in the queue.
        HubConnection student2 = hub("onlineUsersHub?page=/android-answering", token("student2", "pass2"));
        student2.on("updateUsersOnline", users -> ahead.add(users.toString()), JsonElement.class);
        student2.start().blockingAwait(20, TimeUnit.SECONDS);
        // Waits for a payload in which 1002 is the only user once roleId 3 and 4 entries are
        // ignored, so anyone joining later comes after student2.
        await(() -> !ahead.isEmpty() && onlyStudent(ahead.get(ahead.size() - 1), 1002));
        try (Agent support = new Agent("support2", "support2")) {
            signIn("student3", "pass3", "40003");
            // Computed in the Asia/Tehran zone and formatted without an offset; ten minutes ahead
            // puts the slot inside the 15 minutes before its start, where the queue shows a
            // position rather than the notice of the other test.
            String start = LocalDateTime.now(ZoneId.of("Asia/Tehran")).plusMinutes(10)
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
            AnsweringTalabeActivity a = open(new Intent().putExtra("AnsweringId", 504).putExtra("AnsweringDate", start));

            // Position two, written as a Persian ordinal, because student2 is already waiting
            // ahead.
            await(() -> text(a, R.id.txtQueue).equals("شما نفر " + Tools.toPersianOrdinal(2) + " در صف انتظار هستید — در موقعیت پاسخگویی منتظر بمانید"));
            assertEquals("🔴 کارشناس آفلاین است", text(a, R.id.StatusSupport));

            // Opening the chat with student2 (1002), not student3, moves student3 to the front, so
            // the queue text changes to the turn message.
            support.send("SendPrivateMessage", "1002", "504", "OpenChatUser");
            await(() -> text(a, R.id.txtQueue).equals("نوبت شما فرا رسیده است؛ منتظر تماس کارشناس باشید"));

            // The agent's presence comes from a separate online-users connection under the support
            // page, not from its answering hub connection.
            HubConnection supportOnline = hub("onlineUsersHub?page=/support", support.token);
            supportOnline.start().blockingAwait(20, TimeUnit.SECONDS);
            await(() -> text(a, R.id.StatusSupport).equals("🟢 کارشناس آنلاین است"));
            // Stopping that connection alone turns the status back to offline while the agent's
            // answering hub stays up.
            supportOnline.stop().blockingAwait(20, TimeUnit.SECONDS);
            await(() -> text(a, R.id.StatusSupport).equals("🔴 کارشناس آفلاین است"));
        } finally {
            // student2's connection is not covered by try-with-resources, so it is stopped here
            // even when an assertion fails.
            student2.stop().blockingAwait(20, TimeUnit.SECONDS);
        }
    }

    // ---- the app side ----

    /** Logs in on the main screen, which then starts the online-users and answering hubs. */
    private static void signIn(String user, String password, String admissionId) {
        // A fresh MainActivity performs the login; its hubs are read through static getters, so
        // they are checked without keeping this instance.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.login(main, user, password, admissionId);
        // Both the online-users hub and the answering hub must reach CONNECTED, or events sent
        // right after the chat opens could be missed.
        await(() -> MainActivity.getOnline() != null && MainActivity.getOnline().state() == HubConnectionState.CONNECTED
                && MainActivity.getAnsweringHub() != null && MainActivity.getAnsweringHub().state() == HubConnectionState.CONNECTED);
    }

    /** Starts the chat as the slot screen does and closes the tips dialog. */
    private static AnsweringTalabeActivity open(Intent intent) {
        // Setup runs the full lifecycle, which shows the tips dialog; the latest dialog is taken
        // to be that one, and the call fails if none was shown.
        AnsweringTalabeActivity a = Robolectric.buildActivity(AnsweringTalabeActivity.class, intent).setup().get();
        Dialog tips = ShadowDialog.getLatestDialog();
        tips.findViewById(R.id.btn_ok).performClick();
        return a;
    }

    private static void send(AnsweringTalabeActivity a, String text) {
        // The field is looked up inside answering_container because the same id text_content also
        // appears in chat rows.
        EditText input = a.findViewById(R.id.answering_container).findViewById(R.id.text_content);
        input.setText(text);
        a.findViewById(R.id.btn_send).performClick();
        // The click must append the message at once, before any reply from the server.
        assertEquals(text, lastText(a));
    }

    private static String lastText(AnsweringTalabeActivity a) {
        // An empty list gives "", and String.valueOf turns a null text into "null", so awaits on
        // this never throw.
        return a.messages.isEmpty() ? "" : String.valueOf(a.messages.get(a.messages.size() - 1).text);
    }

    private static String text(Activity a, int id) {
        TextView v = a.findViewById(id);
        // A missing view reads as "", so awaits on it keep polling instead of throwing.
        return v == null ? "" : v.getText().toString();
    }

    private static boolean onlyStudent(String users, int userId) {
        // users is a JSON array of objects with roleId and userId; for 1002,
        // [{"roleId":2,"userId":1002},{"roleId":3,"userId":7}] gives true, while an added roleId 2
        // entry for 1003 gives false.
        for (JsonElement e : JsonParser.parseString(users).getAsJsonArray()) {
            int role = e.getAsJsonObject().get("roleId").getAsInt();
            if (role != 3 && role != 4 && e.getAsJsonObject().get("userId").getAsInt() != userId) return false;
        }
        return true;
    }

    private static void await(java.util.function.BooleanSupplier condition) {
        // Every wait in this class uses the same 20000 limit.
        AppTestSupport.await(condition, 20000);
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new BufferedImage is all black; 800 by 600 gives the app a real image to decode and
        // compress.
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    // ---- the support side ----

    private static String token(String user, String password) throws Exception {
        // Credentials are sent as a JSON object with UserName and Password fields.
        RequestBody body = RequestBody.create("{\"UserName\":\"" + user + "\",\"Password\":\"" + password + "\"}",
                MediaType.get("application/json"));
        try (Response r = HTTP.newCall(new Request.Builder().url("https://campus-server.example/api/ehrazlogin").post(body).build()).execute()) {
            // The response is a JSON array whose first object carries the token in its result
            // field.
            return JsonParser.parseString(r.body().string()).getAsJsonArray().get(0).getAsJsonObject().get("result").getAsString();
        }
    }

    private static HubConnection hub(String path, String token) {
        // Single.just fixes the token, so every connection built here reuses the one obtained at
        // login.
        return HubConnectionBuilder.create("https://server.example/" + path).withAccessTokenProvider(Single.just(token)).build();
    }

    /** A support agent on its own answering hub connection; received holds "from:text" and "from:file:name". */
    private static final class Agent implements AutoCloseable {
        /**
         * Kept so the test can open further connections, such as the online-users one, under the
         * agent's identity.
         */
        final String token;
        /**
         * Copy-on-write so hub handlers can add entries while the test thread streams over the
         * list.
         */
        final List<String> received = new CopyOnWriteArrayList<>();
        private final HubConnection answering;

        Agent(String user, String password) throws Exception {
            token = token(user, password);
            answering = hub("answeringHub", token);
            // Both handlers take four strings and keep only the sender and the text or file name;
            // the other two arguments are dropped.
            answering.on("ReceivePrivateMessage", (from, conn, at, text) -> received.add(from + ":" + text),
                    String.class, String.class, String.class, String.class);
            answering.on("ReceivePrivateFile", (from, conn, at, name) -> received.add(from + ":file:" + name),
                    String.class, String.class, String.class, String.class);
            // Handlers are registered before start, so messages arriving right after connecting
            // are recorded.
            answering.start().blockingAwait(20, TimeUnit.SECONDS);
        }

        void send(String method, Object... args) {
            // Blocks until the hub call completes, so the server has the message before the test
            // starts waiting on the app.
            answering.invoke(method, args).blockingAwait(20, TimeUnit.SECONDS);
        }

        @Override
        public void close() {
            // Runs when the try block ends, so the agent is disconnected before the student
            // reopens the chat.
            answering.stop().blockingAwait(20, TimeUnit.SECONDS);
        }
    }
}
