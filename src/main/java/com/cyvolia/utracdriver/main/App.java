package com.cyvolia.utracdriver.main;

import android.app.Application;
import android.content.Context;

import com.cyvolia.utracdriver.R;
import com.cyvolia.utracdriver.main.live.DeliveryRequestService;
import com.cyvolia.utracdriver.main.live.ReportRefreshService;
import com.cyvolia.utracdriver.signup.helpers.ConfigPreferences;
import com.parse.Parse;
import com.squareup.otto.Bus;

/**
 * Holds the process-wide Otto bus (main-thread only) with the relays that answer its requests,
 * and connects the Parse SDK to the back end given by the settings resources.
 */
public class App extends Application {

    private Bus bus;

    @Override
    public void onCreate() {
        super.onCreate();
        bus = new Bus();
        bus.register(new DeliveryRequestService(bus));
        bus.register(new ReportRefreshService(bus));
        // Screens such as Login and Register use Parse without calling initializeApp, so Parse
        // is ready for the stored country (Jordan before one is stored) from the start.
        String country = ConfigPreferences.getString(ConfigPreferences.getPreferences(this), "Country");
        initializeApp(country != null ? country : "jordan");
    }

    public Bus getBus() {
        return bus;
    }

    /**
     * Every country ("jordan", "turkey", "palestine") is served by the same back end. Parse
     * 1.17.3 keeps its first initialisation and only logs a warning on later calls.
     */
    public void initializeApp(String country) {
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .server(getString(R.string.parse_server_url))
                .build());
    }

    /**
     * The LiveQuery websocket address for the country's back end.
     */
    public static String PARSE_SUBSCRIBE(String country, Context context) {
        return context.getString(R.string.parse_live_query_url);
    }
}
