/*
 * Holds one crew's data (name, destination, creator, members, bills, to-do entries, pins, picture
 * and creation date), built either locally from User objects or from a Firebase DataSnapshot.
 * updateWith overwrites the text fields and clears then refills each map from child nodes, so a
 * later snapshot replaces the earlier content rather than merging with it. The creation date moves
 * as text through the app's shared dateFormatter: setDate parses it and getCreatedOnStr formats it
 * back. compareTo orders crews by that date.
 */
package com.lanvivik.pcrew;

import android.graphics.Bitmap;

import com.google.firebase.database.DataSnapshot;
import com.lanvivik.pcrew.Models.PCREWApp;
import com.lanvivik.pcrew.Models.User;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Crews implements Comparable<Crews>{
    private String uid = "";
    private String name = "";
    private String destination = "";
    /**
     * Keyed by user uid; addFriend stores the email as the value, while updateWith stores whatever
     * each child of "crew" holds.
     */
    private Map<String, String> friends = new HashMap<>();
    /**
     * Filled only through setCrew, so it stays null after any constructor or updateWith.
     */
    private List<String> crew;
    private String creator = "";
    private String crewKey;
    private Map<String, String> bills = new HashMap<>();
    private String pictureUrl = "";
    private Bitmap picture = null;
    /**
     * Null when no date has been set or the last date text failed to parse.
     */
    private Date createdOn = null;
    private String description = "";
    private Map<String, String> pins = new HashMap<>();
    private Map<String, String> toDoList = new HashMap<>();
    private String image;


    public Crews(String uid, String name, String creator){
        this.uid = uid;
        this.name = name;
        this.creator = creator;
    }

    /**
     * A creator of null leaves creator as "". Members are keyed by uid, so two users with the same
     * uid end up as one entry. The current time is formatted and then parsed again, so createdOn
     * keeps only what the formatter's pattern keeps.
     */
    public Crews(String name, String destination, ArrayList<User> crew, User creator, Bitmap picture){
        this.name = name;
        this.destination = destination;
        if (creator != null){
            this.creator = creator.getUid();
        }
        this.picture = picture;
        if (crew != null){
            for (User user : crew){
                this.addFriend(user);
            }
        }
        this.setDate(PCREWApp.getInstance().dateFormatter.format(Calendar.getInstance().getTime()));
    }

    public Crews(DataSnapshot data){
        // Starts from empty strings so every field has a value before the snapshot is applied.
        this("","","");
        this.updateWith(data);
    }

    public void updateWith(DataSnapshot data){
        // The snapshot key becomes the uid, so a crew read back from Firebase is identified by its
        // node key.
        this.uid = data.getKey();
        this.name = (data.child("name").getValue() != null) ? data.child("name").getValue().toString() : "";
        this.destination = (data.child("destination").getValue() != null) ? data.child("destination").getValue().toString() : "";
        this.creator = (data.child("creator").getValue() != null) ? data.child("creator").getValue().toString() : "";
        this.friends.clear();
        if (data.child("crew").getChildren() != null) {
            for (DataSnapshot friend : data.child("crew").getChildren()) {
                if (friend.getValue() != null) {
                    this.friends.put(friend.getKey(), friend.getValue().toString());
                }
            }
        }
        // A missing createdOn child makes getValue() null and throws, and the catch leaves
        // createdOn as it was: null for a new object, or the previous date on a refresh. A present
        // but unparsable value clears it through setDate.
        try {
            this.setDate(data.child("createdOn").getValue().toString());
        } catch (Exception e){

        }
        this.description = (data.child("description").getValue() != null) ? data.child("description").getValue().toString() : "";
        this.bills.clear();
        if (data.child("bills").getChildren() != null) {
            for (DataSnapshot bill : data.child("bills").getChildren()) {
                if (bill.getValue() != null) {
                    this.bills.put(bill.getKey(), bill.getValue().toString());
                }
            }
        }
        this.toDoList.clear();
        if (data.child("todo").getChildren() != null) {
            for (DataSnapshot todo : data.child("todo").getChildren()) {
                if (todo.getValue() != null) {
                    this.toDoList.put(todo.getKey(), todo.getValue().toString());
                }
            }
        }
        // The "image" child feeds pictureUrl, not the image field.
        this.pictureUrl = (data.child("image").getValue() != null) ? data.child("image").getValue().toString() : "";
        this.pins.clear();
        if (data.child("pins").getChildren() != null) {
            for (DataSnapshot pin : data.child("pins").getChildren()) {
                if (pin.getValue() != null) {
                    this.pins.put(pin.getKey(), pin.getValue().toString());
                }
            }
        }
    }

    public void setUid(String key){
        this.uid = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String description) {
        this.destination = description;
    }

    /**
     * Independent of pictureUrl; set only through setImage.
     */
    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Map<String, String> getFriends() {
        return friends;
    }

    public List<String> getCrew(){
        return this.crew;
    }

    public void setCrew(List<String> crew) {
        this.crew = crew;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    @Override
    public String toString(){
        // Prints the Date object itself, so a crew without a date shows "null" in the last slot.
        return String.format("[%s, %s, %s]", this.name, this.uid, this.getCreatedOn());
    }


    /**
     * Any exception from formatting is logged, and the text "null" is returned in place of a date.
     */
    public String getCreatedOnStr(){
        try {
            return PCREWApp.getInstance().dateFormatter.format(createdOn);
        } catch (Exception e) {
            PCREWApp.getInstance().log("Cannot parse date :" + this.createdOn);
            return "null";
        }
    }

    public Date getCreatedOn(){
        return this.createdOn;
    }

    public void setCreatedOn(String date){
        setDate(date);
    }

    public String getCrewKey() {
        return crewKey;
    }

    public void setCrewKey(String crewKey) {
        this.crewKey = crewKey;
    }

    public String getUid() {
        return uid;
    }

    public Map<String, String> getBills(){
        return this.bills;
    }




    public Map<String, String> getToDoList() {
        return toDoList;
    }

    public Map<String, String> getPins(){
        return this.pins;
    }

    /**
     * A later call with the same uid replaces the stored email.
     */
    public void addFriend(User friend){
        this.friends.put(friend.getUid(), friend.getEmail());
    }

    public Bitmap getPicture(){
        return this.picture;
    }

    public String getPictureUrl(){
        return this.pictureUrl;
    }

    /**
     * A parse failure clears the date instead of keeping an older one.
     */
    private void setDate(String date){
        try {
            this.createdOn = PCREWApp.getInstance().dateFormatter.parse(date);
        } catch (ParseException e) {
            this.createdOn = null;
        }

    }

    /**
     * Sorts newest first because the date comparison is negated. For example, a crew created on
     * the 2nd comes before one created on the 1st. A crew without a date is placed ahead of any
     * crew it is compared with, and two crews without a date are equal.
     */
    @Override
    public int compareTo(Crews crew) {
        if (this.getCreatedOn() == null) return crew.getCreatedOn() == null ? 0 : -1;
        if (crew.getCreatedOn() == null) return 1;
        return (this.getCreatedOn().compareTo(crew.getCreatedOn()) * -1);
    }

}
