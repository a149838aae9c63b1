/*
 * Holds one crew member's profile, built either from constructor arguments or from a Firebase
 * DataSnapshot through updateWith. updateWith overwrites most fields, putting an empty string,
 * false, 0 or null in place of any missing child. Equality and hashing rest on the uid alone, so
 * the same member read twice from the database compares equal. getBalance hands the uid to a new
 * Balance, which is where SplitBillsAlgorithm reads paid and spent amounts. The location is an
 * android Location, created on first use by setLocation.
 */
package com.lanvivik.pcrew.Models;

import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class User implements Serializable {
    private String uid = "";
    private String name = "";
    private String email = "";
    private Location location = null;
    private int age = 0;
    private String gender = "";
    private String device = "android";
    private Bitmap picture = null;
    private String pictureUrl = "";
    private boolean pending = false;
    private String registeredOn = "";
    private String provider = "email";
    private Map<String,String> crews = new HashMap<>();
    private String description = "";

    public User() { }

    /**
     * Age goes through Integer.parseInt, so a non-numeric or null age string throws
     * NumberFormatException here. Pending is true only for the exact lowercase string "true"; null
     * or any other text gives false. The uid stays at its empty default.
     */
    public User(String name, String age, String gender, String device, String email, String registeredOn, String pending) {
        this.name = name;
        this.age = Integer.parseInt(age);
        this.gender = gender;
        this.device = device;
        this.email = email;
        this.registeredOn = registeredOn;
        this.picture = null;
        if ("true".equals(pending)) {
            this.pending = true;
        } else {
            this.pending = false;
        }
        this.crews = new HashMap<String,String>();
    }

    /**
     * This is the same as the constructor above, but it also sets the uid and leaves pictureUrl
     * null instead of an empty string.
     */
    public User(String name, String age, String gender, String device, String email, String registeredOn, String pending, String uid) {
        this.name = name;
        this.age = Integer.parseInt(age);
        this.gender = gender;
        this.device = device;
        this.email = email;
        this.registeredOn = registeredOn;
        this.picture = null;
        if ("true".equals(pending)) {
            this.pending = true;
        } else {
            this.pending = false;
        }
        this.uid = uid;
        this.crews = new HashMap<String,String>();
        this.pictureUrl = null;
    }

    public User(String uid, String email, boolean pending,String name) {
        this.email = email;
        this.pending = pending;
        this.name = name;
        this.uid = uid;

        if (pending && (name==null)) {
            this.name = email.split("@")[0];
        } else if (name!=null) {
            this.name = name;
        } else {
            this.name="Unknown";
        }

        crews = new HashMap<>();
        registeredOn = Calendar.getInstance().getTime().toString();
    }

    /**
     * This passes a null uid, so such a user equals only itself and hashes to 0.
     */
    public User(String email,boolean pending) {
        this(null, email, pending, null);
    }

    /**
     * The empty name is non-null, so the chained constructor keeps it rather than deriving one.
     * updateWith then replaces every field it reads.
     */
    public User (DataSnapshot dataSnapshot) {
        this("","",false, "");
        updateWith(dataSnapshot);
    }

    /**
     * The uid always comes from the snapshot's key, whether or not the node has children.
     */
    public void updateWith(DataSnapshot dataSnapshot) {
        this.uid = dataSnapshot.getKey();
        Object email = dataSnapshot.child("email").getValue();
        this.email = (email!=null ? email.toString() : "");
        Object name = dataSnapshot.child("name").getValue();
        this.name = (name!=null ? name.toString() : "");
        Object pending = dataSnapshot.child("pending").getValue();
        // The value is cast straight to boolean, so a stored value that is not a Boolean throws
        // ClassCastException.
        this.pending = (pending!=null ? (boolean) pending : false) ;

        if (dataSnapshot.child("location").getValue() != null) {
            if (dataSnapshot.child("location").getChildren() != null) {
                Log.d("pcrew_log", "Location present");
                // Only non-null children are kept, each one as a double (a whole number comes as
                // a Long).
                Map<String, Double> locationMap = new HashMap<String, Double>();
                DataSnapshot locationDataSnapshot = dataSnapshot.child("location");
                for (DataSnapshot children : locationDataSnapshot.getChildren()) {
                    if (children.getValue() != null) {
                        locationMap.put(children.getKey(), ((Number) children.getValue()).doubleValue());
                    }
                }
                // Both coordinates are required; if only one is present, any earlier location is
                // discarded.
                if (!locationMap.containsKey("latitude") ||
                        !locationMap.containsKey("longitude")) {
                    this.location = null;
                } else {
                    this.setLocation(locationMap.get("latitude"), locationMap.get("longitude"));
                }
            } else {
                this.location = null;
            }
        } else {
            this.location = null;
        }

        Object gender = dataSnapshot.child("gender").getValue();
        this.gender = (gender!=null ? gender.toString() : "");
        Object age = dataSnapshot.child("age").getValue();
        // A missing age becomes an empty string, which fails to parse and leaves 0. For example,
        // "31" gives 31 and "31.5" gives 0.
        try {
            this.age = Integer.parseInt(age!=null ? age.toString() : "");
        } catch (NumberFormatException e) {
            System.out.println("Could not parse " + e);
            this.age = 0;
        }
        Object pictureUrl = dataSnapshot.child("picture").getValue();
        this.pictureUrl = (pictureUrl!=null ? pictureUrl.toString() : "");
        Object registeredOn = dataSnapshot.child("registeredOn").getValue();
        this.registeredOn = (registeredOn!=null ? registeredOn.toString() : "");

        // The map is emptied in place before refilling, so crews removed from the database do not
        // linger. Anyone holding the map from getCrews sees the new contents.
        this.crews.clear();

        if (dataSnapshot.child("crews").getChildren() != null) {
            for (DataSnapshot children : dataSnapshot.child("crews").getChildren()) {
                if (children.getValue() != null) {
                    this.crews.put(children.getKey(), children.getValue().toString());
                }
            }
        }
        Object provider = dataSnapshot.child("provider").getValue();
        this.provider = (provider!=null ? provider.toString() : "");
    }

    public String getUid() {
        return this.uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return this.name;
    }

    /**
     * The new name is returned so the call can be used inline.
     */
    public String setName(String name) {
        this.name = name;
        return this.name;
    }

    public String getEmail() {
        return this.email;
    }

    /**
     * This returns the live map, so changes made by the caller alter this user.
     */
    public Map<String,String> getCrews() {
        return this.crews;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getAge() {
        return this.age;
    }

    public void setAge(int ageInt) {
        this.age = ageInt;
    }

    /**
     * Unlike updateWith, a string that cannot be parsed leaves the previous age unchanged here
     * instead of resetting it to 0.
     */
    public void setAge(String age) {
        try {
            this.age = Integer.parseInt(age);
        } catch (NumberFormatException e) {
            System.out.println ("Could not parse " + e);
        }
    }

    public String getGender() {
        return this.gender;
    }

    public String getDevice() { return this.device; }

    public String getProvider() {
        return this.provider;
    }

    public Bitmap getPicture() {
        return this.picture;
    }

    public void setPicture(Bitmap picture) {
        this.picture = picture;
    }

    /**
     * The value can be null after the eight-argument constructor, but an empty string after
     * updateWith.
     */
    public String getPictureurl() {
        return this.pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public boolean getPending() {
        return this.pending;
    }

    public void setPending(String pending) {
        if ("true".equals(pending)) {
            this.pending = true;
        } else {
            this.pending = false;
        }
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * The user key is the uid itself, and setUserKey writes the same field.
     */
    public String getUserKey() {
        return this.uid;
    }

    public void setUserKey(String userKey) {
        this.uid = userKey;
    }

    public String getRegisteredOn() {
        return registeredOn;
    }

    public Location getLocation() {
        return this.location;
    }

    /**
     * The description is rebuilt on each call, so it always reflects the current name, email and
     * uid.
     */
    public String getDescription() {
        this.description = "[ Name : " + this.name + ", Email : " + this.email + ", ID : " + this.uid +"]";
        return this.description;
    }

    /**
     * A Location is created only when none exists. Otherwise the existing object is changed in
     * place, and it is the same object that getLocation returned earlier.
     */
    public void setLocation(double latitude, double longitude ) {
        if (this.location == null ) {
            this.location = new Location("");
        }

        this.location.setLatitude(latitude);
        this.location.setLongitude(longitude);
    }

    public void setLocation(Location location ) {
        this.location = location;
    }

    /**
     * A fresh Balance is built on each call, so nothing is cached between calls.
     */
    public Balance getBalance() {
        if (this.uid != null) {
            return new Balance(this.uid);
        } else {
            return new Balance();
        }
    }

    /** A user is the same user when the uid is the same. */
    @Override
    public boolean equals(Object o) {
        // A null uid matches nothing but the same instance, so two unsaved users are never equal.
        return this == o || (o instanceof User && uid != null && uid.equals(((User) o).uid));
    }

    @Override
    public int hashCode() {
        // This matches equals: users with equal uids hash alike, and a null uid hashes to 0.
        return uid != null ? uid.hashCode() : 0;
    }
}
