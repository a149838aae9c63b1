/*
 * Exposes the app's backend access as static helpers over a realtime database, file storage,
 * authentication, remote config, analytics and two HTTP endpoints, each reporting its outcome
 * through one of the small callback interfaces declared at the end. Writes that touch an item and
 * its crew are sent from the database root as one multi-path update, so the item node and the
 * crew's index entry for it change together. Uploads run in sequence: image bytes go to storage
 * first, and the storage path that comes back is then written into the database record. Long-lived
 * observers are kept in static maps from listener to query and stay attached until the matching
 * remove method detaches them. Registration chains account creation, optional id replacement on
 * the server, profile storage and sign-in, and each step starts only from the success callback of
 * the step before.
 */
package com.lanvivik.pcrew.Models;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.lanvivik.pcrew.Crews;
import com.lanvivik.pcrew.FCM.FCMTokenManager;
import com.lanvivik.pcrew.PCREWPhoto;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: every field and method is static, and the nested key classes fix the
 * child names that the read, write and observe methods share, so renaming a constant moves where
 * data is stored for every caller at once.
 */
public class Firebase {

    /**
     * Log tag used only by signIn; the other methods log under literal tags or through the app's
     * own logger.
     */
    private static String FIREBASE_TAG = "Firebase";
    /**
     * Attached trip observers, each listener mapped to the query it was added on, because
     * detaching needs both. Filled by observeTripChanges and emptied by removeAllTripsListeners;
     * each observe call creates a new anonymous listener, so observing the same trip twice leaves
     * two entries and two live subscriptions.
     */
    private static Map<ValueEventListener,Query> tripListeners = new HashMap<ValueEventListener, Query>();
    /**
     * Same registry role for user observers, filled by observeUserChanges and emptied by
     * removeAllUsersListeners.
     */
    private static Map<ValueEventListener,Query> userListeners = new HashMap<ValueEventListener, Query>();
    /**
     * Bill observers from observeBillChanges, detached by removeAllBillsListeners.
     */
    private static Map<ValueEventListener,Query> billListeners = new HashMap<ValueEventListener, Query>();
    /**
     * To-do observers from observeToDoChanges, detached by removeAllToDoListeners.
     */
    private static Map<ValueEventListener,Query> toDoListeners = new HashMap<ValueEventListener, Query>();
    /**
     * Child-event observers on a crew's photo list, added by observeSharedPhotos and detached by
     * removeSharedPhotosObserver.
     */
    private static Map<ChildEventListener,Query> photoListeners = new HashMap<ChildEventListener, Query>();
    /**
     * Chat message observers from observeMessagesForCrew; isObservingChat reports whether this map
     * is non-empty, and removeChatObserver detaches and clears it.
     */
    private static Map<ChildEventListener,Query> chatListeners = new HashMap<ChildEventListener, Query>();
    /**
     * Folder names under crewPictures/<crewId>: the crew cover image here, then photos shared by
     * members and images sent in chat below.
     */
    public static String crewImageFolder = "crewImage";
    public static String crewSharedPhotosFolder = "sharedPhotos";
    public static String crewChatPhotosFolder = "chat";
    /**
     * Base URL of the HTTP endpoints; replaceUserId and notifyAllPhotoUploaded each append their
     * own path segment to it.
     */
    public static String cloudFunctionsHost = "https://cloud-functions.example";

    /**
     * Shared remote config instance; setDefaultRemoteConfigValues installs defaults and triggers a
     * fetch, and values are read with the keys in RemoteConfigKeys.
     */
    public static FirebaseRemoteConfig RemoteConfig = FirebaseRemoteConfig.getInstance();
    /***********************  ROOT   **********************************/
    public static DatabaseReference db = FirebaseDatabase.getInstance().getReference();
    /**************** authentication ************************/
    public static FirebaseAuth auth = FirebaseAuth.getInstance();

    /***********************  Storage **********************************/
    public static StorageReference storage = FirebaseStorage.getInstance().getReference();

    public static final String passwordForPendingUsers = "PENDING_USERS_PASSWORD_PLACEHOLDER";

    /***********************  Users  **********************************/
    public static DatabaseReference userDB = db.child("users");

    /**
     * Child names under users/<uid>. notificationTokens is a two-segment path, which child()
     * accepts, so tokens end up as keys under users/<uid>/notifications/notificationTokens.
     */
    public final class userDBKey {
        private userDBKey(){}
        public static final String name = "name";
        public static final String gender = "gender";
        public static final String crews = "crews";
        public static final String registeredOn = "registeredOn";
        public static final String provider = "provider";
        public static final String email = "email";
        public static final String password = "password";
        public static final String picture = "picture";
        public static final String device = "device";
        public static final String location = "location";
        public static final String age = "age";
        public static final String pending = "pending";
        public static final String notifications = "notifications";
        public static final String notificationTokens = "notifications/notificationTokens";
        /**
         * Holds the country and city written by updatePCREWUserLastKnownPosition, kept apart from
         * location, which holds live coordinates that are removed on disconnect.
         */
        public static final String lastKnownPosition = "last_known_pos";
        public static final String country = "country";
        public static final String city = "city";
    }

    /***********************  Crews  **********************************/
    public static DatabaseReference crewDB = db.child("crews");

    public final class crewDBKey {
        private crewDBKey(){}
        public static final String name = "name";
        public static final String destination = "destination";
        public static final String crew = "crew";
        public static final String creator = "creator";
        public static final String createdOn = "createdOn";
        public static final String pins = "pins";
        public static final String bills = "bills";
        public static final String todo = "todo";
        public static final String image = "image";
    }

    /**
     * Fields of a record at photos/<crewId>/<photoId>; url and thumb hold storage paths taken from
     * upload metadata, and uploadedOn holds Date.toString() text.
     */
    public final class photoDBKey {
        private photoDBKey(){}
        public static final String uploadedOn = "uploadedOn";
        public static final String creator = "creator";
        public static final String url = "url";
        public static final String thumb = "thumb";
    }

    /***********************  photos  **********************************/
    public static DatabaseReference photoDB = db.child("photos");

    /***********************  bill  **********************************/
    public static DatabaseReference billDB = db.child("bills");

    /***********************  pin  **********************************/
    public static DatabaseReference pinDB = db.child("pins");

    /**
     * Fields of a record at bills/<billId>; crew repeats the owning crew id, which uploadBill also
     * uses to build the crew's bills index path.
     */
    public final class billDBKey {
        public static final String whoPaid = "whoPaid";
        public static final String forWho = "forWho";
        public static final String date = "date";
        public static final String description = "description";
        public static final String amount = "amount";
        public static final String crew = "crew";
    }

    public final class pinDBKey {
        public static final String title = "title";
        public static final String detail = "detail";
        public static final String creator = "creator";
        public static final String date = "date";
        public static final String location = "location";
        /**
         * Composite paths that match the nested map uploadPin writes under location, so the
         * coordinates can be addressed straight from the pin node, e.g.
         * pins/<id>/location/latitude.
         */
        public static final String latitude = Firebase.pinDBKey.location+"/latitude";
        public static final String longitude = Firebase.pinDBKey.location+"/longitude";
        public static final String address = "address";
    }

    /***********************  Chat  **********************************/
    public static DatabaseReference chatDB = db.child("chat");

    /**
     * Under chat/<crewId>, messages holds the message records that the chat methods below read and
     * write.
     */
    public final class chatDBKey {
        public static final String messages = "messages";
        public static final String typing = "typing";

    }

    /**
     * Fields of a record at chat/<crewId>/messages/<messageId>; sendMessageToCrew writes url for
     * image messages and text otherwise, never both.
     */
    public final class MessageKey {
        public static final String senderId = "senderId";
        public static final String senderName = "senderName";
        public static final String text = "text";
        public static final String date = "date";
        public static final String url = "url";
    }

    /***********************  To Do  **********************************/
    public static DatabaseReference toDoDB = db.child("todo");

    public final class toDoDBKey {
        public static final String title = "title";
        public static final String creator = "creator";
        public static final String date = "date";
        public static final String done = "done";
    }

    /*************************  Storage  ********************************/
    public static StorageReference profilePicturesRef = storage.child("profilePictures");
    public static StorageReference defaultProfilePictureRef = storage.child("defaultProfilePicture");
    /**
     * Root of the per-crew storage folders; createCrew, getSharedPhotosRef and getChatPhotosRef
     * all build paths of the form crewPictures/<crewId>/<folder>.
     */
    public static StorageReference crewPicturesFolderRef = storage.child("crewPictures");

    /**
     * Resolves crewPictures/<crewUid>/sharedPhotos; uploadPhoto stores <photoId>.jpg and
     * <photoId>_thumb.jpg there, with the id taken from the database push key.
     */
    public static StorageReference getSharedPhotosRef(Crews crew) {
        return crewPicturesFolderRef.child(crew.getUid()).child(crewSharedPhotosFolder);
    }

    /**
     * Resolves crewPictures/<crewUid>/chat, the sibling folder for images sent in chat.
     */
    public static StorageReference getChatPhotosRef(Crews crew) {
        return crewPicturesFolderRef.child(crew.getUid()).child(crewChatPhotosFolder);
    }

    /*---------------------------------------*/


    public final class RemoteConfigKeys {
        /**
         * Keys to pass to the RemoteConfig getters; a key missing from the fetched config falls
         * back to the defaults resource given to setDefaultRemoteConfigValues.
         */
        public static final String welcomeMessage = "welcome_message";
        public static final String locationUpdateSensitivity = "location_update_sensitivity";
        public static final String maxNumPhotosPerCrew = "max_photos_per_crew";
    }

    /**
     * Event ids passed as eventID to logEvent, which tags each event with the crew id and name.
     */
    public final class Analytics {
        public static final String locationButtonPressedEvent = "location_butt";
        public static final String chatButtonPressedEvent = "chat_button";
        public static final String toDoButtonPressedEvent = "todo_button";
        public static final String walletButtonPressedEvent = "wallet_button";
        public static final String photoButtonPressedEvent = "photo_button";
        public static final String exploreAloneEvent = "explore_alone";
        public static final String exploreWithDemoEvent = "explore_with_demo";
        public static final String addingBillevent = "adding_bill";
        public static final String addingToDoevent = "adding_todo";
        public static final String addingPhotoEvent = "adding_photo";
        public static final String newCrewEvent = "new_crew";
        public static final String createFirstCrewEvent = "create_first_crew";
    }

    // ---------  firebase event handlers  ------------------- //
    public static void signIn(String email, String password, final FirebaseSignInEventListener cb) {

        // Asynchronous: cb receives one call when the task completes, either the user from the
        // task result or the task's exception, such as the one for a wrong password.
        auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {

                Log.d(FIREBASE_TAG, "signInWithEmail:onComplete:" + task.isSuccessful());

                if (task.isSuccessful()) {
                    FirebaseUser user = task.getResult().getUser();
                    cb.onSignInSuccess(user);
                }
                else {
                    cb.onSignInFailed(task.getException());
                }
            }
        });
    }
    public static void signInWithCredential(AuthCredential credential, final FirebaseSignInEventListener cb) {

        // On success the user is read from auth.getCurrentUser() rather than from the task result;
        // after a successful sign-in both name the same account.
        auth.signInWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    FirebaseUser user = auth.getCurrentUser();
                    cb.onSignInSuccess(user);
                } else {
                    cb.onSignInFailed(task.getException());
                }
            }
        });
    }
    /**
     * Three paths by pending state: a regular user gets an auth account, a stored profile and a
     * sign-in; a pending user who already has a record id gets an account and has the old id
     * replaced on the server before the profile is stored again; a pending user without an id only
     * gets a database record under a locally generated key.
     */
    public static void registerPCREWUser(final User user, final String password,final Context context, final FirebaseRegisterEventListener cb) {
        // Regular registration creates the auth account first; every later step starts from the
        // success callback of the one before it.
        if(!user.getPending()) {
            auth.createUserWithEmailAndPassword(user.getEmail(), password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {

                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        String uid = task.getResult().getUser().getUid();
                        Log.d("Firebase", "createUserWithEmail:success [id : " + uid + "]");
                        // setUid must run before storing, because storePCREWUserInfo rejects a
                        // null uid and uses the uid as both the record key and the picture file
                        // name.
                        user.setUid(uid);
                        storePCREWUserInfo(user, new FirebaseStoreInfoEventListener() {
                            @Override
                            public void onStoreInfoSuccess() {
                                // Success is reported only after this sign-in completes, and cb
                                // gets the uid from account creation rather than from the
                                // signed-in user.
                                Firebase.signIn(user.getEmail(), password, new FirebaseSignInEventListener() {
                                    @Override
                                    public void onSignInSuccess(FirebaseUser user) {
                                        cb.onRegisterSuccess(uid);
                                    }

                                    @Override
                                    public void onSignInFailed(Exception ex) {
                                        cb.onRegisterFailed(ex);
                                    }
                                });
                            }

                            @Override
                            public void onStoreInfoFailed(Exception ex) {
                                cb.onRegisterFailed(ex);
                            }
                        });
                    } else {
                        cb.onRegisterFailed(task.getException());
                    }
                }
            });
        }else{
            // Pending user with an existing record: oldid is captured here because user.setUid
            // later overwrites it with the id of the new auth account.
            if(user.getUid() != null){
                final String oldid = user.getUid();
                PCREWApp.getInstance().log("Registrating pending user");
                auth.createUserWithEmailAndPassword(user.getEmail(), password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {

                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            final String uid = task.getResult().getUser().getUid();
                            PCREWApp.getInstance().log("Registrated pending user with new id "+uid);

                            //replace old id with new id
                            Firebase.replaceUserId(oldid, uid, context, new FirebaseReplaceUserIdListener() {
                                @Override
                                public void onReplaceSuccess() {
                                    PCREWApp.getInstance().log("old Id replaced successfully with "+uid);
                                    //update pending user with new id and pending = false and store user info
                                    user.setUid(uid);
                                    user.setPending(false);
                                    PCREWApp.getInstance().log("Storing new user info with uid "+uid);
                                    Firebase.storePCREWUserInfo(user, new FirebaseStoreInfoEventListener() {
                                        @Override
                                        public void onStoreInfoSuccess() {
                                            PCREWApp.getInstance().log("User info updated successfully newid : "+uid+".Signing in...");
                                            //sign in again with pending = false
                                            Firebase.signIn(user.getEmail(), password, new FirebaseSignInEventListener() {
                                                @Override
                                                public void onSignInSuccess(FirebaseUser user) {
                                                    PCREWApp.getInstance().log("User signed in : "+uid);
                                                    // user here is the signed-in FirebaseUser parameter,
                                                    // which shadows the outer User; its uid equals the
                                                    // uid of the account created above.
                                                    cb.onRegisterSuccess(user.getUid());
                                                }

                                                @Override
                                                public void onSignInFailed(Exception ex) {
                                                    PCREWApp.getInstance().log("Failed to sign in : "+uid);
                                                    cb.onRegisterFailed(ex);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onStoreInfoFailed(Exception ex) {
                                            PCREWApp.getInstance().log("User info update error. id : "+uid);
                                            cb.onRegisterFailed(ex);
                                        }
                                    });
                                }

                                @Override
                                public void onReplaceFailed(Exception ex) {
                                    PCREWApp.getInstance().log("Failed to replace old id with newid : "+uid);
                                    cb.onRegisterFailed(ex);
                                }
                            });


                        } else {
                            cb.onRegisterFailed(task.getException());
                        }
                    }
                });
            }else{
                // Pending user with no id yet: push() generates the key on the device with no
                // round trip, no auth account is created, password is not used, and success means
                // only that the profile record was written.
                final String newid = Firebase.userDB.push().getKey();
                user.setUid(newid);
                //create new user and store info
                storePCREWUserInfo(user, new FirebaseStoreInfoEventListener() {
                    @Override
                    public void onStoreInfoSuccess() {
                        cb.onRegisterSuccess(newid);
                    }

                    @Override
                    public void onStoreInfoFailed(Exception ex) {
                        cb.onRegisterFailed(ex);
                    }
                });

            }
        }
    }
    /**
     * POSTs {"oldID": oldId, "newID": newId} as JSON and reports success only when the HTTP status
     * is 200. Each call builds its own request queue, which either listener stops once the outcome
     * is known.
     */
    public static void replaceUserId(final String oldId, final String newId, final Context context, final FirebaseReplaceUserIdListener cb){

        try {
            RequestQueue requestQueue = Volley.newRequestQueue(context);
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("oldID",oldId);
                jsonBody.put("newID",newId);

                final String requestBody = jsonBody.toString();

                StringRequest stringRequest = new StringRequest(Request.Method.POST, cloudFunctionsHost + "/replacePendingUserID",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Stopping the per-call queue ends its worker threads; the queue
                                // is local to this call, so no other request depends on it.
                                requestQueue.stop();
                                PCREWApp.getInstance().log("ReplaceIDresponse : "+response);
                                Log.i("VOLLEY", response);

                                // response is the status code text produced by
                                // parseNetworkResponse below, not the body: status 200 gives "200"
                                // and success, while a 204 gives "204" and a failure whose message
                                // includes it.
                                if(response.equals("200")){
                                    cb.onReplaceSuccess();
                                }else{
                                    cb.onReplaceFailed(new Exception("Response should be 200 but it is "+response));
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestQueue.stop();
                        Log.e("VOLLEY", error.toString());
                        cb.onReplaceFailed(new Exception(error.getMessage()));
                    }
                }) {
                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        try {
                            // Sends the JSON text as UTF-8 bytes to match the charset declared in
                            // getBodyContentType.
                            return requestBody == null ? null : requestBody.getBytes("utf-8");
                        } catch (Exception uee) {
                            cb.onReplaceFailed(uee);
                            return null;
                        }
                    }

                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        String responseString = "";
                        if (response != null) {
                            PCREWApp.getInstance().log("NETWORK RESPONSE : "+response.toString());
                            responseString = String.valueOf(response.statusCode);
                            // can get more details such as response.headers
                        }
                        return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
                    }
                };

                // Each attempt may take up to 10 seconds. retries counts failures: the first five
                // calls to retry raise it to 1 through 5 and let Volley try again, the sixth
                // raises it to 6 and rethrows, so there are at most six attempts before
                // onErrorResponse runs.
                stringRequest.setRetryPolicy(new RetryPolicy() {
                    private int retries = 0;

                    @Override
                    public int getCurrentTimeout() {
                        return 10000; //10sec
                    }

                    @Override
                    public int getCurrentRetryCount() {
                        return retries;
                    }

                    @Override
                    public void retry(VolleyError error) throws VolleyError {
                        // Five retries, then the error reaches the error listener.
                        if (++retries > 5) throw error;
                    }
                });

                requestQueue.add(stringRequest);
            } catch (JSONException e) {
                cb.onReplaceFailed(e);
            }
        }catch(Exception ex){
            cb.onReplaceFailed(ex);
        }
    }

    /**
     * Posts the uploader's id and name, the crew's id and name and the photo count as JSON to the
     * photo notification endpoint. Status handling matches replaceUserId: success only when the
     * status code text is "200".
     */
    public static void notifyAllPhotoUploaded(final String whoID,final String whoName, final String crewID,final String crewName, final int howMany,final Context context, final FirebasePhotoNotificationServiceListener cb){
        try {
            RequestQueue requestQueue = Volley.newRequestQueue(context);
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("whoID",whoID);
                jsonBody.put("whoName",whoName);
                jsonBody.put("crewID",crewID);
                jsonBody.put("crewName",crewName);
                jsonBody.put("howMany",howMany);

                final String requestBody = jsonBody.toString();

                StringRequest stringRequest = new StringRequest(Request.Method.POST, cloudFunctionsHost + "/photoNotificationService",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                requestQueue.stop();
                                PCREWApp.getInstance().log("PhotoNotificationService response : "+response);
                                Log.i("VOLLEY", response);

                                if(response.equals("200")){
                                    cb.onNotifySuccess();
                                }else{
                                    cb.onNotifyFailed(new Exception("Response should be 200 but it is "+response));
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestQueue.stop();
                        PCREWApp.getInstance().log("Response : "+error.toString());
                        Log.e("VOLLEY", error.toString());
                        cb.onNotifyFailed(new Exception(error.getMessage()));
                    }
                }) {
                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        try {
                            return requestBody == null ? null : requestBody.getBytes("utf-8");
                        } catch (Exception uee) {
                            cb.onNotifyFailed(uee);
                            return null;
                        }
                    }

                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        String responseString = "";
                        if (response != null) {
                            PCREWApp.getInstance().log("NETWORK RESPONSE : "+response.toString());
                            responseString = String.valueOf(response.statusCode);
                            // can get more details such as response.headers
                        }
                        return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
                    }
                };

                // A single attempt with a 10-second timeout; getCurrentRetryCount always reports 0
                // because retry rethrows the first error.
                stringRequest.setRetryPolicy(new RetryPolicy() {
                    @Override
                    public int getCurrentTimeout() {
                        return 10000; //10sec
                    }

                    @Override
                    public int getCurrentRetryCount() {
                        return 0;
                    }

                    @Override
                    public void retry(VolleyError error) throws VolleyError {
                        // No retry: the error reaches the error listener.
                        throw error;
                    }
                });

                requestQueue.add(stringRequest);
            } catch (JSONException e) {
                cb.onNotifyFailed(e);
            }
        }catch(Exception ex){
            cb.onNotifyFailed(ex);
        }
    }

    public static void signOut() {
        FCMTokenManager.getInstance().removeUserToken();
        auth.signOut();
    }
    /**
     * Fire-and-forget: the returned task is not observed, so neither success nor an error such as
     * an unknown address reaches the caller.
     */
    public static void sendResetPasswordToEmail(String email){
        auth.sendPasswordResetEmail(email);
    }

    /**
     * defaultAppConfigs is an XML resource id holding the default values, installed before the
     * fetch so that getters return something until fetched values are activated. Developer mode is
     * switched off here.
     */
    public static void setDefaultRemoteConfigValues(int defaultAppConfigs){
        Firebase.RemoteConfig.setDefaults(defaultAppConfigs);
        FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        Firebase.RemoteConfig.setConfigSettings(remoteConfigSettings);
        fetchRemoteConfig();
    }
    /**
     * Fetched values are cached for 3600 seconds, so a second fetch within the hour is served from
     * the cache; developer mode would drop this to 0, but setDefaultRemoteConfigValues turns it
     * off just before calling here.
     */
    private static void fetchRemoteConfig(){
        long cacheExpiration = 3600; //1 h
        if (RemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }
        RemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if(task.isSuccessful()){
                            // Fetched values reach the getters only after activation; a failed
                            // fetch leaves the defaults or the previously activated values in
                            // place.
                            Firebase.RemoteConfig.activateFetched();
                        }
                    }
                });
    }
    /**
     * Writes the profile to users/<uid> with updateChildren, which merges: keys absent from the
     * map, such as crews or location, keep their stored values. With a picture, the JPEG is
     * uploaded first and its storage path joins the map, so the record is written only if the
     * upload succeeded.
     */
    public static void storePCREWUserInfo(final User user,final FirebaseStoreInfoEventListener cb) {
        final Map<String, Object> pcrewUser = new HashMap<>();
        // The uid is both the record key and the picture file name, so without it nothing can be
        // stored and cb fails at once.
        if(user.getUid() == null) {
            PCREWApp.getInstance().log("UID CANNOT BE NULL");
            cb.onStoreInfoFailed(new Exception("UID CANNOT BE NULL"));
            return;
        }
        if(user.getEmail() != null) pcrewUser.put(Firebase.userDBKey.email, user.getEmail());
        if(user.getName() != null)pcrewUser.put(Firebase.userDBKey.name, user.getName());
        if(user.getProvider() != null)pcrewUser.put(Firebase.userDBKey.provider, user.getProvider());
        // pending is always written, unlike the optional fields around it, which are skipped when
        // null.
        pcrewUser.put(Firebase.userDBKey.pending, user.getPending());
        if(user.getRegisteredOn() != null)pcrewUser.put(Firebase.userDBKey.registeredOn, user.getRegisteredOn());
        if(user.getDevice() != null)pcrewUser.put(Firebase.userDBKey.device, user.getDevice());
        // Only a positive age is written, so 0 leaves any stored age untouched instead of
        // overwriting it.
        if(user.getAge() > 0)pcrewUser.put(Firebase.userDBKey.age, user.getAge());

        if (user.getPicture() != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 100 gives the largest JPEG; the file is named <uid>.jpg, so a new picture
            // replaces the previous file at that path.
            user.getPicture().compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] data = baos.toByteArray();
            Firebase.profilePicturesRef.child( user.getUid() + ".jpg").putBytes(data)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception ex) {
                            cb.onStoreInfoFailed(ex);
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            // The picture key holds the storage path, not a download URL.
                            String path = taskSnapshot.getMetadata().getPath();
                            pcrewUser.put(Firebase.userDBKey.picture, path);
                            Firebase.userDB.child(user.getUid()).updateChildren(pcrewUser, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                    if (databaseError == null) {
                                        cb.onStoreInfoSuccess();
                                    } else {
                                        cb.onStoreInfoFailed(databaseError.toException());
                                    }
                                }
                            });
                        }
                    });
        }else{
            Firebase.userDB.child(user.getUid()).updateChildren(pcrewUser, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError == null) {
                        cb.onStoreInfoSuccess();
                    } else {
                        cb.onStoreInfoFailed(databaseError.toException());
                    }
                }
            });
        }
    }
    /**
     * Builds the crew record, optionally uploads its picture, then writes the crew node and a
     * membership flag under each member's user record in one multi-path update from the root. cb
     * gets the new crew id on success.
     */
    public static void createCrew(Crews crew, final FirebaseCreateCrewListener cb){
        Map<String, Object> crewMap = new HashMap<>();
        final Map<String, Object> crewUpdates = new HashMap<>();
        if(crew.getName() != null) crewMap.put(Firebase.crewDBKey.name,crew.getName());
        if(crew.getDestination() != null) crewMap.put(Firebase.crewDBKey.destination, crew.getDestination());
        // A null or empty friend map leaves out the crew key; the membership loops below still
        // call getFriends().entrySet(), so they require a non-null map.
        if(crew.getFriends() != null && !crew.getFriends().isEmpty()) crewMap.put(Firebase.crewDBKey.crew, crew.getFriends());
        if(crew.getCreator() != null)crewMap.put(Firebase.crewDBKey.creator,crew.getCreator());
        // A formatting failure is swallowed and the crew is created without createdOn.
        if(crew.getCreatedOn() != null)
            try {
                crewMap.put(Firebase.crewDBKey.createdOn, PCREWApp.getInstance().dateFormatter.format(crew.getCreatedOn()));
            }catch (Exception ex){}

        // push().getKey() makes a unique key on the device without contacting the server, so the
        // id can name the picture folder and file before the record exists.
        final String newCrewId = Firebase.crewDB.push().getKey();
        if (crew.getPicture() != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            crew.getPicture().compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] data = baos.toByteArray();
            // The cover image goes to crewPictures/<id>/crewImage/<id>.jpg; if this upload fails,
            // cb fails and no database write happens.
            Firebase.crewPicturesFolderRef.child(newCrewId).child(Firebase.crewImageFolder).child(newCrewId + ".jpg").putBytes(data)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception ex) {
                            cb.onCreateCrewFailed(ex);
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            String path = taskSnapshot.getMetadata().getPath();
                            crewMap.put(Firebase.crewDBKey.image, path);

                            // crewDB.getKey() is the last path segment, "crews", so the paths are
                            // relative to the root. With crew id c1 and member key u7 the update
                            // holds crews/c1 → crewMap and users/u7/crews/c1 → true.
                            crewUpdates.put(Firebase.crewDB.getKey() + "/" + newCrewId, crewMap);
                            //add crew to users
                            for (Map.Entry<String, String> friends : crew.getFriends().entrySet()) {
                                final String key = friends.getKey();
                                crewUpdates.put(Firebase.userDB.getKey() + "/" + key + "/crews/" + newCrewId, true);
                            }

                            // A multi-path update applies all of its paths together or none of
                            // them, so this write never leaves the crew without its memberships or
                            // the reverse.
                            Firebase.db.updateChildren(crewUpdates, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                    if (databaseError == null) {
                                        cb.onCreateCrewSuccess(newCrewId);
                                    } else {
                                        cb.onCreateCrewFailed(databaseError.toException());
                                    }
                                }
                            });
                    }
                });
        }else{
            crewUpdates.put(Firebase.crewDB.getKey() + "/" + newCrewId, crewMap);
            for (Map.Entry<String, String> friends : crew.getFriends().entrySet()) {
                final String key = friends.getKey();
                crewUpdates.put(Firebase.userDB.getKey() + "/" + key + "/crews/" + newCrewId, true);
            }
            Firebase.db.updateChildren(crewUpdates, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError == null) {
                        cb.onCreateCrewSuccess(newCrewId);
                    } else {
                        cb.onCreateCrewFailed(databaseError.toException());
                    }
                }
            });
        }
    }
    /**
     * Adds each friend on both sides in one atomic multi-path update: users/<uid>/crews/<crewId>
     * gets the crew name and crews/<crewId>/crew/<uid> gets the friend's email. Unlike createCrew,
     * the user-side value is the crew name rather than true. An empty list sends an update with no
     * paths.
     */
    public static void addFriendsToCrew(
            ArrayList<User> friends,
            Crews crew,
            final FirebaseActionListener cb){

        final Map<String, Object> crewUpdates = new HashMap<>();
        //add crew to users
        for (User friend : friends) {
            crewUpdates.put(Firebase.userDB.getKey()+"/"+friend.getUid()+"/crews/"+crew.getUid(), crew.getName());
            crewUpdates.put(Firebase.crewDB.getKey()+"/"+crew.getUid()+"/crew/"+friend.getUid(), friend.getEmail());
        }

        Firebase.db.updateChildren(crewUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    cb.onSuccess();
                } else {
                    cb.onFailed(databaseError.toException());
                }
            }
        });
    }
    /**
     * Wraps one user in a list and reuses addFriendsToCrew, passing its result straight through to
     * cb.
     */
    public static void join(Crews crew,
                            User user,
                            final FirebaseActionListener cb){


        ArrayList<User> friend = new ArrayList<>();
        friend.add(user);

        addFriendsToCrew(friend, crew, new FirebaseActionListener() {
            @Override
            public void onSuccess() {
                cb.onSuccess();
            }

            @Override
            public void onFailed(Exception ex) {
                cb.onFailed(ex);
            }
        });
    }

    /**
     * Queries users ordered by the email child for an exact match and reads once; only the first
     * match is used. Cancellation, such as a permission error, is reported as not found, so
     * callers can't tell it apart from absence.
     */
    public static void getUserWithEmail(String email, final FirebaseEventListener cb){
        Firebase.userDB.orderByChild(Firebase.userDBKey.email).equalTo(email).limitToFirst(1)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if(dataSnapshot.exists()){
                            for(DataSnapshot data: dataSnapshot.getChildren()) {
                                // break stops after the first child that has an email, so
                                // onUserFound runs at most once per call.
                                if (data.child(Firebase.userDBKey.email).getValue() != null) {
                                    User user = new User(data);
                                    cb.onUserFound(user);
                                    break;
                                }
                            }
                        }else{
                            cb.onUserNotFound();
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e(PCREWApp.getInstance().log_tag, "Failed to read app title value.");
                        cb.onUserNotFound();
                    }
                });
        return;
    }
    /**
     * Exact key lookup on users, read once; an existing snapshot holds the one matching child,
     * which is turned into a User. Cancellation is reported as not found.
     */
    public static void getUserWithUid(String uid, final FirebaseEventListener cb){
        Firebase.userDB.orderByKey().equalTo(uid).limitToFirst(1)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if(dataSnapshot.exists()){
                            for(DataSnapshot data: dataSnapshot.getChildren()) {
                                String key = data.getKey();
                                if (key != null) {
                                    User user = new User(data);
                                    cb.onUserFound(user);
                                    break;
                                }
                            }
                        }else{
                            cb.onUserNotFound();
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e(PCREWApp.getInstance().log_tag, "Failed to read app title value.");
                        cb.onUserNotFound();
                    }
                });
        return;
    }
    /**
     * Reads the crew with this key once and reports the first match. Nothing reaches cb when the
     * key is absent or the read is cancelled; cancellation is only logged.
     */
    public static void getTripWithUid(String uid, final FirebaseTripQueryListener cb){
        Firebase.crewDB.orderByKey().equalTo(uid).limitToFirst(1)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot crewSnapshot) {
                        if(crewSnapshot.exists()){
                            for(DataSnapshot data: crewSnapshot.getChildren()) {
                                Crews crew = new Crews(data);
                                if (crew != null) {
                                    cb.onTripFound(crew);
                                    return;
                                }
                            }
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e(PCREWApp.getInstance().log_tag, "Failed to read app title value :"+databaseError.toString());
                    }
                });
        return;
    }
    /**
     * Same pattern as getTripWithUid over bills: cb runs only when the bill exists, and a
     * cancelled read is only logged.
     */
    public static void getBillWithUid(String uid, final FirebaseBillQueryListener cb){
        Firebase.billDB.orderByKey().equalTo(uid).limitToFirst(1)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot billSnapshot) {
                        if(billSnapshot.exists()){
                            for(DataSnapshot data: billSnapshot.getChildren()) {
                                // Logs the whole query snapshot, not just the child being
                                // converted.
                                Log.d("pcrew_log",billSnapshot.toString());
                                Bill bill = new Bill(data);
                                if (bill != null) {
                                    cb.onBillFound(bill);
                                    return;
                                }
                            }
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e(PCREWApp.getInstance().log_tag, "Failed to read app title value :"+databaseError.toString());
                    }
                });
        return;
    }

    /**
     * Same pattern over to-dos: cb runs only when the item exists.
     */
    public static void getToDoWithUid(String uid, final FirebaseToDoQueryListener cb){
        Firebase.toDoDB.orderByKey().equalTo(uid).limitToFirst(1)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot toDoSnapshot) {
                        if(toDoSnapshot.exists()){
                            for(DataSnapshot data: toDoSnapshot.getChildren()) {
                                Log.d("pcrew_log",toDoSnapshot.toString());
                                ToDo td = new ToDo(data);
                                if (td != null) {
                                    cb.onToDoFound(td);
                                    return;
                                }
                            }
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e(PCREWApp.getInstance().log_tag, "Failed to read app title value :"+databaseError.toString());
                    }
                });
        return;
    }

    /**
     * Same pattern over pins: cb runs only when the pin exists.
     */
    public static void getPinWithUid(String uid, final FirebasePinQueryListener cb){
        Firebase.pinDB.orderByKey().equalTo(uid).limitToFirst(1)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot pinSnapshot) {
                        if(pinSnapshot.exists()){
                            for(DataSnapshot data: pinSnapshot.getChildren()) {
                                Pin pin = new Pin(data);
                                if (pin != null) {
                                    cb.onPinFound(pin);
                                    return;
                                }
                            }
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e(PCREWApp.getInstance().log_tag, "Failed to read app title value :"+databaseError.toString());
                    }
                });
        return;
    }

    /**
     * Stores a shared photo in three sequential steps: thumbnail upload, full image upload, then
     * the database record referencing both storage paths. Any failure stops the chain and goes to
     * onUploadFail.
     */
    public static void uploadPhoto(Bitmap image, Uri url, final Crews crew, User usr, final FirebasePhotoUploadListener cb){
        // With a null image, crew or user the method only logs; no callback runs, so a caller
        // waiting on cb hears nothing.
        if(image != null && crew != null && usr != null){
            // uploadedOn is Date.toString() text in the device's default time zone, not the
            // dateFormatter format used for crews and messages.
            final PCREWPhoto photo = new PCREWPhoto(image, usr.getUid(), Calendar.getInstance().getTime().toString());

            final Map<String, Object> photoMap = new HashMap<>();
            if(photo.getCreator() != null) photoMap.put(photoDBKey.creator, photo.getCreator());
            if(photo.getUploadedOn() != null) photoMap.put(photoDBKey.uploadedOn, photo.getUploadedOn());
            // push() reserves the photo id locally; the same key names both storage files and the
            // record at photos/<crewUid>/<id>.
            final DatabaseReference photoRef = Firebase.photoDB.child(crew.getUid()).push();
            final StorageReference photoStorage = getSharedPhotosRef(crew).child(photoRef.getKey()+".jpg");

            final StorageReference thumbRef = getSharedPhotosRef(crew).child(photoRef.getKey()+"_thumb.jpg");
            ByteArrayOutputStream outPic = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 100, outPic);
            byte[] picData = outPic.toByteArray();
            PCREWApp.getInstance().log("Pic size : "+picData.length +" bytes");

            // extractThumbnail scales and center-crops to exactly 500 by 500: a 4000 by 3000 photo
            // is scaled to about 667 by 500 and then cropped to the middle square.
            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(image, 500, 500);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            byte[] thumbData = outStream.toByteArray();
            PCREWApp.getInstance().log("Thumb size : "+thumbData.length +" bytes");
            thumbRef.putBytes(thumbData)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception ex) {
                            cb.onUploadFail(ex);
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            String thumbPath = taskSnapshot.getMetadata().getPath();
                            photoMap.put(photoDBKey.thumb, thumbPath);
                            PCREWApp.getInstance().log("thumb stored @ : "+thumbPath);

                            // The full image is uploaded only after the thumbnail succeeded; if it
                            // fails, the thumbnail already stored at <id>_thumb.jpg stays in
                            // storage and no record is written.
                            photoStorage.putBytes(picData)
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception ex) {
                                            cb.onUploadFail(ex);
                                        }
                                    })
                                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                        @Override
                                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                            String path = taskSnapshot.getMetadata().getPath();
                                            PCREWApp.getInstance().log("picture stored @ : "+path);
                                            photoMap.put(photoDBKey.url, path);
                                            // The record is written last, so observers of
                                            // photos/<crewUid> only see a photo whose thumb and
                                            // url are both set.
                                            Firebase.photoDB.child(crew.getUid()).child(photoRef.getKey()).updateChildren(photoMap, new DatabaseReference.CompletionListener() {
                                                @Override
                                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                    if (databaseError == null) {
                                                        cb.onUploadSuccess();
                                                    } else {
                                                        cb.onUploadFail(databaseError.toException());
                                                    }
                                                }
                                            });
                                        }
                                    });
                        }
                    });
        }else{
            Log.d("pcrew_log", "[uploadPhoto] Passed a null value");
        }
    }

    /**
     * Writes bills/<key> and the crew's index entry crews/<crew>/bills/<key> in one multi-path
     * update, creating a key when the bill has none. cb receives the key that was used.
     */
    public static void uploadBill(Bill bill, final FirebaseStoreBillListener cb){

        final Map<String, Object> billUpdates = new HashMap<>();
        final Map<String, Object> billMap = new HashMap<>();

        if(bill.getWhoPaid() != null) billMap.put(billDBKey.whoPaid, bill.getWhoPaid());
        // Zero or negative amounts are left out of the record.
        if(bill.getAmount() > 0.0f) billMap.put(billDBKey.amount, bill.getAmount());
        if(bill.getPaidFor() != null && !bill.getPaidFor().isEmpty()) billMap.put(billDBKey.forWho, bill.getPaidFor());
        if(bill.getDescription() != null && !bill.getDescription().isEmpty()) billMap.put(billDBKey.description, bill.getDescription());
        if(bill.getDateString() != null && !bill.getDateString().isEmpty()) billMap.put(billDBKey.date, bill.getDateString());
        if(bill.getCrew() != null && !bill.getCrew().isEmpty())billMap.put(billDBKey.crew, bill.getCrew());

        String key;
        // A null uid means a new bill; an existing uid turns the call into an edit of that bill.
        if(bill.getUid() == null) key = Firebase.billDB.push().getKey();
        else key = bill.getUid();

        // In a multi-path update the value at each path replaces that node whole, so on an edit
        // any field left out of billMap is deleted from the stored bill. For key b1 and crew c9
        // the paths are bills/b1 and crews/c9/bills/b1.
        billUpdates.put(Firebase.billDB.getKey()+"/"+key, billMap);
        // The crew's index value for a bill is its description.
        billUpdates.put(Firebase.crewDB.getKey()+"/"+bill.getCrew()+"/"+Firebase.crewDBKey.bills+"/"+key, bill.getDescription());

        final String billId = key;
        Firebase.db.updateChildren(billUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    cb.onStoreBillSuccess(billId);
                } else {
                    cb.onStoreBillFailed(databaseError.toException());
                }
            }
        });
    }

    /**
     * Same shape as uploadBill for to-dos, but the crew comes from the app's current trip instead
     * of from the item.
     */
    public static void uploadToDo(ToDo td, final FirebaseStoreToDoListener cb) {

        final Map<String, Object> toDoUpdates = new HashMap<>();
        final Map<String, Object> toDoMap = new HashMap<>();

        if (td.getTitle() != null) toDoMap.put(Firebase.toDoDBKey.title, td.getTitle());
        if (td.getCreator() != null) toDoMap.put(Firebase.toDoDBKey.creator, td.getCreator());
        // done is written whenever non-null, so false is stored explicitly rather than left out.
        if (td.getDone() != null) toDoMap.put(Firebase.toDoDBKey.done, td.getDone());
        if (td.getDateString() != null && !td.getDateString().isEmpty())
            toDoMap.put(Firebase.toDoDBKey.date, td.getDateString());

        String key;
        if (td.getUid() == null) key = Firebase.toDoDB.push().getKey();
        else key = td.getUid();

        toDoUpdates.put(Firebase.toDoDB.getKey() + "/" + key, toDoMap);
        // getCurrentTrip() must return a trip here; unlike uploadPin, an exception from it is not
        // caught and reaches the caller before any write.
        toDoUpdates.put(Firebase.crewDB.getKey() + "/" + PCREWApp.getInstance().getCurrentTrip().getUid()
                + "/" + Firebase.crewDBKey.todo + "/" + key, td.getTitle());

        final String id = key;

        Firebase.db.updateChildren(toDoUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    cb.onStoreToDoSuccess(id);
                } else {
                    cb.onStoreToDoFailed(databaseError.toException());
                }
            }
        });
    }

    /**
     * Sets only the done flag; a null done deletes the field. td must have a uid, and the write's
     * outcome is not observed.
     */
    public static void markToDo(ToDo td, Boolean done){

        Firebase.toDoDB.child(td.getUid()).child(Firebase.toDoDBKey.done).setValue(done);
    }

    /**
     * Removes the crew's index entry and then the to-do node as two separate writes with no
     * completion listener; exceptions raised while building the references, for example from a
     * null trip, are logged and the method returns normally.
     */
    public static void deleteToDo(ToDo td, Crews trip) {
        try {
            Firebase.crewDB.child(trip.getUid()).child(Firebase.crewDBKey.todo).child(td.getUid()).removeValue();
            Firebase.toDoDB.child(td.getUid()).removeValue();
        }catch(Exception ex){
            PCREWApp.getInstance().log(ex.getLocalizedMessage());
        }
    }

    /**
     * Writes pins/<key> and, when the current trip can be read, its index entry
     * crews/<tripId>/pins/<key> holding the title, in one update. cb receives the key that was
     * used.
     */
    public static void uploadPin(Pin pin, final FirebaseStorePinListener cb) {

        final Map<String, Object> pinUpdates = new HashMap<>();
        final Map<String, Object> pinMap = new HashMap<>();

        if (pin.getTitle() != null) pinMap.put(Firebase.pinDBKey.title, pin.getTitle());
        if (pin.getDetail() != null) pinMap.put(Firebase.pinDBKey.detail, pin.getDetail());
        if (pin.getCreator() != null) pinMap.put(Firebase.pinDBKey.creator, pin.getCreator());
        if (pin.getAddress() != null) pinMap.put(Firebase.pinDBKey.address, pin.getAddress());
        if (pin.getDate() != null) pinMap.put(Firebase.pinDBKey.date, pin.getDate());

        // Coordinates are nested under location as latitude and longitude, the layout the pinDBKey
        // composite paths address.
        if(pin.getLocation() != null){
            Map<String, Object> locMap = new HashMap<>();
            locMap.put("latitude", pin.getLocation().getLatitude());
            locMap.put("longitude", pin.getLocation().getLongitude());
            pinMap.put(Firebase.pinDBKey.location, locMap);
        }

        String key;
        // Both null and empty uids count as new here, while uploadBill and uploadToDo only test
        // for null.
        if (pin.getUid() != null && !pin.getUid().isEmpty()) key = pin.getUid();
        else key = Firebase.pinDB.push().getKey();

        pinUpdates.put(Firebase.pinDB.getKey() + "/" + key, pinMap);
        // If the current trip can't be read, the exception is logged and only the pin node is
        // written, without a crew index entry.
        try {
            pinUpdates.put(Firebase.crewDB.getKey() + "/" + PCREWApp.getInstance().getCurrentTrip().getUid()
                    + "/" + Firebase.crewDBKey.pins + "/" + key, pin.getTitle());
        }catch(Exception ex){
            PCREWApp.getInstance().log(ex.getLocalizedMessage());
        }
        final String id = key;
        Firebase.db.updateChildren(pinUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    cb.onStorePinSuccess(id);
                } else {
                    cb.onStorePinFailed(databaseError.toException());
                }
            }
        });
    }

    /**
     * true means both removals were issued without throwing, not that the server applied them;
     * neither write reports completion.
     */
    public static boolean deletePin(Pin pin, Crews trip) {
        boolean deletedCorrectly;
        try {
            Firebase.crewDB.child(trip.getUid()).child(Firebase.crewDBKey.pins).child(pin.getUid()).removeValue();
            Firebase.pinDB.child(pin.getUid()).removeValue();
            deletedCorrectly = true;
        }catch(Exception ex){
            deletedCorrectly = false;
            PCREWApp.getInstance().log(ex.getLocalizedMessage());
        }
        return deletedCorrectly;
    }

    /**
     * Same two-step removal as deleteToDo, for bills; failures while building the references are
     * only logged.
     */
    public static void deleteBill(Bill bill, Crews trip) {
        try{
            Firebase.crewDB.child(trip.getUid()).child(Firebase.crewDBKey.bills).child(bill.getUid()).removeValue();
            Firebase.billDB.child(bill.getUid()).removeValue();
        }catch(Exception ex){
            PCREWApp.getInstance().log(ex.getLocalizedMessage());
        }
    }

    /**
     * Null values in updateChildren delete those paths, so this removes the crew from the user and
     * the user from the crew in one atomic update. The outcome is not observed.
     */
    public static void removeUserFromCrew(User user, Crews crew){
        Map<String, Object> leaveUpdates = new HashMap<>();
        leaveUpdates.put(Firebase.userDB.getKey()+"/"+user.getUid()+"/"+Firebase.userDBKey.crews+"/"+crew.getUid(), null);
        leaveUpdates.put(Firebase.crewDB.getKey()+"/"+crew.getUid()+"/"+Firebase.crewDBKey.crew+"/"+user.getUid(), null);
        Firebase.db.updateChildren(leaveUpdates);
    }

    //Change Listeners

    public static void observeUserChanges(User usr, final FirebaseUserChangesListener cb){
        // Without a user or its id nothing is attached or registered.
        if(usr == null || usr.getUid() == null) return;
        Query query = Firebase.userDB.child(usr.getUid());
        // addValueEventListener returns the listener it was given, which is stored with its query
        // so removeAllUsersListeners can detach it. It fires once with the current value and again
        // on each change.
        ValueEventListener listener = query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A snapshot that no longer exists, as after the record is deleted, is not
                // forwarded; cancellation is ignored as well.
                if(dataSnapshot.exists()) cb.onUserChanged(dataSnapshot);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        Firebase.userListeners.put(listener, query);
    }
    /**
     * Same as observeUserChanges for crews/<tripId>, registered in tripListeners.
     */
    public static void observeTripChanges(Crews trip, final FirebaseTripChangesListener cb){
        if(trip == null || trip.getUid() == null) return;
        Query query = Firebase.crewDB.child(trip.getUid());
        ValueEventListener listener = query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()) cb.onTripChanged(dataSnapshot);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        Firebase.tripListeners.put(listener, query);
    }
    /**
     * Same as observeUserChanges for bills/<billId>, registered in billListeners.
     */
    public static void observeBillChanges(Bill bill, final FirebaseBillChangesListener cb){
        if(bill == null || bill.getUid() == null) return;
        Query query = Firebase.billDB.child(bill.getUid());
        ValueEventListener listener = query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()) cb.onBillChanged(dataSnapshot);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        Firebase.billListeners.put(listener, query);
    }
    public static void observeToDoChanges(ToDo todo, final FirebaseToDoChangesListener cb){
        if(todo == null || todo.getUid() == null) return;
        Query query = Firebase.toDoDB.child(todo.getUid());
        ValueEventListener listener = query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()) cb.onToDoChanged(dataSnapshot);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
        Firebase.toDoListeners.put(listener, query);
    }

    /**
     * onNewPhoto receives one photo record per call despite the plural parameter name.
     */
    public interface FirebasePhotosListener {
        void onNewPhoto(DataSnapshot photos);
        void onRemovedPhoto(DataSnapshot photo);
    }
    /**
     * A child listener on photos/<tripId> first calls onChildAdded once per existing photo, then
     * once per photo added later, so cb sees both current and new photos through onNewPhoto.
     * Changes and moves are only logged.
     */
    public static void observeSharedPhotos(Crews trip, final FirebasePhotosListener cb){
        if(trip == null || trip.getUid() == null) return;
        Query query = Firebase.photoDB.child(trip.getUid());
        Log.d("pcrew_log", "observeSharedPhotos @ "+query.toString());
        ChildEventListener listener = query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if(dataSnapshot.exists()) cb.onNewPhoto(dataSnapshot);
            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Log.d("pcrew_log", "onChildChanged");
            }
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // The removed snapshot carries the deleted photo's data, so exists() holds for it
                // and cb can read which photo went away.
                if(dataSnapshot.exists()) cb.onRemovedPhoto(dataSnapshot);
            }
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                Log.d("pcrew_log", "onChildMoved");
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d("pcrew_log", "onCancelled");
            }
        });
        Firebase.photoListeners.put(listener, query);
    }

    //remove Listeners
    public static void removeAllUsersListeners(){
        // Detaches every registered user observer from the query it was added on, then empties the
        // map so a later observe starts from an empty registry.
        Log.d("pcrew_log", "Removing all user listeners");
        if(Firebase.userListeners != null && !Firebase.userListeners.isEmpty())
            for (Map.Entry<ValueEventListener, Query> entry : Firebase.userListeners.entrySet()) {
                entry.getValue().removeEventListener(entry.getKey());
            }
        // clear() runs after the loop because changing the map during iteration would throw.
        Firebase.userListeners.clear();
    }
    public static void removeAllTripsListeners(){
        Log.d("pcrew_log", "Removing all trip listeners");
        if(Firebase.tripListeners != null && !Firebase.tripListeners.isEmpty())
            for (Map.Entry<ValueEventListener, Query> entry : Firebase.tripListeners.entrySet()) {
                entry.getValue().removeEventListener(entry.getKey());
            }
        Firebase.tripListeners.clear();
    }
    public static void removeAllBillsListeners() {
        Log.d("pcrew_log", "Removing all bills listeners");
        if(Firebase.billListeners != null && !Firebase.billListeners.isEmpty())
            for (Map.Entry<ValueEventListener, Query> entry : Firebase.billListeners.entrySet()) {
                entry.getValue().removeEventListener(entry.getKey());
            }
        Firebase.billListeners.clear();
    }
    public static void removeAllToDoListeners() {
        Log.d("pcrew_log", "Removing all todo listeners");
        if(Firebase.toDoListeners != null && !Firebase.toDoListeners.isEmpty())
            for (Map.Entry<ValueEventListener, Query> entry : Firebase.toDoListeners.entrySet()) {
                entry.getValue().removeEventListener(entry.getKey());
            }
        Firebase.toDoListeners.clear();
    }
    public static void removeSharedPhotosObserver() {
        Log.d("pcrew_log", "Removing all shared photo listeners");
        if(Firebase.photoListeners != null && !Firebase.photoListeners.isEmpty())
            for (Map.Entry<ChildEventListener, Query> entry : Firebase.photoListeners.entrySet()) {
                entry.getValue().removeEventListener(entry.getKey());
            }
        Firebase.photoListeners.clear();
    }
    /**
     * Here clear() sits inside the emptiness check, which has the same effect; afterwards
     * isObservingChat returns false.
     */
    public static void removeChatObserver() {
        Log.d("pcrew_log", "Removing all chat listeners");
        if(Firebase.chatListeners != null && !Firebase.chatListeners.isEmpty()) {
            for (Map.Entry<ChildEventListener, Query> entry : Firebase.chatListeners.entrySet()) {
                entry.getValue().removeEventListener(entry.getKey());
            }
            Firebase.chatListeners.clear();
        }
    }

    /**
     * A null usr is ignored; a null pos deletes the stored location.
     */
    public static void updateUserLocation(Location pos, User usr){
        if (usr == null) return;
        if(pos != null) {
            Map<String, Object> locUpdate = new HashMap<String, Object>();
            locUpdate.put("latitude", pos.getLatitude());
            locUpdate.put("longitude", pos.getLongitude());

            // usr.getUid() must be non-null here, since it is the record key.
            DatabaseReference locRef = Firebase.userDB.child(usr.getUid()).child(Firebase.userDBKey.location);
            locRef.updateChildren(locUpdate);
            // Registers a server-side removal that runs when this client disconnects, so the
            // coordinates stay visible only while the device is connected. It is registered again
            // on every update.
            locRef.onDisconnect().removeValue();
        }else{
            Firebase.userDB.child(usr.getUid()).child(Firebase.userDBKey.location).setValue(null);
        }
    }
    public static void updatePCREWUserLastKnownPosition(User usr, String country, String city){


        // Any null argument skips the write entirely, so country and city are stored together or
        // not at all.
        if (usr == null || country == null || city == null) return;

        Map<String, Object> posUpdate = new HashMap<String, Object>();
        posUpdate.put(Firebase.userDBKey.country, country);
        posUpdate.put(Firebase.userDBKey.city, city);

        // updateChildren leaves any other children of last_known_pos untouched.
        Firebase.userDB.child(usr.getUid()).child(Firebase.userDBKey.lastKnownPosition).updateChildren(posUpdate);
    }

    /**
     * The token itself is the child key, so adding the same token twice leaves one entry. Keys
     * containing characters the database forbids, such as '.', make child() throw; that exception
     * is logged and the method returns.
     */
    public static void addUserNotificationToken(String token, User usr){
        try {
            Firebase.userDB.child(usr.getUid()).child(Firebase.userDBKey.notificationTokens).child(token).setValue("Android");
        }catch(Exception ex){
            Log.d("pcrew_log", "Failed to update Notification token of user "+usr.getUid());
        }

    }

    /**
     * Removes the token key; failures while building the path are only logged.
     */
    public static void removeUserNotificationToken(String token, User usr){
        try {
            Firebase.userDB.child(usr.getUid()).child(Firebase.userDBKey.notificationTokens).child(token).removeValue();
        }catch(Exception ex){
            Log.d("pcrew_log", "Failed to remove Notification token of user "+usr.getUid());
        }
    }

    /** ---------------------------  CHAT ---------------------------*/

    public static boolean isObservingChat(){
        // True while at least one chat observer is registered.
        return !Firebase.chatListeners.isEmpty();
    }

    public interface FirebaseMessageListener {
        void onNewMessage(DataSnapshot message);
    }
    /**
     * Listens to the last amount messages of chat/<tripId>/messages: cb gets one call per message
     * already in that window, then one per new message. amount must be positive, since limitToLast
     * rejects other values. Changes, removals and cancellation are ignored.
     */
    public static void observeMessagesForCrew(Crews trip, int amount, final FirebaseMessageListener cb) {
        if (trip == null || trip.getUid() == null) return;
        // With amount 20 and 50 stored messages, the first 20 callbacks are messages 31 to 50; as
        // new messages arrive, older ones leave the window, which this listener does not report.
        Query query = chatDB.child(trip.getUid()).child(chatDBKey.messages).limitToLast(amount);

        ChildEventListener listener = query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if(dataSnapshot.exists()) cb.onNewMessage(dataSnapshot);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // Registered so removeChatObserver can detach it and isObservingChat can see it.
        Firebase.chatListeners.put(listener, query);
    }

    public interface FirebaseFetchMessagesListener {
        void onMessagesFetched(DataSnapshot messages);
    }
    /**
     * One-time read of the same window of the last amount messages; cb gets the whole snapshot,
     * which may have no children. If the read is cancelled cb is never called.
     */
    public static void fetchMessagesForCrew(Crews trip, int amount, final FirebaseFetchMessagesListener cb) {
        if (trip == null || trip.getUid() == null) return;
        chatDB.child(trip.getUid()).child(chatDBKey.messages).limitToLast(amount).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                cb.onMessagesFetched(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Writes a message to chat/<tripId>/messages/<id> with updateChildren, so resending with the
     * same id overwrites those fields; a message without an id gets a new push key. trip and
     * message.getUser() must be non-null.
     */
    public static void sendMessageToCrew(Crews trip, Message message) {
        final DatabaseReference newMessageRef;
        if(message.getId() != null && !message.getId().isEmpty()) newMessageRef = chatDB.child(trip.getUid()).child(chatDBKey.messages).child(message.getId());
        else newMessageRef = chatDB.child(trip.getUid()).child(chatDBKey.messages).push();
        final Map<String, Object> msg = new HashMap<String, Object>();

        msg.put(Firebase.MessageKey.senderId, message.getUser().getId());
        msg.put(Firebase.MessageKey.senderName, message.getUser().getName());
        // An image message stores url and no text; any other message stores text, and a null text
        // puts nothing under that key.
        if(message.getImageUrl() != null) msg.put(Firebase.MessageKey.url,message.getImageUrl());
        else msg.put(Firebase.MessageKey.text,message.getText());

        if(message.getCreatedAt() != null) {
            try {
                // If formatting fails the message is still sent, without a date.
                msg.put(Firebase.MessageKey.date, PCREWApp.getInstance().dateFormatter.format(message.getCreatedAt()));
            } catch (Exception ex) {
                PCREWApp.getInstance().log("Cannot parse date :" + message.getCreatedAt());
            }
        }
        // The completion listener is empty, so write failures are not reported.
        newMessageRef.updateChildren(msg, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

            }
        });
    }

    /** ---------------------------  Facebook ---------------------------*/
    public interface FacebookGetUserResult{
        /**
         * Receives a User whose picture may be null when no image could be downloaded.
         */
        void onSucces(User user);
        void onFail(Exception ex);
    }
    /**
     * Asks the Graph API for the signed-in account's profile, then downloads its picture and
     * builds a User from the given uid, the email, false and the first name. cb gets onFail for a
     * Graph error or a missing email or first name; a missing or failed picture still succeeds
     * with a null picture.
     */
    public static void getUserFromFacebook(final String uid, AccessToken token, final Context context, final FacebookGetUserResult cb) {
        GraphRequest request = GraphRequest.newMeRequest(
                token,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        PCREWApp.getInstance().log(response.toString());

                        // The error check comes first; on error object is not read.
                        if(response.getError() != null){
                            PCREWApp.getInstance().log(response.getError().getErrorMessage());
                            cb.onFail(response.getError().getException());
                        }else{
                            try {
                                // getString throws JSONException when a field is absent, which the
                                // outer catch turns into onFail.
                                String email = object.getString("email");
                                String name = object.getString("first_name");
                                String pictureURL;
                                try {
                                    // The picture is optional: any missing level of
                                    // picture.data.url gives a null URL, which downloadImageFrom
                                    // answers with a null bitmap.
                                    pictureURL = object.getJSONObject("picture").getJSONObject("data").getString("url");
                                }catch(Exception ex){
                                    pictureURL = null;
                                }
                                PCREWApp.getInstance().log("email : "+email);
                                PCREWApp.getInstance().log("name : "+name);
                                PCREWApp.getInstance().log("picture url : "+pictureURL);
                                Firebase.downloadImageFrom(pictureURL, context, new DownloadImageResult() {
                                    @Override
                                    public void onCompletion(Bitmap bitmap) {
                                        PCREWApp.getInstance().log("Image downloaded ");
                                        // The User is built only after the download finishes, so
                                        // cb runs on the download's callback rather than on the
                                        // Graph callback.
                                        final User usr = new User(uid,email,false,name);
                                        usr.setPicture(bitmap);
                                        cb.onSucces(usr);
                                    }
                                });
                            } catch (Exception ex) {
                                PCREWApp.getInstance().log(ex.getMessage());
                                cb.onFail(ex);
                            }
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Of the requested fields the callback reads email, first_name and picture.data.url; the
        // picture is requested at 1000 by 1000.
        parameters.putString("fields", "name,birthday,gender,email,first_name,last_name,picture.width(1000).height(1000)");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private interface DownloadImageResult{
        void onCompletion(Bitmap bitmap);
    }

    /**
     * Calls completion exactly once: with the decoded bitmap, or with null when the URL is null or
     * the download fails. The null-URL case completes synchronously, before this method returns.
     */
    private static void downloadImageFrom(final String url, final Context context, final DownloadImageResult completion){
        if(url != null) {
            PCREWApp.getInstance().log("Downloading image from url " + url);
            // A fresh queue per download, stopped in whichever listener runs.
            RequestQueue requestQueue = Volley.newRequestQueue(context);
            requestQueue.add(new ImageRequest(url,
                    new Response.Listener<Bitmap>() {

                        @Override
                        public void onResponse(Bitmap response) {
                            requestQueue.stop();
                            completion.onCompletion(response);
                        }
                    }, 0, 0, ImageView.ScaleType.CENTER, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            requestQueue.stop();
                            completion.onCompletion(null);
                        }
                    }));
        }else{
            completion.onCompletion(null);
        }
    }

    /*-----------------Analytics ---------------*/
    public static void logEvent(Context context, String eventID, Crews trip){
        // A null trip, or a trip whose key or name is null, is logged with "demo" for crew_id and
        // crew_name.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        String currentTripID = "demo";
        String currentTripName = "demo";
        if(trip != null){
            // The crew key, not the uid, is what goes out as crew_id.
            currentTripID = trip.getCrewKey();
            currentTripName = trip.getName();
        }
        Bundle bundle = new Bundle();
        if(currentTripID != null) bundle.putString("crew_id", currentTripID);
        else bundle.putString("crew_id", "demo");

        if(currentTripName != null) bundle.putString("crew_name", currentTripName);
        else bundle.putString("crew_name", "demo");

        mFirebaseAnalytics.logEvent(eventID, bundle);
    }

    /*---------------------  callbacks interfaces --------------------- */
    public interface FirebaseSignInEventListener {
        void onSignInSuccess(FirebaseUser user);
        void onSignInFailed(Exception ex);
    }
    public interface FirebaseRegisterEventListener{
        /**
         * uid is the new auth account's id, or the locally generated key for a pending user stored
         * without an account.
         */
        void onRegisterSuccess(String uid);
        void onRegisterFailed(Exception ex);
    }
    public interface FirebasePhotoUploadListener {
        /**
         * onUploadFail may come from either upload or from the final database write.
         */
        void onUploadSuccess();
        void onUploadFail(Exception ex);
    }
    public interface FirebaseStoreInfoEventListener {
        void onStoreInfoSuccess();
        void onStoreInfoFailed(Exception ex);
    }
    public interface FirebaseStoreBillListener {
        /**
         * id is the key actually written, either newly generated or the bill's existing uid.
         */
        void onStoreBillSuccess(String id);
        void onStoreBillFailed(Exception ex);
    }
    public interface FirebaseStoreToDoListener {
        void onStoreToDoSuccess(String id);
        void onStoreToDoFailed(Exception ex);
    }

    public interface FirebaseStorePinListener {
        void onStorePinSuccess(String id);
        void onStorePinFailed(Exception ex);
    }

    public interface FirebaseCreateCrewListener {
        /**
         * crewId is the push key generated by createCrew, also used as the crew's storage folder
         * name.
         */
        void onCreateCrewSuccess(String crewId);
        void onCreateCrewFailed(Exception ex);
    }
    public interface FirebaseActionListener {
        void onSuccess();
        void onFailed(Exception ex);
    }

    public interface FirebaseEventListener {
        void onUserFound(User usr);
        /**
         * Also called when the read is cancelled, not only when no user matches.
         */
        void onUserNotFound();
    }
    public interface FirebaseUserChangesListener{
        void onUserChanged(DataSnapshot usr);
    }
    public interface FirebaseTripChangesListener{
        void onTripChanged(DataSnapshot trip);
    }
    public interface FirebaseBillChangesListener{
        void onBillChanged(DataSnapshot trip);
    }
    public interface FirebaseToDoChangesListener{
        void onToDoChanged(DataSnapshot trip);
    }
    public interface FirebaseTripQueryListener{
        /**
         * Called only when a crew exists; there is no not-found method, so absence produces no
         * call.
         */
        void onTripFound(Crews trip);
    }
    public interface FirebaseBillQueryListener{
        void onBillFound(Bill bill);
    }

    public interface FirebaseToDoQueryListener{
        void onToDoFound(ToDo toDo);
    }

    public interface FirebasePinQueryListener{
        void onPinFound(Pin pin);
    }

    public interface FirebaseReplaceUserIdListener{
        void onReplaceSuccess();
        /**
         * ex carries the unexpected status text, the Volley error message, or a failure raised
         * while building the request.
         */
        void onReplaceFailed(Exception ex);
    }

    public interface FirebasePhotoNotificationServiceListener{
        void onNotifySuccess();
        /**
         * ex carries the unexpected status text, the Volley error message, or a failure raised
         * while building the request.
         */
        void onNotifyFailed(Exception ex);
    }
}
