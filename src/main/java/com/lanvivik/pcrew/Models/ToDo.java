/*
 * Represents a to-do item with title, creator, done flag and date, built directly or from a
 * Firebase DataSnapshot through updateWith. compareTo sorts newest first and treats a missing date
 * as a tie.
 */
package com.lanvivik.pcrew.Models;

import com.google.firebase.database.DataSnapshot;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ToDo implements Comparable<ToDo> {
    private String uid;
    private String creator;
    private String title;
    private Boolean done;
    private Date date;

    public ToDo(String uid, String title, String creator, Boolean done, Date date) {
        this.uid = uid;
        this.creator = creator;
        this.date = date;
        this.title = title;
        this.done = done;
    }

    public ToDo(String title, String creator, Date date) {
        this(null, title, creator, false, date);
    }

    //Constructor used by Firebase to build the object based on the doc found in the database
    public ToDo(DataSnapshot document) {
        // Seeds empty strings, false and the current time, so if both date formats fail in
        // updateWith the item keeps the current time instead of null.
        this(null, "", "", false, Calendar.getInstance().getTime());
        updateWith(document);
    }


    public void updateWith(DataSnapshot document) {
        this.uid = document.getKey();
        Object obj = document.child("creator").getValue();
        this.creator = (obj != null) ? obj.toString() : "";

        obj = document.child("title").getValue();
        this.title = (obj != null) ? obj.toString() : "";

        // The raw value is cast straight to Boolean, so a missing done field gives null, replacing
        // the false seeded by the constructor.
        this.done = (Boolean) document.child("done").getValue();

        // Same two-step parse as Bill: the app formatter first, then the English Date.toString
        // layout; a missing date becomes the current time.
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

    public Boolean getDone() {
        return done;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Formats with the shared app formatter that updateWith also tries first.
     */
    public String getDateString() {
        return PCREWApp.getInstance().dateFormatter.format(date);
    }

    @Override
    public int compareTo(ToDo o) {
        if (getDate() != null && o.getDate() != null)
            return getDate().compareTo(o.getDate()) * -1;
        else return 0;
    }


}
