/*
 * Holds one shared expense: who paid, the participants it covers as a map from user uid to email,
 * the amount, a description, a date and the crew uid. A bill is built either directly from users
 * or uids, or from a Firebase DataSnapshot through updateWith, which turns missing or malformed
 * fields into defaults. compareTo orders bills newest first, and both date formatting and date
 * parsing go through the app-wide dateFormatter of PCREWApp.
 */
package com.lanvivik.pcrew.Models;

import com.google.firebase.database.DataSnapshot;
import com.lanvivik.pcrew.Crews;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Bill implements Serializable, Comparable<Bill> {
    private String uid;
    private String whoPaid;
    private Map<String, String> forFriends = new HashMap<>();
    private float amount;
    private String description;
    private Date date;
    private String crew;

    /**
     * Leaves every field at its default so updateWith can fill it; date stays null until it is
     * parsed.
     */
    private Bill() {
    }

    //Bill without a uid
    public Bill(User user, ArrayList<User> friends, float amount, String description, Date date, Crews crew) {
        this.whoPaid = user.getUid();

        //Add all friends specified
        this.forFriends = new HashMap<String, String>();
        // Participants are keyed by uid, so a user listed twice counts once and keeps the last
        // email put.
        for (User f : friends)
            forFriends.put(f.getUid(), f.getEmail());

        this.amount = amount;
        this.description = description;
        this.date = date;
        this.crew = crew.getUid();
    }


    //Bill with a known uid
    public Bill(String uid, User user, ArrayList<User> friends, float amount, String description, Date date, Crews crew) {
        this.uid = uid;
        this.whoPaid = user.getUid();

        //Add all friends specified
        this.forFriends = new HashMap<String, String>();
        for (User f : friends)
            forFriends.put(f.getUid(), f.getEmail());

        this.amount = amount;
        this.description = description;
        this.date = date;
        this.crew = crew.getUid();
    }

    //This constructor is used to create a Bill by passing the uid of the user who paid (instead of the User Object)
    public Bill(String uid, Map<String, String> friends, float amount, String description, Date date, String crew) {
        this.whoPaid = uid;
        // The given map is stored as is, not copied, so later changes made through the caller's
        // reference show up in this bill.
        this.forFriends = friends;
        this.amount = amount;
        this.description = description;
        this.date = date;
        this.crew = crew;
    }

    //This constructor is used to create a Bill by passing the uid of the user who paid (instead of the User Object) + the Bill uid
    public Bill(String billUid, String uid, Map<String, String> friends, float amount, String description, Date date, String crew) {
        this(uid, friends, amount, description, date, crew);
        this.uid = billUid;
    }

    //Constructor used by Firebase to build the object based on the doc found in the database
    public Bill(DataSnapshot document) {
        this();
        updateWith(document);
    }


    /**
     * Missing text fields become "". Participants are those of the snapshot alone.
     */
    public void updateWith(DataSnapshot document) {
        this.uid = document.getKey();

        Object obj = document.child("whoPaid").getValue();
        this.whoPaid = (obj != null) ? obj.toString() : "";

        //Restore map of participants
        this.forFriends = new HashMap<>();
        // Participants are read from the forWho child and entries with a null value are skipped;
        // the map is rebuilt, so no earlier participant survives.
        if (document.child("forWho").getChildren() != null) {
            for (DataSnapshot child : document.child("forWho").getChildren()) {
                if (child.getValue() != null) {
                    this.forFriends.put(child.getKey(), child.getValue().toString());
                }

            }
        }

        // The amount is parsed from its text form, so a stored 12 or 12.5 becomes 12.0f or 12.5f;
        // a missing amount becomes the empty string, which fails to parse and yields 0.
        obj = document.child("amount").getValue();
        if (obj != null) {
            obj = obj.toString();
        } else {
            obj = "";
        }
        try {
            this.amount = Float.parseFloat((String) obj);
        } catch (NumberFormatException ne) {
            System.out.println("Could not parse " + ne);
            this.amount = 0.0f;
        }

        obj = document.child("description").getValue();
        this.description = (obj != null) ? obj.toString() : "";

        // The app formatter is tried first; if that throws, the English layout that Date.toString
        // produces is tried, and if both fail the date keeps its prior value, which is null for a
        // bill built from a snapshot.
        obj = document.child("date").getValue();
        try {
            if (obj != null) {
                this.date = PCREWApp.getInstance().dateFormatter.parse(obj.toString());
            } else {
                PCREWApp.getInstance().log("data inesistente");
                this.date = Calendar.getInstance().getTime();
            }
        } catch (Exception e) {
            try {
                this.date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH).parse(obj.toString());
            } catch (Exception f) {
                PCREWApp.getInstance().log("impossibile parsare data");
            }
        }

        obj = document.child("crew").getValue();
        this.crew = (obj != null) ? obj.toString() : "";
    }

    public String getUid() {
        return uid;
    }

    public String getWhoPaid() {
        return whoPaid;
    }

    public Map<String, String> getPaidFor() {
        return forFriends;
    }

    public float getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Formats with the same shared formatter that updateWith tries first when reading a date.
     */
    public String getDateString() {
        return PCREWApp.getInstance().dateFormatter.format(date);
    }


    public String getCrew() {
        return crew;
    }

    /**
     * Reverses Date order so sorting puts the newest bill first: a bill dated later compares as
     * negative against an earlier one. If either date is null the two count as equal.
     */
    @Override
    public int compareTo(Bill o) {
        if (getDate() != null && o.getDate() != null)
            return getDate().compareTo(o.getDate()) * -1;
        else return 0;
    }


}
