/*
 * Base IntentService whose static helpers fetch artist details from the Discogs web API in two
 * requests. searchArtistInfo takes the first artist hit for a name and passes its id to
 * fetchArtistInfo, which returns the first image URI and the profile text. Any exception, such as
 * no results, no images or a network error, is printed and turned into a null result.
 * onHandleIntent does nothing here, so subclasses provide the work.
 */
package com.dralavo.kumar.varun.songapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscogsService extends IntentService {
    /** Scheme and host of the Discogs web API. */
    public static String baseUrl = "https://api.discogs.com";

    public DiscogsService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }

    /**
     * Returns {image uri, profile} or null. For example, the name "Daft  Punk" becomes
     * q=Daft%20Punk. The name must not be null: the URL is built before the try, so a null name
     * throws out of this method.
     */
    public static String[] searchArtistInfo(String name){

        HttpURLConnection connection = null;
        // Whitespace runs become a single encoded space, the rest of the name is escaped for the query
        String firstURL = baseUrl + "/database/search?page=1&per_page=1&key=YOUR_DISCOGS_KEY&secret=YOUR_DISCOGS_SECRET&type=artist&" + "q=" + Uri.encode(name.replaceAll("\\s+", " "));

        try {
            URL url = new URL(firstURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            InputStream inputStream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder buf = new StringBuilder();
            String line=null;
            while ((line=reader.readLine()) != null) {
                // Lines are joined with '\r', which the JSON parser reads as whitespace.
                buf.append(line).append('\r');
            }
            reader.close();
            String finalJson = buf.toString();
            JSONObject obj = new JSONObject(finalJson);
            JSONArray data = obj.getJSONArray("results");
            // per_page=1 asks for a single hit. An empty results array makes this throw, so the
            // method returns null.
            JSONObject obj2 = data.getJSONObject(0);
            // getString also returns a numeric id as its text form.
            String id = obj2.getString("id");
            // The second request runs while this connection is still open; the finally block
            // closes it afterwards.
            String[] fetchedData = fetchArtistInfo(id);
            return fetchedData;

        } catch (Exception e) {
            e.printStackTrace();
            // writing exception to log
        }

        finally {

            if(connection!=null)
            {
                connection.disconnect();
            }
        }

        // Only reached after an exception has been caught.
        return null;

    }

    /**
     * Returns an array holding the first image's "uri" at index 0 and the artist "profile" at
     * index 1, or null if either lookup fails.
     */
    public static String[] fetchArtistInfo(String id) {

        HttpURLConnection connection = null;
        String firstURL = baseUrl + "/artists/" +id +"?key=YOUR_DISCOGS_KEY&secret=YOUR_DISCOGS_SECRET";
        String[] fetchedInfo = new String[2];

        try {
            URL url = new URL(firstURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            InputStream inputStream = connection.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder buf = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                buf.append(line).append('\r');
            }
            reader.close();
            String finalJson = buf.toString();
            JSONObject obj = new JSONObject(finalJson);

            // An artist with no "images" key or an empty array makes this throw, so no profile is
            // returned either.
            JSONArray data = obj.getJSONArray("images");

            JSONObject object = data.getJSONObject(0);

            fetchedInfo[0] = object.getString("uri");
            fetchedInfo[1] = obj.getString("profile");

            return fetchedInfo;

        } catch (Exception e) {
            e.printStackTrace();
            // writing exception to log
        }
        finally {
            if(connection!=null)
            {
                connection.disconnect();
            }
        }

        return null;
    }
}
