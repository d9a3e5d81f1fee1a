/*
 * Drives an audio-output button for the connected answering call. refresh shows the button only
 * when the call has at least two audio routes, with an icon for the selected route. A tap either
 * toggles between speaker and earpiece or opens a checkable menu of every route. A one-time
 * tooltip per call id points at the button, and hintedCall records which call has already been
 * hinted or tapped. That value is saved into the Bundle so the hint is not repeated after the
 * activity is recreated.
 */
package com.lorsadex.fezzeh.Utility;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.widget.PopupWindowCompat;

import com.lorsadex.fezzeh.AnsweringCallService;
import com.lorsadex.fezzeh.R;
import com.lorsadex.fezzeh.livekit.AnsweringAudioSession;
import com.twilio.audioswitch.AudioDevice;

import java.util.List;
import java.util.function.Supplier;

public final class AnsweringAudioOutput {
    private static final String HINTED_CALL = "answering.audioOutput.hintedCall";

    private final Activity activity;
    private final ImageButton button;
    private final Supplier<String> connectedCall;

    /**
     * Call id for which the tooltip is suppressed; it is set when the tooltip is shown or the
     * button is tapped.
     */
    private String hintedCall;
    private PopupMenu menu;
    private PopupWindow hint;

    /**
     * Kept as fields so removeCallbacks receives the same Runnable instances that were posted; a
     * new method reference would not match them.
     */
    private final Runnable showHint = this::showHint;
    private final Runnable dismissHint = this::dismissHint;

    public AnsweringAudioOutput(
            Activity activity,
            ImageButton button,
            Supplier<String> connectedCall,
            Bundle savedState
    ) {
        this.activity = activity;
        this.button = button;
        this.connectedCall = connectedCall;
        hintedCall = savedState == null ? null : savedState.getString(HINTED_CALL);

        button.setOnClickListener(view -> chooseOutput());
        // Layout changes retry the hint because showHint needs the button attached, focused and
        // measured.
        button.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> scheduleHint());
    }

    public void saveState(Bundle outState) {
        outState.putString(HINTED_CALL, hintedCall);
    }

    public void refresh() {
        AnsweringAudioSession.AudioRoutes routes = AnsweringCallService.getAudioRoutes(connectedCall.get());
        // With fewer than two routes there is nothing to choose, so hide also dismisses any open
        // tooltip or menu.
        if (routes == null || routes.getDevices().size() < 2) {
            hide();
            return;
        }

        AudioDevice selected = routes.getSelected();
        // Speakerphone, a null selection and any other device type all keep the speaker icon.
        int icon = R.drawable.ic_live_class_speaker;
        if (selected instanceof AudioDevice.Earpiece) {
            icon = R.drawable.ic_phone_android;
        } else if (selected instanceof AudioDevice.WiredHeadset || selected instanceof AudioDevice.BluetoothHeadset) {
            icon = R.drawable.ic_answering_headset;
        }

        button.setImageResource(icon);
        button.setContentDescription(selected == null
                ? "تغییر خروجی صدا"
                : "تغییر خروجی صدا. خروجی فعلی، " + outputName(selected));
        button.setVisibility(View.VISIBLE);
        scheduleHint();
    }

    private void chooseOutput() {
        dismissHint();
        String callId = connectedCall.get();
        AnsweringAudioSession.AudioRoutes routes = AnsweringCallService.getAudioRoutes(callId);
        if (routes == null || routes.getDevices().size() < 2) {
            return;
        }
        // Tapping counts as having seen the hint, so no tooltip follows for this call.
        hintedCall = callId;

        List<AudioDevice> devices = routes.getDevices();
        AudioDevice selected = routes.getSelected();
        AudioDevice speaker = findDevice(devices, AudioDevice.Speakerphone.class);
        AudioDevice earpiece = findDevice(devices, AudioDevice.Earpiece.class);
        // With only speaker and earpiece available, toggle between them without a menu
        if (devices.size() == 2 && speaker != null && earpiece != null) {
            // If the earpiece is selected, switch to the speaker; otherwise, including a null
            // selection, switch to the earpiece.
            AnsweringCallService.selectAudioDevice(callId, earpiece.equals(selected) ? speaker : earpiece);
            return;
        }

        PopupMenu popup = new PopupMenu(activity, button, Gravity.LEFT);
        for (int i = 0; i < devices.size(); i++) {
            AudioDevice device = devices.get(i);
            // Each item id is the device's index in devices, which the click listener uses to pick
            // the device.
            popup.getMenu().add(0, i, i, outputName(device))
                    .setCheckable(true)
                    .setChecked(device.equals(selected));
        }
        popup.getMenu().setGroupCheckable(0, true, true);
        popup.setOnMenuItemClickListener(item -> {
            // The menu can outlive the call; a choice made after the connected call has changed is
            // ignored.
            if (callId.equals(connectedCall.get())) {
                AnsweringCallService.selectAudioDevice(callId, devices.get(item.getItemId()));
            }
            return true;
        });
        popup.setOnDismissListener(dismissed -> {
            // Cleared only if this popup is still the current menu, so dismissing an older menu
            // does not drop a newer one.
            if (menu == dismissed) {
                menu = null;
            }
        });
        menu = popup;
        popup.show();
    }

    private static AudioDevice findDevice(Iterable<AudioDevice> devices, Class<? extends AudioDevice> type) {
        for (AudioDevice device : devices) {
            if (type.isInstance(device)) {
                return device;
            }
        }
        return null;
    }

    private static String outputName(AudioDevice device) {
        if (device instanceof AudioDevice.Speakerphone) {
            return "بلندگو";
        }
        if (device instanceof AudioDevice.Earpiece) {
            return "گوشی";
        }
        if (device instanceof AudioDevice.WiredHeadset) {
            return "هندزفری سیمی";
        }
        // The remaining devices, such as Bluetooth headsets, show their own name, with a generic
        // label when it is empty.
        if (TextUtils.isEmpty(device.getName())) {
            return "بلوتوث";
        }
        return device.getName();
    }

    public void scheduleHint() {
        // A quick early check; showHint checks again because state can change before the posted
        // runnable runs.
        if (!button.isShown() || !button.hasWindowFocus()) {
            return;
        }
        String callId = connectedCall.get();
        if (callId == null || callId.equals(hintedCall)) {
            return;
        }

        // Removing before posting keeps at most one pending showHint, however many layout changes
        // arrive.
        button.removeCallbacks(showHint);
        button.post(showHint);
    }

    private void showHint() {
        String callId = connectedCall.get();
        if (callId == null
                || callId.equals(hintedCall)
                || !button.isShown()
                || !button.isAttachedToWindow()
                || !button.hasWindowFocus()
                || button.getWidth() == 0) {
            return;
        }

        AnsweringAudioSession.AudioRoutes routes = AnsweringCallService.getAudioRoutes(callId);
        if (routes == null || routes.getDevices().size() < 2) {
            return;
        }

        String text;
        // When the speaker is active and an earpiece exists, the hint points to the earpiece: with
        // two devices a tap toggles, and with more the user must pick the earpiece item in the
        // menu.
        if (routes.getSelected() instanceof AudioDevice.Speakerphone
                && findDevice(routes.getDevices(), AudioDevice.Earpiece.class) != null) {
            text = routes.getDevices().size() == 2
                    ? "برای انتقال صدا به گوشی، روی این آیکون بزنید."
                    : "برای انتقال صدا به گوشی، روی این آیکون بزنید و «گوشی» را انتخاب کنید.";
        } else {
            text = "برای تغییر خروجی صدا، روی این آیکون بزنید.";
        }

        View content = activity.getLayoutInflater().inflate(R.layout.tooltip_hide_appbars, null);
        TextView message = content.findViewById(R.id.tv_tooltip);
        message.setText(text);
        message.setTextDirection(View.TEXT_DIRECTION_RTL);

        float density = activity.getResources().getDisplayMetrics().density;
        int horizontalOffset = button.getWidth() / 2 + Math.round(10 * density);
        Rect usable = new Rect();
        button.getWindowVisibleDisplayFrame(usable);
        int[] location = new int[2];
        button.getLocationOnScreen(location);
        // Limit the tooltip to the space right of the anchor point
        int width = Math.min(Math.round(260 * density), usable.right - location[0] - horizontalOffset);
        if (width <= 0) {
            return;
        }

        // The text's maximum width is the popup width minus padding, but never less than 1.
        message.setMaxWidth(Math.max(1, width - content.getPaddingLeft() - content.getPaddingRight()));
        // Measured up front so its height is known for the vertical offset below.
        content.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );

        PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setFocusable(false);
        PopupWindowCompat.setOverlapAnchor(popup, false);
        hint = popup;
        popup.setOnDismissListener(() -> {
            if (hint == popup) {
                hint = null;
                button.removeCallbacks(dismissHint);
            }
        });

        // The y offset -(buttonHeight + tooltipHeight) / 2 lifts the popup from the button's
        // bottom edge so it is centred on the button. If the window is gone, BadTokenException is
        // caught and hintedCall stays unchanged, so the hint can be tried again later.
        try {
            PopupWindowCompat.showAsDropDown(
                    popup,
                    button,
                    horizontalOffset,
                    -(button.getHeight() + content.getMeasuredHeight()) / 2,
                    Gravity.LEFT
            );
            hintedCall = callId;
            // The tooltip closes itself after 3000 ms.
            button.postDelayed(dismissHint, 3000);
        } catch (WindowManager.BadTokenException ignored) {
            dismissHint();
        }
    }

    private void dismissHint() {
        button.removeCallbacks(showHint);
        button.removeCallbacks(dismissHint);
        PopupWindow popup = hint;
        // Cleared before dismiss, so the popup's own dismiss listener sees a different hint and
        // does nothing more.
        hint = null;
        if (popup != null) {
            popup.dismiss();
        }
    }

    public void hide() {
        dismissHint();
        PopupMenu popup = menu;
        if (popup != null) {
            popup.dismiss();
        }
        button.setVisibility(View.GONE);
    }
}
