/*
 * Builds an offline sample crew held in a single shared instance. initialize resets the lists,
 * creates the crew with uid demo and four users with pictures and locations, adds them one by one,
 * then draws the photos. Each accepted add regenerates the random bills, so the bills left after
 * initialize come from the last add and can involve all four users. The getters hand out the live
 * lists rather than copies. initialize must run before add, because add calls crew.addFriend.
 */
package com.lanvivik.pcrew.Models;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.location.Location;

import com.lanvivik.pcrew.Crews;
import com.lanvivik.pcrew.PCREWPhoto;
import com.lanvivik.pcrew.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class DemoCrew {
    private final static DemoCrew ourInstance = new DemoCrew();

    private Crews crew;
    private ArrayList<User> friends = new ArrayList<>();
    private ArrayList<Bill> bills = new ArrayList<>();
    private ArrayList<PCREWPhoto> photos = new ArrayList<>();

    /**
     * Kept from initialize so createDemoPhotos can decode drawables; while it is null no photos
     * are made.
     */
    private Context mContext = null;


    private DemoCrew() {

    }

    public static DemoCrew getInstance() {
        return ourInstance;
    }

    public void initialize(Context context) {
        mContext = context;

        //Empty friend list
        friends.clear();
        // Clearing first makes a repeated call start from an empty demo instead of piling up
        // duplicates.
        bills.clear();
        photos.clear();


        //Create demo crew
        crew = new Crews("DEMO CREW", "Milan", friends, null, BitmapFactory.decodeResource(context.getResources(), R.drawable.background));
        // The fixed uid demo matches the crew string given to every generated bill.
        crew.setUid("demo");


        //Create the demo friends
        User friend1 = new User("anna", "anna@demo.example", false, "Anna");
        friend1.setPicture(BitmapFactory.decodeResource(context.getResources(), R.drawable.demo_ste));

        //Imposta la posizione
        Location locFriend1 = new Location("");//provider name is unecessary
        locFriend1.setLatitude(45.464211);
        locFriend1.setLongitude(9.191383);
        friend1.setLocation(locFriend1);


        User friend2 = new User("bruno", "bruno@demo.example", false, "Bruno");
        friend2.setPicture(BitmapFactory.decodeResource(context.getResources(), R.drawable.demo_fede));

        Location locFriend2 = new Location("");//provider name is unecessary
        locFriend2.setLatitude(45.664231);
        locFriend2.setLongitude(9.591393);
        friend2.setLocation(locFriend2);

        User friend3 = new User("carla", "carla@demo.example", false, "Carla");
        friend3.setPicture(BitmapFactory.decodeResource(context.getResources(), R.drawable.demo_nico));

        Location locFriend3 = new Location("");//provider name is unecessary
        locFriend3.setLatitude(45.674231);
        locFriend3.setLongitude(9.791393);
        friend3.setLocation(locFriend3);


        User friend4 = new User("dario", "dario@demo.example", false, "Dario");
        friend4.setPicture(BitmapFactory.decodeResource(context.getResources(), R.drawable.demo_nora));

        Location locFriend4 = new Location("");//provider name is unecessary
        locFriend4.setLatitude(45.684231);
        locFriend4.setLongitude(9.71395);
        friend4.setLocation(locFriend4);


        add(friend1);
        add(friend2);
        add(friend3);
        add(friend4);

        createDemoPhotos();
    }

    private void createRandomBills() {


        Random generator = new Random();


        bills.clear();


        String[] itemTypes = {"Car", "Hotel", "Flight", "Food", "Various", "Music", "Fuel"};

        // Ten bills with uids 0 to 9, each with a random payer and a single random beneficiary,
        // who may be the payer; amounts are whole numbers from 0 to 99 and the date is the current
        // time.
        for (int k = 0; k < 10; k++) {

            //the friend who paid
            String uidWhoPaid = friends.get(generator.nextInt(friends.size())).getUid();

            //who it was paid for
            User user2 = friends.get(generator.nextInt(friends.size()));
            Map<String, String> forFriends = new HashMap<>();
            forFriends.put(user2.getUid(), user2.getEmail());

            //amount
            float amount = generator.nextInt(100);

            //type
            String type = itemTypes[generator.nextInt(itemTypes.length)];

            Bill newBill = new Bill(String.valueOf(k), uidWhoPaid, forFriends, amount, type, Calendar.getInstance().getTime(), "demo");

            bills.add(newBill);
        }


    }


    private void createDemoPhotos() {

        int[] photosDrawableID = new int[]{R.drawable.demo_photo1,
                R.drawable.demo_photo2,
                R.drawable.demo_photo3,
                R.drawable.demo_photo4,
                R.drawable.demo_photo5,
                R.drawable.demo_photo6,
                R.drawable.demo_photo7
        };

        photos.clear();

        Random generator = new Random();


        if (mContext != null) {
            for (int p = 0; p < photosDrawableID.length; p++) {
                // One photo per drawable, seven in all, each credited to a random user's uid and
                // stamped with the current time as text.
                PCREWPhoto newPhoto = new PCREWPhoto(BitmapFactory.decodeResource(mContext.getResources(), photosDrawableID[p]), friends.get(generator.nextInt(friends.size())).getUid(), Calendar.getInstance().getTime().toString());
                photos.add(newPhoto);
            }

        }

    }


    /**
     * Null users and users whose uid is already listed are ignored, so neither the crew nor the
     * bills change for them.
     */
    public void add(User utente) {
        if (utente != null) {
            //Se gia' presente non fare niente
            for (User f : this.friends) {
                if (f.getUid().equals(utente.getUid()))
                    return;
            }
            friends.add(utente);
            crew.addFriend(utente);

            //When a friend is added a series of random bills are added.
            createRandomBills();
        }

    }


    public Crews getCrew() {

        return crew;
    }

    public ArrayList<User> getFriends() {
        return friends;
    }

    public ArrayList<Bill> getBills() {
        return bills;
    }

    public ArrayList<PCREWPhoto> getPhotos() {
        return photos;
    }
}
