/*
 * Keeps one process-wide copy of the signed-in user, that user's trips (Crews) and the selected
 * trip's members, bills, pins and to-dos, filling them from the Firebase helper and telling every
 * registered PCREWChangesListener after each change. An auth state listener, attached when the
 * singleton is built, drives the flow: a sign-in looks up the user's profile, setCurrentUser
 * resets the lists and fetches each trip, and once the counted trip callbacks equal the user's
 * trip ids, selectPCREWCurrentTrip picks one. setCurrentTrip then drops earlier observers, fetches
 * that trip's members, bills, to-dos and pins, and observes the trip so the update methods can
 * reconcile each list against the trip's id maps. Every fetch callback re-checks its list by uid
 * before adding, so repeated or late results don't create duplicates. A demo trip from DemoCrew
 * can stand in for real data, and a pending invitation switches to its trip once updatePCREWTrips
 * adds that trip.
 */
package com.lanvivik.pcrew.Models;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.lanvivik.pcrew.Crews;
import com.lanvivik.pcrew.FCM.FCMTokenManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PCREWApp {
    /**
     * Events sent by this class to every registered listener; many are sent later from fetch or
     * observer callbacks, not during the call that caused them.
     */
    public interface PCREWChangesListener{
        /**
         * Sent whenever setCurrentUser receives null, whether from an auth sign-out or from a
         * profile lookup that gave no usable record.
         */
        void PCREWCurrentUserSignedOut();
        /**
         * Sent after the lists and current trip have been cleared for the new user and before any
         * trip fetch is issued, so listeners see empty data first.
         */
        void PCREWCurrentUserSignedIn();

        /**
         * Sent by setCurrentTrip after the selection changes, including a change to null, and by
         * startDemoCrew; getCurrentTrip stays null while the demo shows.
         */
        void PCREWCurrentTripSet();
        /**
         * Sent when trips are added to or removed from the trips list, and when startDemoCrew
         * replaces that list.
         */
        void PCREWTripsUpdated();

        /**
         * Sent on member additions and removals; during setCurrentTrip it is also sent for each
         * member found, even one already listed.
         */
        void PCREWCrewUpdated();
        /**
         * Carries the User object whose fields were just refreshed from a snapshot; it can be the
         * current user or a member of the current trip.
         */
        void PCREWSomeUserChanged(User user);

        /**
         * Sent on additions to and removals from the bills list, and from observe(Bill) when a
         * listed bill's contents change.
         */
        void PCREWBillsUpdated();
        /**
         * Sent only when pins are added to or removed from the pins list.
         */
        void PCREWPinsUpdated();

        void toDoListUpdated();
    }

    /**
     * Answer channel for findUserWithUid; each branch of that method calls one of these two
     * methods.
     */
    public interface PCREWGetUserListener{
        void onUserFound(User user);
        void onUserNotFound();
    }

    /**
     * Single-slot listener told by setNewInvitation, and only while a user profile is set.
     */
    public interface InvitationListener {
        void newInvitation(Invitation invitation);
    }

    /**
     * Eager singleton: the instance is built during class initialization and its constructor
     * attaches the auth listener, so the first getInstance call already has sign-in state being
     * watched.
     */
    private static final PCREWApp ourInstance = new PCREWApp();

    /**
     * Profile of the signed-in user; null before the profile lookup answers, after sign-out, and
     * when the found record's uid differs from the auth uid.
     */
    private User currentUser = null;
    /**
     * Set by the auth listener on each state change; isUserLogged doesn't read it.
     */
    private boolean userLogged = false;
    /**
     * Selected trip whose members, bills, pins and to-dos fill the lists below; null when none is
     * selected and while the demo shows.
     */
    private Crews currentTrip = null;
    /**
     * Members of the current trip, each fetched by the email stored in the trip's friends map;
     * additions are checked by uid so entries stay unique.
     */
    private ArrayList<User> crew = new ArrayList<>();
    /**
     * Every loaded trip of the current user, kept in reverse natural order by addTrip; unique by
     * uid because each adding callback checks first.
     */
    private ArrayList<Crews> trips = new ArrayList<>();
    /**
     * Bills of the current trip, matched to the trip's bills map by uid; each bill added by a
     * fetch gets its own change observer.
     */
    private ArrayList<Bill> bills = new ArrayList<>();
    /**
     * Pins of the current trip, matched to the trip's pins map by uid.
     */
    private ArrayList<Pin> pins = new ArrayList<>();
    /**
     * To-dos of the current trip, matched to the trip's to-do map by uid; each one added by a
     * fetch gets its own change observer.
     */
    private ArrayList<ToDo> toDoList = new ArrayList<>();


    /*
        UTILITIES
     */
    public DateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    public String log_tag = "pcrew_log";
    public int MAX_NUM_FRIENDS = 6;
    /**
     * Counts trip fetch callbacks since the last sign-in; setCurrentUser compares it with the
     * number of trip ids to know when every fetch has answered.
     */
    private int downloadedTrips = 0;
    /**
     * True from startDemoCrew until setCurrentTrip is given a trip that isn't the demo.
     */
    private boolean isShowingDemo = false;
    /**
     * Mirrors whether authListener is attached, as set by the start and stop methods.
     */
    private boolean authStateListenerActive = false;
    /**
     * Context last passed to startDemoCrew, reused when setCurrentTrip is handed the demo trip;
     * null until startDemoCrew first runs.
     */
    private Context demoContext = null;


    public static PCREWApp getInstance() {
        return ourInstance;
    }

    private List<PCREWChangesListener> registeredListeners = new ArrayList<>();
    /**
     * No duplicate check: registering the same listener twice makes it hear each event twice, and
     * one unregister call removes only one of the two entries.
     */
    public void registerListener(PCREWChangesListener listener){
        this.registeredListeners.add(listener);
    }

    /** A listener that goes away stops hearing, and is no longer held. */
    public void unregisterListener(PCREWChangesListener listener){
        this.registeredListeners.remove(listener);
    }

    private InvitationListener invitationListener = null;
    /**
     * Replaces any earlier invitation listener; passing null stops invitation notices.
     */
    public void registerInvitationListener(InvitationListener invitationListener) {
        this.invitationListener = invitationListener;
    }

    /**
     * Instance field initializers, including authListener, log_tag and registeredListeners, run
     * before this body, so they are already set when log and startAuthStateListener use them.
     */
    private PCREWApp() {
        log("PCREWAPP");
        startAuthStateListener();
    }

    /*
        FIREBASE LISTENERS
     */
    public void startAuthStateListener() {
        this.authStateListenerActive = true;
        Firebase.auth.addAuthStateListener(authListener);
    }
    public void stopAuthStateListener() {
        this.authStateListenerActive = false;
        Firebase.auth.removeAuthStateListener(authListener);
    }
    public boolean isAuthStateListenerActive() {
        return authStateListenerActive;
    }
    /**
     * Reads Firebase auth directly rather than the userLogged flag, so it is true as soon as auth
     * has a user, even before the profile lookup sets currentUser.
     */
    public boolean isUserLogged(){
        return Firebase.auth.getCurrentUser() != null;
    }
    /**
     * Runs on each Firebase auth change and ends in setCurrentUser in both branches; the signed-in
     * branch waits for the profile lookup to answer before anything is reset.
     */
    private FirebaseAuth.AuthStateListener authListener = new FirebaseAuth.AuthStateListener() {
        @Override
        public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
            FirebaseUser user = firebaseAuth.getCurrentUser();

            if (user != null) {

                userLogged = true;
                Log.d("LOG_Login", "onAuthStateChanged:signed_in:" + user.getUid());
                // The profile is looked up by the signed-in email. If no record of the signed-in
                // uid matches, listeners get a sign-out even though Firebase auth stays signed in.
                final String signedInUid = user.getUid();
                Firebase.getUserWithEmail(firebaseAuth.getCurrentUser().getEmail(), new Firebase.FirebaseEventListener() {
                    @Override
                    public void onUserFound(User user) {
                        setCurrentUser(user.getUid().equals(signedInUid) ? user : null);
                    }

                    @Override
                    public void onUserNotFound() {
                        log("EHY!!! LOGGED USER IS NULL");
                        setCurrentUser(null);
                    }
                });

            } else {
                // User is signed out
                userLogged = false;
                Log.d(log_tag, "onAuthStateChanged:signed_out");
                setCurrentUser(null);
            }

        }
    };


    /*
        DATA UPDATES
     */
    private void setCurrentUser(final User user){
        // A non-null user drops the observers and lists of any earlier session, tells listeners
        // about the sign-in, fetches every trip id in the user's crews map and observes the user
        // record so later edits reconcile the trips. A null user only causes the sign-out event.
        Log.d(log_tag, "setCurrentUser: "+ (user!=null ? user.getEmail() : "null"));
        // Lists and currentTrip are cleared only on sign-in. On sign-out they keep their contents.
        this.currentUser = user;
        if(user!=null){
            // new trips array; no trip of an earlier sign-in stays current or observed
            currentTrip = null;
            // Earlier trip, bill and to-do observers are dropped together with the lists, since
            // their callbacks add to and notify about these same lists.
            Firebase.removeAllTripsListeners();
            Firebase.removeAllBillsListeners();
            Firebase.removeAllToDoListeners();
            trips.clear();
            crew.clear();
            bills.clear();
            pins.clear();
            toDoList.clear();

            //Save the current User notification Token to receive push notifications
            FCMTokenManager.getInstance().updateUserToken();


            //UPDATE LISTENERS
            for(PCREWApp.PCREWChangesListener l : registeredListeners){
                l.PCREWCurrentUserSignedIn();
            }


            //DOWNLOAD TRIPS
            int numOfTripsForTheUser = currentUser.getCrews().size();
            Log.d(log_tag, "current user has: " + numOfTripsForTheUser + " trips");
            // Reset before the fetches start, so callbacks of this sign-in count from zero.
            downloadedTrips = 0;
            for (Map.Entry<String, String> e : currentUser.getCrews().entrySet()){

                Log.d(log_tag, "Fetching Trip : " + e.getKey() + " : " + e.getValue());
                Firebase.getTripWithUid(e.getKey(), new Firebase.FirebaseTripQueryListener() {
                    @Override
                    public void onTripFound(Crews crew) {
                        // Incremented before the duplicate check, so with trip ids A, B and C the
                        // third callback to arrive makes the count 3 whichever of the trips were
                        // already listed.
                        downloadedTrips++;
                        PCREWApp app = getInstance();
                        boolean alreadyLoaded = false;
                        // Checks by uid in the shared list, which updatePCREWTrips can be filling
                        // for the same ids at the same time.
                        for(Crews t : app.getTrips()){
                            if(crew.getUid().equals(t.getUid())) {
                                alreadyLoaded = true;
                                break;
                            }
                        }
                        if(!alreadyLoaded){
                            // addTrip re-sorts the list on each insert, so the new trip takes its
                            // sorted place.
                            app.addTrip(crew);

                            for(PCREWChangesListener l : registeredListeners){
                                l.PCREWTripsUpdated();
                            }
                        }
                        // Selection runs once, when the callback count reaches the number of trip
                        // ids and no trip is current, also when the user's own update has loaded
                        // this trip first.
                        if(app.getCurrentTrip()==null && downloadedTrips==numOfTripsForTheUser)
                            app.selectPCREWCurrentTrip();
                    }
                });
            }

            // Observe for changes on the current user object
            Firebase.observeUserChanges(user, new Firebase.FirebaseUserChangesListener() {
                @Override
                public void onUserChanged(DataSnapshot snapshot) {
                    // This user is the same object stored in currentUser, so updateWith refreshes
                    // the current profile in place before updatePCREWTrips reads its crews map.
                    Log.d(log_tag, "User " + user.getEmail() + " Changed");
                    Log.d(log_tag, snapshot.toString());
                    user.updateWith(snapshot);

                    Log.d(log_tag, user.getCrews().size() + " crews for the updated user");

                    // update the trips of the current user
                    Log.d(log_tag, "Current user changed! update trips");
                    // Adds newly listed trips, drops trips the user left, and reselects if the
                    // current trip was among those dropped.
                    updatePCREWTrips();

                    for(PCREWApp.PCREWChangesListener l : registeredListeners){
                        l.PCREWSomeUserChanged(user);
                    }
                }
            });

        }
        else{
            // Only the sign-out event is sent; no observer is removed on this path.
            for(PCREWApp.PCREWChangesListener l : registeredListeners){
                l.PCREWCurrentUserSignedOut();
            }
        }

    }

    /**
     * Selecting a trip always drops the earlier trip's observers and clears members, bills, pins
     * and to-dos, then either announces an empty selection, hands over to the demo, or fetches the
     * new trip's contents and observes the trip itself.
     */
    public void setCurrentTrip(final Crews crew){
        this.currentTrip = crew;

        // REMOVE ALL PREVIOUS LISTENERS ON TRIPS
        Firebase.removeAllTripsListeners();
        Firebase.removeAllBillsListeners();
        Firebase.removeAllToDoListeners();


        // Called before the demo check, so it also receives the demo trip when that is the one
        // chosen.
        PCREWPreferences.storeSelectedTrip(this.currentTrip);

        this.crew.clear();
        bills.clear();
        pins.clear();
        toDoList.clear();

        // With no trip selected every list event is sent at once, so views can show empty data for
        // all five.
        if(this.currentTrip ==null){
            for(PCREWApp.PCREWChangesListener l : registeredListeners){
                l.PCREWCurrentTripSet();
                l.PCREWCrewUpdated();
                l.PCREWBillsUpdated();
                l.PCREWPinsUpdated();
                l.toDoListUpdated();
            }
        }
        else{
            // The demo trip is never stored as currentTrip; startDemoCrew fills the lists from
            // DemoCrew instead.
            if(isDemo(this.currentTrip)){
                log("current trip is the demo !");
                this.currentTrip = null;
                // startDemoCrew sends its own events, so the return skips the fetches below;
                // demoContext is whatever the last startDemoCrew call received.
                startDemoCrew(demoContext);
                return;
            }
            else{
                // Only clears the demo flag; the demo data was already removed from the lists
                // above or will be replaced by the fetches below.
                stopDemoCrew();
            }


            // notify listener that trip changed
            for(PCREWApp.PCREWChangesListener l : registeredListeners){
                l.PCREWCurrentTripSet();
            }

            // DOWNLOAD FRIENDS
            final PCREWApp pcrew = getInstance();
            // crew here is the parameter, the same object as currentTrip, not the members list
            // held in this.crew.
            Log.d(log_tag, crew.getName() + " has "+crew.getFriends().size() + " people");
            // Friends map: the key is the member uid and the value is the email used for the
            // lookup; updatePCREWCrew matches members by the key.
            for (Map.Entry<String, String> e : this.currentTrip.getFriends().entrySet()){
                Log.d(log_tag, "Fetching Friend : " + e.getKey() + " : " + e.getValue());
                Firebase.getUserWithEmail(e.getValue(), new Firebase.FirebaseEventListener() {
                    @Override
                    public void onUserFound(final User user) {
                        if(user != null) {
                            boolean alreadyLoaded = false;
                            for(User u : pcrew.getCrew()){
                                if(user.getUid().equals(u.getUid())){
                                    alreadyLoaded = true;
                                    break;
                                }
                            }
                            if(!alreadyLoaded){
                                pcrew.addUserToTheCrew(user);
                            }

                            // The crew event is sent for each found member, also when that member
                            // was already listed.
                            for(PCREWApp.PCREWChangesListener l : registeredListeners){
                                l.PCREWCrewUpdated();
                            }

                            Log.d(log_tag, "Start user observation for : "+user.getEmail());
                            // ATTACH LISTENER TO EACH USER
                            Firebase.observeUserChanges(user, new Firebase.FirebaseUserChangesListener() {
                                @Override
                                public void onUserChanged(DataSnapshot snapshot) {
                                    Log.d(pcrew.log_tag, "User " + user.getEmail() + " Changed");
                                    Log.d(pcrew.log_tag, snapshot.toString());
                                    user.updateWith(snapshot);
                                    Log.d(log_tag, user.getCrews().size() + " crews for the updated user");

                                    // update the trips of the current user
                                    if(isCurrentUser(user)) {
                                        currentUser.updateWith(snapshot);
                                        Log.d(pcrew.log_tag, "It's the current user! update trips");
                                        updatePCREWTrips();
                                    }

                                    for(PCREWApp.PCREWChangesListener l : registeredListeners){
                                        l.PCREWSomeUserChanged(user);
                                    }
                                }
                            });

                        }
                    }

                    @Override
                    public void onUserNotFound() {

                    }
                });
            }

            // DOWNLOAD BILLS
            for (Map.Entry<String, String> e : this.currentTrip.getBills().entrySet()){
                Log.d(log_tag, "Fetching Bill : " + e.getKey() + " : " + e.getValue());
                // Bills map keys are bill uids; the map value is only logged.
                Firebase.getBillWithUid(e.getKey(), new Firebase.FirebaseBillQueryListener() {
                    @Override
                    public void onBillFound(Bill bill) {
                        if(bill != null) {
                            boolean alreadyLoaded = false;
                            for (Bill b : PCREWApp.getInstance().getBills()) {
                                if (b.getUid().equals(bill.getUid())) {
                                    alreadyLoaded = true;
                                    break;
                                }
                            }
                            if(!alreadyLoaded) {
                                PCREWApp.getInstance().getBills().add(bill);
                                // Each newly listed bill is observed, so later edits update it in
                                // place and send PCREWBillsUpdated.
                                PCREWApp.this.observe(bill);

                                for(PCREWApp.PCREWChangesListener l : registeredListeners){
                                    l.PCREWBillsUpdated();
                                }
                            }
                        }
                    }

                });
            }


            // DOWNLOAD TODO LIST
            for (Map.Entry<String, String> e : this.currentTrip.getToDoList().entrySet()){
                Log.d(log_tag, "Fetching todo : " + e.getKey() + " : " + e.getValue());
                // To-do map keys are to-do uids; as with bills, only a newly listed to-do gets an
                // observer.
                Firebase.getToDoWithUid(e.getKey(), new Firebase.FirebaseToDoQueryListener() {
                    @Override
                    public void onToDoFound(ToDo newTodo) {
                        if(newTodo != null) {
                            boolean alreadyLoaded = false;
                            for (ToDo td : PCREWApp.getInstance().getToDoList()) {
                                if (td.getUid().equals(newTodo.getUid())) {
                                    alreadyLoaded = true;
                                    break;
                                }
                            }
                            if(!alreadyLoaded) {
                                PCREWApp.getInstance().getToDoList().add(newTodo);
                                PCREWApp.this.observe(newTodo);

                                for(PCREWApp.PCREWChangesListener l : registeredListeners){
                                    l.toDoListUpdated();
                                }
                            }
                        }
                    }

                });
            }


            /* DOWNLOAD PINS */
            for (Map.Entry<String, String> e : this.currentTrip.getPins().entrySet()){
                Log.d(log_tag, "Fetching pin : " + e.getKey() + " : " + e.getValue());
                // Pin map keys are pin uids; a pin already listed is skipped without any event.
                Firebase.getPinWithUid(e.getKey(), new Firebase.FirebasePinQueryListener() {
                    @Override
                    public void onPinFound(Pin newPin) {
                        if(newPin != null) {
                            boolean alreadyLoaded = false;
                            for (Pin p : PCREWApp.getInstance().getPins()) {
                                if (p.getUid().equals(newPin.getUid())) {
                                    alreadyLoaded = true;
                                    break;
                                }
                            }
                            if(!alreadyLoaded) {
                                PCREWApp.getInstance().getPins().add(newPin);

                                for(PCREWChangesListener l : registeredListeners)
                                    l.PCREWPinsUpdated();
                            }
                        }

                    }

                });
            }


            // ATTACH A LISTENER TO OBSERVE THE CURRENT TRIP
            Firebase.observeTripChanges(getCurrentTrip(), new Firebase.FirebaseTripChangesListener() {
                @Override
                public void onTripChanged(DataSnapshot snapshot) {
                    Log.d(log_tag, "Current trip changed");
                    // Reads the current trip through the singleton when the change arrives; the
                    // snapshot refreshes its id maps, then the four update methods reconcile the
                    // lists against them. Each of those reads getCurrentTrip without a null check,
                    // so a trip has to be selected when this runs.
                    PCREWApp.getInstance().getCurrentTrip().updateWith(snapshot);
                    PCREWApp.getInstance().updatePCREWCrew();
                    PCREWApp.getInstance().updatePCREWBills();
                    PCREWApp.getInstance().updatePCREWPins();
                    PCREWApp.getInstance().updateToDoList();
                }
            });
        }

    }

    // ATTACH A LISTENER TO OBSERVE THE CURRENT BILL
    private void observe(final Bill bill) {
        final PCREWApp pcrew = getInstance();
        // The bill object held in the list is updated in place, so views holding it see the new
        // values when PCREWBillsUpdated arrives.
        Firebase.observeBillChanges(bill, new Firebase.FirebaseBillChangesListener() {
            @Override
            public void onBillChanged(DataSnapshot snapshot) {
                Log.d(pcrew.log_tag, "Bill " + bill.getUid() + " Changed");
                Log.d(pcrew.log_tag, snapshot.toString());
                bill.updateWith(snapshot);

                for(PCREWApp.PCREWChangesListener l : registeredListeners){
                    l.PCREWBillsUpdated();
                }
            }
        });
    }


    // ATTACH A LISTENER TO OBSERVE THE CURRENT TODO
    private void observe(final ToDo newTodo) {
        final PCREWApp pcrew = getInstance();
        Firebase.observeToDoChanges(newTodo, new Firebase.FirebaseToDoChangesListener() {
            @Override
            public void onToDoChanged(DataSnapshot snapshot) {
                Log.d(pcrew.log_tag, "Todo " + newTodo.getUid() + " Changed");
                Log.d(pcrew.log_tag, snapshot.toString());
                newTodo.updateWith(snapshot);


                for(PCREWApp.PCREWChangesListener l : registeredListeners){
                    l.toDoListUpdated();
                }
            }
        });
    }


    /**
     * Prefers the trip whose uid matches the last selection stored in preferences; failing that,
     * the last list element, which after addTrip's reverse sort is the lowest trip in Crews'
     * natural order; with no trips the selection is cleared. Example: trips [T3, T2, T1] with a
     * stored uid absent from them selects T1.
     */
    private void selectPCREWCurrentTrip(){
        log("selectPCREWCurrentTrip");
        if(!this.trips.isEmpty()){
            String lastSelectedTripUid = PCREWPreferences.getLastSelectedTrip();
            if(lastSelectedTripUid != null){

                boolean tripFound = false;
                for(Crews trip : this.trips){
                    if(trip.getUid().equals(lastSelectedTripUid)){
                        // The break right after matters: a demo trip makes setCurrentTrip rebuild
                        // the trips list through startDemoCrew, and continuing the for-each over a
                        // changed list would throw ConcurrentModificationException.
                        setCurrentTrip(trip);
                        tripFound = true;
                        break;
                    }
                }
                if(!tripFound){
                    if(this.trips.size() > 0){
                        setCurrentTrip(this.trips.get(this.trips.size()-1));
                    }
                    else{
                        setCurrentTrip(null);
                    }
                }

            }
            else{
                if(this.trips.size() > 0){
                    setCurrentTrip(this.trips.get(this.trips.size()-1));
                }
                else{
                    setCurrentTrip(null);
                }
            }
        }
        else{
            setCurrentTrip(null);
        }
    }


    /**
     * Resolves a uid to a User: null gives not-found, the signed-in uid gives currentUser, a
     * listed member is answered from crew without a fetch, and anyone else is fetched by uid.
     */
    public void findUserWithUid(String uid, final PCREWGetUserListener cb){
        if(uid==null){
            cb.onUserNotFound();
            return;
        }
        // Reads currentUser's uid, so a profile must be set before calling with a non-null uid.
        if(!this.currentUser.getUid().equals(uid)){
            User foundUser = null;
            for(User u : this.crew){
                if(u.getUid().equals(uid)){
                    foundUser = u;
                    break;
                }
            }
            if(foundUser != null)
                cb.onUserFound(foundUser);
            else{
                // Users fetched here are passed to the callback only; they are not added to crew,
                // so the next call for the same uid fetches again.
                Firebase.getUserWithUid(uid, new Firebase.FirebaseEventListener() {
                    @Override
                    public void onUserFound(User user) {
                        cb.onUserFound(user);
                    }

                    @Override
                    public void onUserNotFound() {
                        cb.onUserNotFound();
                    }
                });
            }
        }
        else
            cb.onUserFound(currentUser);
    }

















    /* --------------------------------
              UPDATE FUNCTIONS
     --------------------------------- */
    public void updatePCREWTrips(){
        // Reconciles the trips list with the current user's crews map: drops trips whose uid is no
        // longer a key, except the demo trip, fetches keys not yet loaded, and reselects if the
        // current trip was dropped. Does nothing while no profile is set.
        if(this.getCurrentUser() != null){

            // REMOVE OLD TRIPS (THAT THE USER LEFT)
            boolean someTripRemoved = false;
            boolean currentTripRemoved = false;
            if(!this.getTrips().isEmpty()){
                // Removals are collected first and applied after the loop, since removing from an
                // ArrayList during its own for-each throws ConcurrentModificationException.
                ArrayList<Crews> crewsToRemove = new ArrayList<>();
                for(Crews trip : this.getTrips()){
                    if(!this.getCurrentUser().getCrews().containsKey(trip.getUid()) && !isDemo(trip)) {
                        // currentTrip is null while the demo shows.
                        if (this.getCurrentTrip() != null && this.getCurrentTrip().getUid().equals(trip.getUid()))
                            currentTripRemoved = true;
                        crewsToRemove.add(trip);
                        someTripRemoved = true;
                    }
                }
                if(someTripRemoved){
                    for(Crews trip : crewsToRemove){
                        getTrips().remove(trip);
                    }
                }
            }

            /* ADD NEW TRIP USER HAS */
            if(!this.getCurrentUser().getCrews().isEmpty()){
                Log.d(this.log_tag, this.getCurrentUser().getCrews().size()+" crews for the current user");
                for(Map.Entry<String, String> crewEntry : this.getCurrentUser().getCrews().entrySet()){
                    boolean tripLoaded = false;
                    for(Crews trip : this.getTrips()){
                        if(trip.getUid().equals(crewEntry.getKey()))
                            tripLoaded = true;
                    }
                    if(!tripLoaded){
                        // Several calls before a result arrives can request the same id, so the
                        // callback checks the list again before adding.
                        Firebase.getTripWithUid(crewEntry.getKey(), new Firebase.FirebaseTripQueryListener() {
                            @Override
                            public void onTripFound(Crews crew) {
                                if(crew != null){
                                    boolean tripStillThere = false;
                                    for(Crews t : PCREWApp.getInstance().getTrips()){
                                        if(t.getUid().equals(crew.getUid())){
                                            tripStillThere = true;
                                            break;
                                        }
                                    }
                                    if(!tripStillThere){
                                        PCREWApp.getInstance().addTrip(crew);

                                        for(PCREWChangesListener l : registeredListeners)
                                            l.PCREWTripsUpdated();

                                        // Check for pending invitation
                                        if(getInstance().pendingInvitation != null && crew.getUid().equals(getInstance().pendingInvitation.crew)){
                                            getInstance().pendingInvitation = null;
                                            getInstance().setCurrentTrip(crew);
                                            return;
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }

            // One event covers all removals together; each addition sends its own event from its
            // callback.
            if(someTripRemoved) {
                for (PCREWChangesListener l : registeredListeners) {
                    l.PCREWTripsUpdated();
                }
            }

            // Runs after the removals so it chooses among the remaining trips, and clears the
            // selection if none are left.
            if(currentTripRemoved)
                selectPCREWCurrentTrip();
        }
    }
    /**
     * Same two-phase reconcile as updatePCREWTrips, for members against the keys of the current
     * trip's friends map; it reads getCurrentTrip without a null check. The flag is set only by
     * removals, and a member found later sends its own event from the callback.
     */
    public void updatePCREWCrew(){
        boolean someUserRemovedOrAdded = false;

        // REMOVE OLD USERS (THAT THE EDITORS REMOVED)
        if(!this.getCrew().isEmpty()){
            ArrayList<User> usersToRemove = new ArrayList<>();
            for(User user : this.getCrew()){
                if(!this.getCurrentTrip().getFriends().containsKey(user.getUid())) {
                    usersToRemove.add(user);
                    someUserRemovedOrAdded = true;
                }
            }
            if(someUserRemovedOrAdded){
                for(User user : usersToRemove){
                    getCrew().remove(user);
                }
            }
        }


        /* ADD NEW USERS */
        if(!this.getCurrentTrip().getFriends().isEmpty()){
            for(Map.Entry<String, String> friendEntry : this.getCurrentTrip().getFriends().entrySet()){
                boolean userLoaded = false;
                for(User user : this.getCrew()){
                    if(user.getUid().equals(friendEntry.getKey()))
                        userLoaded = true;
                }
                if(!userLoaded){
                    // Fetched by the email held as the map value, while presence was checked by
                    // the uid key.
                    Firebase.getUserWithEmail(friendEntry.getValue(), new Firebase.FirebaseEventListener() {
                        @Override
                        public void onUserFound(User newUser) {
                            if(newUser != null){
                                boolean userStillThere = false;
                                for(User user : PCREWApp.getInstance().getCrew()){
                                    if(user.getUid().equals(newUser.getUid())){
                                        userStillThere = true;
                                        break;
                                    }
                                }
                                if(!userStillThere){
                                    PCREWApp.getInstance().getCrew().add(newUser);
                                    for(PCREWChangesListener l : registeredListeners){
                                        l.PCREWCrewUpdated();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onUserNotFound() {

                        }
                    });
                }

            }
        }


        if(someUserRemovedOrAdded) {
            for (PCREWChangesListener l : registeredListeners) {
                l.PCREWCrewUpdated();
            }
        }
    }
    /**
     * Same reconcile for bills against the keys of the current trip's bills map; a bill added here
     * is observed just as in setCurrentTrip.
     */
    public void updatePCREWBills(){
        boolean someBillRemovedOrAdded = false;

        // REMOVE OLD BILLS (THAT THE EDITORS REMOVED)
        if(!this.getBills().isEmpty()){
            ArrayList<Bill> billsToRemove = new ArrayList<>();
            for(Bill bill : this.getBills()){
                if(!this.getCurrentTrip().getBills().containsKey(bill.getUid())) {
                    billsToRemove.add(bill);
                    someBillRemovedOrAdded = true;
                }
            }
            if(someBillRemovedOrAdded){
                for(Bill bill : billsToRemove){
                    getBills().remove(bill);
                }
            }
        }


        /* ADD NEW BILLS */
        if(!this.getCurrentTrip().getBills().isEmpty()){
            for(Map.Entry<String, String> billEntry : this.getCurrentTrip().getBills().entrySet()){
                boolean billLoaded = false;
                for(Bill bill : this.getBills()){
                    if(bill.getUid().equals(billEntry.getKey()))
                        billLoaded = true;
                }
                if(!billLoaded){
                    Firebase.getBillWithUid(billEntry.getKey(), new Firebase.FirebaseBillQueryListener() {
                        @Override
                        public void onBillFound(Bill bill) {
                            if(bill != null){
                                boolean billStillThere = false;
                                for(Bill b : getInstance().getBills()){
                                    if(b.getUid().equals(bill.getUid())){
                                        billStillThere = true;
                                        break;
                                    }
                                }
                                if(!billStillThere){
                                    PCREWApp.getInstance().getBills().add(bill);
                                    PCREWApp.this.observe(bill);
                                    for(PCREWChangesListener l : registeredListeners){
                                        l.PCREWBillsUpdated();
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }


        if(someBillRemovedOrAdded) {
            for (PCREWChangesListener l : registeredListeners) {
                l.PCREWBillsUpdated();
            }
        }
    }
    /**
     * Same reconcile for to-dos against the keys of the current trip's to-do map; a to-do added
     * here gets its own observer.
     */
    public void updateToDoList(){
        boolean someTodoRemovedOrAdded = false;

        // REMOVE OLD TODOS (THAT THE EDITORS REMOVED)
        if(!this.getToDoList().isEmpty()){
            ArrayList<ToDo> todosToRemove = new ArrayList<>();
            for(ToDo td : this.getToDoList()){
                if(!this.getCurrentTrip().getToDoList().containsKey(td.getUid())) {
                    todosToRemove.add(td);
                    someTodoRemovedOrAdded = true;
                }
            }
            if(someTodoRemovedOrAdded){
                for(ToDo todo : todosToRemove){
                    getToDoList().remove(todo);
                }
            }
        }


        /* ADD NEW TODOS */
        if(!this.getCurrentTrip().getToDoList().isEmpty()){
            for(Map.Entry<String, String> todoEntry : this.getCurrentTrip().getToDoList().entrySet()){
                boolean todoLoaded = false;
                for(ToDo todo : this.getToDoList()){
                    if(todo.getUid().equals(todoEntry.getKey()))
                        todoLoaded = true;
                }
                if(!todoLoaded){
                    Firebase.getToDoWithUid(todoEntry.getKey(), new Firebase.FirebaseToDoQueryListener() {
                        @Override
                        public void onToDoFound(ToDo todo) {
                            if(todo != null){
                                boolean todoStillThere = false;
                                for(ToDo td : getInstance().getToDoList()){
                                    if(td.getUid().equals(todo.getUid())){
                                        todoStillThere = true;
                                        break;
                                    }
                                }
                                if(!todoStillThere){
                                    PCREWApp.getInstance().getToDoList().add(todo);
                                    PCREWApp.this.observe(todo);
                                    for(PCREWChangesListener l : registeredListeners){
                                        l.toDoListUpdated();
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }


        if(someTodoRemovedOrAdded) {
            for (PCREWChangesListener l : registeredListeners) {
                l.toDoListUpdated();
            }
        }
    }
    /**
     * Same reconcile for pins against the keys of the current trip's pins map; the flag is set
     * only by removals.
     */
    public void updatePCREWPins(){
        boolean somePinRemovedOrAdded = false;

        // REMOVE OLD PINS (THAT THE EDITORS REMOVED)
        if(!this.getPins().isEmpty()){
            ArrayList<Pin> pinsToRemove = new ArrayList<>();
            for(Pin pin : this.getPins()){
                if(!this.getCurrentTrip().getPins().containsKey(pin.getUid())) {
                    pinsToRemove.add(pin);
                    somePinRemovedOrAdded = true;
                }
            }
            if(somePinRemovedOrAdded){
                for(Pin pin : pinsToRemove){
                    getPins().remove(pin);
                }
            }
        }


        /* ADD NEW PINS */
        if(!this.getCurrentTrip().getPins().isEmpty()){
            for(Map.Entry<String, String> pinEntry : this.getCurrentTrip().getPins().entrySet()){
                boolean pinLoaded = false;
                for(Pin pin : this.getPins()){
                    if(pin.getUid().equals(pinEntry.getKey()))
                        pinLoaded = true;
                }
                if(!pinLoaded){
                    Firebase.getPinWithUid(pinEntry.getKey(), new Firebase.FirebasePinQueryListener() {
                        @Override
                        public void onPinFound(Pin pin) {
                            if(pin != null){
                                boolean pinStillThere = false;
                                for(Pin p : getInstance().getPins()){
                                    if(p.getUid().equals(pin.getUid())){
                                        pinStillThere = true;
                                        break;
                                    }
                                }
                                if(!pinStillThere){
                                    PCREWApp.getInstance().getPins().add(pin);
                                    for(PCREWChangesListener l : registeredListeners){
                                        l.PCREWPinsUpdated();
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }


        if(somePinRemovedOrAdded) {
            for (PCREWChangesListener l : registeredListeners) {
                l.PCREWPinsUpdated();
            }
        }
    }










    /* --------------------------------
            GETTERS AND SETTERS
     --------------------------------- */
    public User getCurrentUser() {
        return currentUser;
    }

    /**
     * Returns the live list, not a copy, and the update methods change it from callbacks.
     */
    public ArrayList<User> getCrew() {
        return crew;
    }
    /**
     * Linear search of crew by uid; null when absent, which includes the current user unless that
     * user is also a listed member.
     */
    public User getUserWithUid(String uid){
        for(User u : crew){
            if(u.getUid().equals(uid)) return u;
        }
        return null;
    }
    /**
     * No duplicate check here; the callers in this class check the uid first.
     */
    public void addUserToTheCrew(User user){
        this.crew.add(user);
    }

    public ArrayList<Crews> getTrips() {
        return trips;
    }

    public ArrayList<Bill> getBills() {
        return bills;
    }
    public ArrayList<ToDo> getToDoList() {
        return toDoList;
    }
    public ArrayList<Pin> getPins() {
        return pins;
    }
    /**
     * Linear search of the bills list; null when no listed bill has this uid.
     */
    public Bill getBillWith(String uid) {
        for(Bill b : this.bills){
            if(b.getUid().equals(uid))
                return b;
        }
        return null;
    }
    /**
     * Linear search of the to-do list; null when no listed to-do has this uid.
     */
    public ToDo getToDoWith(String uid) {
        for(ToDo t : this.toDoList){
            if(t.getUid().equals(uid))
                return t;
        }
        return null;
    }


    /**
     * Appends then sorts the whole list in reverse natural order; Collections.reverseOrder casts
     * elements to Comparable, so Crews must implement it.
     */
    public void addTrip(Crews trip){
        this.trips.add(trip);
        Collections.sort(this.trips, Collections.<Crews>reverseOrder());
    }
    public Crews getCurrentTrip(){
        return this.currentTrip;
    }




    /* --------------------------------
                UTILITIES
       --------------------------------- */
    public boolean isCurrentUser(User user){
        // False whenever either uid is null or empty, so two users both lacking a uid never count
        // as the same; current uid "a1" and user uid "a1" give true.
        if(this.currentUser==null || this.currentUser.getUid()==null || this.currentUser.getUid().isEmpty() || user.getUid()==null || user.getUid().isEmpty() )
            return false;
        return this.currentUser.getUid().equals(user.getUid());
    }
    public void log(String log){
        // Tags each entry with a class name read from the current thread's stack trace, and prints
        // that name to standard output as well as logging.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        System.out.println(stackTrace[1].getClassName());
        Log.d("["+stackTrace[1].getClassName()+"]: "+log_tag, log);
    }
    public void setSharedPreferences(SharedPreferences sp){
        // PCREWPreferences, used by setCurrentTrip and selectPCREWCurrentTrip for the
        // last-selected trip, gets its store from here.
        PCREWPreferences.setSharedPreferences(sp);
    }

    /**
     * Replaces trips, members and bills with DemoCrew's data after adding the current user to it;
     * pins, to-dos and currentTrip are left as they are, and listeners hear four events but not
     * the pins or to-do events.
     */
    public void startDemoCrew(final Context context){
        demoContext = context;
        log("START DEMO CREW");
        DemoCrew.getInstance().initialize(context);
        DemoCrew.getInstance().add(currentUser);
        isShowingDemo = true;

        crew.clear();
        trips.clear();
        bills.clear();

        crew.addAll(DemoCrew.getInstance().getFriends());
        bills.addAll(DemoCrew.getInstance().getBills());
        // Added directly rather than through addTrip, so no sort runs; the demo trip is the list's
        // only entry.
        trips.add(DemoCrew.getInstance().getCrew());

        for(PCREWChangesListener l : registeredListeners){
            l.PCREWTripsUpdated();
            l.PCREWCurrentTripSet();
            l.PCREWCrewUpdated();
            l.PCREWBillsUpdated();
        }
    }
    private void stopDemoCrew(){
        isShowingDemo = false;
        log("STOP DEMO CREW");
    }
    /**
     * Compares uids with DemoCrew's trip; any exception along the way, such as from a null crew,
     * gives false.
     */
    public boolean isDemo(Crews crew) {
        try{
            return crew.getUid().equals(DemoCrew.getInstance().getCrew().getUid());
        }
        catch (Exception e){
            return false;
        }
    }
    public boolean isShowingDemoCrew() {
        return isShowingDemo;
    }

    public void leaveCrew(Crews trip, User currentUser) {
        if(trip.getUid().equals(currentTrip.getUid())){
            // the current trip is leaved
        }
        // Local lists are not changed here; if the removal drops the trip from the user's crews
        // map, the user observer's updatePCREWTrips removes it and reselects when it was the
        // current trip.
        Firebase.removeUserFromCrew(currentUser, trip);

    }

    // INVITATION
    private Invitation pendingInvitation = null;
    /**
     * The invitation is stored even when nobody is told, so updatePCREWTrips can still act on it
     * when the invited trip arrives.
     */
    public void setNewInvitation(Invitation invitation){
        this.pendingInvitation = invitation;
        if(currentUser != null && this.invitationListener != null){
            invitationListener.newInvitation(invitation);
        }
    }
    /**
     * Null unless an invitation is waiting; updatePCREWTrips clears it when it selects the invited
     * trip.
     */
    public Invitation getPendingInvitation(){
        return this.pendingInvitation;
    }


}
