package com.cyvolia.utracdriver.main.helpers;

/**
 * One named fee amount from the server config ("fee" or "feebuyer"), kept as JSON in
 * ConfigPreferences.
 */
public class Fee {

    private String name;
    private double value;

    public Fee(String name, double value) {
        this.name = name;
        this.value = value;
    }
}
