package com.cyvolia.utracdriver.signup.objects;

/**
 * One country of the phone-number country picker: its name, dialling code (e.g. "+962") and ISO
 * code (e.g. "JO").
 */
public class CountryObject {

    private String name;
    private String code;
    private String countryCodeText;
    private boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCountryCodeText(String countryCodeText) {
        this.countryCodeText = countryCodeText;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
