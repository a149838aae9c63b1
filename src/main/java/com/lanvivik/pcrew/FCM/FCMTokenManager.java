package com.lanvivik.pcrew.FCM;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lanvivik.pcrew.Models.Firebase;
import com.lanvivik.pcrew.Models.PCREWApp;
import com.lanvivik.pcrew.Models.User;

/**
 * Keeps this device's push token under the signed-in user, so that the crew's notifications
 * reach it, and takes it away on sign-out.
 */
public class FCMTokenManager {
    private static final FCMTokenManager ourInstance = new FCMTokenManager();

    public static FCMTokenManager getInstance() {
        return ourInstance;
    }

    private FCMTokenManager() {
    }

    public void updateUserToken() {
        User user = PCREWApp.getInstance().getCurrentUser();
        String token = FirebaseInstanceId.getInstance().getToken();
        if (user != null && token != null) Firebase.addUserNotificationToken(token, user);
    }

    public void removeUserToken() {
        User user = PCREWApp.getInstance().getCurrentUser();
        String token = FirebaseInstanceId.getInstance().getToken();
        if (user != null && token != null) Firebase.removeUserNotificationToken(token, user);
    }
}
