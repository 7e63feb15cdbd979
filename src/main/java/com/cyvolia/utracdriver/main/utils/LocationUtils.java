/*
 * Static location helpers with no shared state. One turns coordinates into a short readable
 * address with the platform Geocoder. Another asks the "getAddressFromLocation" cloud function for
 * an address map, and a third builds a Retrofit client for the Places nearby-search base URL.
 */
package com.cyvolia.utracdriver.main.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.cyvolia.utracdriver.main.live.RouteWebServices;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LocationUtils
{

    /**
     * Builds "subLocality, route, locality" from the first of up to five Geocoder results,
     * dropping missing parts, empty routes and routes containing "Unnamed Road". For example,
     * subLocality null, route "Main St", locality "Town" gives "Main St, Town". The geocoder call
     * blocks until it answers.
     */
    public static String getLocalAddressFromLocation(Context context, LatLng location)
    {
        String address = "";
        try
        {
            Geocoder gcd = new Geocoder(context, Locale.ENGLISH);
            List<Address> addresses = gcd.getFromLocation(location.latitude, location.longitude, 5);
            if (addresses == null) return address;
            String locality = null;
            String route = null;
            String subLocality = null;
            // An empty result list throws here, leaving all three parts null, so the method
            // returns the empty string.
            try
            {
                route = addresses.get(0).getThoroughfare();
                subLocality = addresses.get(0).getSubLocality();
                locality = addresses.get(0).getLocality();
            }
            catch (IndexOutOfBoundsException ignored)
            {

            }
            if (subLocality != null)
            {
                address += subLocality;
            }

            if (addresses.size() > 0 && route != null && !route.equals("") && !route.contains("Unnamed Road"))
            {
                address += (address.length() > 0 ? ", " + route : route);
            }

            if (locality != null)
            {
                address += address.length() > 0 ? ", " + locality : locality;
            }
        }
        catch (IOException | NullPointerException exception)
        {
            return address;
        }
        return address;
    }

    /**
     * ParseCloud.callFunction is synchronous, so this blocks the calling thread. It returns null
     * on a ParseException or a null result.
     */
    public static HashMap<String, Object> getAddressFromLocation(Context context, LatLng location)
    {
        HashMap<String, Object> params = new HashMap<>();
        params.put("location", new ParseGeoPoint(location.latitude, location.longitude));
        try
        {
            HashMap<String, Object> result = ParseCloud.callFunction("getAddressFromLocation", params);
            if (result != null) return result;

        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a new OkHttp client and Retrofit instance on each call. BODY-level logging writes
     * full request and response bodies to the log.
     */
    private static RouteWebServices routeNearbyService()
    {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://maps.googleapis.com/maps/api/place/nearbysearch/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(RouteWebServices.class);
    }
}
