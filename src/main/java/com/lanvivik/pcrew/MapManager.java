/*
 * Keeps a Google map in step with the app's shared state. It draws one marker for the current
 * user's own location, one for each crew member with a known location, one for each saved pin and
 * one for each nearby place found by a search. Markers sit in three maps keyed by id (users, pins,
 * places), and getMarkerWithUid searches all three, so one id lookup decides whether a marker is
 * created or moved. onMapReady must run before anything that touches mMap. User pictures and place
 * icons arrive asynchronously through Picasso targets, which decide on arrival whether their
 * marker is still wanted. Long clicks create pins on the map or delete them from their info
 * window.
 */
package com.lanvivik.pcrew;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import com.lanvivik.pcrew.GooglePlaces.GoogleDataProvider;
import com.lanvivik.pcrew.GooglePlaces.GooglePlace;
import com.lanvivik.pcrew.Models.Firebase;
import com.lanvivik.pcrew.Models.PCREWApp;
import com.lanvivik.pcrew.Models.Pin;
import com.lanvivik.pcrew.Models.User;
import com.lanvivik.pcrew.PinMap.CustomInfoWindow;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Extends FragmentActivity to serve as the map-ready callback, but it takes its Context through
 * the constructor and uses that stored context, not itself, for every view, string, resource and
 * dialog.
 */
public class MapManager extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Shared app state read on every refresh: crew, pins, current user, current trip and demo
     * flag.
     */
    private PCREWApp pcrew=PCREWApp.getInstance();
    private Context context;
    private GoogleMap mMap;
    /**
     * Last known own location; while it is null no own-position marker is drawn.
     */
    private Location currentUserPosition=null;
    private Marker currentUserPin;
    private GoogleDataProvider placesProvider=GoogleDataProvider.getInstance();
    /**
     * Results of the latest nearby-places search. loadNearByPlaces replaces them wholesale, and
     * late icon callbacks check against them to drop places from an older search.
     */
    private ArrayList<GooglePlace> googlePlaces = new ArrayList<>();
    /**
     * Crew members' markers keyed by user uid, excluding the current user, who has currentUserPin
     * instead.
     */
    private Map<String ,Marker> userPinList = new HashMap<>();
    /**
     * Nearby-place markers keyed by place id, rebuilt from scratch on every loadGooglePlacePins
     * call.
     */
    private Map<String ,Marker> placesPinList = new HashMap<>();
    /**
     * Saved pins' markers keyed by pin uid; each marker carries its Pin as tag.
     */
    private Map<String ,Marker> pinList = new HashMap<>();
    /** Picasso holds its targets weakly: each one waiting for its picture is held here till then. */
    private Set<Target> pendingTargets = new HashSet<>();
    /**
     * Created in onMapReady, once the map exists.
     */
    CustomInfoWindow customInfoWindow =null;

    /**
     * One inflated marker layout reused for every picture marker: getMarkerBitmapFromView puts a
     * new image into it and renders it, so each render overwrites the previous image and its
     * bitmap must be taken before the next call.
     */
    private View mCustomMarkerView;
    private ImageView mMarkerImageView;

    /**
     * Inflates the marker layout once, with no parent, so it can be measured and drawn off screen.
     */
    public MapManager(Context context)
    {
        super();
        this.context=context;

        mCustomMarkerView = LayoutInflater.from(context).inflate(R.layout.custom_marker, null);
        mMarkerImageView = mCustomMarkerView.findViewById(R.id.profile_image);

    }



    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Until this assignment, reloadPinsOnTheMap returns early, and the other methods that use
        // mMap expect it to be set.
        mMap = googleMap;

        pcrew.log("onMapReady!");
        //setup view adapter when the info of the marker is displayed
        customInfoWindow=new CustomInfoWindow(this.context);
        mMap.setInfoWindowAdapter(customInfoWindow);
        // A long click on an info window offers deletion of a saved pin; a long click on empty map
        // opens pin creation.
        mMap.setOnInfoWindowLongClickListener(longClickInfoViewListener);
        mMap.setOnMapLongClickListener(longClickOnMapListener);
        // Starts from a fixed wide view at zoom 6, then draws whatever markers the shared state
        // already holds.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(41.87194, 12.56738))
                .zoom(6)
                .build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        reloadPinsOnTheMap();
    }

    /**
     * Returns the centre of the current camera view. Any exception, including mMap still being
     * null before onMapReady, yields null, which loadNearByPlaces treats as a reason to do
     * nothing.
     */
    public LatLng getMapTargetCoordinate()
    {
        try {
            return mMap.getCameraPosition().target;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Does nothing until setCurrentUserPosition has stored a non-null location.
     */
    public void zoomOnUserLocation()
    {
        if (currentUserPosition!=null ) {
            zoomOnPosition(new LatLng(currentUserPosition.getLatitude(), currentUserPosition.getLongitude()));
        }
    }

    /**
     * Moves the camera to the given point at zoom 15, much closer than the zoom 6 start view.
     */
    public void zoomOnPosition(LatLng coordinates)
    {

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(coordinates)
                .zoom(15)
                .build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * The first non-null position is copied into a new Location. After that, each call stores the
     * given object itself, so a later null clears the position, while a null before any fix leaves
     * it null. The own marker is then created, moved or removed to match.
     */
    public void setCurrentUserPosition(Location position)
    {
        pcrew.log("setCurrentUserPosition : "+ ((position!=null)? position.toString() : "null"));
        // Before any fix a null argument changes nothing; once a fix exists, null is stored and
        // leads to marker removal below.
        if (this.currentUserPosition == null) {
            if (position != null)
                this.currentUserPosition = new Location(position);
        }
        else
            this.currentUserPosition = position;

        if (currentUserPosition!=null) {
            LatLng coordinates = new LatLng(currentUserPosition.getLatitude(), currentUserPosition.getLongitude());
            if (currentUserPin!=null) { //the marker already exists, we only update the coordinates
                currentUserPin.setPosition(coordinates);
            }
            else { //the marker doesn't exist, we create it.
                MarkerOptions options = new MarkerOptions();
                options.position(coordinates);
                options.title(this.context.getString(R.string.current_position));
                // The violet default icon sets the own position apart from the picture markers of
                // the crew.
                options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));

                // Needs mMap, so this path only works after onMapReady.
                currentUserPin = mMap.addMarker(options);
            }
        }
        else { //no position available anymore, we need to destroy the current user marker
            if (currentUserPin!=null)
            {
                currentUserPin.remove();
                currentUserPin=null;
            }
        }
    }



    /**
     * Refreshes in a fixed order: crew markers, saved pins, then place icons. Place markers are
     * all removed and re-requested on every call, so they briefly vanish until their icons arrive
     * again.
     */
    public void reloadPinsOnTheMap()
    {
        if (mMap==null) //the map may not be ready yet
            return;
        updateUserPins();
        updatePins();
        loadGooglePlacePins();
    }

    //Update the Location of each user. If the user doesn't have any location, we remove the pin from the map
    public void updateUserPins()
    {
        //check if we need to update
        for (User user : pcrew.getCrew() ) {
            if (pcrew.isCurrentUser(user)) //we skip the current user because it is shown with its own pin
                continue;
            // A crew member with a location gets a marker created or moved; one without loses any
            // existing marker in the else branch.
            if (user.getLocation()!=null) {
                Log.d(pcrew.log_tag, user.getName() + " Location -  Latitude:  " + user.getLocation().getLatitude() + " - Longitude: " + user.getLocation().getLongitude());
                final LatLng coordinates = new LatLng(user.getLocation().getLatitude(), user.getLocation().getLongitude());

                // Searches pin, user and place markers in that order and returns the first match.
                Marker m=getMarkerWithUid(user.getUid());

                if (m==null) //the user has no pin yet, we need to create its pin on the map
                {
                    // A picture already in memory is turned into a marker at once. For example, a
                    // 250x250 scaled picture becomes a 250x405 bitmap after ArrowTransformation
                    // (250 + 30 gap + 125 arrow), then is drawn inside the marker layout.
                    if (user.getPicture()!=null) {
                        Log.d(pcrew.log_tag,"user already has a picture");
                        // Scaling with filtering off gives a fixed 250x250 input, so every arrow
                        // is 125 px tall.
                        Bitmap bitPhoto=Bitmap.createScaledBitmap(user.getPicture(),250,250,false);
                        // Each marker gets its own random arrow colour, picked when the marker is
                        // made.
                        Transformation t=new ArrowTransformation(getRandomColor());
                        final Marker mrk= mMap.addMarker(new MarkerOptions()
                                .position(coordinates)
                                .icon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmapFromView(mCustomMarkerView,t.transform(bitPhoto))))
                                .title(user.getName()));
                        // Stored under the uid so later passes only move this marker.
                        userPinList.put(user.getUid(),mrk);
                    }
                    else {
                        Log.d(pcrew.log_tag,"download user picture");
                        // With a stored picture path, the download URL is fetched from Firebase
                        // storage and then the image through Picasso. No marker exists until the
                        // bitmap arrives, so each updateUserPins pass before then finds none and
                        // starts another download.
                        if (user.getPictureurl()!=null && !user.getPictureurl().isEmpty()) {
                            Firebase.storage.child(user.getPictureurl()).getDownloadUrl()
                                    .addOnSuccessListener(new OnSuccessListener<android.net.Uri>() {
                                        @Override
                                        public void onSuccess(android.net.Uri downloadUrl) {
                                            Log.d(pcrew.log_tag, "pic uri : " + downloadUrl.toString());

                                            // Picasso does the 250x250 centre crop and the arrow
                                            // here, so the bitmap that arrives is already the
                                            // final marker shape.
                                            Picasso.with(context).load(downloadUrl)
                                                    .resize(250, 250).centerCrop()
                                                    .transform(new ArrowTransformation(getRandomColor()))
                                                    .into(new Target() {
                                                        {
                                                            // Runs as the target is built, before into() starts
                                                            // the load, so the target is held from the very
                                                            // start of the request.
                                                            pendingTargets.add(this);
                                                        }

                                                        @Override
                                                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                                            // Removed on success and failure alike, so finished
                                                            // targets do not pile up in the set.
                                                            pendingTargets.remove(this);
                                                            // Uses the coordinates captured when this pass
                                                            // began; the next pass moves the marker if the user
                                                            // has moved since.
                                                            final Marker mrk= mMap.addMarker(new MarkerOptions()
                                                                    .position(coordinates)
                                                                    .icon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmapFromView(mCustomMarkerView, bitmap)))
                                                                    .title(user.getName()));
                                                            // A download of an earlier pass may have
                                                            // landed first: its marker goes.
                                                            Marker earlier = userPinList.put(user.getUid(),mrk);
                                                            if (earlier != null) earlier.remove();
                                                        }

                                                        @Override
                                                        public void onBitmapFailed(Drawable errorDrawable) {
                                                            // A failed image leaves the user without a marker;
                                                            // the next pass tries again because none is found.
                                                            pendingTargets.remove(this);
                                                        }

                                                        @Override
                                                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                                                        }
                                                    });
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            // Only logged: no marker is drawn, and a later pass
                                            // starts a fresh attempt.
                                            pcrew.log("failure loading the photo:");
                                        }
                                    });
                        }
                        else {
                            Log.d(pcrew.log_tag, "User have no picture");
                            // With no picture at all, the bundled default image goes through the
                            // same scale, arrow and render steps as an in-memory picture.
                            Bitmap bitPhoto=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.pcrew_squared),250,250,false);
                            Transformation t=new ArrowTransformation(getRandomColor());
                            Marker mrk= mMap.addMarker(new MarkerOptions()
                                    .position(coordinates)
                                    .icon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmapFromView(mCustomMarkerView,t.transform(bitPhoto))))
                                    .title(user.getName()));
                            userPinList.put(user.getUid(),mrk);
                        }
                    }
                }
                else //the user pin already exists, we only update its coordinate
                {
                    // Existing marker: only its position changes, and its icon and colour are
                    // kept.
                    m.setPosition(coordinates);
                }

            }
            else //couldn't retrieve the user's location, we remove the user's pin from the map, if existing
            {
                // The lookup spans all three maps, while removeMarker only removes from
                // userPinList.
                Marker mrk=getMarkerWithUid(user.getUid());
                if (mrk!=null)
                {
                    removeMarker(user.getUid(), userPinList);
                }
            }
        }

        // Second pass: drops markers whose uid no longer matches anyone returned by
        // getUserWithUid, for example members who left the crew since the last refresh.
        Iterator<Map.Entry<String,Marker>> it = userPinList.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String,Marker> mrk = it.next();
            String uid=mrk.getKey();
            if (pcrew.getUserWithUid(uid)==null)
            {
                //the pin is on the map but not the the list, we have to remove it
                Marker m=mrk.getValue();
                m.remove();
                it.remove(); // avoids a ConcurrentModificationException
            }
        }

    }

    /**
     * Removes every place marker, then asks Picasso for each place's icon. Markers appear one by
     * one as icons arrive, in no fixed order, and with an empty googlePlaces the map ends up with
     * no place markers.
     */
    private void loadGooglePlacePins()
    {
        //remove all pins
        for (Map.Entry<String,Marker> mrk: placesPinList.entrySet())
        {
            mrk.getValue().remove();
        }
        // Emptied after the loop, since removing entries while iterating over the entry set is not
        // allowed.
        placesPinList.clear();

        pcrew.log("Displaying "+googlePlaces.size()+" places.");
        for (final GooglePlace place : googlePlaces){
            // No resize is asked for, so each icon is shown at the size it downloads with.
            Picasso.with(context).load(place.getIconUri())
                    .into(new Target() {
                        {
                            // Keeps this target reachable until one of its callbacks runs.
                            pendingTargets.add(this);
                        }

                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            pendingTargets.remove(this);
                            // An icon of an earlier search's places comes too late to be shown.
                            if (!googlePlaces.contains(place)) return;
                            // The marker is placed at the place's own coordinate, read only when
                            // its icon has arrived.
                            LatLng coordinates=new LatLng(place.getCoordinate().getLatitude(),place.getCoordinate().getLongitude());
                            Marker mrk= mMap.addMarker(new MarkerOptions()
                                    .position(coordinates)
                                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                                    .title(place.getName()));
                            // Place markers are keyed by place id, in the same lookup space as
                            // user uids and pin uids. An earlier pass's marker of the place goes.
                            Marker earlier = placesPinList.put(place.getId(),mrk);
                            if (earlier != null) earlier.remove();
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            pendingTargets.remove(this);
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }
                    });
        }
    }

    /**
     * Only markers whose tag is a Pin, set in updatePins, get the delete dialog; user, place and
     * own-position markers are ignored.
     */
    GoogleMap.OnInfoWindowLongClickListener longClickInfoViewListener=new GoogleMap.OnInfoWindowLongClickListener()
    {

        @Override
        public void onInfoWindowLongClick(Marker marker) {
            if (marker.getTag() instanceof Pin)
            {
                final Pin pin = (Pin) marker.getTag();

                // One warning dialog is reused: on a successful delete it turns into the success
                // dialog in place.
                final SweetAlertDialog progress = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE);
                progress.setTitleText(context.getString(R.string.delete_pin))
                        .setContentText(context.getString(R.string.delete_pin_warning))
                        .setCancelText(context.getString(R.string.Cancel))
                        .showCancelButton(true)
                        .setConfirmText(context.getString(R.string.Yes))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                // deletePin reports success synchronously. On false nothing
                                // changes and the warning stays open. This handler does not touch
                                // the marker; updatePins removes it once the pin no longer appears
                                // in pcrew.getPins().
                                if (Firebase.deletePin(pin,pcrew.getCurrentTrip())) {
                                    progress.setTitleText(context.getString(R.string.done) + "!")
                                            .setContentText(context.getString(R.string.pin_deleted))
                                            .setConfirmText(context.getString(R.string.OK))
                                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                    progress.dismissWithAnimation();
                                                }
                                            })
                                            .showCancelButton(false)
                                            .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                                    // After success the dialog can be closed by touching outside
                                    // it.
                                    progress.setCanceledOnTouchOutside(true);
                                }
                            }
                        })
                        .show();
                // Back can close the warning without deleting.
                progress.setCancelable(true);


            }
        }
    };

    /**
     * Opens a form to create a pin at the long-pressed point, with title, detail and a read-only
     * address filled in later by geocoding.
     */
    GoogleMap.OnMapLongClickListener longClickOnMapListener=new GoogleMap.OnMapLongClickListener()
    {

        @Override
        public void onMapLongClick(final LatLng latLng) {

            LayoutInflater inflater = (LayoutInflater)  context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.pin_map_creator_popup, null);
            final MaterialEditText title_et= v.findViewById(R.id.pin_creator_title);
            final MaterialEditText detail_et= v.findViewById(R.id.pin_creator_detail);
            final TextView address_tv= v.findViewById(R.id.pin_creator_address);

            // The provider name only labels the Location; its coordinates come from the pressed
            // point.
            final Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLongitude(latLng.longitude);
            location.setLatitude(latLng.latitude);

            // autoDismiss is off, so a failed check keeps the form open; the positive handler
            // dismisses it only once a Pin has been built.
            new MaterialStyledDialog.Builder(context)
                    .setCustomView(v)
                    .setStyle(Style.HEADER_WITH_TITLE)
                    .setTitle(context.getString(R.string.ADD_A_PIN))
                    .withDialogAnimation(true)
                    .setHeaderColor(R.color.pcrewGreen)
                    .setCancelable(true)
                    .autoDismiss(false)
                    .setPositiveText(context.getString(R.string.OK))
                    .setNegativeText(context.getString(R.string.Cancel))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                        {
                            // In the demo crew an error dialog appears over the form, which stays
                            // open because autoDismiss is off.
                            if (pcrew.isShowingDemoCrew()) {
                                SweetAlertDialog failedDialog = new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE);
                                failedDialog.setTitleText("Failed adding Pin")
                                        .setContentText("You cannot add a pin in the demo crew. Create a crew with your friends to do it!")
                                        .show();
                                failedDialog.setCancelable(false);
                            } else {
                                // Title and description must both be non-empty; each empty field
                                // gets an inline error and the form stays open.
                                String title = title_et.getText().toString();
                                if (TextUtils.isEmpty(title)) {
                                    title_et.setError(context.getString(R.string.title_cannot_be_empty));
                                    return;
                                }
                                String description = detail_et.getText().toString();
                                if (TextUtils.isEmpty(description)) {
                                    detail_et.setError(context.getString(R.string.description_cannot_be_empty));
                                    return;
                                }
                                // Whatever the geocoder has written so far; it may still be empty
                                // if OK is pressed before the lookup finishes.
                                String address = address_tv.getText().toString();

                                // The creation time is stored as the string form of the current
                                // Date, and the creator is the current user's uid.
                                Pin newPin = new Pin(title, description, address, Calendar.getInstance().getTime().toString(), location, PCREWApp.getInstance().getCurrentUser().getUid());
                                dialog.dismiss();

                                // A spinner that cannot be cancelled until the upload listener
                                // turns it into a success or error dialog.
                                final SweetAlertDialog progress = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
                                progress.setTitleText(context.getString(R.string.uploading_pin))
                                        .show();
                                progress.setCancelable(false);

                                // The result comes back through the listener. No marker is added
                                // here; it appears once pcrew.getPins() includes the pin and
                                // updatePins runs.
                                Firebase.uploadPin(newPin, new Firebase.FirebaseStorePinListener() {
                                    @Override
                                    public void onStorePinSuccess(String s) {
                                        progress.setTitleText(context.getString(R.string.done) + "!")
                                                .setContentText(context.getString(R.string.pin_uploaded))
                                                .setConfirmText(context.getString(R.string.OK))
                                                .showCancelButton(false)
                                                .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                                        // Once finished, the dialog can be closed by touching
                                        // outside it.
                                        progress.setCanceledOnTouchOutside(true);

                                    }

                                    @Override
                                    public void onStorePinFailed(Exception e) {
                                        // The cause is only logged; the user sees a general error
                                        // text.
                                        pcrew.log(context.getString(R.string.uploaded_pin_error) + " : " + e.getLocalizedMessage());
                                        progress.setTitleText(context.getString(R.string.error_occurred) + "!")
                                                .setContentText(context.getString(R.string.uploaded_pin_error_desc))
                                                .setConfirmText(context.getString(R.string.OK))
                                                .showCancelButton(false)
                                                .changeAlertType(SweetAlertDialog.ERROR_TYPE);
                                        progress.setCanceledOnTouchOutside(true);
                                    }
                                });
                            }
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                        {
                            // Cancel closes the form without building a pin.
                            dialog.dismiss();

                        }
                    })
                    .show();

            // Geocoding runs after the dialog is shown, on its own thread, since it blocks on a
            // network lookup; the address is shown from the main thread. The OK handler reads
            // whatever text is there when pressed.
            address_tv.setText("");
            // Started after show(), so the dialog opens at once while the lookup runs in the
            // background.
            new Thread() {
                @Override
                public void run() {
                    Geocoder geocoder;
                    List<Address> addresses;
                    geocoder = new Geocoder(context, Locale.getDefault());
                    String text;
                    try {
                        // Asks for at most one address for the pressed point.
                        addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        // Stays empty when the lookup returns no address; only an exception shows
                        // the not-available text.
                        text = "";
                        if( addresses!=null &&addresses.size()>0) {
                            Address address = addresses.get(0);
                            // Joins the first address line and the locality with a comma.
                            text = address.getAddressLine(0) + ", " + address.getLocality();
                        }
                    } catch (Exception e) {
                        text = context.getString(R.string.address_not_available);
                    }
                    // A final copy is needed because the Runnable below can only capture
                    // effectively final locals.
                    final String shown = text;
                    // post runs the update on the thread that owns the view, since views may only
                    // be changed there.
                    address_tv.post(new Runnable() {
                        @Override
                        public void run() {
                            address_tv.setText(shown);
                        }
                    });
                }
            }.start();

        }
    };




    /**
     * Two passes: first adds a marker for every pin not yet on the map, then removes markers whose
     * pin uid is no longer listed. Existing pin markers are never moved or retitled.
     */
    public void updatePins()
    {
        //check for pins to add to the map
        for (Pin mPin : pcrew.getPins()){
            // The check spans all three marker maps, not only pinList.
            if (getMarkerWithUid(mPin.getUid())==null) {
                //this pin doesn't exist on the map, we create it
                LatLng mPos = new LatLng(mPin.getLocation().getLatitude(), mPin.getLocation().getLongitude());
                Marker mrk=mMap.addMarker(new MarkerOptions()
                        .position(mPos)
                        .title(mPin.getTitle()));
                // The tag lets the info-window long-click listener recognise a pin marker and get
                // its Pin back.
                mrk.setTag(mPin);
                pinList.put(mPin.getUid(),mrk);
            }
        }

        //check for pins to remove  to the map
        Iterator<Map.Entry<String,Marker>> it = pinList.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String,Marker> mrk = it.next();
            boolean found=false;
            for (Pin mPin : pcrew.getPins()){
                if (mPin.getUid().equals(mrk.getKey()))
                {
                    found=true;
                    break;
                }
            }
            if (!found)
            {
                Marker m=mrk.getValue();
                m.remove();
                it.remove(); // avoids a ConcurrentModificationException
            }

        }

    }


    /**
     * Scans the keys of pinList, then userPinList, then placesPinList with equals and returns the
     * first match, so an id found in an earlier map hides one in a later map. Returns null when no
     * map holds the id.
     */
    private Marker getMarkerWithUid(String uid)
    {
        //look at the normal pins
        for (String key : pinList .keySet()) {
            if (key.equals(uid)) {
                return pinList.get(key);
            }
        }
        //look at the user's pins
        for (String key : userPinList .keySet()) {
            if (key.equals(uid)) {
                return userPinList.get(key);
            }
        }
        //look at the googlePins
        for (String key : placesPinList .keySet()) {
            if (key.equals(uid)) {
                return placesPinList.get(key);
            }
        }


        return null;

    }

    /**
     * Removes the first entry whose key equals uid, taking its marker off the map too; an absent
     * uid changes nothing. uid must not be null, since equals is called on it.
     */
    private void removeMarker(String uid, Map<String,Marker> list)
    {
        Iterator<Map.Entry<String,Marker>> it = list.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String,Marker> mrk = it.next();
            if (uid.equals(mrk.getKey()))
            {
                //remove the matching pin from the map and from the list
                Marker m=mrk.getValue();
                m.remove();
                it.remove(); // avoids a ConcurrentModificationException
                // Keys are unique in a map, so nothing more can match after the first.
                break;
            }
        }
    }

    /**
     * Returns at once without Google Play Services or without a point. With at least one type and
     * a positive radius, it runs an asynchronous search whose results replace googlePlaces and are
     * redrawn. Otherwise it clears the places and calls reloadPinsOnTheMap, which also refreshes
     * crew and pin markers. types must not be null.
     */
    public void loadNearByPlaces(LatLng latLng,List<String>types,int radius) {

        if (!placesProvider.isGooglePlayServicesAvailable() || latLng==null)
            return;
        if (types.size()>0 && radius>0 ) {
            placesProvider.loadNearByPlaces(latLng.latitude, latLng.longitude, radius, types, new GoogleDataProvider.GoogleDataProviderResultListener() {
                @Override
                public void onResponse(ArrayList<GooglePlace> nearPlaces) {
                    // Cleared before copying, so icons still loading for the old list are dropped
                    // by their contains check.
                    googlePlaces.clear();
                    for (GooglePlace gp : nearPlaces) {
                        pcrew.log("gplaces : " + gp.getDescription());
                        googlePlaces.add(gp);
                    }
                    // Runs when results arrive, so place markers are rebuilt only after a
                    // successful search.
                    loadGooglePlacePins();
                }

                @Override
                public void onError(Exception e) {

                }
            });
        }
        else
        {
            //remove all googleplaces pin
            googlePlaces.clear();
            reloadPinsOnTheMap();
        }
    }


    /**
     * Puts the bitmap into mMarkerImageView, which belongs to mCustomMarkerView, so the view
     * argument must be that layout. It is measured with UNSPECIFIED specs to take its natural
     * size, laid out at the origin and drawn into a new bitmap of that size.
     */
    private Bitmap getMarkerBitmapFromView(View view,Bitmap bitmap)
    {
        mMarkerImageView.setImageBitmap(bitmap);
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
        // The background is drawn first and the view on top, so the layout's background frames the
        // picture.
        Drawable drawable = view.getBackground();
        if (drawable != null)
            drawable.draw(canvas);
        view.draw(canvas);

        return returnedBitmap;
    }

    /**
     * Builds a taller copy of a square picture: the picture on top, a 30 px transparent gap, then
     * a filled triangle of the given colour pointing down, half as tall as the picture.
     */
    private class ArrowTransformation implements com.squareup.picasso.Transformation {

        private static final int outerMargin = 0;
        private static final int margin = 0;
        /**
         * Transparent gap between the picture and the top of the arrow.
         */
        private final int spaceHeight = 30;
        /**
         * Set afresh in each transform call from the source height.
         */
        private int arrowHeight;
        private int color;

        public ArrowTransformation(int color) {

            this.color = color;
        }

        @Override public Bitmap transform(Bitmap source) {
            arrowHeight = source.getHeight()/2;
            // For a 250x250 source: width 250, height 250 + 0 + 30 + 125 = 405.
            final Bitmap output = Bitmap.createBitmap(
                    source.getWidth() + margin,
                    source.getHeight() + margin+spaceHeight+arrowHeight,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);


            // The fill colour of the arrow, with anti-aliasing for smooth slanted edges.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStrokeWidth(2);
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setAntiAlias(true);

            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            // For a 250x250 source, the triangle runs from (0, 280) down to (125, 405) and back up
            // to (250, 280): a full-width base just below the gap and the tip at the bottom
            // centre.
            path.moveTo(0, 0+margin+spaceHeight+source.getHeight());
            path.lineTo(source.getWidth()/2,margin+spaceHeight+source.getHeight()+arrowHeight);
            path.lineTo(0 + source.getWidth(), margin+spaceHeight+source.getHeight()+0);
            path.close();

            canvas.drawPath(path, paint);

            Paint paintRect = new Paint();
            paintRect.setAntiAlias(true);
            // CLAMP shading draws the source at its own pixels, with no scaling, inside the
            // rectangle below.
            BitmapShader shader = new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
            paintRect.setShader(shader);
            // Corner radii of 0 give a plain rectangle covering exactly the source area at the
            // top.
            canvas.drawRoundRect(new RectF(outerMargin, outerMargin, source.getWidth() + margin, source.getHeight() + margin), 0, 0, paintRect);

            // Picasso's Transformation contract asks that the input be recycled when a new bitmap
            // is returned; callers that pass their own bitmap in lose it here.
            if (source != output) {
                source.recycle();
            }

            return output;
        }

        /**
         * Picasso uses this key as part of its cache key for transformed images.
         */
        @Override public String key() {
            return "rounded";
        }
    }

    /**
     * Alpha is always 255, so every arrow colour is fully opaque; each channel ranges 0 to 255.
     */
    private int getRandomColor() {
        Random rand = new Random();
        return Color.argb(255, rand.nextInt(256), rand.nextInt(256), rand.nextInt(256));
    }



}
