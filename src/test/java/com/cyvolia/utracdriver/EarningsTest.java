/*
 * Robolectric tests for the earnings area: the balance sheet list and the reports tab with its
 * trip count, totals and bar chart. Each test first creates data on the server, either
 * BalanceEntry rows through entry or completed orders with a delivery date through delivered. Then
 * earnings shows EarningsTabFragment in a bare activity, and the test polls its views with
 * waitFor, since loading is asynchronous. Report periods are moved with the previous and next
 * arrows and the period spinner, and previousFrom sets the fragment's private date by reflection
 * so that fixed 2025 dates can be checked whatever today is.
 */
package com.cyvolia.utracdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvolia.utracdriver.driver.DayXAxisFormatter;
import com.cyvolia.utracdriver.driver.MonthXAxisFormatter;
import com.cyvolia.utracdriver.driver.WeekXAxisFormatter;
import com.cyvolia.utracdriver.driver.activities.DriverTabsActivity;
import com.cyvolia.utracdriver.driver.fragments.EarningsTabFragment;
import com.cyvolia.utracdriver.driver.fragments.ReportsFragment;
import com.cyvolia.utracdriver.main.App;
import com.cyvolia.utracdriver.main.live.ReportRefreshService;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarEntry;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class EarningsTest extends AppTest {

    @Test
    public void bottomBarOpensEarningsWithTheDriversBalance() throws Exception {
        signedInDriver("\"balance\":12.5,\"active\":true");
        DriverTabsActivity tabs = Robolectric.buildActivity(DriverTabsActivity.class).setup().get();
        tabs.findViewById(R.id.earningsTabFragment).performClick();
        // textView16 exists only once the earnings destination has been inflated, which is why the
        // first wait is needed; the balance 12.5 is then shown with two decimals as "12.50".
        waitFor(() -> tabs.findViewById(R.id.textView16) != null);
        TextView balance = tabs.findViewById(R.id.textView16);
        waitFor(() -> "12.50".contentEquals(balance.getText()));
        TabLayout tabLayout = tabs.findViewById(R.id.tabs);
        assertEquals("Balance", tabLayout.getTabAt(0).getText().toString());
        assertEquals("Reports", tabLayout.getTabAt(1).getText().toString());
    }

    @Test
    public void balanceSheetShowsTheDriversEntriesNewestFirst() throws Exception {
        String driver = signedInDriver("").getObjectId();
        // A second user whose deposit must not appear in the list; the nanoTime suffix keeps the
        // username unique across runs.
        String other = server("POST", "/users", "{\"username\":\"other" + System.nanoTime() + "\",\"password\":\"pw\"}").getString("objectId");
        String order = order("\"status\":\"completed\",\"driver\":" + pointer("_User", driver));
        // The server assigns the order number, so it is read back to compare with the row's "#"
        // label.
        String number = server("GET", "/classes/ShopRelatedOrders/" + order, null).getString("ordernumber");
        // Entries are created delivery, bonus, deposit, so newest first the list reads deposit,
        // bonus, delivery; only the delivery carries an order pointer, and only its row shows an
        // order number.
        JSONObject delivery = entry(driver, "TR_DEBIT", -0.5, "Order delivered", ",\"order\":" + pointer("ShopRelatedOrders", order));
        entry(driver, "TR+ADJ", 3, "Bonus", "");
        entry(driver, "TR_DEPOSIT", 10, "Cash deposit", "");
        entry(other, "TR_DEPOSIT", 7, "Not mine", "");
        AppCompatActivity host = earnings();
        RecyclerView list = host.findViewById(R.id.recyclerView);
        // Three rows, not four, because the other user's entry is left out; position 2 also needs
        // a view holder, or row would fail on null.
        waitFor(() -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(2) != null);
        assertEquals("Cash deposit", row(list, 0, R.id.balance_text));
        assertEquals("10.00", row(list, 0, R.id.balance_value));
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.order_number).getVisibility());
        assertEquals("Bonus", row(list, 1, R.id.balance_text));
        assertEquals("Order delivered", row(list, 2, R.id.balance_text));
        assertEquals("#" + number, row(list, 2, R.id.order_number));
        assertEquals("-0.50", row(list, 2, R.id.balance_value));
        // createdAt comes back as UTC ISO text, and the row shows that instant in local time as
        // dd/MM/yyyy hh:mm a.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.ENGLISH).format(iso.parse(delivery.getString("createdAt"))),
                row(list, 2, R.id.balance_date));
        assertEquals(View.GONE, host.findViewById(R.id.textView159).getVisibility());
    }

    @Test
    public void balanceSheetLoadsMoreRowsAtTheEndOfTheList() throws Exception {
        String driver = signedInDriver("").getObjectId();
        // Amounts 1 to 23 are created in order, so the newest, Deposit 23 with 23.00, is row 0 and
        // Deposit 1 is the last row.
        for (int i = 1; i <= 23; i++) entry(driver, "TR_DEPOSIT", i, "Deposit " + i, "");
        AppCompatActivity host = earnings();
        RecyclerView list = host.findViewById(R.id.recyclerView);
        // A page of 20 and the loading row.
        waitFor(() -> list.getAdapter().getItemCount() == 21);
        assertEquals("23.00", row(list, 0, R.id.balance_value));
        // Bringing the loading row at position 20 into view loads the next page: 3 more entries
        // give 23 rows, with no loading row left.
        list.scrollToPosition(20);
        waitFor(() -> list.getAdapter().getItemCount() == 23);
        list.scrollToPosition(22);
        waitFor(() -> list.findViewHolderForAdapterPosition(22) != null);
        assertEquals("Deposit 1", row(list, 22, R.id.balance_text));
    }

    @Test
    public void balanceSheetWithoutEntriesShowsThePlaceholder() throws Exception {
        signedInDriver("");
        AppCompatActivity host = earnings();
        TextView noData = host.findViewById(R.id.textView159);
        waitFor(() -> noData.getVisibility() == View.VISIBLE);
        // With no entries the placeholder image is shown, the progress bar is hidden and the
        // adapter is empty.
        assertEquals(View.VISIBLE, host.findViewById(R.id.imageView75).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.progressBar16).getVisibility());
        assertEquals(0, ((RecyclerView) host.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void reportsShowTheDaysWeeksAndMonthsTripsEarningsCreditAndChart() throws Exception {
        String driver = signedInDriver("").getObjectId();
        delivered(driver, today(12, 0), "");
        // Two deliveries today, at 12:00 and at 13:00; the second is paid by card with a delivery
        // fee of 3.0, which makes its figure differ from the first.
        delivered(driver, today(13, 0), ",\"paymentmethod\":\"card\",\"deliveryfee\":3.0");
        AppCompatActivity host = earnings();
        ((TabLayout) host.findViewById(R.id.tabs)).getTabAt(1).select();
        TextView trips = host.findViewById(R.id.textView18), label = host.findViewById(R.id.textView17);
        BarChart chart = host.findViewById(R.id.barchart);
        waitFor(() -> "2".contentEquals(trips.getText()) && chart.getData() != null);
        // textView21 shows 4.00 JD, the sum of the two hourly bars 1.5 and 2.5, and textView23
        // shows 2.50 JD.
        assertEquals("4.00 JD", ((TextView) host.findViewById(R.id.textView21)).getText().toString());
        assertEquals("2.50 JD", ((TextView) host.findViewById(R.id.textView23)).getText().toString());
        assertEquals(new SimpleDateFormat("dd / MM / yyyy").format(today(12, 0).getTime()), label.getText().toString());
        List<BarEntry> bars = bars(chart);
        // The day view has one bar per hour, so the 12:00 and 13:00 orders land in bars 12 and 13.
        assertEquals(24, bars.size());
        assertEquals(1.5f, bars.get(12).getY(), 0.001);
        assertEquals(2.5f, bars.get(13).getY(), 0.001);
        assertEquals("01PM", chart.getXAxis().getValueFormatter().getAxisLabel(13, chart.getXAxis()));

        Calendar yesterday = today(12, 0);
        yesterday.add(Calendar.DATE, -1);
        // imageView11 steps back one period and the label changes at once, before the reply comes;
        // imageView10 steps forward to today again.
        host.findViewById(R.id.imageView11).performClick();
        assertEquals(new SimpleDateFormat("dd / MM / yyyy").format(yesterday.getTime()), label.getText().toString());
        waitFor(() -> "0".contentEquals(trips.getText()));
        host.findViewById(R.id.imageView10).performClick();
        waitFor(() -> "2".contentEquals(trips.getText()));

        Spinner spinner = host.findViewById(R.id.spinner);
        // A reply sets the formatter of the type shown when it comes; each type has its number of bars.
        spinner.setSelection(1);
        waitFor(() -> bars(chart).size() == 7);
        assertEquals("2", trips.getText().toString());
        assertTrue(chart.getXAxis().getValueFormatter() instanceof WeekXAxisFormatter);
        spinner.setSelection(2);
        // The month view has one bar per day of the current month.
        waitFor(() -> bars(chart).size() == today(12, 0).getActualMaximum(Calendar.DAY_OF_MONTH));
        assertEquals(new SimpleDateFormat("MMMM, yyyy").format(today(12, 0).getTime()), label.getText().toString());
        assertTrue(chart.getXAxis().getValueFormatter() instanceof MonthXAxisFormatter);
        // Both orders fall today, so the month bar at index day-of-month minus one holds 1.5 + 2.5
        // = 4.
        assertEquals(4f, bars(chart).get(today(12, 0).get(Calendar.DAY_OF_MONTH) - 1).getY(), 0.001);
    }

    @Test
    public void aDeliveryReloadsBothTabs() throws Exception {
        String driver = signedInDriver("").getObjectId();
        AppCompatActivity host = earnings();
        TextView trips = host.findViewById(R.id.textView18);
        TextView noData = host.findViewById(R.id.textView159);
        // Both tabs are first seen empty, so any later change can only come from the refresh.
        waitFor(() -> noData.getVisibility() == View.VISIBLE && "0".contentEquals(trips.getText()));
        String order = delivered(driver, today(12, 0), "");
        entry(driver, "TR_DEBIT", -0.5, "Order delivered", ",\"order\":" + pointer("ShopRelatedOrders", order));
        ((App) host.getApplication()).getBus().post(new ReportRefreshService.GetReportRefreshRequest());
        RecyclerView list = host.findViewById(R.id.recyclerView);
        waitFor(() -> "1".contentEquals(trips.getText()) && list.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, noData.getVisibility());
    }

    /**
     * Saturday 15 March 2025: its day, its week (Saturday to Friday, the Saturday included) and
     * its month, each reached with "previous" from the period after it.
     */
    @Test
    public void periodsAreTheDayTheWeekFromSaturdayAndTheMonthWithTheirLabels() throws Exception {
        String driver = signedInDriver("").getObjectId();
        // Pairs of deliveries straddle each period edge by minutes: Friday 14 at 23:30 and
        // Saturday 15 at 00:30, Friday 21 at 23:30 and Saturday 22 at 00:10, and Monday 31 March
        // at 23:30 and Tuesday 1 April at 00:10.
        delivered(driver, at(2025, 3, 14, 23, 30), "");
        delivered(driver, at(2025, 3, 15, 0, 30), "");
        delivered(driver, at(2025, 3, 21, 23, 30), "");
        delivered(driver, at(2025, 3, 22, 0, 10), "");
        delivered(driver, at(2025, 3, 31, 23, 30), "");
        delivered(driver, at(2025, 4, 1, 0, 10), "");
        AppCompatActivity host = earnings();
        TextView trips = host.findViewById(R.id.textView18), label = host.findViewById(R.id.textView17);
        BarChart chart = host.findViewById(R.id.barchart);
        XAxis axis = chart.getXAxis();
        Spinner spinner = host.findViewById(R.id.spinner);
        waitFor(() -> chart.getData() != null);

        // Previous from 16 March gives Saturday 15, which holds only the 00:30 delivery: 1 trip,
        // in the 12AM bar at index 0.
        previousFrom(host, at(2025, 3, 16, 9, 0));
        assertEquals("15 / 03 / 2025", label.getText().toString());
        waitFor(() -> "1".contentEquals(trips.getText()) && bars(chart).get(0).getY() == 1.5f);
        assertTrue(axis.getValueFormatter() instanceof DayXAxisFormatter);
        assertEquals("12AM", axis.getValueFormatter().getAxisLabel(0, axis));
        assertEquals("11PM", axis.getValueFormatter().getAxisLabel(23, axis));

        // A reply sets the formatter of the type shown when it comes; each type has its number of bars.
        spinner.setSelection(1);
        waitFor(() -> bars(chart).size() == 7);
        // Previous from the week starting Saturday 22 gives 15 to 21 March, with the deliveries at
        // 00:30 on the 15th and 23:30 on the 21st in the first (Sat) and last (Fri) bars, while
        // the ones on the 14th and 22nd fall outside.
        previousFrom(host, at(2025, 3, 22, 9, 0));
        assertEquals("15/03/2025 - 21/03/2025", label.getText().toString());
        waitFor(() -> "2".contentEquals(trips.getText()));
        assertTrue(axis.getValueFormatter() instanceof WeekXAxisFormatter);
        assertEquals(1.5f, bars(chart).get(0).getY(), 0.001);
        assertEquals(1.5f, bars(chart).get(6).getY(), 0.001);
        assertEquals("Sat", axis.getValueFormatter().getAxisLabel(0, axis));
        assertEquals("Fri", axis.getValueFormatter().getAxisLabel(6, axis));

        spinner.setSelection(2);
        // Waiting for the current month's reply before moving keeps it from landing after March's
        // request and replacing its figures.
        waitFor(() -> "0".contentEquals(trips.getText()) && bars(chart).size() == today(12, 0).getActualMaximum(Calendar.DAY_OF_MONTH));
        // Previous from 15 April gives March, with five deliveries from the 14th to the 31st and
        // the one on 1 April left out; the 31st is bar 30, labelled "31".
        previousFrom(host, at(2025, 4, 15, 9, 0));
        assertEquals("March, 2025", label.getText().toString());
        waitFor(() -> "5".contentEquals(trips.getText()) && bars(chart).size() == 31);
        assertTrue(axis.getValueFormatter() instanceof MonthXAxisFormatter);
        assertEquals(1.5f, bars(chart).get(30).getY(), 0.001);
        assertEquals("1", axis.getValueFormatter().getAxisLabel(0, axis));
        assertEquals("31", axis.getValueFormatter().getAxisLabel(30, axis));
    }

    /** The earnings destination in a plain activity. */
    private static AppCompatActivity earnings() throws InterruptedException {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow adds the fragment at once, so its views can be searched as soon as the wait
        // starts.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new EarningsTabFragment()).commitNow();
        // The pager adds both tabs when it is laid out.
        waitFor(() -> host.findViewById(R.id.recyclerView) != null && host.findViewById(R.id.barchart) != null);
        return host;
    }

    /**
     * Puts the report on the given date and presses "previous", as after browsing there, once the
     * replies to the earlier requests have come (a late one would replace this one's figures).
     */
    private static void previousFrom(AppCompatActivity host, Calendar date) throws Exception {
        // Waiting through waitFor rather than sleeping lets the main looper deliver those replies
        // during the pause.
        long settled = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > settled);
        // The host's first fragment is the EarningsTabFragment added by earnings, and its child
        // fragments are the pager's tabs.
        Fragment tabs = host.getSupportFragmentManager().getFragments().get(0);
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (f instanceof ReportsFragment) {
                // reportDate is private, so this ties the test to that field's name and to a Date
                // value; a rename fails here with NoSuchFieldException.
                Field reportDate = ReportsFragment.class.getDeclaredField("reportDate");
                reportDate.setAccessible(true);
                reportDate.set(f, date.getTime());
            }
        }
        // The previous arrow then steps back from the date just set.
        host.findViewById(R.id.imageView11).performClick();
    }

    private static List<BarEntry> bars(BarChart chart) {
        // Entries of the first data set only; getData is null until the first reply, so callers
        // wait for chart data before calling this.
        return chart.getData().getDataSets().get(0).getEntries();
    }

    private static String row(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers
        // wait for the row first.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static JSONObject entry(String driver, String type, double amount, String notes, String fields) throws Exception {
        // The body is built by string concatenation, so fields, when given, must start with a
        // comma.
        JSONObject made = server("POST", "/classes/BalanceEntry", "{\"driver\":" + pointer("_User", driver) + ",\"type\":\"" + type
                + "\",\"amount\":" + amount + ",\"notes\":\"" + notes + "\"" + fields + "}");
        // The server's reply is the assertion message, so a refused create shows the reason.
        assertTrue(made.toString(), made.has("objectId"));
        return made;
    }

    /** An order the driver delivered at the given time. */
    private static String delivered(String driver, Calendar at, String fields) throws Exception {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The delivery date is sent as a Parse Date in UTC, so a local 23:30 may carry a different
        // UTC date than the local one.
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return order("\"status\":\"completed\",\"driver\":" + pointer("_User", driver)
                + ",\"deliverydate\":{\"__type\":\"Date\",\"iso\":\"" + iso.format(at.getTime()) + "\"}" + fields);
    }

    private static Calendar today(int hour, int minute) {
        Calendar now = Calendar.getInstance();
        // One is added to the month because at takes a 1-based month and subtracts one itself.
        return at(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE), hour, minute);
    }

    private static Calendar at(int year, int month, int day, int hour, int minute) {
        Calendar at = Calendar.getInstance();
        // clear zeroes the seconds and milliseconds, so two calls with the same arguments give the
        // same instant.
        at.clear();
        at.set(year, month - 1, day, hour, minute);
        return at;
    }
}
