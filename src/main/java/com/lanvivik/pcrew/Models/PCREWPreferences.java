package com.lanvivik.pcrew.Models;

import android.content.SharedPreferences;

import com.lanvivik.pcrew.Crews;

//Questa classe serve per salvare una serie di dati
public final class PCREWPreferences {

    /**
     * Until setSharedPreferences is called, setters only log and getters return their defaults.
     */
    private static SharedPreferences sharedPreferences = null;

    public static void setSharedPreferences(SharedPreferences pref) {
        sharedPreferences = pref;
    }

    /**
     * Changing a key string makes values saved under the old key unreachable.
     */
    private static String SHOW_INTRO = "show_intro";


    //Funzioni per il tutorial della app
    public static void setShowIntro(boolean value) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(SHOW_INTRO, value);
            editor.apply();
        } else {
            PCREWApp.getInstance().log("sharedPreferences not set");
        }
    }

    public static boolean getShowIntro() {
        boolean value = true; //If value not found it means that is it desidered to see the intro
        if (sharedPreferences != null) {
            value = sharedPreferences.getBoolean(SHOW_INTRO, true);
        }
        return value;
    }

    private static String SHOW_MAIN_TUTORIAL = "show_main_tutorial";

    public static void setShowMainTutorial(boolean value) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(SHOW_MAIN_TUTORIAL, value);
            editor.apply();
        } else {
            PCREWApp.getInstance().log("sharedPreferences not set");
        }
    }

    public static boolean getShowMainTutorial() {
        boolean value = true; //If value not found it means that is it desidered to see the tutorial
        if (sharedPreferences != null) {
            value = sharedPreferences.getBoolean(SHOW_MAIN_TUTORIAL, true);
        }
        return value;
    }


    private static String SHOW_PHOTO_TUTORIAL = "show_photo_tutorial";

    public static void setShowPhotoTutorial(boolean value) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(SHOW_PHOTO_TUTORIAL, value);
            editor.apply();
        } else {
            PCREWApp.getInstance().log("sharedPreferences not set");
        }
    }

    public static boolean getShowPhotoTutorial() {
        boolean value = true; //If value not found it means that is it desidered to see the tutorial
        if (sharedPreferences != null) {
            value = sharedPreferences.getBoolean(SHOW_PHOTO_TUTORIAL, true);
        }
        return value;
    }

    private static String SHOW_WALLET_TUTORIAL = "show_wallet_tutorial";

    public static void setShowWalletTutorial(boolean value) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(SHOW_WALLET_TUTORIAL, value);
            editor.apply();
        } else {
            PCREWApp.getInstance().log("sharedPreferences not set");
        }
    }

    public static boolean getShowWalletTutorial() {
        boolean value = true; //If value not found it means that is it desidered to see the tutorial
        if (sharedPreferences != null) {
            value = sharedPreferences.getBoolean(SHOW_WALLET_TUTORIAL, true);
        }
        return value;
    }


    private static String LAST_TRIP_UID = "last_trip";

    /**
     * A null crew writes null, which removes the key, so getLastSelectedTrip then returns null.
     */
    public static void storeSelectedTrip(Crews crew) {
        if (sharedPreferences != null) {
            //Save the last Trip on which I was working
            PCREWApp.getInstance().log("Saving selected trip to sharedPreferences");

            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (crew != null) {
                editor.putString(LAST_TRIP_UID, crew.getUid());
            } else {
                editor.putString(LAST_TRIP_UID, null);
            }
            editor.apply();
        } else {
            PCREWApp.getInstance().log("sharedPreferences not set");
        }
    }

    /**
     * Returns null when nothing was stored, the trip was cleared, or the preferences were never
     * set.
     */
    public static String getLastSelectedTrip() {
        String uid = null;
        if (sharedPreferences != null) {
            uid = sharedPreferences.getString(LAST_TRIP_UID, null);
            PCREWApp.getInstance().log("LAST TRIP : " + uid);
        } else {
            PCREWApp.getInstance().log("LAST TRIP : NULL");
        }
        return uid;
    }


}
