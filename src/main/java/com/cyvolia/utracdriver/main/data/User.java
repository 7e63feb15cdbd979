/*
 * Holds one shared User in a static field: getInstance creates an empty one the first time it is
 * asked, and setInstance swaps in another, such as a user loaded back from JSON. The fields are
 * plain values set and read by the screens through getters and setters.
 */
package com.cyvolia.utracdriver.main.data;

/**
 * The user of this device. One instance is shared by the screens and stored as JSON by
 * UserPreferences.
 */
public class User {

    /**
     * A static field, so it lasts only as long as the process; after a restart it is empty until
     * set again.
     */
    private static User instance;

    private String num;
    private String username;
    private String password;
    private String userType;
    /**
     * false until set, so a fresh empty user counts as not verified.
     */
    private boolean verified;
    private String country;
    private String countryCode;
    private String nickname;

    /**
     * A fresh, empty user is made when none is set.
     */
    public static User getInstance() {
        // After setInstance(null) the next call creates a new empty user.
        if (instance == null) {
            instance = new User();
        }
        return instance;
    }

    /**
     * Replaces only the shared reference; code that kept the old object goes on seeing its values.
     */
    public static void setInstance(User user) {
        instance = user;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
