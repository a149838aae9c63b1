/*
 * Represents a map point with title, detail, address, date text, creator and an optional Location,
 * identified by a uid that stays null until known. Pins come from the two plain constructors or
 * from a Firebase DataSnapshot through updateWith. updateWith replaces every field from the
 * snapshot, turning missing text into empty strings and a missing coordinate into a null location.
 */
package com.lanvivik.pcrew.Models;

import android.location.Location;

import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.DataSnapshot;

public class Pin {
    private String uid;
    private String creator;
    private String title;
    private String detail;
    private String address;
    private Location location;
    private String date;

    private Marker marker = null; //The marker connected to it

    /**
     * Starts with a null uid and every other field unset; only the snapshot constructor uses it,
     * before updateWith.
     */
    private Pin() {
        this.uid = null;
    }

    public Pin(String title, String detail, String address, String date, Location location, String creator) {
        this.uid = null; //We dont know for now the UID
        this.creator = creator;
        this.address = address;
        this.location = location;
        this.detail = detail;
        this.date = date;
        this.title = title;

    }

    public Pin(String uid, String title, String detail, String address, String date, Location location, String creator) {
        this.uid = uid;
        this.creator = creator;
        this.address = address;
        this.location = location;
        this.detail = detail;
        this.date = date;
        this.title = title;
    }

    //Constructor used by Firebase to build the object based on the doc found in the database
    public Pin(DataSnapshot document) {
        this();
        updateWith(document);
    }

    public void updateWith(DataSnapshot document) {
        this.uid = document.getKey();
        Object obj = document.child("creator").getValue();
        this.creator = (obj != null) ? obj.toString() : "";

        obj = document.child("title").getValue();
        this.title = (obj != null) ? obj.toString() : "";

        obj = document.child("detail").getValue();
        this.detail = (obj != null) ? obj.toString() : "";

        obj = document.child("address").getValue();
        this.address = (obj != null) ? obj.toString() : "";

        obj = document.child("date").getValue();
        this.date = (obj != null) ? obj.toString() : "";

        // Coordinates are read as nested paths; both must be present, otherwise the location is
        // dropped rather than kept from before.
        Object lon = document.child("location/longitude").getValue();
        Object lat = document.child("location/latitude").getValue();
        if (lon != null && lat != null) {
            // Both coordinates are numbers; a whole one comes back as a Long.
            setLocation(((Number) lat).doubleValue(), ((Number) lon).doubleValue());
        } else {
            this.location = null;
        }
    }

    /**
     * Reuses the existing Location when there is one, so a Location object already handed out by
     * getLocation is updated in place by a later updateWith; otherwise a new one with an empty
     * provider is made.
     */
    private void setLocation(double lat, double lon) {
        if (this.location == null) {
            this.location = new Location("");
        }
        this.location.setLatitude(lat);
        this.location.setLongitude(lon);
    }

    public String getUid() {
        return uid;
    }

    public String getCreator() {
        return creator;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public String getDate() {
        return date;
    }

    public Location getLocation() {
        return location;
    }

    public String getAddress() {
        return address;
    }

}
