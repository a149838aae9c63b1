/*
 * Sends one nearby-search request per place type on a Volley queue. Every answer feeds a shared
 * Search, which merges the places by id. The listener hears once: when the last request has
 * answered, or at the first error. setContext must run before loadNearByPlaces, because
 * requestQueue is null until then.
 */
package com.lanvivik.pcrew.GooglePlaces;

import android.content.Context;
import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the places near a point through the Google Places web service's nearby search: one
 * request a type, answered once with the places of every type, each place once.
 */
public class GoogleDataProvider {
    /**
     * The URL is built from this host on each call, so a new value affects only later searches.
     */
    public static String placesHost = "https://maps.googleapis.com";

    public interface GoogleDataProviderResultListener {
        void onResponse(ArrayList<GooglePlace> places);

        void onError(Exception e);
    }

    private static final GoogleDataProvider ourInstance = new GoogleDataProvider();
    private Context context;
    private RequestQueue requestQueue;

    public static GoogleDataProvider getInstance() {
        return ourInstance;
    }

    private GoogleDataProvider() {
    }

    public void setContext(Context context) {
        // The application context keeps the singleton from holding an activity. Each call makes a
        // new queue, and requests already queued stay on the old one.
        this.context = context.getApplicationContext();
        this.requestQueue = Volley.newRequestQueue(this.context);
    }

    /**
     * Returns false before setContext has been called.
     */
    public boolean isGooglePlayServicesAvailable() {
        return context != null
                && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public void loadNearByPlaces(double latitude, double longitude, int radius, List<String> types,
                                 GoogleDataProviderResultListener listener) {
        // With an empty type list, pending starts at 0, no request is sent and the listener never
        // hears.
        final Search search = new Search(types.size(), listener);
        for (String type : types) {
            // For example, 45.0, 7.5, radius 5000 and type bar build
            // .../nearbysearch/json?location=45.0%2C7.5&radius=5000&type=bar, with the comma
            // encoded.
            String url = Uri.parse(placesHost + "/maps/api/place/nearbysearch/json").buildUpon()
                    .appendQueryParameter("location", latitude + "," + longitude)
                    .appendQueryParameter("radius", String.valueOf(radius))
                    .appendQueryParameter("type", type)
                    .build().toString();
            requestQueue.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject answer) {
                    search.answered(answer);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    search.failed(error);
                }
            }));
        }
    }

    /** One search: the places of the types answered so far; the listener hears once. */
    private static class Search {
        /**
         * Keyed by place_id in first-seen order, so a place returned for two types appears once,
         * as its first copy.
         */
        private final Map<String, GooglePlace> places = new LinkedHashMap<>();
        private final GoogleDataProviderResultListener listener;
        /**
         * Counts the requests that have not answered; over is set once the listener has heard.
         */
        private int pending;
        private boolean over;

        Search(int pending, GoogleDataProviderResultListener listener) {
            this.pending = pending;
            this.listener = listener;
        }

        void answered(JSONObject answer) {
            try {
                JSONArray results = answer.getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    GooglePlace place = new GooglePlace(results.getJSONObject(i));
                    if (!places.containsKey(place.getId())) places.put(place.getId(), place);
                }
            } catch (JSONException e) {
                // One unreadable answer fails the whole search. pending is not decreased, and over
                // then blocks any later success.
                failed(e);
                return;
            }
            // With three types, pending goes 3, 2, 1, 0, and only the third answer delivers the
            // merged list.
            if (--pending == 0 && !over) {
                over = true;
                listener.onResponse(new ArrayList<>(places.values()));
            }
        }

        void failed(Exception e) {
            // A second error, or an error after the list was delivered, is ignored.
            if (over) return;
            over = true;
            listener.onError(e);
        }
    }
}
