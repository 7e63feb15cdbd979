/*
 * Exercises the driver's schedule tab against the server: adding a schedule through the day list
 * and its city and time dialogs, picking a leaving day, editing a stored schedule and deleting
 * one. Each test signs in a driver and may seed Scheduler rows over the server's REST paths. It
 * then opens DriverTabsActivity on the schedule destination, waits for the day list, and clicks
 * through rows and dialogs. Outcomes are checked both in the list rows and by querying Scheduler
 * for rows whose driver pointer is the signed-in user.
 */
package com.cyvolia.utracdriver;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvolia.utracdriver.driver.activities.DriverTabsActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import ru.ifr0z.timepickercompact.TimePickerCompact;

public class ScheduleTest extends AppTest {

    /** The bottom navigation's schedule destination, once its list has loaded. */
    private static DriverTabsActivity openSchedules() throws Exception {
        // The activity is built with no intent, so it starts on home and must be switched to the
        // schedule destination.
        DriverTabsActivity tabs = Robolectric.buildActivity(DriverTabsActivity.class).setup().get();
        ((BottomNavigationView) tabs.findViewById(R.id.nav_view)).setSelectedItemId(R.id.driverSchedule);
        // The wait needs the schedule list, the day list as a RecyclerView, and at least one day
        // cell, because callers click the first day right away.
        waitFor(() -> tabs.findViewById(R.id.schedulesRec) != null && tabs.findViewById(R.id.daysRec) instanceof RecyclerView
                && ((RecyclerView) tabs.findViewById(R.id.daysRec)).getChildCount() > 0);
        return tabs;
    }

    private static RecyclerView list(DriverTabsActivity tabs) {
        return tabs.findViewById(R.id.schedulesRec);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A row in the dialog's list, once laid out. */
    private static View dialogRow(int listId, int position) throws Exception {
        // Dialog lists are RecyclerViews that bind only rows near the screen, so the row is
        // scrolled to and waited for; this makes far positions such as 9 reachable.
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(listId);
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static JSONArray storedSchedules(ParseUser driver) throws Exception {
        // The where clause is URL-encoded JSON matching the driver pointer, so only this driver's
        // schedules come back.
        String where = URLEncoder.encode("{\"driver\":" + pointer("_User", driver.getObjectId()) + "}", "UTF-8");
        return server("GET", "/classes/Scheduler?where=" + where, null).getJSONArray("results");
    }

    private static void savedSchedule(String driverId, String city1) throws Exception {
        // Seeds one active Scheduler row with Irbid as second city, a fixed time, day and date,
        // and wallet 15; only the driver and the first city vary.
        server("POST", "/classes/Scheduler", "{\"driver\":" + pointer("_User", driverId) + ",\"city1\":\"" + city1
                + "\",\"city2\":\"Irbid\",\"leaving_time1\":\"09:30 am\",\"leaving_day1\":\"sunday\",\"wallet\":\"15\",\"active\":true,"
                + "\"schedule_date\":{\"__type\":\"Date\",\"iso\":\"2026-12-20T12:00:00.000Z\"}}");
    }

    @Test
    public void addAScheduleAndSeeItListed() throws Exception {
        // Another user's schedule is stored first, so the empty-list text appearing proves the tab
        // filters by driver.
        ParseUser driver = signedInDriver("\"active\":true");
        savedSchedule(server("POST", "/users", "{\"username\":\"other" + driver.getObjectId() + "\",\"password\":\"pw\"}")
                .getString("objectId"), "Aqaba");
        DriverTabsActivity tabs = openSchedules();
        waitFor(() -> tabs.findViewById(R.id.noSchedulesText).getVisibility() == View.VISIBLE);

        // The first day cell's date text is kept to compare with the saved row's date.
        View today = ((RecyclerView) tabs.findViewById(R.id.daysRec)).getChildAt(0);
        String date = text(today, R.id.date_time);
        today.findViewById(R.id.cv).performClick();
        // Tapping a day opens the add form with exactly one empty row, numbered Schedule 1.
        waitFor(() -> tabs.findViewById(R.id.addScheduleRec) != null
                && ((RecyclerView) tabs.findViewById(R.id.addScheduleRec)).getChildCount() == 1);
        View row = ((RecyclerView) tabs.findViewById(R.id.addScheduleRec)).getChildAt(0);
        assertEquals("Schedule 1", text(row, R.id.scheduleNumber));

        row.findViewById(R.id.city1).performClick();
        // Position 2 of the city dialog gives Irbid and position 9 gives Aqaba, as the asserts
        // below confirm; each pick must be confirmed with okBtn.
        dialogRow(R.id.recyclerView2, 2).findViewById(R.id.cityName).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        row.findViewById(R.id.city2).performClick();
        dialogRow(R.id.recyclerView2, 9).findViewById(R.id.cityName).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        row.findViewById(R.id.leavingTime1Text).performClick();
        TimePickerCompact picker = ShadowDialog.getLatestDialog().findViewById(R.id.time_picker);
        // Hour 14 and minute 5 come back in 12-hour form as 02:05 pm.
        picker.setHour(14);
        picker.setMinute(5);
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        ((EditText) row.findViewById(R.id.wallet)).setText("20");
        assertEquals("Irbid", text(row, R.id.city1));
        assertEquals("Aqaba", text(row, R.id.city2));
        assertEquals("02:05 pm", text(row, R.id.leavingTime1Text));
        row.findViewById(R.id.saveBtn).performClick();

        // Saving leaves one listed row and hides the empty text.
        waitFor(() -> list(tabs) != null && list(tabs).getChildCount() == 1);
        View listed = list(tabs).getChildAt(0);
        assertEquals(date, text(listed, R.id.textView128));
        assertEquals("Irbid", text(listed, R.id.city1));
        assertEquals("Aqaba", text(listed, R.id.city2));
        assertEquals("02:05 pm", text(listed, R.id.leavingCity1));
        assertEquals("20JD", text(listed, R.id.wallet));
        assertEquals(View.GONE, tabs.findViewById(R.id.noSchedulesText).getVisibility());
        // The server row must hold the same time string and be active.
        JSONObject stored = storedSchedules(driver).getJSONObject(0);
        assertEquals("02:05 pm", stored.getString("leaving_time1"));
        assertEquals(true, stored.getBoolean("active"));
    }

    @Test
    public void theLeavingDayIsPickedInTheLeavingTimeDialog() throws Exception {
        ParseUser driver = signedInDriver("\"active\":true");
        DriverTabsActivity tabs = openSchedules();
        ((RecyclerView) tabs.findViewById(R.id.daysRec)).getChildAt(0).findViewById(R.id.cv).performClick();
        waitFor(() -> tabs.findViewById(R.id.addScheduleRec) != null
                && ((RecyclerView) tabs.findViewById(R.id.addScheduleRec)).getChildCount() == 1);
        View row = ((RecyclerView) tabs.findViewById(R.id.addScheduleRec)).getChildAt(0);
        row.findViewById(R.id.leavingTime1Text).performClick();

        // Row 2 of the leaving-day dialog is expected to be two days after today, named in US
        // English; a run on a Monday expects Wednesday.
        Calendar inTwoDays = Calendar.getInstance();
        inTwoDays.add(Calendar.DATE, 2);
        String day = new SimpleDateFormat("EEEE", Locale.US).format(inTwoDays.getTime());
        View leavingDay = dialogRow(R.id.daysLeavingRec, 2).findViewById(R.id.day_time);
        assertEquals(day, ((TextView) leavingDay).getText().toString());
        leavingDay.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        row.findViewById(R.id.saveBtn).performClick();

        waitFor(() -> list(tabs) != null && list(tabs).getChildCount() == 1);
        // The chosen day name is stored unchanged in leaving_day1.
        assertEquals(day, storedSchedules(driver).getJSONObject(0).getString("leaving_day1"));
    }

    @Test
    public void editASchedulesCityAndLeavingDay() throws Exception {
        ParseUser driver = signedInDriver("\"active\":true");
        savedSchedule(driver.getObjectId(), "Amman");
        DriverTabsActivity tabs = openSchedules();
        waitFor(() -> list(tabs).getChildCount() == 1);
        // The seeded schedule_date is shown as day/month/year.
        assertEquals("20/12/2026", text(list(tabs).getChildAt(0), R.id.textView128));

        // editLay opens the edit dialog with a cities list, where position 5 gives Madaba, and a
        // days list.
        list(tabs).getChildAt(0).findViewById(R.id.editLay).performClick();
        dialogRow(R.id.citiesRec, 5).findViewById(R.id.cityName).performClick();
        View leavingDay = dialogRow(R.id.daysLeavingRec, 2).findViewById(R.id.day_time);
        // Unlike the add form, row 2 here is a set day name, Tuesday, not one counted from today.
        assertEquals("Tuesday", ((TextView) leavingDay).getText().toString());
        leavingDay.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();

        waitFor(() -> list(tabs).getChildCount() == 1 && text(list(tabs).getChildAt(0), R.id.city1).equals("Madaba"));
        // Editing changes the one stored row in place: city1 and leaving_day1 are new, while city2
        // and wallet keep their seeded values.
        JSONArray stored = storedSchedules(driver);
        assertEquals(1, stored.length());
        assertEquals("Madaba", stored.getJSONObject(0).getString("city1"));
        assertEquals("Tuesday", stored.getJSONObject(0).getString("leaving_day1"));
        assertEquals("Irbid", stored.getJSONObject(0).getString("city2"));
        assertEquals("15", stored.getJSONObject(0).getString("wallet"));
    }

    @Test
    public void deleteASchedule() throws Exception {
        ParseUser driver = signedInDriver("\"active\":true");
        savedSchedule(driver.getObjectId(), "Amman");
        DriverTabsActivity tabs = openSchedules();
        waitFor(() -> list(tabs).getChildCount() == 1);

        // imageView59 is the row's delete control; no confirmation is tapped.
        list(tabs).getChildAt(0).findViewById(R.id.imageView59).performClick();

        // Deleting removes the row both from the list and from the server, and brings back the
        // empty text.
        waitFor(() -> list(tabs).getChildCount() == 0);
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.noSchedulesText).getVisibility());
        assertEquals(0, storedSchedules(driver).length());
    }
}
