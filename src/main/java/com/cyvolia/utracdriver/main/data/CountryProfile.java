package com.cyvolia.utracdriver.main.data;

import android.content.Context;

import java.util.Collections;
import java.util.List;

/**
 * Per-country settings for the countries the app serves, chosen by the "Country" value stored in
 * ConfigPreferences: "jordan", "turkey" or "palestine".
 */
public class CountryProfile {

    private static final CountryProfile JORDAN =
            new CountryProfile("Jordan", "JD", "+962", 31.9539, 35.9106);
    private static final CountryProfile TURKEY =
            new CountryProfile("Turkey", "TL", "+90", 41.0082, 28.9784);
    private static final CountryProfile PALESTINE =
            new CountryProfile("Palestine", "ILS", "+970", 31.9038, 35.2034);

    private final String name;
    private final String currency;
    private final List<PhoneKey> phoneKey;
    private final double firstLat;
    private final double firstLng;

    private CountryProfile(String name, String currency, String phoneCode, double firstLat, double firstLng) {
        this.name = name;
        this.currency = currency;
        this.phoneKey = Collections.singletonList(new PhoneKey(phoneCode));
        this.firstLat = firstLat;
        this.firstLng = firstLng;
    }

    /**
     * Jordan when the country is null (nothing stored, or cleared at logout) or unknown.
     */
    public static CountryProfile getInstance(Context context, String country) {
        if ("turkey".equals(country)) {
            return TURKEY;
        } else if ("palestine".equals(country)) {
            return PALESTINE;
        }
        return JORDAN;
    }

    public String getName() {
        return name;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * The dialling codes of the country, never empty.
     */
    public List<PhoneKey> getPhoneKey() {
        return phoneKey;
    }

    /**
     * Latitude of the point the map shows first (the main city).
     */
    public double getFirstLat() {
        return firstLat;
    }

    public double getFirstLng() {
        return firstLng;
    }
}
