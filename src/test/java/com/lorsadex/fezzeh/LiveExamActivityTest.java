/*
 * Drives the live exam screen after a login as student2, opened with a ToUserId extra of 2001. It
 * waits for the users list to bind, checks its row count and the toast a tap on the first row
 * shows, then exercises the send button. Blank and over-long text leave the messages list empty,
 * while padded text is trimmed, stored with the sender and recipient ids, cleared from the input
 * and shown as the one chat row.
 */
package com.lorsadex.fezzeh;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The live exam screen: its users strip and the local send. */
@RunWith(RobolectricTestRunner.class)
public class LiveExamActivityTest {

    @Test
    public void usersStripAndLocalSend() {
        // The login runs on a separate plain activity, so the stored session exists before
        // LiveExamActivity is created; the sender id 1002 asserted below comes from this account.
        AppTestSupport.login(Robolectric.buildActivity(Activity.class).setup().get(), "student2", "pass2", "40002");
        LiveExamActivity a = Robolectric.buildActivity(LiveExamActivity.class,
                new Intent().putExtra("ToUserId", 2001)).setup().get();

        RecyclerView users = a.findViewById(R.id.recyclerViewUsers);
        // Rows bind asynchronously, so clicking child 0 before any child exists would throw; the
        // wait polls for up to five seconds.
        AppTestSupport.await(() -> users.getChildCount() > 0, 5000);
        assertEquals(7, users.getAdapter().getItemCount());
        users.getChildAt(0).performClick();
        assertEquals("کاربر انتخاب شده: علی رضایی", ShadowToast.getTextOfLatestToast());

        // Blank and over-long input add nothing; a message is added with the ids and cleared.
        EditText input = a.findViewById(R.id.text_content);
        input.setText("   ");
        a.findViewById(R.id.btn_send).performClick();
        // 1001 characters is one past the limit the toast names, so this send must be refused with
        // that toast.
        input.setText("س".repeat(1001));
        a.findViewById(R.id.btn_send).performClick();
        assertEquals("حداکثر طول پیام ۱۰۰۰ حرف است", ShadowToast.getTextOfLatestToast());
        // Neither the three-space input nor the over-long one may reach the list.
        assertEquals(0, a.messages.size());

        input.setText("  آماده‌ام  ");
        a.findViewById(R.id.btn_send).performClick();
        assertEquals(1, a.messages.size());
        // fromUserId comes from the logged-in account and toUserId from the ToUserId extra.
        assertEquals(1002, a.messages.get(0).fromUserId);
        assertEquals(2001, a.messages.get(0).toUserId);
        assertEquals("", input.getText().toString());
        RecyclerView chat = a.findViewById(R.id.recyclerView);
        AppTestSupport.await(() -> chat.getChildCount() == 1, 5000);
        // The shown text has no surrounding spaces, so the send trims the input before storing it.
        assertEquals("آماده‌ام", ((TextView) chat.getChildAt(0).findViewById(R.id.text_content)).getText().toString());
    }
}
