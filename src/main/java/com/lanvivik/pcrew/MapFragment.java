/*
 * Shows the map screen and hands map drawing to a MapManager that is registered as the map's async
 * callback. It also drives three buttons: a tracking toggle, a zoom-to-me button and a place-type
 * search dialog. Device positions flow from LocationManager through one shared listener into the
 * current user in PCREWApp, into Firebase and onto the map. The field locationIsRunning, written
 * only by the toggle, tells that listener whether to keep pushing positions or to unregister
 * itself. The first position seen is stored once in initialUserPosition; it zooms the map and
 * starts a background reverse geocode that records the country and city.
 */
package com.lanvivik.pcrew;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.lanvivik.pcrew.GooglePlaces.SupportedPlaces;
import com.lanvivik.pcrew.Models.Firebase;
import com.lanvivik.pcrew.Models.PCREWApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MapFragment extends Fragment {

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // view is kept so that setAlpha can fade the whole fragment later.
        view = inflater.inflate(R.layout.map_fragment, container, false);

        // MapManager is built before the map exists, and getMapAsync calls it back once the map is
        // ready. If the child map fragment is not in the layout, no callback is registered,
        // although mapManager still exists.
        mapManager = new MapManager(getContext());
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapView);
        if (mapFragment != null) mapFragment.getMapAsync(mapManager);


        // Configure buttons
        location_button = view.findViewById(R.id.location_button);
        location_button.setOnClickListener(locationButtonClickListener);

        myLocationButton = view.findViewById(R.id.my_location_button);
        // Zoom-to-me is hidden at start, and the tracking toggle shows or hides it.
        myLocationButton.setVisibility(View.INVISIBLE);
        myLocationButton.setOnClickListener(myLocationButtonListener);

        searchPlacesButton = view.findViewById(R.id.search_button);
        searchPlacesButton.setOnClickListener(searchPlacesButtonClickListener);

        return view;
    }


    /** Tracking and the first fix end with the fragment. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null locationManager means neither locateUser nor the toggle ever fetched the service,
        // so there is nothing to unregister.
        if (locationManager != null) locationManager.removeUpdates(currentUserLocationListener);
    }

    /**
     * This and the two pin methods below forward to mapManager and do nothing before onCreateView
     * has created it.
     */
    public void reloadPinsOnTheMap () {
        if (mapManager != null) mapManager.reloadPinsOnTheMap();
    }

    // Redraw current user pins. !!! To be invoked when user has been modified !!!
    public void updateUserPins () {
        if (mapManager != null) mapManager.updateUserPins();
    }

    // Redraw all pins if params have been modified
    public void updatePins () {
        if (mapManager != null) mapManager.updatePins();
    }


    public void setAlpha (float f) {
        view.setAlpha(f);
    }


    /**
     * Sets the user's coordinates, zooms there and reverse geocodes on a new thread, because
     * Geocoder lookups block on I/O. A null location is ignored and leaves initialUserPosition
     * null, so a later fix can try again.
     */
    private void foundInitialUserPosition(final Location location) {
        if (location != null) {
            initialUserPosition = location;

            // Update user location
            pcrew.getCurrentUser().setLocation(initialUserPosition.getLatitude(), initialUserPosition.getLongitude());

            mapManager.zoomOnPosition(new LatLng(initialUserPosition.getLatitude(), initialUserPosition.getLongitude()));

            // Reverse geocode off the main thread and store country and city
            new Thread() {
                public void run() {
                    Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
                    try {
                        // Asks for at most one address; a null or empty result means nothing is
                        // written to Firebase.
                        List<Address> listAddresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        if (null != listAddresses && listAddresses.size() > 0) {
                            Address address = listAddresses.get(0);

                            pcrew.log("Got address : " + address);
                            // The city is taken from the sub-admin area, which may be null; both
                            // values are passed on as they are.
                            String city = address.getSubAdminArea();
                            String country = address.getCountryName();
                            pcrew.log("Country : " + country);
                            pcrew.log("City : " + city);
                            Firebase.updatePCREWUserLastKnownPosition(pcrew.getCurrentUser(), country, city);

                        }
                    } catch (IOException e) {
                        // A failed lookup is only logged, since the position itself was already
                        // stored before the thread started.
                        pcrew.log("Impossible to connect to Geocoder : " + e);
                    }
                }
            }.start();

        }
    }

    /**
     * A one-shot locate. Without fine location permission it requests the permission with code 1
     * and returns, so it must be called again after the grant. A cached network fix is used at
     * once. Otherwise both providers are registered, and the listener drops them after the first
     * fix because locationIsRunning stays 0 unless the toggle is on.
     */
    public void locateUser() {
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            pcrew.log("Location Permissions not granted -> Cannot retrieve user position");
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        final Location lastPosition = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if (lastPosition != null) {
            foundInitialUserPosition(lastPosition);
        } else {
            // The minimum time is 0 and the minimum distance comes from remote config, so updates
            // are throttled only by movement.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, Firebase.RemoteConfig.getLong(Firebase.RemoteConfigKeys.locationUpdateSensitivity), currentUserLocationListener);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, Firebase.RemoteConfig.getLong(Firebase.RemoteConfigKeys.locationUpdateSensitivity), currentUserLocationListener);
        }
    }


    /**
     * Toggles between tracking off (buttonState 0) and on (1). For example, the first press goes
     * from 0 to 1 and registers both providers. The second press goes from 1 to 0, unregisters the
     * listener and clears the user's location locally and in Firebase.
     */
    OnClickListener locationButtonClickListener = new OnClickListener() {

        // This state lives in the listener object, so it persists between clicks but not when the
        // fragment is recreated.
        int buttonState = 0;

        @Override
        public void onClick(View v) {

            // If location tracking is off
            if (buttonState == 0) {
                // Enable pcrewUser location tracking
                pcrew.log("Starting curr user location tracking");
                Firebase.logEvent(getContext(), Firebase.Analytics.locationButtonPressedEvent, pcrew.getCurrentTrip());

                myLocationButton.setVisibility(View.VISIBLE);

                // Start location updates
                if (ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    pcrew.log("Location Permissions not granted -> Cannot start localization");
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    // Returning here leaves buttonState and locationIsRunning at 0, so the next
                    // press takes this branch again.
                    return;
                }

                locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

                location_button.setImageResource(R.drawable.yellow_arrow);
                location_button.setBackgroundResource(R.drawable.button_pressed_background);

                buttonState = 1;

                // Load fast already present last known location
                Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (lastKnownLocation != null) {
                    mapManager.setCurrentUserPosition(lastKnownLocation);
                    mapManager.zoomOnUserLocation();
                }

                // Try getting the exact and updated location
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, Firebase.RemoteConfig.getLong(Firebase.RemoteConfigKeys.locationUpdateSensitivity), currentUserLocationListener);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, Firebase.RemoteConfig.getLong(Firebase.RemoteConfigKeys.locationUpdateSensitivity), currentUserLocationListener);

                // If location is already running
            } else if (buttonState == 1) {

                // Disable pcrewUser location tracking
                pcrew.log("Stop curr user location tracking");

                myLocationButton.setVisibility(View.INVISIBLE);

                location_button.setImageResource(R.drawable.location_white);
                location_button.setBackgroundResource(R.drawable.button_off);
                buttonState = 0;

                if (locationManager != null)
                    locationManager.removeUpdates(currentUserLocationListener);


                // The location is cleared only when a current user exists, and null is what gets
                // stored and sent to Firebase.
                if (pcrew.getCurrentUser() != null) {
                    mapManager.setCurrentUserPosition(null);
                    pcrew.getCurrentUser().setLocation(null);
                    Firebase.updateUserLocation(null, pcrew.getCurrentUser());
                }
            }
            // Copies the toggle state into the field that the location listener reads.
            locationIsRunning = buttonState;
        }
    };

    OnClickListener myLocationButtonListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            mapManager.zoomOnUserLocation();
        }
    };

    /**
     * Builds a multi-choice dialog of the supported place types, with the current selections
     * pre-checked. On OK it rebuilds selectedTypes and searches around the map centre.
     */
    OnClickListener searchPlacesButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.search_places));

            // Init arrays
            String[] items = new String[SupportedPlaces.possibleTypesDictionary.size()];
            SupportedPlaces.possibleTypesDictionary.values().toArray(items);
            final String[] keys = new String[SupportedPlaces.possibleTypesDictionary.size()];
            SupportedPlaces.possibleTypesDictionary.keySet().toArray(keys);
            final boolean[] checkedItems = new boolean[SupportedPlaces.possibleTypesDictionary.size()];
            for (int key_count = 0; key_count < SupportedPlaces.possibleTypesDictionary.size(); key_count++) {
                // Pre-checks each type that was selected in the previous search.
                checkedItems[key_count] = selectedTypes.containsKey(keys[key_count]);
            }

            // Nothing happens per click, because the dialog writes each toggle into checkedItems,
            // which the OK handler then reads.
            builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                }
            });

            builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    // Cleared first so that unchecked types drop out, since the selection is
                    // rebuilt from scratch on every OK.
                    selectedTypes.clear();
                    LatLng l = mapManager.getMapTargetCoordinate();
                    pcrew.log(l.toString());

                    for (int count = 0; count < checkedItems.length; count++) {
                        if (checkedItems[count] && !selectedTypes.containsKey(keys[count])) {
                            selectedTypes.put(keys[count], SupportedPlaces.possibleTypesDictionary.get(keys[count]));
                        }
                    }

                    // The search centre is the camera target at the moment OK is pressed; the
                    // chosen type keys and 5000 are passed along with it.
                    mapManager.loadNearByPlaces(mapManager.getMapTargetCoordinate(), new ArrayList<String>(selectedTypes.keySet()), 5000);
                }
            });

            AlertDialog placeDialog = builder.create();
            placeDialog.show();
        }
    };

    /**
     * Shared by locateUser and the tracking toggle. While tracking is on, each fix updates the
     * user, Firebase and the marker; otherwise the listener unregisters itself on the first fix.
     * In either case the first fix becomes the initial position.
     */
    private LocationListener currentUserLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (locationIsRunning == 1) {
                // Load currentUser location

                if (pcrew.getCurrentUser() != null) {
                    pcrew.log("onLocationChanged ");

                    // Update and save user location
                    pcrew.getCurrentUser().setLocation(location.getLatitude(), location.getLongitude());
                    Firebase.updateUserLocation(location, pcrew.getCurrentUser());

                    mapManager.setCurrentUserPosition(location);
                }
            } else {
                // Ends the one-shot requests started by locateUser once they have delivered a fix.
                locationManager.removeUpdates(currentUserLocationListener);
            }

            // Zoom on initial user position
            if (initialUserPosition == null) {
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

    private MapManager mapManager;
    private LocationManager locationManager;

    /**
     * Holds 1 while tracking is on and 0 otherwise, and is written only by the toggle listener.
     */
    private int locationIsRunning = 0;

    ImageButton location_button;
    private ImageButton myLocationButton;
    private ImageButton searchPlacesButton;

    /**
     * Stays null until the first position is found, and guards the one-time zoom and geocode.
     */
    private Location initialUserPosition = null;

    /**
     * Maps the type keys chosen in the last search to their labels from
     * SupportedPlaces.possibleTypesDictionary.
     */
    private Map<String, String> selectedTypes = new HashMap<String, String>();

    protected PCREWApp pcrew = PCREWApp.getInstance();

    View view;
}
