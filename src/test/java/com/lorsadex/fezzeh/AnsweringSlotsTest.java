/*
 * Checks how AnsweringActivity shows the five seed slots, then registers for the open one and
 * walks through the permission prompts that the enter button raises before it starts the chat.
 * Snackbars are found by searching the window's view tree for one whose text contains a given
 * word, and their actions are tapped to request each permission. Row helpers look rows up by
 * adapter position, so the list must be laid out first.
 */
package com.lorsadex.fezzeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The online-answering slots (AnsweringActivity) against the stub's seed slots 501-505. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class AnsweringSlotsTest {

    @Test
    public void slotStatesThenRegisterAndEnterAfterThePermissions() {
        // Any activity serves as the context for login here.
        AppTestSupport.login(Robolectric.buildActivity(Activity.class).setup().get(), "student2", "pass2", "40002");
        AnsweringActivity a = Robolectric.buildActivity(AnsweringActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recyclerViewAnswering);
        // All five rows must be bound, or row() would get no view holder.
        AppTestSupport.await(() -> list.getAdapter() != null && list.getChildCount() == 5, 20000);

        // 501 open, 502 full, 503 cancelled, 504 registered (seed), 505 within 15 minutes of its start.
        assertTrue(shown(row(list, 0), R.id.btn_item_answering));
        assertEquals(a.getString(R.string.capacity_full_text), notice(row(list, 1)));
        assertEquals("Cancelled: the expert is away (stub).\n" + a.getString(R.string.message_cancel), notice(row(list, 2)));
        assertTrue(shown(row(list, 3), R.id.btn_item_enter_answering));
        assertEquals(a.getString(R.string.answering_before_time), notice(row(list, 4)));

        // Register: the list reloads and the slot offers "enter" with one place fewer.
        int places = remaining(row(list, 0));
        row(list, 0).findViewById(R.id.btn_item_answering).performClick();
        AppTestSupport.await(() -> shown(row(list, 0), R.id.btn_item_enter_answering), 20000);
        assertEquals(places - 1, remaining(row(list, 0)));

        // Enter asks for the microphone, then notifications, then opens the chat of the slot.
        View enter = row(list, 0).findViewById(R.id.btn_item_enter_answering);
        enter.performClick();
        // The first tap raises only the microphone prompt; each tap after a grant moves on to the
        // next missing permission.
        allow(a, "میکروفن", Manifest.permission.RECORD_AUDIO);
        enter.performClick();
        allow(a, "اعلان", Manifest.permission.POST_NOTIFICATIONS);
        // Earlier activity starts are cleared so the peek below sees only the chat started by the
        // third tap.
        shadowOf(a).clearNextStartedActivities();
        enter.performClick();
        AppTestSupport.await(() -> shadowOf(a).peekNextStartedActivity() != null, 5000);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(AnsweringTalabeActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(501, chat.getIntExtra("AnsweringId", 0));
        // Only presence is checked, since the date follows the seed slot's start time.
        assertNotNull(chat.getStringExtra("AnsweringDate"));
    }

    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int remaining(View row) {
        // Throws if the count text is not a whole number.
        return Integer.parseInt(((TextView) row.findViewById(R.id.answering_remaining_count)).getText().toString());
    }

    private static String notice(View row) {
        TextView v = row.findViewById(R.id.txt_capacity_full);
        // null means the row shows no notice, kept apart from a notice with empty text.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    /** Taps the action of the snackbar whose text names the permission, and grants what it asked. */
    private static void allow(Activity a, String named, String permission) {
        // A one-element array lets the lambda hand the found view back.
        View[] action = new View[1];
        AppTestSupport.await(() -> (action[0] = snackbarAction(a.getWindow().getDecorView(), named)) != null, 5000);
        action[0].performClick();
        // The tap must have requested exactly this permission before it is granted.
        assertEquals(permission, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(a.getApplication()).grantPermissions(permission);
    }

    private static View snackbarAction(View v, String named) {
        if (!(v instanceof ViewGroup)) return null;
        ViewGroup g = (ViewGroup) v;
        TextView text = g.findViewById(com.google.android.material.R.id.snackbar_text);
        // Requiring the text's direct parent to be g stops at the snackbar's own layout, so the
        // returned action belongs to that snackbar and not to one found higher up.
        if (text != null && text.getParent() == g && text.getText().toString().contains(named)) {
            return g.findViewById(com.google.android.material.R.id.snackbar_action);
        }
        // Depth-first over children; the first match in child order wins.
        for (int i = 0; i < g.getChildCount(); i++) {
            View found = snackbarAction(g.getChildAt(i), named);
            if (found != null) return found;
        }
        return null;
    }
}
