/*
 * Switches the live-class screen between three layouts: both panels, stage only, or chat only. Two
 * toggle buttons choose the layout, and the choice is kept across recreation through a Bundle.
 * applyLayout derives each panel's visibility from the focus and a keyboard state passed in, and
 * reports whether anything changed. The controller does not watch insets itself, so the caller
 * must call applyLayout when the keyboard opens or closes. updateButtons keeps the icons,
 * selection, descriptions and tooltips matched to focus.
 */
package com.lorsadex.fezzeh.Utility;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.lorsadex.fezzeh.R;

/** Owns the optional expand-focus layout for the stage and chat panels. */
final class LiveClassPanelFocusController {
    private static final int NORMAL = 0, STAGE = 1, CHAT = 2;
    private static final String SAVED_FOCUS = "live_class_panel_focus";
    private final AppCompatActivity activity;
    private final View stage;
    private final View chat;
    private final EditText input;
    private final ImageButton stageButton;
    private final ImageButton chatButton;
    /**
     * Captured once from the inflated layout, so it can be restored after being zeroed while chat
     * is hidden.
     */
    private final int stageBottomMargin;
    private int focus;
    private boolean keyboardOpen;

    LiveClassPanelFocusController(AppCompatActivity activity, Bundle saved) {
        this.activity = activity;
        stage = activity.findViewById(R.id.live_class_stage_card);
        chat = activity.findViewById(R.id.live_class_chat_card);
        input = activity.findViewById(R.id.live_class_chat_input);
        stageButton = activity.findViewById(R.id.live_class_stage_focus);
        chatButton = activity.findViewById(R.id.live_class_chat_focus);
        stageBottomMargin = ((LinearLayout.LayoutParams) stage.getLayoutParams()).bottomMargin;
        int restored = saved == null ? NORMAL : saved.getInt(SAVED_FOCUS, NORMAL);
        // Any saved value other than STAGE or CHAT falls back to NORMAL.
        focus = restored == STAGE || restored == CHAT ? restored : NORMAL;
        stageButton.setOnClickListener(view -> toggle(STAGE));
        chatButton.setOnClickListener(view -> toggle(CHAT));
        applyLayout(false); updateButtons();
    }

    private void toggle(int target) {
        // Pressing the active button returns to NORMAL; pressing the other button switches focus
        // directly.
        focus = focus == target ? NORMAL : target;
        if (focus == STAGE) {
            // Stage focus hides chat, so the input drops focus and the soft keyboard is asked to
            // hide.
            input.clearFocus();
            WindowInsetsControllerCompat controller = ViewCompat.getWindowInsetsController(input);
            if (controller != null) {
                controller.hide(WindowInsetsCompat.Type.ime());
            }
        }
        // Reuses the last reported keyboard state, since toggling itself does not report a new
        // one.
        applyLayout(keyboardOpen); updateButtons();
    }

    boolean applyLayout(boolean keyboardOpen) {
        this.keyboardOpen = keyboardOpen;
        // NORMAL with the keyboard closed shows both panels, and NORMAL with it open shows chat
        // only. STAGE shows only the stage whatever the keyboard, and CHAT shows only chat.
        boolean showStage = focus != CHAT && (focus == STAGE || !keyboardOpen);
        boolean showChat = focus != STAGE;
        // Non-short-circuit | ensures both panels are updated even when the first one changes.
        boolean changed = setVisible(stage, showStage) | setVisible(chat, showChat);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) stage.getLayoutParams();
        // No gap is left below the stage when chat is hidden.
        int bottomMargin = showChat ? stageBottomMargin : 0;
        if (params.bottomMargin != bottomMargin) {
            params.bottomMargin = bottomMargin;
            stage.setLayoutParams(params);
            changed = true;
        }
        return changed;
    }

    /**
     * Returns true only when the visibility actually changed.
     */
    private static boolean setVisible(View view, boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (view.getVisibility() == visibility) return false;
        view.setVisibility(visibility);
        return true;
    }

    private void updateButtons() {
        updateButton(stageButton, focus == STAGE, R.string.live_class_expand_stage);
        updateButton(chatButton, focus == CHAT, R.string.live_class_expand_chat);
    }

    /**
     * A selected button shows the collapse icon and the restore label; an unselected one shows the
     * expand icon and its own label.
     */
    private void updateButton(ImageButton button, boolean selected, int expandLabel) {
        button.setSelected(selected);
        button.setImageResource(selected
                ? R.drawable.ic_live_class_panel_collapse : R.drawable.ic_live_class_panel_expand);
        String label = activity.getString(selected
                ? R.string.live_class_restore_panels : expandLabel);
        button.setContentDescription(label);
        TooltipCompat.setTooltipText(button, label);
    }

    /**
     * Stores focus under the key the constructor reads back.
     */
    void save(Bundle out) { out.putInt(SAVED_FOCUS, focus); }
}
