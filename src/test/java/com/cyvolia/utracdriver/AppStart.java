/*
 * Runs the app as a scripted session. start() prepares the device state, then loops: next() waits
 * for a line, act() carries it out, settle() lets time pass and show() prints the screen in front.
 * run() drives the session: each call advances the main looper, then applies what the app asked of
 * the system since the last call, always in the same order: services, the finished task, finished
 * screens, newly started screens, and last the screen in front, which is resumed. The task lives
 * in stack together with the resumed set, the intents that started each screen, the callers
 * waiting for results and the results waiting for delivery, and open() and run() keep these in
 * step.
 */
package com.cyvolia.utracdriver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvolia.utracdriver.signup.activities.WelcomeActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The app's start (./start): opens WelcomeActivity against the back end and prints what the screen
 * in front shows after each line of the file named by -Dstart.commands (a named pipe, read as the
 * lines come). It plays the part of the device's system and of the outside world, and only that:
 * the permissions are granted, location is on at a position in Amman, started services run, screens
 * stack and hand back results. Lines: "click ID|TEXT", "type ID TEXT", "select ID N", "scroll ID N",
 * "back", "gps LAT LNG", "push key=value;...", "tap TITLE", "open CLASS", "scan TEXT"; an empty line
 * or the end of the input stops. An ID is the app's view id or, failing that, Android's.
 */
@Config(shadows = AppStart.TaskActivity.class)
public class AppStart extends AppTest {

    /** Notes finishAffinity, which closes the whole task on a device. */
    @Implements(Activity.class)
    public static class TaskActivity extends ShadowActivity {
        /**
         * Static because each activity has its own shadow while run() checks the flag once for the
         * whole task; run() clears it after acting on it.
         */
        static boolean affinityFinished;

        @Implementation
        @Override
        protected void finishAffinity() {
            // Any screen calling finishAffinity sets it; on the next pass run() finishes every
            // screen in the stack.
            affinityFinished = true;
            super.finishAffinity();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /** The task's screens, the one in front last, with the intents that started them. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Kept so that a result reaches the caller together with the intent that started the finished
     * screen.
     */
    private final Map<Activity, Intent> startedWith = new HashMap<>();
    /**
     * Only screens opened for a result have an entry, keyed by the new screen and holding the
     * screen that asked.
     */
    private final Map<Activity, Activity> resultTo = new HashMap<>();
    /**
     * Lets open() and run() pause a screen only while it is resumed and resume it only while it is
     * not, so each step happens once.
     */
    private final Set<Activity> resumed = new HashSet<>();
    /**
     * A result waits here until its caller comes back to the front; run() then delivers it between
     * restart and resume.
     */
    private final Map<Activity, Runnable> results = new HashMap<>();
    /**
     * Keyed by class name, so a second start of a running service reuses it and only calls
     * startCommand again.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Filled by the reader thread and emptied by next(); an empty string marks the end.
     */
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /**
     * Set from the first screen opened and never replaced; run() reads the activities started for
     * a result through it even after that screen is gone.
     */
    private ShadowActivity anyActivity;
    /**
     * Each posted notification is printed once, the first time show() sees it.
     */
    private final Set<Notification> printed = new HashSet<>();
    /**
     * The toast count at the previous show(), so only a toast shown since then is printed.
     */
    private int toasts;

    @Test
    public void start() throws Exception {
        // Every permission the manifest requests is granted up front, so screens never wait on a
        // permission prompt.
        for (String permission : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions) {
            shadowOf(app).grantPermissions(permission);
        }
        // Location is switched on with both providers and already has a fix before the first
        // screen asks for one.
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.simulateLocation(location(31.9560, 35.9120));
        // Registers one camera, so code that looks for a camera finds id 0.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // The reader starts before the app opens, so lines queue while the first screen loads.
        read(System.getProperty("start.commands", ""));
        // With a null caller the first screen hands no result back to anyone.
        open(new Intent(app, WelcomeActivity.class), null);
        settle();
        show();
        // An empty line ends the session, and so does the marker the reader adds at the end of
        // input or after a read error.
        for (String line; !(line = next()).isEmpty(); ) {
            System.out.println("> " + line);
            // Only the first word is split off, e.g. "type note two words" gives "type" and "note
            // two words"; a one-word line gets "" as its rest.
            String[] words = line.trim().split(" ", 2);
            try {
                act(words[0], words.length > 1 ? words[1] : "");
            } catch (RuntimeException e) {
                // The command is reported and the loop goes on, so one bad line, such as a number
                // that does not parse, does not end the session.
                System.out.println("cannot: " + e);
            }
            // Every command is followed by two seconds of running and a print, even one that
            // failed.
            settle();
            show();
        }
    }

    /** Reads the lines of the file as they come, on a thread of its own; "" at its end. */
    private void read(String file) {
        // Without a file the queue holds only the end marker, so start() shows the first screen
        // once and stops.
        if (file.isEmpty()) {
            lines.add("");
            return;
        }
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new FileReader(file))) {
                // On a named pipe readLine blocks until a writer sends a line, so commands can be
                // sent while the app runs.
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                System.out.println("input: " + e);
            }
            // The end marker is added after the end of the file or any error, so next() never
            // waits forever.
            lines.add("");
        });
        // A daemon thread still blocked on the pipe does not keep the JVM alive after the session
        // ends.
        reader.setDaemon(true);
        reader.start();
    }

    /** The next line, while the app goes on as time passes. */
    private String next() throws Exception {
        // Every 50 ms poll that finds no line runs the app another 50 ms, so timers and background
        // replies go on while it waits for input.
        String line;
        while ((line = lines.poll(50, TimeUnit.MILLISECONDS)) == null) run();
        return line;
    }

    private void act(String command, String rest) throws Exception {
        // With no screen left, front and root are null: "back" does nothing, while "scan" fails
        // and is reported by the caller.
        Activity front = front();
        View root = front == null ? null : screenRoot(front);
        switch (command) {
            case "back":
                // A showing dialog gets back first, as it would on a device.
                Dialog dialog = dialog(front);
                if (dialog != null) dialog.onBackPressed();
                else if (front != null) front.onBackPressed();
                return;
            case "gps":
                // Expects latitude then longitude, separated by one space.
                String[] at = rest.split(" ");
                shadowOf(app.getSystemService(LocationManager.class))
                        .simulateLocation(location(Double.parseDouble(at[0]), Double.parseDouble(at[1])));
                return;
            case "push":
                push(rest);
                return;
            case "tap":
                tap(rest);
                return;
            case "open":
                // Matches the simple class name against the manifest's activities; the first entry
                // ending in "." + name wins.
                for (ActivityInfo activity : app.getPackageManager().getPackageInfo(app.getPackageName(),
                        PackageManager.GET_ACTIVITIES).activities) {
                    if (activity.name.endsWith("." + rest)) {
                        open(new Intent().setClassName(app, activity.name), null);
                        return;
                    }
                }
                System.out.println("no screen " + rest);
                return;
            case "scan":
                // Finishes the front screen with RESULT_OK and the text under "SCAN_RESULT"; run()
                // hands this to the screen that started it for a result.
                front.setResult(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", rest));
                front.finish();
                return;
            // These four fall through to the shared view lookup below.
            case "click": case "type": case "select": case "scroll":
                break;
            default:
                System.out.println("unknown: " + command);
                return;
        }
        // words[0] is an id or the first word of a text; words[1] is the text to type or the
        // number to select or scroll to.
        String[] words = rest.split(" ", 2);
        // getIdentifier gives 0 for an unknown name, and then Android's own ids are tried.
        int id = front == null ? 0 : app.getResources().getIdentifier(words[0], "id", app.getPackageName());
        if (id == 0 && front != null) id = app.getResources().getIdentifier(words[0], "id", "android");
        // The lookup runs in the front window, which is the showing dialog if there is one; when
        // no id matches, the whole rest is taken as the text of a clickable TextView.
        View view = root == null ? null : id != 0 ? root.findViewById(id) : withText(root, rest, true);
        // When no clickable view carries the text, any shown TextView with it is taken, and its
        // clickable parent is found below.
        if (view == null && id == 0 && root != null) view = withText(root, rest, false);
        if (view == null) {
            System.out.println("no view " + rest);
        } else if (command.equals("type")) {
            ((EditText) view).setText(words.length > 1 ? words[1] : "");
        } else if (command.equals("select")) {
            ((AdapterView<?>) view).setSelection(Integer.parseInt(words[1]));
        } else if (command.equals("scroll")) {
            ((RecyclerView) view).scrollToPosition(Integer.parseInt(words[1]));
        } else {
            while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            // Clicks the nearest clickable ancestor found by the loop above, e.g. a list row
            // holding the label, or the top view when none is clickable.
            view.performClick();
        }
    }

    /** A push as the push service hands it to PushReceiver, with the screen in front on top of the task. */
    private void push(String fields) {
        // Tells the receiver which screen the system reports on top of the running task, or none
        // when the stack is empty.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = front() == null ? null : front().getComponentName();
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        // The broadcast action the receivers listen for; each field becomes a string extra.
        Intent push = new Intent("pushy.me");
        for (String field : fields.split(";")) {
            // Splits at the first "=", e.g. "message=a=b" gives message and "a=b"; a field without
            // "=" gets an empty value, and only the key is trimmed.
            String[] pair = field.split("=", 2);
            push.putExtra(pair[0].trim(), pair.length > 1 ? pair[1] : "");
        }
        app.sendBroadcast(push);
    }

    /** Opens what a tap on the posted notification with the title opens, and removes it if it cancels on tap. */
    private void tap(String title) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            // A notification without a title compares as the text "null".
            if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                // The system hands the intent over in a parcel.
                Parcel parcel = Parcel.obtain();
                // Reading it back gives a separate Intent, so the opened screen cannot change the
                // notification's saved intent.
                shadowOf(notification.contentIntent).getSavedIntent().writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                Intent intent = Intent.CREATOR.createFromParcel(parcel);
                // Lets extras of the app's own Parcelable types be read from the copy.
                intent.setExtrasClassLoader(getClass().getClassLoader());
                // A notification that cancels on tap is removed before its screen opens, as on a
                // device.
                if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    manager.cancel(posted.getTag(), posted.getId());
                }
                open(intent, null);
                return;
            }
        }
        System.out.println("no notification " + title);
    }

    /** Creates and shows the screen for the intent in front of the others. */
    private void open(Intent intent, Activity caller) {
        Class<? extends Activity> type;
        try {
            // An intent without a component, or one naming a class that is not an activity, is
            // only printed, e.g. an intent that opens a link.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (Exception e) {
            System.out.println("opens " + intent);
            return;
        }
        Activity below = front();
        // The screen below is paused and stopped only if it is still resumed, so each step runs
        // once.
        if (below != null && resumed.remove(below)) stack.get(stack.size() - 1).pause().stop();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent);
        stack.add(screen);
        // setup() takes the new screen through create, start and resume, so it is marked resumed
        // right after.
        screen.setup();
        resumed.add(screen.get());
        startedWith.put(screen.get(), intent);
        // Only a screen started for a result records its caller, which is the one later sent the
        // result.
        if (caller != null) resultTo.put(screen.get(), caller);
        // The first screen's shadow stays the point where run() collects activities started for a
        // result.
        if (anyActivity == null) anyActivity = shadowOf(screen.get());
    }

    /** Lets the app run for two seconds, as a person waits for the screen to load. */
    private void settle() throws Exception {
        // 40 passes of run(), each 50 ms of looper time plus 50 ms of real sleep, come to about
        // two seconds of both.
        for (int i = 0; i < 40; i++) run();
    }

    /**
     * Runs the main looper for 50 ms, then does what the system does for the app: starts and stops
     * services, removes finished screens (handing their results back) and shows started ones.
     */
    private void run() throws Exception {
        // Runs every main-looper task due within the next 50 ms of its clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Real time also passes, so background threads such as network replies can finish and post
        // back to the looper.
        Thread.sleep(50);
        // A service is created on its first start; every start, including the first, is delivered
        // with start id 1.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            }
            // The latest intent is the one startCommand receives.
            services.get(name).withIntent(intent).startCommand(0, 1);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        // Iterates over a copy of the keys because services that stopped themselves are removed
        // during the loop.
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) services.remove(name).destroy();
        }
        // After finishAffinity every screen in the stack is finished, from the top down, and the
        // flag is then cleared.
        for (int i = stack.size() - 1; i >= 0 && TaskActivity.affinityFinished; i--) stack.get(i).get().finish();
        TaskActivity.affinityFinished = false;
        // Walks from the top down so that removing by index does not skip the next entry.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (!activity.isFinishing()) continue;
            ActivityController<? extends Activity> gone = stack.remove(i);
            // A screen that is still resumed is paused and stopped before it is destroyed.
            if (resumed.remove(activity)) gone.pause().stop();
            gone.destroy();
            Activity caller = resultTo.remove(activity);
            Intent request = startedWith.remove(activity);
            // The result code and data are read from the finished screen only when the result is
            // delivered.
            if (caller != null) {
                results.put(caller, () -> shadowOf(caller).receiveResult(request, shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent()));
            }
        }
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (ShadowActivity.IntentForResult next; anyActivity != null
                && (next = anyActivity.getNextStartedActivityForResult()) != null; ) {
            // Inserting at the head opens them in the reverse of the order the queue hands them
            // out.
            started.add(0, next);
        }
        for (ShadowActivity.IntentForResult next : started) {
            // startActivity records request code -1, so only starts for a result get a caller,
            // which is whatever screen is in front at that moment, including one opened earlier in
            // this loop.
            open(next.intent, next.requestCode >= 0 ? front() : null);
        }
        Activity front = front();
        // True when the screens above the front one have finished since the last pass.
        if (front != null && !resumed.contains(front)) {
            // A result comes back after the screen has restarted, before it resumes.
            stack.get(stack.size() - 1).restart();
            // Taken out of the map, so each result is delivered once.
            Runnable result = results.remove(front);
            if (result != null) result.run();
            stack.get(stack.size() - 1).resume();
            resumed.add(front);
        }
    }

    private Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The showing dialog of the screen, the latest one if there are several. */
    private static Dialog dialog(Activity screen) {
        Dialog found = null;
        // Looks at every dialog ever shown and keeps the last one that is still showing and
        // belongs to this screen.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            // A dialog's context is often a theme wrapper around the activity, so wrappers are
            // peeled until an Activity or a plain context remains.
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialog.isShowing() && context == screen) found = dialog;
        }
        return found;
    }

    /**
     * The first shown view with the text (a clickable one if asked), as a person finds a button or
     * a list item by its words.
     */
    private static View withText(View view, String text, boolean clickable) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // The whole text must match exactly, case included; with clickable set, only a clickable
        // TextView qualifies.
        if (view instanceof TextView && (view.isClickable() || !clickable)
                && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first, so the first match in child order wins.
                View found = withText(((ViewGroup) view).getChildAt(i), text, clickable);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View screenRoot(Activity screen) {
        Dialog dialog = dialog(screen);
        // A showing dialog's window is used instead of the screen's, so lookups and prints see
        // only what is on top.
        return dialog != null ? dialog.getWindow().getDecorView() : screen.getWindow().getDecorView();
    }

    /** Prints the screen in front (its dialog, if one shows), then new toasts and notifications. */
    private void show() {
        Activity front = front();
        if (front == null) {
            System.out.println("== no screen (\"open WelcomeActivity\" starts the app)");
        } else {
            System.out.println("== " + front.getClass().getSimpleName() + (dialog(front) != null ? " (dialog)" : ""));
            print(screenRoot(front));
        }
        // Only the latest toast is printed, even when several were shown since the last call.
        if (toasts < ShadowToast.shownToastCount()) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // add() returns false for a notification printed before, so it is skipped.
            if (!printed.add(notification)) continue;
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private static boolean showsText(View view) {
        if (view.getVisibility() != View.VISIBLE) return false;
        // Counts only non-empty text; a hint alone does not count.
        if (view instanceof TextView) return ((TextView) view).getText().length() > 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsText(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }

    /** Prints the texts of the view and its children that show on the screen. */
    private void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        // A bottom sheet in the hidden state is skipped with all its children, since it is not on
        // screen.
        if (view.getLayoutParams() instanceof CoordinatorLayout.LayoutParams
                && ((CoordinatorLayout.LayoutParams) view.getLayoutParams()).getBehavior() instanceof BottomSheetBehavior
                && BottomSheetBehavior.from(view).getState() == BottomSheetBehavior.STATE_HIDDEN) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Resource ids are above 0xffffff, so a view without one (-1) or with a generated id
            // prints as "-".
            String id = view.getId() > 0xffffff ? view.getResources().getResourceEntryName(view.getId()) : "-";
            // Empty text prints the hint in brackets, e.g. "[Phone]"; an empty field with no hint
            // prints "[]", and other empty texts are not printed.
            CharSequence shown = text.getText().length() > 0 ? text.getText()
                    : text.getHint() != null ? "[" + text.getHint() + "]" : view instanceof EditText ? "[]" : "";
            if (view instanceof CompoundButton) shown = shown + (((CompoundButton) view).isChecked() ? " [on]" : " [off]");
            if (shown != null && shown.length() > 0) System.out.println("  " + id + ": " + shown);
        } else if (view instanceof WebView) {
            ShadowWebView page = shadowOf((WebView) view);
            // HTML content has each tag replaced by a space and is trimmed, e.g. "<p>Hi</p>"
            // prints as "Hi"; otherwise the last loaded address is printed.
            System.out.println("  page: " + (page.getLastLoadDataWithBaseURL() != null
                    ? page.getLastLoadDataWithBaseURL().data.replaceAll("<[^>]+>", " ").trim() : page.getLastLoadedUrl()));
        } else if ((view.isClickable() && !showsText(view) || view instanceof AdapterView) && view.getId() > 0xffffff) {
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": ["
                    + (view instanceof AdapterView ? ((AdapterView<?>) view).getCount() + " choices" : "button") + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
