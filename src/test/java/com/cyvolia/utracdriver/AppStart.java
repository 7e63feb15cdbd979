package com.cyvolia.utracdriver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvolia.utracdriver.signup.activities.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/**
 * The app's start (./start): opens WelcomeActivity against the back end and prints what each
 * screen shows, acting on the lines of the file named by -Dstart.commands:
 * "click ID" (or "click TEXT" for a button without an id), "type ID TEXT", "back".
 */
public class AppStart extends AppTest {

    private Activity front;

    @Test
    public void start() throws Exception {
        String file = System.getProperty("start.commands", "");
        List<String> commands = file.isEmpty() ? Collections.emptyList() : Files.readAllLines(Paths.get(file));
        front = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        settle();
        show();
        for (String line : commands) {
            String[] words = line.trim().split(" ", 3);
            if (words[0].isEmpty()) break;
            System.out.println("> " + line);
            View root = screenRoot();
            if (words[0].equals("back")) {
                front.onBackPressed();
            } else {
                int id = front.getResources().getIdentifier(words[1], "id", front.getPackageName());
                View view = id != 0 ? root.findViewById(id) : withText(root, line.trim().substring(words[0].length() + 1));
                if (view == null) {
                    System.out.println("no view " + words[1]);
                } else if (words[0].equals("type")) {
                    ((EditText) view).setText(words.length > 2 ? words[2] : "");
                } else {
                    view.performClick();
                }
            }
            settle();
            show();
        }
    }

    /** Lets the screen load, then moves to the activity it started, if any. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                front = Robolectric.buildActivity(type, next).setup().get();
            } catch (ClassNotFoundException e) {
                System.out.println("opens " + next);
            }
            settle();
        }
    }

    /** The shown, clickable view with the text, as a person finds a button by its word. */
    private static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && view.isClickable() && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private View screenRoot() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : front.getWindow().getDecorView();
    }

    private void show() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("== " + front.getClass().getSimpleName() + (dialog != null && dialog.isShowing() ? " (dialog)" : ""));
        print(screenRoot());
    }

    private void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String id = view.getId() > 0 ? front.getResources().getResourceEntryName(view.getId()) : "-";
            CharSequence shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText() : "[" + text.getHint() + "]";
            if (shown != null && shown.length() > 0) System.out.println("  " + id + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
