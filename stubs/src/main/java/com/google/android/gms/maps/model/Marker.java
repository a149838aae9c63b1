/* Stand-in for the Google Maps SDK (a renderer, not rebuilt): a marker on the map. */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class Marker {
    private final GoogleMap map;
    private final String title;
    private final BitmapDescriptor icon;
    private LatLng position;
    private Object tag;
    private boolean removed;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        map.markerChanged(this);
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * The Maps SDK's Marker has no isRemoved; this stub records removal as a flag and reports it
     * to the map.
     */
    public boolean isRemoved() {
        return removed;
    }

    public void remove() {
        removed = true;
        map.markerChanged(this);
    }
}
