/*
 * Checks the driver's compensations screen against claims stored as DriverPayments objects on the
 * test back end. Each test signs in a fresh driver and posts claims keyed by that driver's phone
 * through the master-key REST helper. It then opens the Compensations activity and runs the main
 * looper with waitFor until the RecyclerView has bound rows. The first test also covers how the
 * screen is reached from the tabs activity, how statuses are worded and coloured, and how a row's
 * content expands. The second covers a list whose later items come in as it is scrolled.
 */
package com.cyvolia.utracdriver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvolia.utracdriver.driver.activities.DriverTabsActivity;
import com.cyvolia.utracdriver.driver.fragments.compensations.Compensations;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CompensationsTest extends AppTest {

    /**
     * The status members are spliced in raw, so status must be one or more comma-separated JSON
     * members with no trailing comma, such as "\"processing\":true"; an empty string would leave a
     * dangling comma and invalid JSON.
     */
    private static void claim(String phone, String order, String status) throws Exception {
        server("POST", "/classes/DriverPayments", "{\"driver_phone\":\"" + phone + "\",\"order_number\":\"" + order
                + "\",\"content\":\"Damaged bag on order " + order + "\"," + status + "}");
    }

    /**
     * Works only for positions the RecyclerView has laid out; for any other position
     * findViewHolderForAdapterPosition returns null and this throws a NullPointerException.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheDriversClaimsWithTheirStatuses() throws Exception {
        // The username is the phone number that signedInDriver generated, so claims posted under
        // it belong to this driver.
        String phone = signedInDriver("\"active\":true").getUsername();
        claim(phone, "1001", "\"accepted\":true,\"processing\":false,\"rejected\":false");
        claim(phone, "1002", "\"accepted\":false,\"processing\":true,\"rejected\":false");
        claim(phone, "1003", "\"accepted\":false,\"processing\":false,\"rejected\":true");
        // A claim under another phone, which must stay off this driver's list: the wait below
        // expects exactly three rows.
        claim("+962700000000", "9999", "\"accepted\":true");

        // The screen is reached as a driver would reach it: the more menu, then the form entry,
        // whose started intent is replayed to build Compensations.
        DriverTabsActivity tabs = Robolectric.buildActivity(DriverTabsActivity.class).setup().get();
        tabs.findViewById(R.id.moreLay).performClick();
        tabs.findViewById(R.id.form).performClick();
        Intent opened = shadowOf(tabs).getNextStartedActivity();
        Compensations screen = Robolectric.buildActivity(Compensations.class, opened).setup().get();
        RecyclerView list = screen.findViewById(R.id.paymentsRec);
        // Claims load asynchronously, so the looper runs until all three rows are bound.
        waitFor(() -> list.getChildCount() == 3);

        // Rows come newest first: 1003 was posted last, so it sits at position 0 and 1001 at
        // position 2.
        View rejected = row(list, 0);
        assertEquals("1003", text(rejected, R.id.orderNumber));
        assertEquals("Rejected", text(rejected, R.id.status));
        assertEquals(ContextCompat.getColor(screen, R.color.red), ((TextView) rejected.findViewById(R.id.status)).getCurrentTextColor());
        assertEquals("Processing", text(row(list, 1), R.id.status));
        View accepted = row(list, 2);
        assertEquals("1001", text(accepted, R.id.orderNumber));
        assertEquals("Accepted", text(accepted, R.id.status));
        assertEquals(ContextCompat.getColor(screen, R.color.green), ((TextView) accepted.findViewById(R.id.status)).getCurrentTextColor());
        // Only the ten-character length of the date is checked, so the result does not depend on
        // the day the test runs.
        assertEquals(10, text(accepted, R.id.date).length());

        // The claim's text starts hidden, and each tap on more toggles it.
        View content = accepted.findViewById(R.id.textView132);
        assertEquals(View.GONE, content.getVisibility());
        accepted.findViewById(R.id.more).performClick();
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals("Damaged bag on order 1001", text(accepted, R.id.textView132));
        accepted.findViewById(R.id.more).performClick();
        assertEquals(View.GONE, content.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.noCompensationsText).getVisibility());
    }

    @Test
    public void aSecondPageLoadsAsTheListScrolls() throws Exception {
        String phone = signedInDriver("\"active\":true").getUsername();
        // Twelve claims. The first wait accepts any load of ten or more, and scrolling to the last
        // bound item must bring the count to twelve.
        for (int i = 1; i <= 12; i++) claim(phone, String.valueOf(2000 + i), "\"processing\":true");

        Compensations screen = Robolectric.buildActivity(Compensations.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.paymentsRec);
        waitFor(() -> list.getAdapter().getItemCount() >= 10);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        list.scrollToPosition(11);
        waitFor(() -> list.findViewHolderForAdapterPosition(11) != null);
        // 2001 was posted first, so with newest first it is the last row, at position 11.
        assertEquals("2001", text(row(list, 11), R.id.orderNumber));
    }
}
