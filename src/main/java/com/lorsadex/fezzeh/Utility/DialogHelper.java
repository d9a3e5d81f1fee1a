/*
 * Inflates the dialog_general layout, fills in its title, message and button text, shows it as an
 * AlertDialog, then attaches a button handler that dismisses the dialog and runs an optional
 * callback. The overload without a listener passes null, so its button only closes the dialog.
 */
package com.lorsadex.fezzeh.Utility;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.lorsadex.fezzeh.R;

public class DialogHelper {
    public static void showGeneralDialog(Context context, String title, String message, String buttonText, OnOkClickListener onOkListener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_general, null);

        TextView titleText = dialogView.findViewById(R.id.dialogTitle);
        TextView messageText = dialogView.findViewById(R.id.dialogMessage);
        MaterialButton okButton = dialogView.findViewById(R.id.btn_ok);

        titleText.setText(title);
        messageText.setText(message);
        okButton.setText(buttonText);

        // The back key can still cancel the dialog, but touches outside it cannot; cancelling this
        // way closes it without calling the listener.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        // Prevent closing on outside touch
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        // Dim the background behind the dialog
        Window window = dialog.getWindow();
        // The transparent background leaves only the inflated view visible, and the dim flag with
        // 0.5 darkens the screen behind the dialog by half.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.dimAmount = 0.5f; // 50% dimming
            window.setAttributes(params);
        }

        // The dialog is dismissed before the callback runs, so the callback never sees it open.
        okButton.setOnClickListener(v -> {
            dialog.dismiss();
            if (onOkListener != null) {
                onOkListener.onOkClicked();
            }
        });
    }

    public static void showGeneralDialog(Context context, String title, String message, String buttonText) {
        showGeneralDialog(context, title, message, buttonText, null);
    }

    public interface OnOkClickListener {
        void onOkClicked();
    }
}
