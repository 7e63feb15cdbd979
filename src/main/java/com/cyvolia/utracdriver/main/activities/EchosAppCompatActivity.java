package com.cyvolia.utracdriver.main.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's form screens: the text fonts, an alert dialog and a network check.
 */
public abstract class EchosAppCompatActivity extends AppCompatActivity {

    protected Typeface custom_font_medium;
    protected Typeface custom_font_semibold;
    protected Typeface custom_font_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        custom_font_medium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        custom_font_semibold = Typeface.create("sans-serif-medium", Typeface.BOLD);
        custom_font_text = Typeface.create("sans-serif", Typeface.NORMAL);
    }

    /**
     * Applies the fonts above to the screen's views; each screen calls it once its views are
     * looked up.
     */
    public abstract void setTextFont();

    /**
     * A dialog with an OK button. A non-empty extra (a server message or an error code) is shown
     * on its own line below the message.
     */
    public void showAlert(int titleRes, int messageRes, String extra) {
        if (isFinishing()) {
            return;
        }
        String message = getString(messageRes);
        if (extra != null && !extra.isEmpty()) {
            message += "\n" + extra;
        }
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(titleRes)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
