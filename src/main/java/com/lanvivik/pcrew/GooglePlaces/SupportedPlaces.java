package com.lanvivik.pcrew.GooglePlaces;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The place types the map can search for: the Places type key and its label, in the order the
 * search dialog lists them.
 */
public final class SupportedPlaces {
    public static final Map<String, String> possibleTypesDictionary;

    static {
        Map<String, String> types = new LinkedHashMap<>();
        types.put("restaurant", "Restaurants");
        types.put("bar", "Bars");
        types.put("cafe", "Cafes");
        types.put("lodging", "Hotels");
        types.put("museum", "Museums");
        types.put("supermarket", "Supermarkets");
        types.put("pharmacy", "Pharmacies");
        types.put("gas_station", "Gas stations");
        possibleTypesDictionary = Collections.unmodifiableMap(types);
    }

    private SupportedPlaces() {
    }
}
