package de.dordaren.couplar.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;

/**
 * Shows a plain alert with a title, a message and an OK button. The dialog is shown on the main
 * thread, since callers may run on the web view's bridge thread. The context must be an activity.
 */
public class AlertDialogBuilder {

    public AlertDialogBuilder(Context context, String title, String message) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }
}
