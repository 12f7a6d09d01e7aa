/*
 * Calls the Google geocoding JSON web service over HTTP GET and turns each entry in its results
 * array into a GeocodingLocation. The constructor fixes the endpoint, API key and language. Both
 * public fetch methods build a query string, call getResponseForUrl, then pass the body to
 * parseLocations. A failed request or unparsable body gives an empty list, while a null location
 * or an encoding failure gives null. Calls block on the network.
 */
package com.torvilor.android.geo.geocoder;

import android.content.Context;
import android.location.Location;

import com.torvilor.android.logger.Log;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleGeocoder {

    private static final String TAG = "GoogleGeocoder";

    private static final String GEOCODE_URL = "https://maps.googleapis.com/maps/api/geocode/json";
    private static final String GEOCODE_URL_CHINA = "https://maps.google.cn/maps/api/geocode/json";
    private String apiKey;
    /**
     * Endpoint chosen in the constructor; the local variable url in getResponseForUrl shadows it.
     */
    private String url;
    private String language;

    public GoogleGeocoder(String l) {
        apiKey = AppSingleton.getInstance().getMetadata("com.google.android.geo.API_KEY");
        // Baidu mode switches to the China host of the same service.
        if (VuezoneModel.useBaidu()) {
            url = GEOCODE_URL_CHINA;
        } else {
            url = GEOCODE_URL;
        }
        // A geocoder address set in the "Phoenix" preferences, as the server's is, goes before both.
        url = AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE).getString("geocodeUrl", url);

        language = l;
    }


    public List<GeocodingLocation> fetchLocationsForLocation(Location location) {

        // A null location returns null instead of an empty list.
        if (location == null) {
            return null;
        }

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // Joined with a comma, e.g. 48.85 and 2.35 become "48.85,2.35", which encoding turns into
        // "48.85%2C2.35".
        String fullCoordinates = latitude + "," + longitude;

        String url_encoded = null;
        try {
            url_encoded = URLEncoder.encode(fullCoordinates, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        // The key and language are appended unencoded; language is the code passed to the
        // constructor.
        String response = getResponseForUrl(url + "?latlng=" + url_encoded + "&key=" + apiKey + "&language=" + language);

        return parseLocations(response);
    }

    public List<GeocodingLocation> fetchLocationsForAddress(String address) {
        String url_encoded = null;
        try {
            // A space becomes "+" here, e.g. "Main St" is sent as "Main+St".
            url_encoded = URLEncoder.encode(address, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        String response = getResponseForUrl(url + "?address=" + url_encoded + "&key=" + apiKey + "&language=" + language);

        return parseLocations(response);
    }

    /**
     * Returns the body only for HTTP 200; any other status or an I/O failure yields null after
     * logging.
     */
    private String getResponseForUrl(String httpUrl) {
        // The API key is left out of the log
        Log.d(TAG, "Sending request: " + httpUrl.replace("&key=" + apiKey, ""));
        String response = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(httpUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(false);
            connection.setRequestMethod("GET");
            // Waits at most 10 seconds for data once connected.
            connection.setReadTimeout(10000);
            connection.connect();
            int status = connection.getResponseCode();

            if (status == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line = null;
                StringBuilder sb = new StringBuilder();

                while ((line = reader.readLine()) != null) {
                    // Line breaks are dropped, which JSON parsing tolerates.
                    sb.append(line);
                }
                reader.close();
                response = sb.toString();
                Log.d(TAG, "Received: " + response);
            } else if (connection.getErrorStream() != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                String line = null;
                StringBuilder sb = new StringBuilder();

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();

                Log.d(TAG, "Received: " + sb.toString());
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                // Released in every outcome, including exceptions.
                connection.disconnect();
            }
        }

        return response;
    }


    /**
     * A null response or a body without a results array gives an empty list.
     */
    private List<GeocodingLocation> parseLocations(String response) {
        List<GeocodingLocation> locations = new ArrayList<GeocodingLocation>();

        if (response != null) {
            try {
                JSONObject geocodingInfo = new JSONObject(response);
                JSONArray results = geocodingInfo.getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    JSONObject result = results.getJSONObject(i);
                    // Entries are added one at a time, so if the third fails to parse, the list
                    // keeps the first two.
                    GeocodingLocation l = new GeocodingLocation(result);
                    locations.add(l);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return locations;
    }
}
