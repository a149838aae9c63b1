/*
 * Holds one photo record, either from a captured bitmap with its creator and upload time or from a
 * Firebase database snapshot. The snapshot constructor starts from empty strings and fills each
 * field from the snapshot's key and child values, so fields never read stay empty.
 */
package com.lanvivik.pcrew;

import android.graphics.Bitmap;

import com.google.firebase.database.DataSnapshot;

public class PCREWPhoto {
    private String id = "";
    private String url = "";
    private String thumb = "";
    private String creator = "";
    private String uploadedOn = "";
    private Bitmap picture = null;

    /**
     * Only this constructor sets the bitmap, and it leaves id, url and thumb as empty strings.
     */
    public PCREWPhoto(Bitmap bitmap, String creator, String uploadedOn) {
        this.picture = bitmap;
        this.creator = creator;
        this.uploadedOn = uploadedOn;
    }

    public PCREWPhoto(String id, String creator, String thumb, String uploadedOn, String url) {
        this.id = id;
        this.creator = creator;
        this.thumb = thumb;
        this.uploadedOn = uploadedOn;
        this.url = url;
    }

    /**
     * Every field is first set to an empty string, so any child missing from the snapshot still
     * reads as empty.
     */
    public PCREWPhoto(DataSnapshot dataSnapshot) {
        this("", "", "", "", "");
        updateWith(dataSnapshot);
    }

    /**
     * Each child value is turned into text with toString, so a number stored under uploadedOn
     * becomes its string form, and a missing child gives an empty string.
     */
    private void updateWith(DataSnapshot dataSnapshot) {
        this.id = dataSnapshot.getKey();
        Object obj = dataSnapshot.child("url").getValue();
        this.url = obj != null ? obj.toString() : "";
        obj = dataSnapshot.child("thumb").getValue();
        this.thumb = obj != null ? obj.toString() : "";
        obj = dataSnapshot.child("creator").getValue();
        this.creator = obj != null ? obj.toString() : "";
        obj = dataSnapshot.child("uploadedOn").getValue();
        this.uploadedOn = obj != null ? obj.toString() : "";
    }

    public String getUploadedOn() {
        return uploadedOn;
    }

    public void setUploadedOn(String uploadedOn) {
        this.uploadedOn = uploadedOn;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns the id, which for a snapshot-built photo is the snapshot's key.
     */
    public String getUid() {
        return id;
    }

    public Bitmap getBitmap() {
        return picture;
    }
}
