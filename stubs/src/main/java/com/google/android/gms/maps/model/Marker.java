/* Stand-in for the Google Maps SDK (a renderer, not rebuilt): a marker on the map. */
package com.google.android.gms.maps.model;

public class Marker {
}
