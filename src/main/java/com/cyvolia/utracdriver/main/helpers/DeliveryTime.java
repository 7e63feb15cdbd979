package com.cyvolia.utracdriver.main.helpers;

/**
 * One named delivery time in minutes from the server config ("deliverytimes"), kept as JSON in
 * ConfigPreferences.
 */
public class DeliveryTime {

    private String name;
    private int minutes;

    public DeliveryTime(String name, int minutes) {
        this.name = name;
        this.minutes = minutes;
    }
}
