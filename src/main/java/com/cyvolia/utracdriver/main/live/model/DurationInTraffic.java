package com.cyvolia.utracdriver.main.live.model;

/**
 * A leg's travel time with traffic, as display text (e.g. "12 mins").
 */
public class DurationInTraffic {

    private String text;

    public String getText() {
        return text;
    }
}
