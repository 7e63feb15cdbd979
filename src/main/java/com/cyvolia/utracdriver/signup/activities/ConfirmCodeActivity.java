/*
 * Confirms the user's phone number with an SMS code and then sends a driver on to the next screen.
 * onCreate takes the phone number from the "num" extra or from the stored logged-in user, and
 * stores the user type if a "type" extra is present. It then asks the Parse cloud function
 * sendSmsCode for a code and starts a 60-second countdown that ends by showing a resend link. The
 * done handler posts the typed code to verifySmsCode. On success it writes the type and verified
 * flags to the current ParseUser, registers the push token through checkToken and opens the tabs
 * or activation screen while clearing the task. A second path through the Firebase callbacks,
 * verifyFromFireBase and afterFirebaseSignIn signs in with a phone credential and then marks both
 * the user and matching phone-number records as verified.
 */
package com.cyvolia.utracdriver.signup.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cyvolia.utracdriver.R;
import com.cyvolia.utracdriver.driver.activities.DriverActivation2Activity;
import com.cyvolia.utracdriver.driver.activities.DriverActivationActivity;
import com.cyvolia.utracdriver.driver.activities.DriverTabsActivity;
import com.cyvolia.utracdriver.main.activities.EchosAppCompatActivity;
import com.cyvolia.utracdriver.main.data.User;
import com.cyvolia.utracdriver.main.data.UserPreferences;
import com.cyvolia.utracdriver.main.utils.ParseErrors;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;

import me.pushy.sdk.Pushy;
import me.pushy.sdk.util.exceptions.PushyException;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmCodeActivity extends EchosAppCompatActivity {

    public RelativeLayout loadLayout;
    /**
     * Set by onCodeSent; verifyFromFireBase needs it to build a credential from a typed code and
     * shows an alert instead while it is still null.
     */
    String verificationId;
    /**
     * Stops done() from sending a second verifySmsCode request; it is set before the call and
     * reset only in the error branch, so a failed attempt can be retried.
     */
    private boolean verificationCalled = false;
    String phoneNumber;
    /**
     * Defaults to "Driver" and is replaced by the "type" extra; only the value "Driver" leads to
     * navigation after a successful verification.
     */
    String userType = "Driver";
    TextView registerNumber, confirmCodeAutomaticallyFilledMessage, verificationCodeField1,
            confirmCodeToolBarTitle, confirmCodePleaseFillMessage, confirmCodeSendSmsMessage, timerText,
            timerSecText, resendCodeText;
    FirebaseAuth mAuth;
    ProgressDialog pd;
    ImageView timerBackground;
    /**
     * Seconds shown by the countdown; each tick decrements it and onFinish puts it back to 60, so
     * a resend after expiry counts from 60 again.
     */
    int time = 60;
    /**
     * Kept in a field so onDestroy can cancel the countdown.
     */
    CountDownTimer timer;

    /**
     * Saved from onCodeSent together with verificationId.
     */
    private PhoneAuthProvider.ForceResendingToken resendToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_code);

        Toolbar toolbar = findViewById(R.id.confirm_code_tool_bar);
        registerNumber = findViewById(R.id.register_number);
        confirmCodeAutomaticallyFilledMessage = findViewById(R.id.confirm_code_automatically_filled_message);
        verificationCodeField1 = findViewById(R.id.verification_code_field_1);
        confirmCodeToolBarTitle = findViewById(R.id.confirm_code_tool_bar_title);
        confirmCodeSendSmsMessage = findViewById(R.id.confirm_code_send_sms_message);
        confirmCodePleaseFillMessage = findViewById(R.id.confirm_code_please_fill_message);
        loadLayout = findViewById(R.id.load_layout);
        ImageView backImage = findViewById(R.id.imageView32);
        backImage.setOnClickListener(view -> finish());
        timerText = findViewById(R.id.textView37);
        timerSecText = findViewById(R.id.textView38);
        timerBackground = findViewById(R.id.imageView25);
        resendCodeText = findViewById(R.id.textView39);
        // The resend link is visible only after a countdown has finished; tapping it requests a
        // new SMS and startTimer hides the link again.
        resendCodeText.setOnClickListener(view -> {
            sendSMSApi();
            startTimer();
        });
        setSupportActionBar(toolbar);
        setTextFont();

        Intent i = getIntent();

        // A non-null extra wins; otherwise the stored user's number is used, and an empty string
        // keeps setText from receiving null when neither exists.
        if (i.hasExtra("num") && i.getStringExtra("num") != null) {
            phoneNumber = i.getStringExtra("num");
        } else {
            User user = UserPreferences.getLoggedInUser(ConfirmCodeActivity.this);
            if ((user != null) && (user.getNum() != null))
                phoneNumber = user.getNum();
            else
                phoneNumber = "";
        }

        registerNumber.setText(phoneNumber);

        mAuth = FirebaseAuth.getInstance();
        mAuth.useAppLanguage();
        setClickableText();

        // The type is written into the shared User and persisted before the SMS is requested; if
        // the extra holds no string, userType becomes null and the later null checks skip the type
        // update.
        if (getIntent().hasExtra("type")) {
            User.getInstance().setUserType(getIntent().getStringExtra("type"));
            UserPreferences.setLoggedInUser(ConfirmCodeActivity.this, User.getInstance());
            userType = getIntent().getStringExtra("type");
        }
        sendSMSApi();
        startTimer();
    }

    /**
     * Firebase phone-auth callbacks. An automatically retrieved credential goes straight to
     * verifyFromFireBase with a null code, so afterFirebaseSignIn later stores vcode 0.
     */
    PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

        @Override
        public void onVerificationCompleted(PhoneAuthCredential credential) {
            if (credential != null) {
                verifyFromFireBase(null, credential);
            }
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            Log.w("  ", "onVerificationFailed", e);

            // All three failure kinds show the same title and message and differ only in the code
            // string passed as the third argument.
            if (e instanceof FirebaseAuthInvalidCredentialsException) {
                // Invalid request
                showAlert(R.string.wrong_verification_code_title,
                        R.string.wrong_verification_code_message, "88");
            } else if (e instanceof FirebaseTooManyRequestsException) {
                // The SMS quota for the project has been exceeded
                showAlert(R.string.wrong_verification_code_title,
                        R.string.wrong_verification_code_message, "99");
            } else {
                showAlert(R.string.wrong_verification_code_title,
                        R.string.wrong_verification_code_message, "77");
            }
        }

        @Override
        public void onCodeSent(String s,
                               PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            // The SMS verification code has been sent to the provided phone number, we
            // now need to ask the user to enter the code and then construct a credential
            // by combining the code with a verification ID.

            Log.d("  ", "onCodeSent:" + s);

            // Save verification ID and resending token so we can use them later
            verificationId = s;
            resendToken = forceResendingToken;

        }
    };

    /**
     * The dialog is dismissed here so it is not left showing over an activity that is leaving the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (pd != null)
            pd.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops later ticks from updating views of a destroyed activity.
        if (timer != null)
            timer.cancel();
    }

    /**
     * Shows the countdown message and hides the resend link for time seconds. With time = 60 the
     * timer runs 60000 ms in 1000 ms steps. The text is taken from the time field, not from
     * millisUntilFinished, so the first tick shows "60", the next "59", and so on.
     */
    private void startTimer() {
        confirmCodeAutomaticallyFilledMessage.setVisibility(View.VISIBLE);
        resendCodeText.setVisibility(View.GONE);
        timer = new CountDownTimer(time * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                String sec = checkDigit(time);
                confirmCodeAutomaticallyFilledMessage.setText(getString(R.string.confirm_code_automatically_filled_message_text, sec));
                time--;
            }

            public void onFinish() {
                time = 60;
                confirmCodeAutomaticallyFilledMessage.setVisibility(View.GONE);
                resendCodeText.setVisibility(View.VISIBLE);
            }
        };
        timer.start();
    }

    /**
     * Pads to two digits for the countdown text, e.g. 7 gives "07", 0 gives "00" and 42 gives
     * "42".
     */
    private String checkDigit(int number) {
        return number <= 9 ? "0" + number : String.valueOf(number);
    }

    /**
     * Does nothing while the field is empty. Without a network it shows the no-connection alert. A
     * code of at most five characters, e.g. "12345", is sent only when no verification is pending;
     * "123456", or a second tap during a pending call, shows the missing-code alert instead.
     */
    public void done(View view) {
        if (!verificationCodeField1.getText().toString().isEmpty()) {
            if (isNetworkAvailable()) {
                if ((!verificationCalled) && (verificationCodeField1.getText().toString().length() <= 5))
                    verifyFromServer(verificationCodeField1.getText().toString());
                else
                    showAlert(R.string.missing_verification_code_title,
                            R.string.missing_verification_code_message, "8");
            } else {
                showAlert(R.string.no_internet_connection_title,
                        R.string.no_internet_connection_message, "7");
            }
        }
    }

    /**
     * Runs only when the stored user and its number are present; otherwise nothing is sent and no
     * dialog appears.
     */
    private void verifyFromServer(String code) {
        User user = UserPreferences.getLoggedInUser(ConfirmCodeActivity.this);

        if ((user != null) && (user.getNum() != null)) {

            // Hides the keyboard so the progress dialog and any alert are not covered.
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            showProgressDialog(null);
            verificationCalled = true;

            HashMap<String, Object> params = new HashMap<String, Object>();
            // The code is sent as an int, so leading zeros are lost, e.g. "01234" is sent as 1234.
            params.put("code", Integer.parseInt(code));
            params.put("phoneNumber", user.getNum());

            ParseCloud.callFunctionInBackground("verifySmsCode", params, new FunctionCallback<Object>() {
                public void done(Object ratings, ParseException e) {
                    if (e == null) {
                        hideProgressDialog();

                        // On success the type is saved, and for drivers "createdby" is removed.
                        // Non-driver types are saved and get a push token but stay on this screen.
                        if (userType != null) {
                            ParseUser.getCurrentUser().put("type", userType);
                            if (userType.equals("Driver"))
                                ParseUser.getCurrentUser().remove("createdby");

                            ParseUser.getCurrentUser().saveInBackground();
                            checkToken(ParseUser.getCurrentUser());
                            if (userType.equals("Driver")) {
                                Intent intent;

                                // Both branches mark the user verified; an active account goes to
                                // DriverTabsActivity and an inactive one to
                                // DriverActivationActivity.
                                if (ParseUser.getCurrentUser().getBoolean("active")) {
                                    User.getInstance().setVerified(true);
                                    ParseUser.getCurrentUser().put("verified", true);
                                    intent = new Intent(ConfirmCodeActivity.this, DriverTabsActivity.class);
                                } else {
                                    User.getInstance().setVerified(true);
                                    ParseUser.getCurrentUser().put("verified", true);
                                    intent = new Intent(ConfirmCodeActivity.this, DriverActivationActivity.class);
                                }

                                // A second save is needed because "verified" was put after the
                                // first save was started. The preferences are also written before
                                // leaving, so the stored user carries the verified flag.
                                ParseUser.getCurrentUser().saveInBackground();
                                UserPreferences.setLoggedInUser(ConfirmCodeActivity.this, User.getInstance());

                                startActivity(intent);
                                // finishAffinity also closes the activities below this one in the
                                // task, so Back cannot return to the sign-up screens.
                                finishAffinity();
                            }
                        }

                    } else {
                        hideProgressDialog();
                        // Resetting the flag lets the user submit again after a failure.
                        verificationCalled = false;
                        Log.d("reached", "error: " + e.getCode());
                        String message = getMessageFromJson(e.getMessage());
                        if (message == null) message = "";
                        // Code 202 shows the wrong-code alert. Every other code shows the
                        // connection-error alert with the server's "message" text, or "" when none
                        // can be read.
                        if (e.getCode() == 202) {
                            showAlert(R.string.wrong_verification_code_title,
                                    R.string.wrong_verification_code_message, "22");
                        } else if (e.getCode() == 2001) {
                            showAlert(R.string.connection_error_title,
                                    R.string.connection_error_message, message);
                        } else {
                            showAlert(R.string.connection_error_title,
                                    R.string.connection_error_message, message);
                        }
                    }
                    // The load layout is hidden after either outcome.
                    if (loadLayout != null)
                        loadLayout.setVisibility(View.GONE);
                }
            });
        }
    }


    /**
     * Runs on a background thread because Pushy.register blocks. The existing device token is
     * reused when present; otherwise registration is tried. If registration throws, the token
     * stays null and updateToken is not called. The updateToken call has no callback, so its
     * result is not checked.
     */
    private void checkToken(ParseObject parseObject) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String deviceToken = null;

                // Use the token this device already has, if any
                if (Pushy.getDeviceCredentials(getApplicationContext()) != null) {
                    deviceToken = Pushy.getDeviceCredentials(getApplicationContext()).token;
                }

                // Register the device for notifications
                if (deviceToken == null) {
                    try {
                        deviceToken = Pushy.register(getApplicationContext());
                    } catch (PushyException e) {
                        e.printStackTrace();
                    }
                }

                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("token", deviceToken);
                params.put("type", "android");


                if (deviceToken != null)
                    ParseCloud.callFunctionInBackground("updateToken", params);
                return null;

            }

        }.execute();
    }

    /**
     * Reads the "message" field of a JSON error text, e.g. {"message":"x"} gives "x". A null
     * input, non-JSON text or a missing field gives "", so the result is never null.
     */
    private String getMessageFromJson(String data) {
        if (data == null) return "";
        Log.d("reached", data);
        JSONObject obj = null;
        String message = "";
        try {
            obj = new JSONObject(data);
            message = obj.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }


    /**
     * Returns to RegisterActivity with the same type, closing this screen so the number can be
     * entered again.
     */
    public void edit(View view) {
        Intent intent = new Intent(this, RegisterActivity.class);
        intent.putExtra("type", userType);
        startActivity(intent);
        finish();
    }

    @Override
    public void setTextFont() {


    }

    private void setClickableText() {


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Uses the credential Firebase supplied, or builds one from verificationId and the typed code.
     * A null typed code becomes "0" so that Integer.parseInt in afterFirebaseSignIn gets a number.
     */
    private void verifyFromFireBase(String verificationCode, PhoneAuthCredential phoneAuthCredential) {
        PhoneAuthCredential credential;


        //create credential from firebase or the manual code
        if (phoneAuthCredential == null) {
            if (verificationId != null) {
                credential = PhoneAuthProvider.getCredential(verificationId, verificationCode);
            } else {
                showAlert(R.string.wrong_verification_code_title,
                        R.string.wrong_verification_code_message, "3");
                return;
            }
        } else {
            credential = phoneAuthCredential;
        }
        try {

            // Update and verify on parse
            final String code = (verificationCode == null) ? "0" : verificationCode;

            mAuth.signInWithCredential(credential).addOnCompleteListener(task -> {

                // Sign-in must succeed and userType must be set before the Parse records are
                // updated; any other result shows the wrong-code alert.
                if ((userType != null) && task.isSuccessful()) {
                    afterFirebaseSignIn(code);
                } else {
                    showAlert(R.string.wrong_verification_code_title,
                            R.string.wrong_verification_code_message, "5");
                }

            });
        } catch (Exception e) {
            // An exception thrown while starting the sign-in shows the same alert with code "9".
            showAlert(R.string.wrong_verification_code_title,
                    R.string.wrong_verification_code_message, "9");
        }

    }

    /**
     * Needs a non-null userType, a current ParseUser and a numeric code. It stores vcode and the
     * verified flag on the user. It then finds every UserRelatedPhoneNumbers row whose phonenumber
     * matches the shared User's number and marks each one verified with the same vcode. A failed
     * query returns null objects, and the callback then skips the rows.
     */
    private void afterFirebaseSignIn(String code) {
        ParseUser.getCurrentUser().put("type", userType);
        if (userType.equals("Driver"))
            ParseUser.getCurrentUser().remove("createdby");

        ParseUser.getCurrentUser().put("vcode", Integer.parseInt(code));
        ParseUser.getCurrentUser().put("verified", true);

        ParseUser.getCurrentUser().saveInBackground();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("UserRelatedPhoneNumbers");
        query.whereEqualTo("phonenumber", User.getInstance().getNum());
        query.findInBackground((objects, e) -> {
            if (objects == null)
                return;
            for (ParseObject object : objects) {
                object.put("vcode", Integer.parseInt(code));
                object.put("isphoneverified", true);
                object.saveInBackground();
            }
        });
        ParseUser.getCurrentUser().saveInBackground();
        checkToken(ParseUser.getCurrentUser());

        // Only drivers move on. Active accounts go to WelcomeActivity; inactive accounts go to
        // DriverActivation2Activity when all car fields exist, and to DriverActivationActivity
        // otherwise.
        if (userType.equals("Driver")) {
            Intent intent;
            if (ParseUser.getCurrentUser().getBoolean("active")) {
                User.getInstance().setVerified(true);
                ParseUser.getCurrentUser().put("verified", true);
                intent = new Intent(this, WelcomeActivity.class);
            } else {
                User.getInstance().setVerified(true);
                ParseUser.getCurrentUser().put("verified", true);
                if ((hasInfo()))
                    intent = new Intent(this, DriverActivation2Activity.class);
                else
                    intent = new Intent(this, DriverActivationActivity.class);
            }

            ParseUser.getCurrentUser().saveInBackground();
            UserPreferences.setLoggedInUser(ConfirmCodeActivity.this, User.getInstance());

            startActivity(intent);
            finishAffinity();
        }
    }

    /**
     * True only when all four car fields are non-null; an empty string still counts as present.
     */
    private boolean hasInfo() {
        return ParseUser.getCurrentUser().getString("carplates") != null
                && ParseUser.getCurrentUser().getString("cartype") != null
                && ParseUser.getCurrentUser().getString("carcolor") != null
                && ParseUser.getCurrentUser().getString("carmodel") != null;
    }

    /**
     * Each call creates a new dialog in pd. A null message falls back to the loading string, and a
     * tap outside does not close the dialog.
     */
    private void showProgressDialog(String message) {
        pd = new ProgressDialog(this);
        pd.setCanceledOnTouchOutside(false);
        if (message == null)
            pd.setMessage(getString(R.string.loading));
        else
            pd.setMessage(message);
        pd.show();
    }

    /**
     * Expects pd to have been set by showProgressDialog.
     */
    private void hideProgressDialog() {

        pd.dismiss();
    }

    /**
     * Calls getDriverCurrentOrders with no parameters and treats a non-null result as a list of
     * string maps; errors are only logged.
     */
    private void getDataFromApi() {

        HashMap<String, Object> params = new HashMap<String, Object>();
        ParseCloud.callFunctionInBackground("getDriverCurrentOrders", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object list, ParseException e) {
                if (e == null) {
                    if (list != null) {
                        ArrayList<HashMap<String, String>> result = (ArrayList) list;
                    }
                } else {
                    Log.i("errorMessage", e.getMessage());
                }
            }
        });
    }

    // Api to send the SMS code
    private void sendSMSApi() {

        // Sends no parameters; on success nothing happens, and any failure is shown through
        // ParseErrors.showError.
        HashMap<String, Object> params = new HashMap<String, Object>();
        ParseCloud.callFunctionInBackground("sendSmsCode", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object list, ParseException e) {
                if (e != null)
                    ParseErrors.showError(ConfirmCodeActivity.this, e);
            }
        });
    }


    // Api to verify the code
    private void verifyCode(String code) {
        // A null code does nothing. Otherwise the code is sent to verifySmsCode, and the callback
        // passes the same code on to afterFirebaseSignIn.
        if (code != null) {

            showProgressDialog("Loading....");

            HashMap<String, Object> params = new HashMap<>();
            params.put("code", Integer.parseInt(code));

            ParseCloud.callFunctionInBackground("verifySmsCode", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object list, ParseException e) {

                    afterFirebaseSignIn(code);

                }
            });

        }
    }
}
