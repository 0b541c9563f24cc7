package com.galvator.boha.usb.printer.demo;

import android.app.Activity;
import android.app.AlertDialog;

public class CommonAppUtils {
    /**
     * Shows the message in an alert with a single OK button.
     */
    public static void showAlert(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
