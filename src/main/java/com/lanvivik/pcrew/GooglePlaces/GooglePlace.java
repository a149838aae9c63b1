/*
 * Builds one place from a single result object of the answer. Missing required keys throw
 * JSONException, which Search turns into the failure of the whole search.
 */
package com.lanvivik.pcrew.GooglePlaces;

import android.location.Location;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One place of a nearby search, read from the Places web service's answer.
 */
public class GooglePlace {
    private String id;
    private String name;
    private String description;
    private Uri iconUri;
    private Location coordinate;

    public GooglePlace(JSONObject result) throws JSONException {
        id = result.getString("place_id");
        name = result.getString("name");
        // Only the vicinity is optional; it becomes an empty string when absent.
        description = result.optString("vicinity", "");
        iconUri = Uri.parse(result.getString("icon"));
        JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
        // The Location gets an empty provider name and only latitude and longitude, so it serves
        // as a coordinate holder.
        coordinate = new Location("");
        coordinate.setLatitude(location.getDouble("lat"));
        coordinate.setLongitude(location.getDouble("lng"));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Uri getIconUri() {
        return iconUri;
    }

    public Location getCoordinate() {
        return coordinate;
    }
}
