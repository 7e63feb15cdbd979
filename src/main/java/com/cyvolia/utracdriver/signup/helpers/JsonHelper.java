/*
 * Reads a country list from the app asset countries.json. The file is loaded whole as UTF-8 text
 * and then parsed as a JSON array of objects. Each object's name, dial_code and code are copied
 * into a new CountryObject.
 */
package com.cyvolia.utracdriver.signup.helpers;

import android.content.Context;

import com.cyvolia.utracdriver.signup.objects.CountryObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    Context context;

    public JsonHelper(Context context) {
        this.context = context;
    }


    public List<CountryObject> getCountriesWithCode(){

        List<CountryObject> list = new ArrayList<>();

        // Null if the asset cannot be opened or read.
        String jsonString  = loadJSONFromAsset("countries.json");

        try {
            JSONArray root = new JSONArray(jsonString);
            for ( int i = 0 ; i < root.length() ; i++ ) {

                CountryObject country = new CountryObject();

                JSONObject countryObject = root.getJSONObject(i);
                String name = countryObject.getString("name");
                country.setName(name);
                // The dial code goes into setCode, while the short code goes into
                // setCountryCodeText.
                String dial_code = countryObject.getString("dial_code");
                country.setCode(dial_code);
                String code = countryObject.getString("code");
                country.setCountryCodeText(code);
                list.add(country);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;

    }

    public String loadJSONFromAsset(String assetPath)  {
        String json = null;
        try {
            InputStream stream = this.context.getAssets().open(assetPath);
            // The buffer size comes from available(), and a single read fills it.
            int size = stream.available();
            byte[] bytes = new byte[size];
            stream.read(bytes);
            stream.close();
            json = new String(bytes, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            // Returns null instead of throwing when the asset is missing or unreadable.
            return null;
        }
        return json;
    }
}
