/*
 * Runs the second step of changing a phone number. It shows the target number and collects a
 * five-digit code, either typed into five one-character boxes or filled from an incoming SMS. It
 * checks the code with the Parse cloud function verifyCodeForChangeNumber. After the user
 * confirms, it calls changeMobileNumber, saves the new number in the cached User and preferences,
 * logs in again and restarts at WelcomeActivity. A 60-second countdown hides the resend link until
 * it ends. The verificationCalled flag is shared by the automatic and manual submit paths and
 * refuses a new verification while one is in flight or after one has succeeded.
 */
package com.cyvolia.utracdriver.signup.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.cyvolia.utracdriver.R;
import com.cyvolia.utracdriver.main.activities.EchosAppCompatActivity;
import com.cyvolia.utracdriver.main.data.User;
import com.cyvolia.utracdriver.main.data.UserPreferences;
import com.cyvolia.utracdriver.main.utils.ParseErrors;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.stfalcon.smsverifycatcher.OnSmsCatchListener;
import com.stfalcon.smsverifycatcher.SmsVerifyCatcher;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePhoneNumber2 extends EchosAppCompatActivity {
    TextView registerNumber,  confirmCodeAutomaticallyFilledMessage, confirmCodeToolBarTitle, confirmCodeSendSmsMessage, confirmCodePleaseFillMessage;
    TextView verificationCodeField1, verificationCodeField2, verificationCodeField3, verificationCodeField4, verificationCodeField5;

    public RelativeLayout loadLayout;
    /**
     * Set true when a verification request starts and back to false only when it fails. After a
     * successful check, both submit paths therefore show the missing-code alert instead of
     * verifying again.
     */
    private boolean verificationCalled = false;
    ProgressDialog pd;

    TextView timerText;
    TextView timerSecText;
    TextView resendCodeText;
    ImageView timerBackground;

    /**
     * Seconds shown by the countdown. onTick decrements it, onFinish resets it to 60, and it also
     * sets the length of each new timer built in startTimer.
     */
    int time = 60;
    /**
     * Holds only the most recently started timer; onDestroy cancels this one.
     */
    CountDownTimer timer;
    String userType;
    /**
     * The new number, taken only from the "num" extra. It is sent to all three cloud functions and
     * used as both login name and password after the change.
     */
    String num;
    private SmsVerifyCatcher smsVerifyCatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone_number2);
        Toolbar toolbar = findViewById(R.id.confirm_code_tool_bar);
        registerNumber = findViewById(R.id.register_number);
        confirmCodeAutomaticallyFilledMessage = findViewById(R.id.confirm_code_automatically_filled_message);
        confirmCodeToolBarTitle = findViewById(R.id.confirm_code_tool_bar_title);
        confirmCodeSendSmsMessage = findViewById(R.id.confirm_code_send_sms_message);
        confirmCodePleaseFillMessage = findViewById(R.id.confirm_code_please_fill_message);
        loadLayout = findViewById(R.id.load_layout);

        verificationCodeField1 = findViewById(R.id.verification_code_field_1);
        verificationCodeField2 = findViewById(R.id.verification_code_field_2);
        verificationCodeField3 = findViewById(R.id.verification_code_field_3);
        verificationCodeField4 = findViewById(R.id.verification_code_field_4);
        verificationCodeField5 = findViewById(R.id.verification_code_field_5);

        timerText = findViewById(R.id.textView37);
        timerSecText = findViewById(R.id.textView38);
        timerBackground = findViewById(R.id.imageView25);

        resendCodeText = findViewById(R.id.textView39);
        // Resend link: requests a new SMS and restarts the countdown, which hides this link again
        // until the countdown finishes.
        resendCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSMS();
                startTimer();
            }
        });

        setSupportActionBar(toolbar);
        setTextFont();
        Intent intent = getIntent();
        // Without the extra, the screen displays the logged-in user's stored number, but num stays
        // null because only this branch assigns it.
        if (intent.hasExtra("num") && intent.getStringExtra("num") != null) {
            num = intent.getStringExtra("num");
            registerNumber.setText(num);
        } else {
            registerNumber.setText(UserPreferences.getLoggedInUser(this).getNum());
        }

        setClickableText();

        // Each of the first four watchers moves focus to the next box once its box holds one
        // character, so typing five digits walks across the boxes.
        verificationCodeField1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 1) {
                    verificationCodeField2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        verificationCodeField2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 1) {
                    verificationCodeField3.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        verificationCodeField3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 1) {
                    verificationCodeField4.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        verificationCodeField4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 1) {
                    verificationCodeField5.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The fifth box submits. Once it holds a character, the joined code goes to
        // verifyFromServer if the network is up, all five boxes are filled and verificationCalled
        // is false. Otherwise an alert reports the missing code or the missing connection. This is
        // the same check that done() runs.
        verificationCodeField5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 1) {
                    if (isNetworkAvailable()) {
                        if (!verificationCalled && verificationCodeField1.getText().toString().length() > 0 && verificationCodeField2.getText().toString().length() > 0
                                && verificationCodeField3.getText().toString().length() > 0 && verificationCodeField4.getText().toString().length() > 0
                                && verificationCodeField5.getText().toString().length() > 0) {
                            // The boxes are joined in order, so "1","2","3","4","5" becomes
                            // "12345".
                            String code = verificationCodeField1.getText().toString() + verificationCodeField2.getText().toString() + verificationCodeField3.getText().toString() +
                                    verificationCodeField4.getText().toString() + verificationCodeField5.getText().toString();
                            verifyFromServer(code);
                        } else {
                            showAlert(R.string.missing_verification_code_title, R.string.missing_verification_code_message, "");
                        }
                    } else {
                        showAlert(R.string.no_internet_connection_title, R.string.no_internet_connection_message, "");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Shown on every creation of the activity, telling the user a code has been sent.
        showAlert(R.string.sms_code_sent_title, R.string.sms_code_sent_message_change_number, "");

        // The "type" extra updates the shared User and the saved preferences. It is also kept in
        // userType so edit() can pass it back to ChangePhoneNumber1.
        if (getIntent().hasExtra("type")) {
            User.getInstance().setUserType(getIntent().getStringExtra("type"));
            UserPreferences.setLoggedInUser(this, User.getInstance());
            userType = getIntent().getStringExtra("type");
        }

        // Starting at once keeps the resend link hidden for the first 60 seconds.
        startTimer();

        // The catcher delivers incoming message text to this listener, which fills the boxes. Its
        // start, stop and permission handling are forwarded from the lifecycle methods below.
        smsVerifyCatcher = new SmsVerifyCatcher(this, new OnSmsCatchListener<String>() {
            @Override
            public void onSmsCatch(String message) {
                Toast.makeText(ChangePhoneNumber2.this, "message received", Toast.LENGTH_LONG).show();
                String code = parseCode(message);
                // No standalone five-digit number in the message leaves the boxes untouched.
                if (code.isEmpty()) return;
                verificationCodeField1.setText(code.substring(0,1));
                verificationCodeField2.setText(code.substring(1,2));
                verificationCodeField3.setText(code.substring(2,3));
                verificationCodeField4.setText(code.substring(3,4));
                // The fifth box's watcher submits the code.
                verificationCodeField5.setText(code.substring(4,5));
            }
        });
    }

    /**
     * Returns the last standalone run of exactly five digits, or "" if there is none. The word
     * boundaries keep digits inside longer numbers from matching, so "Code 12345 ref 678901" gives
     * "12345". Because the loop keeps the last match, "11111 and 22222" gives "22222".
     */
    private String parseCode(String message) {
        Pattern p = Pattern.compile("\\b\\d{5}\\b");
        Matcher m = p.matcher(message);
        String code = "";
        while (m.find()) {
            code = m.group(0);
        }
        return code;
    }

    private void startTimer( ) {
        timerText.setVisibility(View.VISIBLE);
        timerSecText.setVisibility(View.VISIBLE);
        timerBackground.setVisibility(View.VISIBLE);
        resendCodeText.setVisibility(View.GONE);
        // Runs for time*1000 ms with one tick per second. Each tick shows the current value before
        // decrementing it, so a fresh start displays 60, 59 and onward. The resend link reappears
        // only in onFinish, after time has been reset to 60.
        timer = new CountDownTimer(time*1000, 1000) {
            public void onTick(long millisUntilFinished) {
                timerText.setText(checkDigit(time));
                time--;
            }
            public void onFinish() {
                time = 60;
                timerText.setVisibility(View.GONE);
                timerSecText.setVisibility(View.GONE);
                timerBackground.setVisibility(View.GONE);
                resendCodeText.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    /**
     * Pads to two digits: 9 becomes "09", 0 becomes "00", and 10 stays "10".
     */
    private String checkDigit(int number) {
        return number <= 9 ? "0" + number : String.valueOf(number);
    }

    @Override
    protected void onStart() {
        super.onStart();
        smsVerifyCatcher.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        smsVerifyCatcher.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its callbacks no longer update views after the activity is
        // destroyed.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the catcher receives the results of permission requests.
        smsVerifyCatcher.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Turns characters 77 up to 87 (end exclusive) of the resource string into a link that resends
     * the SMS without restarting the timer. The offsets are fixed, so every translation must be at
     * least 87 characters long, or setSpan throws IndexOutOfBoundsException.
     */
    private void setClickableText() {
        String txt = getResources().getString(R.string.confirm_code_automatically_filled_message_text);
        SpannableString ss = new SpannableString(txt);
        ClickableSpan clickableSpan = new MyClickableSpan() {
            @Override
            public void onClick(View widget) {
                sendSMS();
            }
        };
        ss.setSpan(clickableSpan, 77, 87, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        confirmCodeAutomaticallyFilledMessage.setText(ss);
        confirmCodeAutomaticallyFilledMessage.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Draws link text in opaque blue (50, 96, 154) without an underline. Its own onClick does
     * nothing, so each use overrides it, as setClickableText does.
     */
    class MyClickableSpan extends ClickableSpan {
        public MyClickableSpan() {}

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            ds.setColor(Color.argb(255, 50, 96, 154));
        }

        @Override
        public void onClick(View widget) {}
    }

    /**
     * Manual submit, taking a View so it can act as a click handler. It runs the same checks and
     * code joining as the fifth box's watcher.
     */
    public void done(View view) {
        if (isNetworkAvailable()) {
            if (!verificationCalled && verificationCodeField1.getText().toString().length() > 0 && verificationCodeField2.getText().toString().length() > 0
                    && verificationCodeField3.getText().toString().length() > 0 && verificationCodeField4.getText().toString().length() > 0
                    && verificationCodeField5.getText().toString().length() > 0) {
                String code = verificationCodeField1.getText().toString() + verificationCodeField2.getText().toString() + verificationCodeField3.getText().toString() +
                        verificationCodeField4.getText().toString() + verificationCodeField5.getText().toString();
                verifyFromServer(code);
            } else {
                showAlert(R.string.missing_verification_code_title, R.string.missing_verification_code_message, "");
            }
        } else {
            showAlert(R.string.no_internet_connection_title, R.string.no_internet_connection_message, "");
        }
    }


    /**
     * Hides the keyboard, shows progress and sets verificationCalled before the asynchronous call,
     * so submits made while the request is pending are refused.
     */
    private void verifyFromServer(String code) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hide the keyboard
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        showProgressDialog(null);
        verificationCalled = true;
        HashMap<String, Object> params = new HashMap<>();
        // The code is sent as an integer, so leading zeros are dropped ("01234" is sent as 1234).
        // A non-digit character makes parseInt throw NumberFormatException.
        params.put("vcode", Integer.parseInt(code));
        params.put("phone", num);

        Log.d("reached", ""+User.getInstance().getNum());
        ParseCloud.callFunctionInBackground("verifyCodeForChangeNumber", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                // On success verificationCalled stays true and the confirmation dialog takes over.
                if (e == null) {
                    hideProgressDialog();
                    showChangeNumberDialog();
                } else {
                    hideProgressDialog();
                    // Cleared only on failure, so the user can correct the code and submit again.
                    verificationCalled = false;
                    Log.d("reached", "error: " + e.getCode());
                    String errorMessage = getMessageFromJson(e.getMessage());
                    if (errorMessage == null) {
                        errorMessage = "";
                    }
                    // Parse error code 202 shows the wrong-code alert. Every other code shows the
                    // connection alert, with the server's message passed as the third argument.
                    if (e.getCode() == 202) {
                        showAlert(R.string.wrong_verification_code_title, R.string.wrong_verification_code_message, "");
                    } else if (e.getCode() == 2001) {
                        showAlert(R.string.connection_error_title, R.string.connection_error_message, errorMessage);
                    } else {
                        showAlert(R.string.connection_error_title, R.string.connection_error_message, errorMessage);
                    }
                }
                // The load layout is hidden after either outcome.
                if (loadLayout != null) {
                    loadLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Non-cancellable, so only the two buttons close it. Confirming runs changeNumber. Cancelling
     * finishes the activity without changing the number. On API 21 and up the material alert theme
     * is used.
     */
    private void showChangeNumberDialog() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(ChangePhoneNumber2.this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(ChangePhoneNumber2.this);
        }
        builder.setTitle("Change Number")
                .setMessage("Are you sure you want to change your number?")
                .setPositiveButton("Change Number", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        changeNumber();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Calls changeMobileNumber with num. On success it updates the stored user and logs in again
     * before leaving. Any failure, from either the change or the login, shows a toast and finishes
     * this screen.
     */
    private void changeNumber() {
        showProgressDialog("Changing..");
        HashMap<String, Object> params = new HashMap<>();
        params.put("newNumber", num);
        ParseCloud.callFunctionInBackground("changeMobileNumber", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException exc) {
                if (exc == null) {
                    User user = UserPreferences.getLoggedInUser(ChangePhoneNumber2.this);
                    if (user != null) {
                        user.setNum(num);
                    }
                    // The singleton and the preferences are both updated before logging in, so
                    // later screens read the new number.
                    User.setInstance(user);
                    UserPreferences.setLoggedInUser(ChangePhoneNumber2.this, user);
                    // The new number is passed as both username and password.
                    ParseUser.logInInBackground(num, num, new LogInCallback() {
                        @Override
                        public void done(ParseUser parseUser, ParseException e) {
                            if (e == null) {
                                Toast.makeText(ChangePhoneNumber2.this, "Your number has changed!", Toast.LENGTH_SHORT).show();
                                hideProgressDialog();
                                Intent intent = new Intent(ChangePhoneNumber2.this, WelcomeActivity.class);
                                // finishAffinity closes this activity and those below it in the
                                // task, so Back cannot return to the change flow from
                                // WelcomeActivity.
                                finishAffinity();
                                startActivity(intent);
                            } else {
                                hideProgressDialog();
                                Toast.makeText(ChangePhoneNumber2.this, "error", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    });

                } else {
                    hideProgressDialog();
                    // Prefers the server's message and falls back to a fixed text.
                    if (exc.getMessage() != null) {
                        Toast.makeText(ChangePhoneNumber2.this, exc.getMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ChangePhoneNumber2.this, "Could not change mobile number!", Toast.LENGTH_SHORT).show();
                    }
                    finish();
                }
            }
        });
    }


    /**
     * Parses the exception text as JSON and returns its "message" field, so {"message":"Invalid"}
     * gives "Invalid". It returns "" when the text is null, is not JSON, or has no such field,
     * because getString throws JSONException when the field is missing.
     */
    private String getMessageFromJson(String message) {
        if (message == null) {
            return "";
        }
        Log.d("reached", message);
        try {
            JSONObject jsonObj = new JSONObject(message);
            return jsonObj.getString("message");
        } catch (JSONException e) {

            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns to the first step, passing userType back, and finishes this screen so it is not left
     * on the back stack.
     */
    public void edit(View view) {
        Intent intent = new Intent(this, ChangePhoneNumber1.class);
        intent.putExtra("type", userType);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The typefaces are fields of EchosAppCompatActivity. A NullPointerException stops the
     * remaining assignments and is swallowed, so the views not yet reached keep their default
     * font.
     */
    public void setTextFont() {
        try {
            confirmCodeToolBarTitle.setTypeface(custom_font_medium);
            confirmCodeSendSmsMessage.setTypeface(custom_font_semibold);
            registerNumber.setTypeface(custom_font_semibold);
            confirmCodePleaseFillMessage.setTypeface(custom_font_semibold);
            verificationCodeField1.setTypeface(custom_font_text);
            verificationCodeField2.setTypeface(custom_font_text);
            verificationCodeField3.setTypeface(custom_font_text);
            verificationCodeField4.setTypeface(custom_font_text);
            verificationCodeField5.setTypeface(custom_font_text);
            confirmCodeAutomaticallyFilledMessage.setTypeface(custom_font_text);
        } catch (NullPointerException e) {

        }
    }


    /**
     * Asks the server to send a code to num. On success it shows the sent alert; errors are handed
     * to ParseErrors.showError. It does not touch the timer; the resend listener restarts it
     * separately.
     */
    private void sendSMS() {
        Toast.makeText(this, "sending...", Toast.LENGTH_SHORT).show();
        HashMap<String, Object> params = new HashMap<>();
        params.put("phoneNumber", num);
        ParseCloud.callFunctionInBackground("sendSMSToChangeNumber", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                if (e == null) {
                    showAlert(R.string.sms_code_sent_title, R.string.sms_code_sent_message, "");
                } else {
                    ParseErrors.showError(ChangePhoneNumber2.this, e);
                }
            }
        });
    }

    /**
     * Each call creates a new dialog and keeps only the newest in pd. A null message shows
     * "loading".
     */
    private void showProgressDialog(String msg) {
        pd = new ProgressDialog(this);
        pd.setCanceledOnTouchOutside(false);
        if (msg == null) {
            pd.setMessage("loading");
        } else {
            pd.setMessage(msg);
        }
        pd.show();
    }

    /**
     * Dismisses only the dialog held in pd, so it must follow a showProgressDialog call.
     */
    private void hideProgressDialog() {
        pd.dismiss();
    }

}
