/*
 * Runs the app's main map screen: a map with location, photo, wallet, chat, to-do and place-search
 * buttons, a left drawer listing the user's crews, and a right drawer built from the crew list.
 * onCreate wires the views and registers the screen with the shared PCREWApp instance. If a user
 * is already loaded, it replays the sign-in, trips and current-trip callbacks, which fill the
 * drawer headers, pick a welcome flow and fetch a first position. Later changes arrive through the
 * PCREW* callbacks, which refresh the drawers and ask MapManager to redraw pins. One
 * LocationListener serves both live tracking, gated by locationIsRunning, and the one-time first
 * fix, gated by initialUserPosition. When the demo crew is shown, it takes the place of the
 * current trip and blocks chat, planning and crew editing.
 */
package com.lanvivik.pcrew;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.appsee.Appsee;
import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import com.lanvivik.pcrew.AddCrew.AddTripActivity;
import com.lanvivik.pcrew.Chat.ChatActivity;
import com.lanvivik.pcrew.GooglePlaces.GoogleDataProvider;
import com.lanvivik.pcrew.GooglePlaces.SupportedPlaces;
import com.lanvivik.pcrew.Models.DemoCrew;
import com.lanvivik.pcrew.Models.Firebase;
import com.lanvivik.pcrew.Models.Invitation;
import com.lanvivik.pcrew.Models.PCREWApp;
import com.lanvivik.pcrew.Models.PCREWBaseActivity;
import com.lanvivik.pcrew.Models.PCREWPreferences;
import com.lanvivik.pcrew.Models.User;
import com.lanvivik.pcrew.ShowCase.ShowCase;
import com.lanvivik.pcrew.ToDo.ToDoActivity;
import com.lanvivik.pcrew.Wallet.WalletActivity;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registered in onCreate as PCREWApp's change listener, so the PCREW* methods below are called
 * whenever user, trips, crew, pins or the current trip change. The progress dialog used throughout
 * comes from PCREWBaseActivity and is replaced by whichever handler shows a dialog next.
 */
public class HomeActivity extends PCREWBaseActivity implements Serializable,
        PCREWApp.PCREWChangesListener {

    private DrawerLayout drawerLayout;

    /**
     * Its adapter is created once in setUpTheMain from pcrew.getCrew() and is only notified
     * afterwards.
     */
    private ListView mDrawerListRight;
    /**
     * Gets a fresh adapter over pcrew.getTrips() on every PCREWTripsUpdated call.
     */
    private ListView mDrawerListLeft;

    /**
     * Toggles live tracking; its icon and background show whether tracking is on.
     */
    ImageButton location_button;

    ImageButton wallet_button;
    ImageButton photos_button;
    ImageButton chat_button;
    ImageButton todo_button;

    CircleImageView leftHeaderPicture;
    TextView leftHeaderTitle;
    TextView leftHeaderSubtitle;

    CircleImageView rightHeaderPicture;
    TextView rightHeaderTitle;
    TextView rightHeaderSubtitle;
    ImageView rightHeaderBackground;

    Left_drawer_adapter left_drawer_adapter = null;
    Right_drawer_adapter right_drawer_adapter = null;

    //navigation drawer
    private NavigationView leftMenu;
    private NavigationView rightMenu;

    private ImageButton myLocationButton;
    private LocationManager locationManager;
    /**
     * Mirrors the tracking toggle: 1 while tracking is on, 0 otherwise. The shared location
     * listener reads it to decide whether a fix is published or the listener unregisters itself.
     */
    private int locationIsRunning = 0;

    /**
     * Stays null until the first fix is handled. While it is null, every fix the listener receives
     * is also treated as the user's first position.
     */
    private Location initialUserPosition = null;

    /**
     * Receives the map through getMapAsync in setUpTheMain and draws every pin and zoom this
     * screen asks for.
     */
    MapManager mapManager;

    private ImageButton searchPlacesButton;

    /**
     * Place-type keys mapped to their labels, as chosen the last time the search dialog was
     * confirmed. These pre-tick the dialog the next time it opens.
     */
    private Map<String, String> selectedTypes = new HashMap<>();

    /**
     * Set when the welcome dialog sends the user to create a crew or to explore alone. onStart
     * then shows the tutorial once the user comes back with at least one crew.
     */
    private boolean showTutorialIsPending = false;
    /**
     * Kept so showWelcome can tell whether a welcome dialog is already on screen.
     */
    private MaterialDialog welcomeDialog;

    View.OnClickListener profileButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent profileActivityIntent = new Intent(HomeActivity.this, ProfileActivity.class);
            startActivity(profileActivityIntent);
        }
    };

    View.OnClickListener addCrewButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent addTripActivity = new Intent(HomeActivity.this, AddTripActivity.class);
            startActivity(addTripActivity);
        }
    };

    View.OnClickListener walletButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent walletActivityIntent = new Intent(HomeActivity.this, WalletActivity.class);
            // The event is logged before the screen changes, together with the current trip (null
            // if none is set).
            Firebase.logEvent(HomeActivity.this, Firebase.Analytics.walletButtonPressedEvent, pcrew.getCurrentTrip());
            startActivity(walletActivityIntent);
        }
    };

    View.OnClickListener photosButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent photosActivityIntent = new Intent(HomeActivity.this, PhotosActivity.class);
            Firebase.logEvent(HomeActivity.this, Firebase.Analytics.photoButtonPressedEvent, pcrew.getCurrentTrip());
            startActivity(photosActivityIntent);
        }
    };

    View.OnClickListener chatButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The demo crew has no real members to chat with, so only a real crew opens the chat
            // screen.
            if (!pcrew.isShowingDemoCrew()) {
                Intent toChatActivity = new Intent(HomeActivity.this, ChatActivity.class);
                startActivity(toChatActivity);
            } else {
                progress = new SweetAlertDialog(HomeActivity.this, SweetAlertDialog.ERROR_TYPE);
                progress.setTitleText("Cannot chat with demo crew")
                        .setContentText("Create a crew with your friends to chat with them")
                        .show();
                // Not cancelable, so the user has to press the dialog's button to close it.
                progress.setCancelable(false);
            }

        }
    };

    View.OnClickListener toDoButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The demo crew is read-only, as the chat button shows.
            if (pcrew.isShowingDemoCrew()) {
                refuseInDemo(getString(R.string.cannot_plan_demo));
                return;
            }
            Firebase.logEvent(HomeActivity.this, Firebase.Analytics.toDoButtonPressedEvent, pcrew.getCurrentTrip());
            startActivity(new Intent(HomeActivity.this, ToDoActivity.class));
        }
    };

    View.OnClickListener crewDetailsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (pcrew.isShowingDemoCrew()) {
                refuseInDemo(getString(R.string.cannot_change_demo));
                return;
            }
            // With no current trip, a tap on the header does nothing.
            if (pcrew.getCurrentTrip() != null) startActivity(new Intent(HomeActivity.this, TripDetailActivity.class));
        }
    };

    /**
     * Shows a non-cancelable error with a fixed "read-only" body, used by the demo-crew guards on
     * the to-do button and the crew header.
     */
    private void refuseInDemo(String title) {
        progress = new SweetAlertDialog(HomeActivity.this, SweetAlertDialog.ERROR_TYPE);
        progress.setTitleText(title)
                .setContentText(getString(R.string.demo_read_only))
                .show();
        progress.setCancelable(false);
    }

    PCREWApp.InvitationListener invitationListener = new PCREWApp.InvitationListener() {
        @Override
        public void newInvitation(Invitation invitation) {
            // Every invitation PCREWApp reports is joined at once, with no question to the user.
            join(invitation);
        }
    };

    /** The signed-in user joins the invitation's crew; PCREWApp then makes it current. */
    private void join(Invitation invitation) {
        // Two asynchronous steps: the crew is first fetched by the invitation's uid, and only then
        // is the current user added to it. Either outcome is only logged.
        Firebase.getTripWithUid(invitation.crew, new Firebase.FirebaseTripQueryListener() {
            @Override
            public void onTripFound(Crews crew) {
                Firebase.join(crew, pcrew.getCurrentUser(), new Firebase.FirebaseActionListener() {
                    @Override
                    public void onSuccess() {
                        pcrew.log("Joined the crew of the invitation");
                    }

                    @Override
                    public void onFailed(Exception e) {
                        pcrew.log("Cannot join the crew of the invitation : " + e.getLocalizedMessage());
                    }
                });
            }
        });
    }

    View.OnClickListener myLocationButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This button is visible only while tracking is on, so a zoom here follows a tracked
            // position.
            mapManager.zoomOnUserLocation();
        }
    };

    View.OnClickListener titleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PopupMenu popupMenu = new PopupMenu(HomeActivity.this, v);
            // The popup holds a single entry, and the click handler matches it by its title text.
            popupMenu.getMenu().add(getString(R.string.LEAVE_CREW));
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getTitle().equals(getString(R.string.LEAVE_CREW))) {
                        progress = new SweetAlertDialog(HomeActivity.this, SweetAlertDialog.WARNING_TYPE);
                        progress.setTitleText(getString(R.string.leave_crew))
                                .setContentText(getString(R.string.sure_leave_crew))
                                .setConfirmText(getString(R.string.yes_leave))
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        // The app state is read again at confirm time, since the
                                        // trip or user may have changed while the dialog was open.
                                        PCREWApp pcrewApp = PCREWApp.getInstance();
                                        Crews currCrew = pcrewApp.getCurrentTrip();
                                        User currUser = pcrewApp.getCurrentUser();
                                        if(currCrew != null && currUser != null) {
                                            pcrewApp.leaveCrew(pcrewApp.getCurrentTrip(), pcrewApp.getCurrentUser());
                                            // The same dialog is reused to show the result: it
                                            // turns into a success alert with only an OK button.
                                            sDialog.setTitleText(getString(R.string.left) + "!")
                                                    .setContentText(getString(R.string.you_left_crew) + "!")
                                                    .setConfirmText(getString(R.string.OK))
                                                    .setConfirmClickListener(null)
                                                    .showCancelButton(false)
                                                    .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                                            sDialog.setCanceledOnTouchOutside(true);
                                        }
                                        else{
                                            // With no trip or no user, there is nothing to leave,
                                            // so the dialog just closes.
                                            sDialog.cancel();
                                        }

                                    }

                                })
                                .show();
                        progress.setCanceledOnTouchOutside(true);
                    }
                    return true;
                }
            });
            popupMenu.show();
        }
    };

    View.OnClickListener locationButtonClickListener = new View.OnClickListener() {

        // The toggle state is kept inside this listener. It is copied into locationIsRunning at
        // the end of each click.
        int button01pos = 0;
        @Override
        public void onClick(View v) {
            if (button01pos == 0) {
                pcrew.log("Starting curr user location tracking");
                Firebase.logEvent(HomeActivity.this, Firebase.Analytics.locationButtonPressedEvent, pcrew.getCurrentTrip());

                // The zoom button shows even when permission is missing. In that case button01pos
                // stays 0, so the next tap tries to start again.
                myLocationButton.setVisibility(View.VISIBLE);
                if (ContextCompat.checkSelfPermission(HomeActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    pcrew.log("Location Permissions not granted -> Cannot start localization");
                    ActivityCompat.requestPermissions(HomeActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            1);
                }
                else {
                    // Starting turns the button on, jumps to the last network fix if one exists,
                    // then listens to both providers.
                    locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                    location_button.setImageResource(R.drawable.yellow_arrow);
                    location_button.setBackgroundResource(R.drawable.button_pressed_background);
                    button01pos = 1;
                    Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location != null) {
                        mapManager.setCurrentUserPosition(location);
                        mapManager.zoomOnUserLocation();
                    }
                    // The arguments are a minimum time of 0 and a minimum distance from remote
                    // config. Updates therefore come as soon as the device moves at least that
                    // many metres.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, Firebase.RemoteConfig.getLong(Firebase.RemoteConfigKeys.locationUpdateSensitivity), currentUserLocationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, Firebase.RemoteConfig.getLong(Firebase.RemoteConfigKeys.locationUpdateSensitivity), currentUserLocationListener);
                }
            }
            else if (button01pos == 1){
                pcrew.log("Stop curr user location tracking");

                // Stopping hides the zoom button and unregisters the listener. It then clears the
                // user's position on the map, on the user object and on the server.
                myLocationButton.setVisibility(View.INVISIBLE);
                location_button.setImageResource(R.drawable.location_white);
                location_button.setBackgroundResource(R.drawable.button_off);
                button01pos = 0;
                if (locationManager != null) locationManager.removeUpdates(currentUserLocationListener);
                if(pcrew.getCurrentUser() != null) {
                    mapManager.setCurrentUserPosition(null);
                    pcrew.getCurrentUser().setLocation(null);
                    Firebase.updateUserLocation(null, pcrew.getCurrentUser());
                }
            }
            locationIsRunning = button01pos;
        }
    };

    private LocationListener currentUserLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Tracking is on: the fix goes to the user object, the server and the map, in that
            // order.
            if(locationIsRunning == 1) {
                User user = pcrew.getCurrentUser();
                if (user != null) {
                    pcrew.log("onLocationChanged ");
                    user.setLocation(location.getLatitude(), location.getLongitude());
                    Firebase.updateUserLocation(location, pcrew.getCurrentUser());
                    mapManager.setCurrentUserPosition(location);
                }
            }
            else{
                // A fix arriving while tracking is off comes from locateUser's one-time request.
                // The listener removes itself after that single fix.
                locationManager.removeUpdates(currentUserLocationListener);
            }

            // Whichever path delivers a fix, the first one sets the starting position. For
            // example, after locateUser registered the listener with tracking off, the first fix
            // unregisters the listener here and is then handled as the initial position.
            if (initialUserPosition == null){
                foundInitialUserPosition(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    View.OnClickListener searchPlacesButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
            builder.setTitle(getString(R.string.search_places));
            // The labels and keys are read from the same dictionary in the same order, so index i
            // pairs a label with its key.
            final String[] items = new String[SupportedPlaces.possibleTypesDictionary.size()];
            SupportedPlaces.possibleTypesDictionary.values().toArray(items);
            final String[] keys = new String[SupportedPlaces.possibleTypesDictionary.size()];
            SupportedPlaces.possibleTypesDictionary.keySet().toArray(keys);
            final boolean[] checkedItems = new boolean[SupportedPlaces.possibleTypesDictionary.size()];
            // Example: with three types where selectedTypes holds only keys[1], the dialog opens
            // with checkedItems {false, true, false}.
            for(int i = 0; i<SupportedPlaces.possibleTypesDictionary.size(); i++)
                checkedItems[i] = selectedTypes.containsKey(keys[i]);
            // The dialog writes each tick back into checkedItems, so this handler has nothing to
            // do and OK reads the final choices from the array.
            builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                }
            });
            builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The selection is rebuilt from the ticks rather than merged, so unticked
                    // types are dropped.
                    selectedTypes.clear();
                    LatLng pointCoord = mapManager.getMapTargetCoordinate();
                    pcrew.log(pointCoord.toString());
                    for(int i=0; i<checkedItems.length; i++){
                        if(checkedItems[i]){
                            if(!selectedTypes.containsKey(keys[i]))
                                selectedTypes.put(keys[i], SupportedPlaces.possibleTypesDictionary.get(keys[i]));
                        }
                    }
                   // The search is centred on the point the map is currently aimed at. It uses
                   // every selected key and a fixed 5000 handed to MapManager.
                   mapManager.loadNearByPlaces(
                           mapManager.getMapTargetCoordinate(),
                           new ArrayList<>(selectedTypes.keySet()),
                           5000);
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    };

    AdapterView.OnItemClickListener rightDrawerOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }
    };

    AdapterView.OnItemClickListener leftDrawerOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            drawerLayout.closeDrawer(Gravity.LEFT, true);

            final Adapter adapter = parent.getAdapter();
            // The left adapter holds Crews items, so the tapped row becomes the current trip.
            // PCREWApp then reports that through PCREWCurrentTripSet.
            Crews selectedCrew = (Crews) adapter.getItem(position);
            pcrew.setCurrentTrip(selectedCrew);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // The toolbar title doubles as a button that opens the leave-crew popup.
        super.setupToolbar(getString(R.string.PCREW), R.id.toolbar, R.id.toolbar_title);
        super.getToolbarTitleView().setOnClickListener(titleClickListener);


        // The screen registers before any views are looked up. The replay further down covers
        // events that came before registration.
        pcrew.registerListener(this);
        pcrew.registerInvitationListener(invitationListener);

        pcrew.setSharedPreferences(getPreferences(MODE_PRIVATE));

        // Remote config defaults are set here, before any location request reads the
        // update-distance value.
        Firebase.setDefaultRemoteConfigValues(R.xml.remote_config_defaults);

        leftMenu = findViewById(R.id.left_menu);
        rightMenu = findViewById(R.id.right_menu);

        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's home button to the drawer. syncState then draws its icon
        // to match the drawer's current state.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.openDrawer,
                R.string.closeDrawer
        )
        {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        pcrew.log("[HomeActivity] : onCreate");


        GoogleDataProvider.getInstance().setContext(this);

        // Created before setUpTheMain, which hands it to the map fragment as the map-ready
        // callback.
        mapManager = new MapManager(this);

        mDrawerListLeft = findViewById(R.id.left_menu_list);
        mDrawerListRight = findViewById(R.id.right_menu_list);

        // A progress dialog exists before the replay below, because PCREWCurrentUserSignedIn
        // checks progress.isShowing().
        progress = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);

        mDrawerListLeft.setOnItemClickListener(leftDrawerOnItemClickListener);
        mDrawerListRight.setOnItemClickListener(rightDrawerOnItemClickListener);

        // Views, buttons and drawer headers must be set up before the replay, since those
        // callbacks write into them.
        setUpTheMain();

        // A signed-in session whose user data is still loading gets a blocking progress dialog.
        // PCREWCurrentUserSignedIn cancels it once the user arrives.
        if (pcrew.isUserLogged()) {
            pcrew.log("User logged!!!");
            if (pcrew.getCurrentUser() == null) {
                progress.setTitleText(getString(R.string.downloading_user_data))
                        .setContentText(getString(R.string.just_a_moment))
                        .show();
                progress.setCancelable(false);
            }
        }
        else
            pcrew.log("No user logged!!!");
        // A user loaded before this screen registered gets what the missed events would have shown.
        if (pcrew.getCurrentUser() != null) {
            PCREWCurrentUserSignedIn();
            PCREWTripsUpdated();
            PCREWCurrentTripSet();
        }
        // Appsee.start() is called on every onCreate of this screen.
        Appsee.start();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Restarts the auth listener if a sign-out stopped it.
        if (!pcrew.isAuthStateListenerActive())
            pcrew.startAuthStateListener();

        // A loaded user with no crews and no demo crew gets the welcome choices each time the
        // screen starts. Otherwise a pending tutorial is shown.
        if(PCREWApp.getInstance().getCurrentUser() != null && PCREWApp.getInstance().getCurrentUser().getCrews().size() == 0 && !PCREWApp.getInstance().isShowingDemoCrew())
            showWelcome();
        else {
            if (showTutorialIsPending)
                showTutorialIfNeeded();
        }
    }

    private void setUpTheMain() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // MapManager receives the map when it is ready. Until then the map itself is not available
        // to it.
        mapFragment.getMapAsync(mapManager);


        location_button = findViewById(R.id.location_button);
        wallet_button = findViewById(R.id.wallet_button);
        photos_button = findViewById(R.id.photo_button);
        chat_button = findViewById(R.id.chat_button);
        todo_button = findViewById(R.id.todo_button);

        location_button.setOnClickListener(locationButtonClickListener);
        wallet_button.setOnClickListener(walletButtonListener);
        photos_button.setOnClickListener(photosButtonListener);
        chat_button.setOnClickListener(chatButtonListener);
        todo_button.setOnClickListener(toDoButtonListener);

        myLocationButton = findViewById(R.id.my_location_button);
        myLocationButton.setVisibility(View.INVISIBLE);
        myLocationButton.setOnClickListener(myLocationButtonListener);

        searchPlacesButton = findViewById(R.id.search_button);
        searchPlacesButton.setOnClickListener(searchPlacesButtonClickListener);



        //SET UP THE LEFT NAVIGATION DRAWER
        View leftHeader = leftMenu.findViewById(R.id.header);
        leftHeaderPicture = leftHeader.findViewById(R.id.profile_image);
        leftHeaderPicture.setOnClickListener(profileButtonClickListener);

        leftHeaderTitle = leftHeader.findViewById(R.id.username);
        leftHeaderSubtitle = leftHeader.findViewById(R.id.user_email);

        Button addCrewButton = leftHeader.findViewById(R.id.plus_button);
        addCrewButton.setOnClickListener(addCrewButtonListener);



        //SET UP THE RIGHT NAVIGATION DRAWER
        View rightHeader = rightMenu.findViewById(R.id.header);
        // A tap on the whole right header opens crew details, while a tap on the picture inside it
        // opens the profile.
        rightHeader.setOnClickListener(crewDetailsListener);
        rightHeaderPicture = rightHeader.findViewById(R.id.profile_image);
        rightHeaderPicture.setOnClickListener(profileButtonClickListener);
        rightHeaderSubtitle = rightHeader.findViewById(R.id.crew_friends);
        // The adapter is built once over the crew list returned here, and later updates only
        // notify it.
        right_drawer_adapter = new Right_drawer_adapter(this, R.layout.right_menu_list_row, pcrew.getCrew());
        mDrawerListRight.setAdapter(right_drawer_adapter);
        rightHeaderTitle = rightHeader.findViewById(R.id.crew_name);
        rightHeaderBackground = rightHeader.findViewById(R.id.background);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pcrew.log("[HomeActivity] : onDestroy");
        // Tracking and the first fix end with the screen.
        if (locationManager != null) locationManager.removeUpdates(currentUserLocationListener);

    }

    @Override
    protected void onStop() {
        super.onStop();
        pcrew.log("[HomeActivity] : onStop");
    }

    /**
     * Asks for permission if needed. Otherwise it uses the last network fix right away, or
     * registers the shared listener until a fix arrives.
     */
    private void locateUser(){
        if (ContextCompat.checkSelfPermission(HomeActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            pcrew.log("Location Permissions not granted -> Cannot retrieve user position");
            ActivityCompat.requestPermissions(HomeActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        } else {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                foundInitialUserPosition(location);
            } else {
                // locationIsRunning is 0 at this point, so the listener's first callback
                // unregisters it and only records the initial position.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, Firebase.RemoteConfig.getLong(Firebase.RemoteConfigKeys.locationUpdateSensitivity), currentUserLocationListener);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, Firebase.RemoteConfig.getLong(Firebase.RemoteConfigKeys.locationUpdateSensitivity), currentUserLocationListener);
            }
        }
    }

    /**
     * Expects a signed-in user, since it writes the position into pcrew.getCurrentUser(). A null
     * location is ignored.
     */
    private void foundInitialUserPosition(Location location){
        if (location != null) {
            initialUserPosition = location;

            // The user's position and the map zoom are set on the calling thread. Only the address
            // lookup runs in the background.
            pcrew.getCurrentUser().setLocation(initialUserPosition.getLatitude(), initialUserPosition.getLongitude());
            mapManager.zoomOnPosition(new LatLng(initialUserPosition.getLatitude(), initialUserPosition.getLongitude()));

            // Geocoder.getFromLocation can block on network I/O, so the lookup runs on its own
            // thread and touches no views.
            Thread t = new Thread() {
                @Override
                public void run() {
                    Geocoder geocoder;
                    List<Address> addresses;
                    geocoder = new Geocoder(HomeActivity.this, Locale.getDefault());
                    try {
                        // Only the first address is asked for. Its sub-admin area is used as the
                        // city and stored with the country as the user's last known place.
                        addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        if (addresses != null && addresses.size() > 0){
                            Address address = addresses.get(0);
                            pcrew.log("Got address : " + address);
                            String city = address.getSubAdminArea();
                            String full_country = address.getCountryName();
                            pcrew.log("Country : " + full_country);
                            pcrew.log("City : " + city);
                            Firebase.updatePCREWUserLastKnownPosition(pcrew.getCurrentUser(), full_country, city);
                        }

                    } catch (IOException e) {
                        // A failed lookup is only logged, and the user's position stays set.
                        pcrew.log("Impossible to connect to Geocoder : " + e);
                    }
                }
            };
            t.start();

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Code 1 comes from both location permission requests. An empty result array means the
            // request was cancelled. A denial is treated like a cancel; it is asked again only while
            // the system still shows its question, never after "don't ask again".
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Permission denied: ask again, once the user may still answer.
                    Toast.makeText(this, "Permission denied to fine location", Toast.LENGTH_SHORT).show();
                    // The permission is only requested again. Starting tracking still takes
                    // another tap on the location button.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
                        ActivityCompat.requestPermissions(HomeActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                1);
                }
                return;
            }
        }
    }

    /**
     * Builds a new Picasso instance on each call, with logging on and load failures printed. The
     * target must be an ImageView because of the cast.
     */
    private void picassoLoadImages(Uri uri, View target){
        Picasso mPicasso = new Picasso.Builder(this.getApplicationContext()).listener(new Picasso.Listener() {
            @Override
            public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
                e.printStackTrace();
            }
        }).build();

        mPicasso.setLoggingEnabled(true);
        mPicasso.load(uri).placeholder(R.drawable.button_off).fit().into((ImageView)target);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu resource file.
        MenuInflater menuInflater = getMenuInflater();

        // The inflated menu supplies the item that opens the right drawer.
        menuInflater.inflate(R.menu.toolbar_left_group_icon, menu);
        // Return true to display menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle press on the action bar menu items.
        switch (item.getItemId()) {
            case R.id.expand_right_menu:
                // Open the right drawer.
                drawerLayout.openDrawer(Gravity.RIGHT);
                return true;
            // This case has no return, so after opening the left drawer control falls into default
            // and the superclass result is returned.
            case android.R.id.home:
                drawerLayout.openDrawer(Gravity.LEFT);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The preference flag is cleared as soon as the tutorial starts, so it plays at most once for
     * as long as the flag stays off.
     */
    void showTutorialIfNeeded() {
        if (PCREWPreferences.getShowMainTutorial()) {
            showMainTutorial();
            PCREWPreferences.setShowMainTutorial(false);
        }
    }

    private void showWelcomeBack () {
        new MaterialStyledDialog.Builder(this)
                .setStyle(Style.HEADER_WITH_TITLE)
                .setHeaderColor(R.color.pcrewGreen)
                .setTitle(getString(R.string.welcome_back_to_pcrew))
                .setDescription(String.format(getString(R.string.glad_came_back), pcrew.getCurrentUser().getName()))
                .setCancelable(false)
                .setNeutralText(getString(R.string.lets_go))
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // After the welcome back, the tutorial shows only if it has never been
                        // shown.
                        showTutorialIfNeeded();
                    }
                })
                .show();
    }
    
    private void showWelcome () {
        // Shown once at a time: onStart and the sign-in both ask for it.
        if (welcomeDialog != null && welcomeDialog.isShowing()) return;
        // Three ways out: create a first crew, make a one-person crew for exploring alone, or load
        // the demo crew.
        welcomeDialog = new MaterialStyledDialog.Builder(this)
                .setStyle(Style.HEADER_WITH_TITLE)
                .setHeaderColor(R.color.pcrewGreen)
                .setTitle(String.format(getString(R.string.welcome_to_PCREW), pcrew.getCurrentUser().getName()))
                .setDescription(getString(R.string.intro_message))
                .setCancelable(false)
                .setPositiveText(getString(R.string.create_first_crew))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Firebase.logEvent(HomeActivity.this, Firebase.Analytics.createFirstCrewEvent, PCREWApp.getInstance().getCurrentTrip());
                        Intent addFirstTripActivity = new Intent(HomeActivity.this, AddTripActivity.class);
                        startActivity(addFirstTripActivity);
                        // The tutorial waits for onStart after the user returns from the crew
                        // creation screen.
                        showTutorialIsPending = true;
                    }
                })
                .setNeutralText(getString(R.string.explore_alone))
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Firebase.logEvent(HomeActivity.this, Firebase.Analytics.exploreAloneEvent, PCREWApp.getInstance().getCurrentTrip());
                        showTutorialIsPending = true;
                        progress = new SweetAlertDialog(HomeActivity.this, SweetAlertDialog.PROGRESS_TYPE);
                        progress.setTitleText(getString(R.string.creating_group_alone))
                                .setContentText(getString(R.string.just_a_moment))
                                .show();
                        progress.setCancelable(false);
                        ArrayList<User> members = new ArrayList<>();
                        members.add(pcrew.getCurrentUser());
                        // The solo crew has the user as its only member and the user's name as its
                        // name.
                        final Crews crew = new Crews(pcrew.getCurrentUser().getName(), getString(R.string.just_me), members, pcrew.getCurrentUser(), null);
                        Firebase.createCrew(crew, new Firebase.FirebaseCreateCrewListener() {
                            @Override
                            public void onCreateCrewSuccess(String uid) {
                                pcrew.log("TRIP CREATED WITH SUCCESS ! : " + uid);
                                crew.setUid(uid);
                                // Making the new crew current lets PCREWApp update the screen
                                // before the tutorial starts.
                                pcrew.setCurrentTrip(crew);
                                progress.hide();
                                showTutorialIfNeeded();
                            }

                            @Override
                            public void onCreateCrewFailed(Exception e) {
                                pcrew.log("SOME ERROR OCCURRED : " + e.getLocalizedMessage());
                                Toast.makeText(getApplicationContext(), "SOME ERROR OCCURRED", Toast.LENGTH_SHORT).show();
                                progress.hide();
                                // On failure the welcome choices are offered again, so the user is
                                // not left without any crew.
                                showWelcome();
                            }
                        });
                    }
                })
                .setNegativeText(getString(R.string.explore_with_demo))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Firebase.logEvent(HomeActivity.this, Firebase.Analytics.exploreWithDemoEvent, PCREWApp.getInstance().getCurrentTrip());
                        pcrew.startDemoCrew(HomeActivity.this);
                    }
                })
                .show();
    }
    
    /**
     * Called both by PCREWApp and by the replay in onCreate, and does nothing while no user is
     * loaded.
     */
    public void PCREWCurrentUserSignedIn() {
        pcrew.log("[HomeActivity] : PCREWCurrentUserSignedIn");
        User currentUser = pcrew.getCurrentUser();
        if (currentUser != null) {
            FirebaseInstanceId.getInstance().getId();
            leftHeaderSubtitle.setText(currentUser.getEmail());
            leftHeaderTitle.setText(currentUser.getName());
            // The picture value is a path under Firebase.storage. Both drawer headers show it,
            // with a default picture while it loads or when no path is set.
            if (pcrew.getCurrentUser().getPictureurl() != null && !pcrew.getCurrentUser().getPictureurl().isEmpty()) {
                Glide
                        .with(getApplicationContext())
                        .using(new FirebaseImageLoader())
                        .load(Firebase.storage.child(pcrew.getCurrentUser().getPictureurl()))
                        .placeholder(R.drawable.defaultprofilepicture)
                        .into(leftHeaderPicture);
                Glide
                        .with(getApplicationContext())
                        .using(new FirebaseImageLoader())
                        .load(Firebase.storage.child(pcrew.getCurrentUser().getPictureurl()))
                        .placeholder(R.drawable.defaultprofilepicture)
                        .into(rightHeaderPicture);
            }
            // Closes the "downloading user data" dialog that onCreate showed while waiting for the
            // user.
            if (progress.isShowing()) progress.cancel();
            if (currentUser.getCrews().isEmpty())
                showWelcome();
            else
                showWelcomeBack();
            // A first position is fetched on every sign-in. An invitation that arrived earlier is
            // then joined.
            locateUser();
            if (pcrew.getPendingInvitation() != null) join(pcrew.getPendingInvitation());
        }
    }

    public void PCREWCurrentUserSignedOut() {
        pcrew.log("[HomeActivity] : PCREWCurrentUserSignedOut");
        // The auth listener is stopped here, and onStart starts it again when this screen returns.
        pcrew.stopAuthStateListener();
        drawerLayout.closeDrawer(Gravity.LEFT, true);
        Intent landingActivityIntent = new Intent(this, LandingActivity.class);
        startActivity(landingActivityIntent);
    }

    public void PCREWTripsUpdated() {
        pcrew.log("[HomeActivity] : PCREWTripsUpdated");
        // A new adapter is set on each update, so the list always reflects the current trips list.
        left_drawer_adapter = new Left_drawer_adapter(this, R.layout.left_menu_list_row, pcrew.getTrips());
        mDrawerListLeft.setAdapter(left_drawer_adapter);
        left_drawer_adapter.notifyDataSetChanged();
    }

    public void toDoListUpdated() {

    }

    public void PCREWCurrentTripSet() {
        pcrew.log("[HomeActivity] : PCREWCurrentTripSet");
        // The demo crew, when shown, takes the place of the current trip. With neither present,
        // nothing on screen changes.
        Crews currentTrip = shownCrew();

        if(currentTrip != null){
            pcrew.log("set toolbar title : " + currentTrip.getName().toUpperCase());
            super.setToolbarTitle(currentTrip.getName().toUpperCase());
            rightHeaderTitle.setText(currentTrip.getName());
            setFriendsCount(currentTrip);

            // Picture order: an in-memory bitmap first, then a storage path, then the bundled
            // background.
            if (currentTrip.getPicture() != null)
                rightHeaderBackground.setImageBitmap(currentTrip.getPicture());
            else if (currentTrip.getPictureUrl() != null && !currentTrip.getPictureUrl().isEmpty())
                Glide
                        .with(getApplicationContext())
                        .using(new FirebaseImageLoader())
                        .load(Firebase.storage.child(currentTrip.getPictureUrl()))
                        .into(rightHeaderBackground);
            else
                rightHeaderBackground.setImageDrawable(getResources().getDrawable(R.drawable.background));

            // The pins are reloaded for the crew now shown.
            mapManager.reloadPinsOnTheMap();
        }

    }

    private Crews shownCrew() {
        // Every header and counter update goes through this, so the demo crew and the real trip
        // are never mixed.
        return pcrew.isShowingDemoCrew() ? DemoCrew.getInstance().getCrew() : pcrew.getCurrentTrip();
    }

    private void setFriendsCount(Crews currentTrip) {
        // One entry of the friends list is left out of the count. For example, 3 entries show "2
        // friends", 2 show "1 friend", and 1 shows "0 friends".
        int friendsCount = currentTrip.getFriends().size() - 1;

        if (friendsCount == 1)
            rightHeaderSubtitle.setText("1 " + getString(R.string.friend));
        else
            rightHeaderSubtitle.setText(friendsCount + " " + getString(R.string.friends));
    }

    public void PCREWCrewUpdated() {
        pcrew.log("[HomeActivity] : PCREWCrewUpdated");
        Log.d(pcrew.log_tag, "- Start PCREWCrewUpdated");
        int i = 0;
        for (User user : pcrew.getCrew()) {
            Log.d(pcrew.log_tag, "   [" + i + "] " + user.getName());
            i++;
        }
        Log.d(pcrew.log_tag, "- End PCREWCrewUpdated");
        // This only redraws from the list the adapter received in setUpTheMain. The friends count
        // and user pins are then updated for the crew shown.
        right_drawer_adapter.notifyDataSetChanged();
        Crews currentTrip = shownCrew();
        if (currentTrip != null) setFriendsCount(currentTrip);
        mapManager.updateUserPins();
    }

    public void PCREWBillsUpdated() {

    }

    public void PCREWPinsUpdated() {
        // Pin changes are passed straight to MapManager.
        mapManager.updatePins();
    }

    public void PCREWSomeUserChanged(User user) {
        pcrew.log("[HomeActivity] : PCREWSomeUserChanged");
        Log.d(pcrew.log_tag, "- Start PCREWSomeUserChanged");
        int i = 0;
        for (User user1 : pcrew.getCrew()) {
            Log.d(pcrew.log_tag, "   [" + i + "] " + user1.getEmail());
            i++;
        }
        Log.d(pcrew.log_tag, "- End PCREWSomeUserChanged");
        // A change to any user redraws the user pins. The loop above only logs each crew member's
        // email.
        mapManager.updateUserPins();
    }

    private void showMainTutorial(){
        new TapTargetSequence(this)
                .continueOnCancel(true)
                .targets(
                        ShowCase.newSequenceStep(findViewById(R.id.location_button), getString(R.string.let_friends_know_where_you_are), getString(R.string.location_description_intro), 1),
                        ShowCase.newSequenceStep(findViewById(R.id.photo_button), getString(R.string.photo_sharing), getString(R.string.photo_description_intro), 2),
                        ShowCase.newSequenceStep(findViewById(R.id.wallet_button), getString(R.string.expenses_intro), getString(R.string.expenses_description_intro), 3),
                        ShowCase.newSequenceStep(findViewById(R.id.search_button), getString(R.string.places_intro), getString(R.string.places_description_intro), 4)
                )
                .listener(new TapTargetSequence.Listener() {
                    // This listener will tell us when interesting(tm) events happen in regards
                    // to the sequence
                    @Override
                    public void onSequenceFinish() {
                        pcrew.log("onSequenceFinish");
                    }

                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                        pcrew.log("onSequenceStep");
                    }

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                        pcrew.log("onSequenceCanceled");
                    }
                }).start();
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }

}
