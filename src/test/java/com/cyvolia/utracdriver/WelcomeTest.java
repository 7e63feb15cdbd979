/*
 * Starts the welcome screen as a new user. Once its login and sign-up buttons appear, it checks
 * that the server's settings were saved to the config preferences: country, contact address,
 * rehail interval, main categories and fees.
 */
package com.cyvolia.utracdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;

import com.cyvolia.utracdriver.signup.activities.WelcomeActivity;
import com.cyvolia.utracdriver.signup.helpers.ConfigPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WelcomeTest extends AppTest {

    @Test
    public void newUserGetsConfigAndCategoriesThenLoginAndSignup() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View login = welcome.findViewById(R.id.button3);
        View signup = welcome.findViewById(R.id.buttond);
        // The preference checks run only after this wait succeeds.
        waitFor(() -> login.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, signup.getVisibility());
        SharedPreferences config = ConfigPreferences.getPreferences(welcome);
        assertEquals("jordan", config.getString("Country", null));
        assertEquals("support@utrac.example", config.getString("CONTACT_US", null));
        // The default 0 makes a missing key fail, as the empty-string defaults below also do.
        assertEquals(120, config.getInt("REHAIL_INTERVAL", 0));
        String categories = config.getString("MAIN_CATEGORIES", "");
        // The categories text is the failure message, so a failing run shows what was stored.
        assertTrue(categories, categories.contains("Groceries"));
        assertTrue(config.getString("FEES", "").contains("base"));
    }
}
