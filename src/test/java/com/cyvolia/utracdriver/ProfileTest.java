/*
 * Tests of the profile screen and the phone number change flow: ChangePhoneNumber1 takes a local
 * number, ChangePhoneNumber2 takes a five-digit code typed or read from an incoming SMS, and
 * confirming restarts the app at WelcomeActivity with the new number. jordan runs first, granting
 * SMS receipt and setting the country. codeScreen walks from the profile link to the code screen,
 * sentCode reads the code the server stored, and confirmChange accepts the final dialog. smsPdu
 * builds the raw PDU that the SMS broadcast carries.
 */
package com.cyvolia.utracdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Telephony;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.cyvolia.utracdriver.driver.activities.ProfileActivity;
import com.cyvolia.utracdriver.main.data.UserPreferences;
import com.cyvolia.utracdriver.signup.activities.ChangePhoneNumber1;
import com.cyvolia.utracdriver.signup.activities.ChangePhoneNumber2;
import com.cyvolia.utracdriver.signup.activities.WelcomeActivity;
import com.cyvolia.utracdriver.signup.helpers.ConfigPreferences;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Random;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ProfileTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * nextInt(8999999) gives 0 to 8999998, so the suffix always has seven digits: 0 gives
     * "791000000", and a new number is drawn for each test instance.
     */
    private final String local = "79" + (1000000 + new Random().nextInt(8999999));
    /**
     * The international form the server and screens are expected to store and show.
     */
    private final String newNum = "+962" + local;

    @Before
    public void jordan() {
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        // commit writes the preference at once, so activities built afterwards read "jordan".
        ConfigPreferences.getPreferences(app).edit().putString("Country", "jordan").commit();
    }

    @Test
    public void profileShowsTheDriversRecord() throws Exception {
        // The photo field is a Parse File pointer to the PNG uploaded just before.
        signedInDriver("\"active\":true,\"buyerratings\":4,\"shopratings\":4.5,\"numofbuyerratings\":12,"
                + "\"numofshopratings\":3,\"num_of_trips\":27,\"photo\":{\"__type\":\"File\",\"name\":\"" + uploadPhoto() + "\"}");
        // The provider that Picasso.get() needs, as a device starts it from the library's manifest.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The stored "jordan" preference is shown capitalized.
        assertEquals("Jordan", text(profile.findViewById(R.id.textView33)));
        assertEquals("Sami", text(profile.findViewById(R.id.textView90)));
        assertEquals(ParseUser.getCurrentUser().getUsername(), text(profile.findViewById(R.id.textView35)));
        // Buyer rating 4 shows as "4.0", shop rating 4.5 as "4.5".
        assertEquals("4.0", text(profile.findViewById(R.id.textView28)));
        assertEquals("4.5", text(profile.findViewById(R.id.textView29)));
        assertEquals("12 buyers", text(profile.findViewById(R.id.textView89)));
        assertEquals("3 shops", text(profile.findViewById(R.id.textView87)));
        // 4.25 is the mean of the two ratings, 4 and 4.5.
        assertEquals(4.25, ((RatingBar) profile.findViewById(R.id.ratingBar3)).getRating(), 0.1);
        assertEquals("27", text(profile.findViewById(R.id.textView26)));
        ImageView photo = profile.findViewById(R.id.imageView38);
        // Picasso hands its results over after a delay on the device's clock.
        waitFor(() -> {
            // Each check advances the main-looper clock by 250 ms, so the wait also moves device
            // time forward.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return photo.getDrawable() instanceof RoundedBitmapDrawable;
        });

        // textView36 opens the number change form.
        profile.findViewById(R.id.textView36).performClick();
        assertEquals(ChangePhoneNumber1.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void typedCodeChangesTheNumberAndLogsInWithIt() throws Exception {
        String id = signedInDriver("\"active\":true").getObjectId();
        ChangePhoneNumber2 code = codeScreen();
        assertEquals(newNum, text(code.findViewById(R.id.register_number)));
        // Types the code the server stored for the new number.
        type(code, sentCode());
        confirmChange();

        // After the change both username and phone on the server must hold the new number, as must
        // the current Parse user and the stored login.
        JSONObject driver = server("GET", "/users/" + id, null);
        assertEquals(newNum, driver.getString("username"));
        assertEquals(newNum, driver.getString("phone"));
        assertEquals(newNum, ParseUser.getCurrentUser().getUsername());
        assertEquals(newNum, UserPreferences.getLoggedInUser(app).getNum());
    }

    @Test
    public void invalidNumberShowsItsAlert() throws Exception {
        signedInDriver("\"active\":true");
        ChangePhoneNumber1 form = Robolectric.buildActivity(ChangePhoneNumber1.class).setup().get();
        ((TextView) form.findViewById(R.id.register_number)).setText("12345");
        form.findViewById(R.id.register_action_bar_check_panel).performClick();
        assertEquals(app.getString(R.string.invalid_phone_number_title), alertTitle());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void wrongCodeShowsItsAlertAndKeepsTheNumber() throws Exception {
        ParseUser driver = signedInDriver("\"active\":true");
        String old = driver.getUsername();
        ChangePhoneNumber2 code = codeScreen();
        int sent = Integer.parseInt(sentCode());
        // One above the real code, with 99999 wrapped to 10000 so the wrong code keeps five
        // digits, which type needs: 54321 gives 54322.
        type(code, String.valueOf(sent == 99999 ? 10000 : sent + 1));
        String title = app.getString(R.string.wrong_verification_code_title);
        waitFor(() -> title.equals(alertTitle()));
        // The username on the server stays the old one.
        assertEquals(old, server("GET", "/users/" + driver.getObjectId(), null).getString("username"));
    }

    @Test
    public void codeFromAnIncomingSmsFillsTheBoxesAndIsVerified() throws Exception {
        signedInDriver("\"active\":true");
        ChangePhoneNumber2 code = codeScreen();
        String digits = sentCode();
        // The SMS broadcast carries the raw PDU, its format and a subscription index.
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{smsPdu("+96265000000", "Your Utrac code is " + digits)})
                .putExtra("format", "3gpp")
                .putExtra("android.telephony.extra.SUBSCRIPTION_INDEX", 1);
        app.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
        // Digits 4 and 5 of the code land in the last two boxes.
        assertEquals(digits.substring(3, 4), text(code.findViewById(R.id.verification_code_field_4)));
        assertEquals(digits.substring(4, 5), text(code.findViewById(R.id.verification_code_field_5)));
        confirmChange();
        assertEquals(newNum, ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void smsWithoutACodeLeavesTheBoxesEmpty() throws Exception {
        signedInDriver("\"active\":true");
        ChangePhoneNumber2 code = codeScreen();
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{smsPdu("+96265000000", "Your order is on its way")})
                .putExtra("format", "3gpp")
                .putExtra("android.telephony.extra.SUBSCRIPTION_INDEX", 1));
        shadowOf(Looper.getMainLooper()).idle();
        // A message with no code fills nothing and keeps the code screen open.
        assertEquals("", text(code.findViewById(R.id.verification_code_field_1)));
        assertFalse(code.isFinishing());
    }

    /** From the profile's link, a valid number typed on ChangePhoneNumber1 opens the code screen. */
    private ChangePhoneNumber2 codeScreen() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.textView36).performClick();
        // Builds the form from the intent the profile link started.
        ChangePhoneNumber1 form = Robolectric.buildActivity(ChangePhoneNumber1.class, nextStarted()).setup().get();
        ((TextView) form.findViewById(R.id.register_number)).setText(local);
        form.findViewById(R.id.register_action_bar_check_panel).performClick();
        Intent next = nextStarted();
        // A valid number must open the code screen and finish the form.
        assertEquals(ChangePhoneNumber2.class.getName(), next.getComponent().getClassName());
        assertTrue(form.isFinishing());
        ChangePhoneNumber2 screen = Robolectric.buildActivity(ChangePhoneNumber2.class, next).setup().get();
        // The auto-fill message must hold a clickable "Send again" span and no leftover "%", so
        // its format arguments were filled in.
        Spanned message = (Spanned) ((TextView) screen.findViewById(R.id.confirm_code_automatically_filled_message)).getText();
        ClickableSpan link = message.getSpans(0, message.length(), ClickableSpan.class)[0];
        assertEquals("Send again", message.subSequence(message.getSpanStart(link), message.getSpanEnd(link)).toString());
        assertFalse(message.toString(), message.toString().contains("%"));
        return screen;
    }

    private static void type(ChangePhoneNumber2 screen, String digits) {
        // One digit per box, in order; digits needs at least five characters or substring throws.
        int[] boxes = {R.id.verification_code_field_1, R.id.verification_code_field_2, R.id.verification_code_field_3,
                R.id.verification_code_field_4, R.id.verification_code_field_5};
        for (int i = 0; i < 5; i++) {
            ((TextView) screen.findViewById(boxes[i])).setText(digits.substring(i, i + 1));
        }
    }

    /** The code the server stored for the new number. */
    private String sentCode() throws Exception {
        // Asks for the newest SmsCode row for the new number: filtered by phone, ordered by
        // createdAt descending, limited to one.
        String where = URLEncoder.encode("{\"phone\":\"" + newNum + "\"}", "UTF-8");
        JSONObject row = server("GET", "/classes/SmsCode?order=-createdAt&limit=1&where=" + where, null)
                .getJSONArray("results").getJSONObject(0);
        // The row must belong to the signed-in user.
        assertEquals(ParseUser.getCurrentUser().getObjectId(), row.getJSONObject("user").getString("objectId"));
        return String.valueOf(row.getInt("code"));
    }

    /** Accepts the confirm dialog and waits for the restart at WelcomeActivity. */
    private void confirmChange() throws Exception {
        // Matches the confirm dialog by its button text, so an earlier dialog is never clicked.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && "Change Number".contentEquals(confirmButton().getText()));
        confirmButton().performClick();
        // Confirming must restart at WelcomeActivity.
        assertEquals(WelcomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private static Button confirmButton() {
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
    }

    private Intent nextStarted() throws InterruptedException {
        // getNextStartedActivity consumes what it returns, so the one-element array keeps the
        // intent the lambda polled.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String alertTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog exists or it has no appcompat title view.
        TextView title = d == null ? null : d.findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    /** A PNG uploaded to the server's files; returns its name. */
    private static String uploadPhoto() throws Exception {
        // A 40 by 40 image in one colour; PNG is lossless, so the quality of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Uploads through the Parse REST files endpoint with the app id and master key headers.
        Request request = new Request.Builder().url(SERVER + "/files/photo.png")
                .header("X-Parse-Application-Id", "utracdriver").header("X-Parse-Master-Key", "utracdriver-master")
                .post(RequestBody.create(MediaType.get("image/png"), png.toByteArray())).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // The server's name for the stored file, which the user record's File pointer must
            // use; try-with-resources closes the response.
            return new JSONObject(response.body().string()).getString("name");
        }
    }

    /** A GSM SMS-DELIVER PDU from the sender with the text in the 7-bit default alphabet (ASCII letters and digits). */
    private static byte[] smsPdu(String sender, String text) {
        // The address is written in swapped digit pairs, so an odd digit count gets an F pad:
        // "+96265000000" has 11 digits and becomes "96265000000F".
        String digits = sender.substring(1) + (sender.length() % 2 == 0 ? "F" : "");
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        // The address length counts digits, not bytes: 11 here.
        pdu.write(sender.length() - 1);
        pdu.write(0x91);
        // Each pair is written swapped: "96" becomes 0x69 and the final "0F" becomes 0xF0.
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x00);
        byte[] stamp = {0x62, 0x10, 0x10, 0x00, 0x00, 0x00, 0x00};
        pdu.write(stamp, 0, stamp.length);
        // The length counts characters, not packed bytes.
        pdu.write(text.length());
        // Seven bits per character rounded up to whole bytes: 20 characters need (140 + 7) / 8 =
        // 18 bytes.
        int[] packed = new int[(text.length() * 7 + 7) / 8];
        // Each character starts at bit 7i; its low bits fill the current byte and, when it starts
        // past bit 1, the rest spills into the next: for "Yo", 'Y' (0x59) fills byte 0, then 'o'
        // (0x6F) adds 0x80 to make 0xD9 and puts 0x37 in byte 1.
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7;
            packed[bit / 8] |= (text.charAt(i) << (bit % 8)) & 0xff;
            if (bit % 8 > 1) packed[bit / 8 + 1] |= text.charAt(i) >> (8 - bit % 8);
        }
        for (int b : packed) pdu.write(b);
        return pdu.toByteArray();
    }
}
