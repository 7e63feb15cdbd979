package com.cyvolia.utracdriver.main.helpers;

/**
 * One main category from the "getMainCategories" cloud function, kept as JSON in
 * ConfigPreferences.
 */
public class MainCategory {

    private String objectId;
    private String category;

    public MainCategory(String objectId, String category) {
        this.objectId = objectId;
        this.category = category;
    }
}
