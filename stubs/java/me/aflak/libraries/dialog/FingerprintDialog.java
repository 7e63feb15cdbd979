// Stand-in for FingerprintDialog: a dialog that authenticates through Android's FingerprintManager.
package me.aflak.libraries.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import me.aflak.libraries.callback.FingerprintDialogCallback;

@RequiresApi(Build.VERSION_CODES.M)
@SuppressWarnings("deprecation")
public class FingerprintDialog {

    private final Context context;
    private int title;
    private int message;
    private int scanningColor;
    private FingerprintDialogCallback callback;

    private FingerprintDialog(Context context) {
        this.context = context;
    }

    public static boolean isAvailable(Context context) {
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    public static FingerprintDialog initialize(Context context) {
        return new FingerprintDialog(context);
    }

    public FingerprintDialog title(int resId) {
        title = resId;
        return this;
    }

    public FingerprintDialog message(int resId) {
        message = resId;
        return this;
    }

    /** Colour resource of the message while the sensor is scanning. */
    public FingerprintDialog circleScanningColor(int colorRes) {
        // Unlike the library, which colours a scanning circle, this tints the message text.
        scanningColor = colorRes;
        return this;
    }

    public FingerprintDialog callback(FingerprintDialogCallback callback) {
        this.callback = callback;
        return this;
    }

    public void show() {
        CancellationSignal signal = new CancellationSignal();
        TextView text = new TextView(context);
        int padding = Math.round(24 * context.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding / 2, padding, 0);
        text.setText(message);
        text.setTextColor(ContextCompat.getColor(context, scanningColor));
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(text)
                .setNegativeButton(android.R.string.cancel, (d, which) -> d.cancel())
                .setOnCancelListener(d -> {
                    signal.cancel();
                    callback.onAuthenticationCancel();
                })
                .show();
        context.getSystemService(FingerprintManager.class).authenticate(null, signal, 0,
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        dialog.dismiss();
                        callback.onAuthenticationSucceeded();
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        if (!signal.isCanceled()) {
                            text.setText(errString);
                        }
                    }
                }, null);
    }
}
