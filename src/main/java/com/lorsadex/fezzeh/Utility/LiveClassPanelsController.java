/*
 * Ties the live class sidebar roster, chat message list and chat composer to one
 * LiveKitClassroomChannel at a time. bind starts the channel with a listener and installs
 * permission callbacks. Each callback checks the channel and a binding counter, and drops the
 * event if it no longer matches. disconnected detaches the channel, bumps that counter and resets
 * the panels, and bind calls it first. Roster and send results update shared state (role, send
 * permission, pending message, open participant menu), and updateComposer recomputes the composer
 * and chat control from that state. A window-insets listener and a pre-draw listener hide the
 * stage card while the keyboard is open and keep the newest message in view.
 */
package com.lorsadex.fezzeh.Utility;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.lorsadex.fezzeh.Model.LiveClassChatMessage;
import com.lorsadex.fezzeh.Model.LiveClassParticipant;
import com.lorsadex.fezzeh.R;
import com.lorsadex.fezzeh.livekit.LiveKitClassroomChannel;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Must be built on an activity whose layout already contains all the live class views it looks up,
 * because the constructor and renderRoster dereference them without null checks.
 */
public final class LiveClassPanelsController {
    private final AppCompatActivity activity;
    private final LiveClassParticipantMenu participantMenu;
    private final MessageAdapter adapter = new MessageAdapter();
    /**
     * Keys of messages already shown, as sender identity and message id, kept in insertion order
     * so the oldest can be evicted once the set passes 512 entries.
     */
    private final LinkedHashSet<String> seen = new LinkedHashSet<>();
    private final View sidebar;
    private final View unknownSection;
    private final TextView emptyRoster;
    private final TextView emptyChat;
    private final TextView notice;
    private final EditText input;
    private final ImageButton send;
    private final View composer;
    private final ImageButton chatControl;
    private final RecyclerView messages;
    /**
     * Null while disconnected; the click handlers and updateComposer check it before every use.
     */
    private LiveKitClassroomChannel channel;
    private Consumer<Boolean> microphoneAccessListener;
    private Consumer<Boolean> cameraAccessListener;
    /**
     * Incremented by disconnected and by bind; each bind captures its value so callbacks from an
     * older bind or after a disconnect see a different number and return.
     */
    private long binding;
    /**
     * Role codes as renderRoster groups them: 2 teacher, 3 employee, 1 users, 0 unknown. Starts
     * from the constructor argument and is replaced by the local roster entry.
     */
    private int localClassRole;
    private boolean usersCanChat = true;
    private boolean canSend;
    /**
     * Chat history survives a rebind with the same id and is cleared only when bind receives a
     * different one.
     */
    private long sessionId;
    /**
     * Id and exact text of the one message in flight; a non-null pendingId blocks further sends
     * and disables the input.
     */
    private String pendingId;
    private String pendingText;
    /**
     * Snapshot of the participant whose menu is open, taken in showParticipantMenu; rosterChanged
     * dismisses the menu once any of these values differs in the new roster.
     */
    private String menuIdentity;
    private long menuRevision;
    private boolean menuPending;
    private long menuCameraRevision;
    private boolean menuCameraPending;
    private boolean keyboardWasOpen;
    private boolean keyboardScrollPending;
    /**
     * Chat list height measured while the keyboard is open, or -1 when it is closed, so a height
     * change during an open keyboard also triggers a rescroll.
     */
    private int keyboardChatHeight = -1;

    public LiveClassPanelsController(AppCompatActivity owner, Bundle state, int role) {
        activity = owner;
        participantMenu = new LiveClassParticipantMenu(owner);
        localClassRole = role;
        sidebar = owner.findViewById(R.id.live_class_sidebar);
        unknownSection = owner.findViewById(R.id.live_class_unknown_section);
        emptyRoster = owner.findViewById(R.id.live_class_roster_empty);
        emptyChat = owner.findViewById(R.id.live_class_chat_empty);
        notice = owner.findViewById(R.id.live_class_chat_notice);
        input = owner.findViewById(R.id.live_class_chat_input);
        send = owner.findViewById(R.id.live_class_chat_send);
        composer = owner.findViewById(R.id.live_class_chat_composer);
        chatControl = owner.findViewById(R.id.live_class_chat_control);
        // Selected means users may write, matching usersCanChat, which starts true.
        chatControl.setSelected(true);
        chatControl.setOnClickListener(view -> {
            // Only asks the channel to flip users' chat when it can manage chat and no policy
            // change is already running; a false return from setUsersChatEnabled shows a failure
            // notice, and the icon itself is updated later by updateComposer.
            if (channel != null && channel.canManageChat() && !channel.isChatPolicyBusy()
                    && !channel.setUsersChatEnabled(!channel.usersCanChat())) {
                notice.setText("تغییر دسترسی گفتگو انجام نشد؛ دوباره تلاش کنید.");
            }
        });
        messages = owner.findViewById(R.id.live_class_chat_list);
        LinearLayoutManager layout = new LinearLayoutManager(owner);
        // Stacking from the end keeps a short chat pinned to the bottom, next to the composer.
        layout.setStackFromEnd(true);
        messages.setLayoutManager(layout);
        messages.setAdapter(adapter);
        // Without saved state the sidebar keeps its layout visibility; with state it defaults to
        // open when the key is missing.
        if (state != null) sidebar.setVisibility(state.getBoolean("live_class_sidebar_open", true) ? View.VISIBLE : View.GONE);
        owner.findViewById(R.id.live_class_roster_toggle).setOnClickListener(view -> {
            sidebar.setVisibility(sidebar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            updateToggle();
        });
        send.setOnClickListener(view -> send());
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence text, int start, int count, int after) {}

            @Override public void afterTextChanged(Editable editable) {
                updateComposer();
            }
        });
        View content = owner.findViewById(android.R.id.content);
        View decor = owner.getWindow().getDecorView();
        View stage = owner.findViewById(R.id.live_class_stage_card);
        // Pads the content view by the system bars, using the keyboard height for the bottom when
        // it is taller, so the composer sits above the keyboard. Padding is set only when it
        // differs, which avoids a new layout on every inset pass, and the insets are consumed so
        // child views do not pad again.
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            int bottom = Math.max(bars.bottom, ime.bottom);
            if (view.getPaddingLeft() != bars.left || view.getPaddingTop() != bars.top
                    || view.getPaddingRight() != bars.right
                    || view.getPaddingBottom() != bottom) {
                view.setPadding(bars.left, bars.top, bars.right, bottom);
            }
            return WindowInsetsCompat.CONSUMED;
        });
        // Returning false cancels the frame about to be drawn, so the stage change and the scroll
        // to the last message land before anything is shown. The keyboard counts as open when the
        // ime type is visible or its inset is taller than the system bars, e.g. ime bottom 900
        // against bar bottom 48.
        content.getViewTreeObserver().addOnPreDrawListener(() -> {
            if (owner.isFinishing() || owner.isDestroyed()) return true;
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decor);
            if (insets == null) return true;
            int keyboardBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            int systemBottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            boolean keyboardOpen = insets.isVisible(WindowInsetsCompat.Type.ime())
                    || keyboardBottom > systemBottom;
            if (keyboardOpen) {
                // Asks for a rescroll when the keyboard has just opened or the chat height changed
                // while it stayed open, e.g. 800 shrinking to 520 as the keyboard grows.
                if (!keyboardWasOpen || keyboardChatHeight != messages.getHeight()) {
                    keyboardScrollPending = true;
                }
                keyboardChatHeight = messages.getHeight();
            } else {
                keyboardScrollPending = false;
                keyboardChatHeight = -1;
            }
            keyboardWasOpen = keyboardOpen;
            // Hide the stage while the keyboard is open so the chat gets the room.
            int visibility = keyboardOpen ? View.GONE : View.VISIBLE;
            if (stage.getVisibility() != visibility) {
                stage.setVisibility(visibility);
                ((View) stage.getParent()).requestLayout();
                // Skips this frame after requesting layout so the next pre-draw pass sees the
                // chat's new height.
                return false;
            }
            // Draws normally unless the keyboard is open with a rescroll pending, in which case
            // the scroll helper decides whether this frame may draw.
            return !keyboardOpen || !keyboardScrollPending || showLastMessageBeforeDraw();
        });
        ViewCompat.requestApplyInsets(content);
        updateToggle();
        disconnected();
    }

    /**
     * Brings the last message's bottom edge level with the list's visible bottom and returns
     * whether the frame may be drawn. With no items the pending flag is cleared. Before the list
     * is measured, or while it computes layout, it draws but leaves the flag set so the next
     * pre-draw retries. If the last row is not laid out it jumps to it and cancels the frame, then
     * measures on the next pass.
     */
    private boolean showLastMessageBeforeDraw() {
        int last = adapter.getItemCount() - 1;
        if (last < 0) { keyboardScrollPending = false; return true; }
        if (messages.getHeight() <= 0 || messages.isComputingLayout()) return true;
        LinearLayoutManager layout = (LinearLayoutManager) messages.getLayoutManager();
        if (layout == null) return true;
        messages.stopScroll();
        View view = layout.findViewByPosition(last);
        if (view == null) {
            layout.scrollToPosition(last);
            return false;
        }
        Rect bounds = new Rect();
        layout.getDecoratedBoundsWithMargins(view, bounds);
        // Example: height 1000 and bottom padding 20 give a visible bottom of 980; a row bottom at
        // 1020 gives distance 40 and scrolls down 40, while a negative distance scrolls up.
        int visibleBottom = messages.getHeight() - messages.getPaddingBottom();
        int distance = bounds.bottom - visibleBottom;
        if (distance != 0) messages.scrollBy(0, distance);
        keyboardScrollPending = false;
        return true;
    }

    /**
     * The toggle's selected state and spoken label follow the sidebar's visibility; the
     * constructor, the toggle click and nothing else call it.
     */
    private void updateToggle() {
        View toggle = activity.findViewById(R.id.live_class_roster_toggle);
        toggle.setSelected(sidebar.getVisibility() == View.VISIBLE);
        toggle.setContentDescription(activity.getString(sidebar.getVisibility() == View.VISIBLE
                ? R.string.live_class_hide_roster : R.string.live_class_show_roster));
    }

    /**
     * Resets through disconnected, then keeps the message history only when the session id is
     * unchanged. Each callback installed here captures next and attempt and ignores events once
     * the controller is disconnected or bound again, or the activity is destroyed.
     */
    public void bind(LiveKitClassroomChannel next, long nextSessionId) {
        disconnected();
        if (sessionId != nextSessionId) {
            sessionId = nextSessionId;
            adapter.clear();
            seen.clear();
            input.setText("");
            usersCanChat = true;
            emptyChat.setVisibility(View.VISIBLE);
        }
        channel = next;
        long attempt = ++binding;
        // These three listeners only set a notice text, plus updateComposer for chat; the roster
        // callback carries the actual access state.
        next.setCameraControlListener(allowed -> {
            if (channel != next || binding != attempt || activity.isDestroyed()) return;
            notice.setText(allowed
                    ? "دسترسی دوربین کاربر تغییر کرد."
                    : "تغییر دسترسی دوربین هنوز تأیید نشده است؛ وضعیت کاربر را بررسی کنید.");
        });
        next.setMicrophoneControlListener(allowed -> {
            if (channel != next || binding != attempt || activity.isDestroyed()) return;
            notice.setText(allowed
                    ? "دسترسی میکروفون کاربر تغییر کرد."
                    : "تغییر دسترسی هنوز تأیید نشده است؛ وضعیت کاربر را بررسی کنید.");
        });
        next.setChatControlListener(allowed -> {
            if (channel != next || binding != attempt || activity.isDestroyed()) return;
            notice.setText(allowed
                    ? (next.usersCanChat() ? "نوشتن چت کاربران باز شد." : "نوشتن چت کاربران بسته شد.")
                    : "تغییر دسترسی گفتگو تأیید نشد؛ وضعیت آیکون پس از دریافت وضعیت سرور به‌روز می‌شود.");
            updateComposer();
        });
        next.start(new LiveKitClassroomChannel.Listener() {
            private boolean current() {
                return channel == next && binding == attempt && !activity.isDestroyed();
            }

            // allowed becomes canSend. The first local participant sets the local role before
            // writingRestricted, renderRoster's click handlers and updateComposer read it.
            @Override public void rosterChanged(List<LiveClassParticipant> participants, boolean allowed) {
                if (!current()) return;
                canSend = allowed;
                for (LiveClassParticipant participant : participants) {
                    if (participant.isLocal()) {
                        localClassRole = participant.getClassRole();
                        break;
                    }
                }
                usersCanChat = next.usersCanChat();
                if (menuIdentity != null) {
                    LiveClassParticipant target = null;
                    for (LiveClassParticipant participant : participants) {
                        if (participant.getIdentity().equals(menuIdentity)) target = participant;
                    }
                    // Closes the menu when its target left, is no longer in role 1, or its
                    // microphone or camera revision or pending flag moved, because the menu's
                    // labels and actions were built from the older values.
                    if (target == null || target.getClassRole() != 1
                            || target.getMicrophonePermissionRevision() != menuRevision
                            || target.isMicrophonePermissionPending() != menuPending
                            || target.getCameraPermissionRevision() != menuCameraRevision
                            || target.isCameraPermissionPending() != menuCameraPending) {
                        participantMenu.dismiss();
                        menuIdentity = null;
                    }
                }
                // The last local entry in the roster decides the access state.
                boolean localMicrophoneAllowed = false;
                for (LiveClassParticipant participant : participants) {
                    if (participant.isLocal()) {
                        localMicrophoneAllowed = participant.isMicrophoneAllowed()
                                && !participant.isMicrophonePermissionPending();
                    }
                }
                // A permission still pending counts as not allowed, so the access listeners only
                // receive true once the grant is confirmed.
                if (microphoneAccessListener != null) {
                    microphoneAccessListener.accept(localMicrophoneAllowed);
                }
                boolean localCameraAllowed = false;
                for (LiveClassParticipant participant : participants) {
                    if (participant.isLocal()) {
                        localCameraAllowed = participant.isCameraAllowed()
                                && !participant.isCameraPermissionPending();
                    }
                }
                if (cameraAccessListener != null) {
                    cameraAccessListener.accept(localCameraAllowed);
                }
                // Notice priority: a closed chat for a role-1 user first, then the live notice
                // when sending is allowed, else the channel's own unavailable message.
                renderRoster(participants);
                if (writingRestricted()) {
                    notice.setText("نوشتن پیام برای کاربران توسط استاد یا کارشناس بسته شده است.");
                } else if (canSend) {
                    notice.setText(R.string.live_class_chat_live_notice);
                } else {
                    notice.setText(next.chatUnavailableMessage());
                }
                updateComposer();
            }

            @Override public void messageReceived(LiveClassChatMessage message) {
                if (!current()) return;
                // A message seen again under the same sender and id is dropped, so redelivery
                // after a rebind in the same session does not duplicate it.
                String key = message.getSenderIdentity() + ":" + message.getId();
                if (!seen.add(key)) return;
                // Evicts the oldest key through the insertion-ordered iterator, keeping the set at
                // 512 entries.
                if (seen.size() > 512) seen.remove(seen.iterator().next());
                // Read before adding, because the new row would make the list scrollable again;
                // the list follows new messages only when the user was already at the bottom or
                // sent the message.
                boolean wasAtBottom = !messages.canScrollVertically(1);
                adapter.add(message);
                emptyChat.setVisibility(View.GONE);
                if (wasAtBottom || message.isLocal()) {
                    messages.scrollToPosition(adapter.getItemCount() - 1);
                }
            }

            // Results for any id other than the current pending one are ignored.
            @Override public void sendFinished(String messageId, boolean success) {
                if (!current() || !messageId.equals(pendingId)) return;
                // The input is cleared only when it still holds the text that was sent, so
                // anything typed while the send was in flight is kept.
                if (success && input.getText().toString().equals(pendingText)) input.setText("");
                pendingId = null;
                pendingText = null;
                if (writingRestricted()) {
                    notice.setText("نوشتن پیام برای کاربران توسط استاد یا کارشناس بسته شده است.");
                } else {
                    notice.setText(success ? R.string.live_class_chat_live_notice
                            : R.string.live_class_chat_send_failed);
                }
                updateComposer();
            }
        });
    }

    /**
     * True only for a role-1 user while users' chat is closed; teachers, employees and unknown
     * roles can always write.
     */
    private boolean writingRestricted() {
        return localClassRole == 1 && !usersCanChat;
    }

    /**
     * One message at a time: a send is refused while another is pending, while sending is not
     * allowed, or while no channel is bound.
     */
    private void send() {
        if (!canSend || channel == null || pendingId != null) return;
        String text = input.getText().toString();
        // A null from normalizeText marks text that cannot be sent, such as a blank one, and shows
        // an error on the field instead of sending.
        if (LiveClassChatProtocol.normalizeText(text) == null) {
            input.setError(activity.getString(R.string.live_class_chat_invalid));
            return;
        }
        // Pending state is set before sendMessage so the composer is disabled during the send and
        // a sendFinished for this id can match it; a false return rolls it back and asks the user
        // to retry.
        pendingText = text;
        pendingId = UUID.randomUUID().toString();
        updateComposer();
        if (!channel.sendMessage(pendingId, text)) {
            pendingId = null;
            pendingText = null;
            notice.setText(R.string.live_class_chat_try_again);
            updateComposer();
        }
    }

    /**
     * Recomputes the composer and chat control from writingRestricted, canSend, pendingId, the
     * local role and the channel's chat policy; called after every change to any of them.
     */
    private void updateComposer() {
        boolean restricted = writingRestricted();
        // The keyboard is hidden and focus dropped only when the composer is about to disappear,
        // not on every call while it is already gone.
        if (restricted && composer.getVisibility() != View.GONE) {
            WindowInsetsControllerCompat controller = ViewCompat.getWindowInsetsController(input);
            if (controller != null) controller.hide(WindowInsetsCompat.Type.ime());
            input.clearFocus();
        }
        composer.setVisibility(restricted ? View.GONE : View.VISIBLE);
        // Only teachers (2) and employees (3) see the chat control, and it is dimmed to 0.4 while
        // the channel cannot manage chat or a change is in progress.
        boolean manager = localClassRole == 2 || localClassRole == 3;
        chatControl.setVisibility(manager ? View.VISIBLE : View.GONE);
        chatControl.setSelected(usersCanChat);
        chatControl.setEnabled(manager && channel != null && channel.canManageChat()
                && !channel.isChatPolicyBusy());
        chatControl.setAlpha(chatControl.isEnabled() ? 1f : 0.4f);
        String label = usersCanChat ? "بستن نوشتن چت کاربران" : "بازکردن نوشتن چت کاربران";
        // Without a chat policy from the channel, managers get a label saying control becomes
        // available later in place of the open or close action.
        if (manager && channel != null && !channel.hasChatPolicy()) {
            label = "کنترل چت پس از اتصال و به‌روزرسانی سرور فعال می‌شود.";
        }
        chatControl.setContentDescription(label);
        TooltipCompat.setTooltipText(chatControl, label);
        // Send also needs text that normalizes to non-null, so it stays disabled for an input that
        // send would reject.
        boolean enabled = canSend && !restricted && pendingId == null;
        boolean hasText = LiveClassChatProtocol.normalizeText(input.getText().toString()) != null;
        input.setEnabled(enabled);
        send.setEnabled(enabled && hasText);
        send.setAlpha(send.isEnabled() ? 1f : 0.4f);
    }

    /**
     * Rebuilds all four groups from scratch on every call, in teacher, employee, users, unknown
     * order. Participants whose role is none of 2, 3, 1 or 0 appear in no group, but still keep
     * the empty roster message hidden.
     */
    private void renderRoster(List<LiveClassParticipant> participants) {
        int[] roles = {2, 3, 1, 0};
        int[] lists = {R.id.live_class_teacher_list, R.id.live_class_employee_list,
                R.id.live_class_user_list, R.id.live_class_unknown_list};
        int[] headers = {R.id.live_class_teacher_header, R.id.live_class_employee_header,
                R.id.live_class_user_header, R.id.live_class_unknown_header};
        int[] titles = {R.string.live_class_group_teacher, R.string.live_class_group_employee,
                R.string.live_class_group_users, R.string.live_class_group_unknown};
        int unknownCount = 0;
        for (int i = 0; i < roles.length; i++) {
            LinearLayout list = activity.findViewById(lists[i]);
            list.removeAllViews();
            int count = 0;
            for (LiveClassParticipant participant : participants) {
                if (participant.getClassRole() != roles[i]) continue;
                count++;
                TextView row = new TextView(activity);
                row.setTextSize(13);
                row.setTextColor(Color.rgb(55, 71, 79));
                row.setPadding(dp(6), dp(9), dp(6), dp(9));
                row.setMaxLines(2);
                row.setEllipsize(TextUtils.TruncateAt.END);
                String label = participant.getFullName() + (participant.isLocal() ? " (شما)" : "")
                        + (participant.isAudioConnected() ? "" : " · صدا قطع است");
                row.setText(label);
                row.setContentDescription(label + (participant.isMicrophoneOn()
                        ? "، میکروفون روشن" : "، میکروفون خاموش"));
                TooltipCompat.setTooltipText(row, label);
                if (participant.isMicrophoneOn()) {
                    row.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            R.drawable.ic_live_class_mic, 0, 0, 0);
                    row.setCompoundDrawablePadding(dp(4));
                    TextViewCompat.setCompoundDrawableTintList(row, ColorStateList.valueOf(
                            ContextCompat.getColor(activity, R.color.public_color_dark)));
                }
                // Only teachers and employees can open the permission menu, and only on role-1
                // rows.
                if ((localClassRole == 2 || localClassRole == 3)
                        && participant.getClassRole() == 1) {
                    row.setOnClickListener(view -> showParticipantMenu(row, participant));
                }
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each row spans the list width.
                list.addView(row, new LinearLayout.LayoutParams(-1, -2));
            }
            TextView header = activity.findViewById(headers[i]);
            header.setText(activity.getString(R.string.live_class_group_count,
                    activity.getString(titles[i]), count));
            if (roles[i] == 0) unknownCount = count;
        }
        // The unknown group is shown only when it has members; the other groups always stay
        // visible with their counts.
        unknownSection.setVisibility(unknownCount > 0 ? View.VISIBLE : View.GONE);
        emptyRoster.setVisibility(participants.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void setMicrophoneAccessListener(Consumer<Boolean> listener) {
        microphoneAccessListener = listener;
    }

    public void setCameraAccessListener(Consumer<Boolean> listener) {
        cameraAccessListener = listener;
    }

    /**
     * Snapshots the channel and binding so a menu action taken after a rebind or disconnect does
     * nothing. It also records the target's revisions and pending flags for rosterChanged to
     * compare. Each action requests the opposite of the user's current access and passes the
     * revision seen when the menu opened; a false result tells the manager to reopen the menu.
     */
    private void showParticipantMenu(View anchor, LiveClassParticipant user) {
        LiveKitClassroomChannel activeChannel = channel;
        long activeBinding = binding;
        if (activeChannel == null || !activeChannel.canManageMicrophones()) return;
        String label = !user.hasMediaPolicy() ? "کنترل میکروفون پس از به‌روزرسانی سرور فعال می‌شود"
                : user.isMicrophonePermissionPending() ? "در حال تأیید دسترسی میکروفون…"
                : user.isMicrophoneAllowed() ? "گرفتن دسترسی میکروفون" : "دادن دسترسی میکروفون";
        boolean enabled = user.hasMediaPolicy() && !user.isMicrophonePermissionPending()
                && !activeChannel.isMicrophonePolicyBusy();
        menuIdentity = user.getIdentity();
        menuRevision = user.getMicrophonePermissionRevision();
        menuPending = user.isMicrophonePermissionPending();
        menuCameraRevision = user.getCameraPermissionRevision();
        menuCameraPending = user.isCameraPermissionPending();
        String cameraLabel = !user.hasCameraPolicy()
                ? "کنترل دوربین پس از به‌روزرسانی سرور فعال می‌شود"
                : user.isCameraPermissionPending() ? "در حال تأیید دسترسی دوربین…"
                : user.isCameraAllowed() ? "گرفتن دسترسی دوربین" : "دادن دسترسی دوربین";
        boolean cameraEnabled = user.hasCameraPolicy() && !user.isCameraPermissionPending()
                && !activeChannel.isMicrophonePolicyBusy();
        participantMenu.show(anchor, label, enabled, () -> {
            if (channel != activeChannel || binding != activeBinding) return;
            boolean started = activeChannel.setUserMicrophone(
                    user.getIdentity(), !user.isMicrophoneAllowed(),
                    user.getMicrophonePermissionRevision());
            if (started) {
                notice.setText("در حال تغییر دسترسی میکروفون کاربر…");
            } else {
                notice.setText("وضعیت تغییر کرده است؛ منوی کاربر را دوباره باز کنید.");
            }
        }, cameraLabel, cameraEnabled, () -> {
            if (channel != activeChannel || binding != activeBinding) return;
            boolean started = activeChannel.setUserCamera(
                    user.getIdentity(), !user.isCameraAllowed(),
                    user.getCameraPermissionRevision());
            notice.setText(started ? "در حال تغییر دسترسی دوربین کاربر…"
                    : "وضعیت تغییر کرده است؛ منوی کاربر را دوباره باز کنید.");
        });
    }

    /**
     * Both access listeners get false, the old channel's listener is detached and the binding
     * counter moves on, so late callbacks are dropped. Chat history and the sent-message keys are
     * kept; only a bind with a new session id clears them.
     */
    public void disconnected() {
        participantMenu.dismiss();
        menuIdentity = null;
        if (microphoneAccessListener != null) microphoneAccessListener.accept(false);
        if (cameraAccessListener != null) cameraAccessListener.accept(false);
        if (channel != null) channel.detachListener();
        binding++;
        channel = null;
        canSend = false;
        pendingId = null;
        pendingText = null;
        // An empty roster zeroes every group count, hides the unknown section and shows the empty
        // roster message.
        renderRoster(Collections.emptyList());
        notice.setText(R.string.live_class_chat_not_connected);
        updateComposer();
    }

    /**
     * Saves only the sidebar's open state; chat history and connection state are rebuilt through
     * bind.
     */
    public void save(Bundle state) {
        state.putBoolean("live_class_sidebar_open", sidebar.getVisibility() == View.VISIBLE);
    }

    /**
     * Converts dp to rounded pixels, e.g. 6 at density 2.625 gives 15.75 and rounds to 16.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Caches the four views of one inflated message row so binding does not search the layout
     * again.
     */
    private static final class MessageHolder extends RecyclerView.ViewHolder {
        final MaterialCardView card;
        final TextView sender;
        final TextView text;
        final TextView time;

        MessageHolder(View view) {
            super(view);
            card = view.findViewById(R.id.live_class_message_card);
            sender = view.findViewById(R.id.live_class_message_sender);
            text = view.findViewById(R.id.live_class_message_text);
            time = view.findViewById(R.id.live_class_message_time);
        }
    }

    /**
     * Holds at most 200 messages: adding the 201st first removes and notifies the oldest at
     * position 0, then inserts the new one at the end.
     */
    private final class MessageAdapter extends RecyclerView.Adapter<MessageHolder> {
        private final ArrayList<LiveClassChatMessage> items = new ArrayList<>();

        void clear() {
            items.clear();
            // A full refresh, since clear runs only on a session change when the whole list goes.
            notifyDataSetChanged();
        }

        void add(LiveClassChatMessage message) {
            if (items.size() == 200) {
                items.remove(0);
                notifyItemRemoved(0);
            }
            items.add(message);
            notifyItemInserted(items.size() - 1);
        }

        @Override public int getItemCount() {
            return items.size();
        }

        @Override public MessageHolder onCreateViewHolder(ViewGroup parent, int type) {
            return new MessageHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_live_class_message, parent, false));
        }

        /**
         * Roles other than 2 and 3, including 0, are labeled with the users group name. The time
         * is the received timestamp formatted as a short time in the default locale, and local
         * messages get a separate background color.
         */
        @Override public void onBindViewHolder(MessageHolder holder, int position) {
            LiveClassChatMessage item = items.get(position);
            String role = activity.getString(item.getClassRole() == 2 ? R.string.live_class_group_teacher
                    : item.getClassRole() == 3 ? R.string.live_class_group_employee
                    : R.string.live_class_group_users);
            holder.sender.setText(item.getSenderName()
                    + (item.isLocal() ? " (شما)" : "") + " · " + role);
            holder.text.setText(item.getText());
            holder.time.setText(DateFormat.getTimeInstance(DateFormat.SHORT)
                    .format(new Date(item.getReceivedAt())));
            holder.card.setCardBackgroundColor(Color.parseColor(
                    item.isLocal() ? "#EFFFDE" : "#FFFFFF"));
        }
    }
}
