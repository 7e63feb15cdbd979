package com.cyvolia.utracdriver.main.utils;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.cyvolia.utracdriver.R;
import com.cyvolia.utracdriver.signup.activities.WelcomeActivity;
import com.parse.ParseException;

/**
 * Tells the user about a failed Parse call.
 */
public class ParseErrors {

    /**
     * For the screens that load the server config (Welcome, Login, Register). An invalid session
     * is left to the caller, which logs in again and reloads. Other errors offer to retry the
     * screen or quit it.
     */
    public static void showWelcomeError(Activity activity, ParseException e) {
        if (e.getCode() == ParseException.INVALID_SESSION_TOKEN || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(R.string.connection_error_title)
                .setMessage(message(activity, e))
                .setPositiveButton(R.string.retry, (dialog, which) -> activity.recreate())
                .setNegativeButton(R.string.quit, (dialog, which) -> activity.finish())
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * An invalid session restarts the app at WelcomeActivity, which logs in again with the stored
     * user. Other errors are shown in a dialog.
     */
    public static void showError(Activity activity, ParseException e) {
        if (activity.isFinishing()) {
            return;
        }
        if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
            activity.startActivity(new Intent(activity, WelcomeActivity.class));
            activity.finishAffinity();
            return;
        }
        new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(R.string.connection_error_title)
                .setMessage(message(activity, e))
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * The general message, followed by the server's own text when there is one.
     */
    private static String message(Activity activity, ParseException e) {
        String message = activity.getString(R.string.connection_error_message);
        if (e.getMessage() != null && !e.getMessage().isEmpty()) {
            message += "\n" + e.getMessage();
        }
        return message;
    }
}
