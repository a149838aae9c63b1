/*
 * Exercises MapManager, MapFragment and GoogleDataProvider against a signed-in crew. setUp
 * registers Fin and Max, puts both in crew m1, gives only Fin a location, signs Max in and waits
 * until PCREWApp reports trip m1 with two members. Only then does it hand a MapManager to the
 * fragment's getMapAsync. Every data change is written through FirebaseDatabase, awaited in
 * PCREWApp, and followed by an explicit updateUserPins or updatePins call before markers are
 * counted. Markers, pins and places are found as views inside the map view by their content
 * description.
 */
package com.lanvivik.pcrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.FirebaseDatabase;
import com.lanvivik.pcrew.GooglePlaces.GoogleDataProvider;
import com.lanvivik.pcrew.GooglePlaces.GooglePlace;
import com.lanvivik.pcrew.Models.Firebase;
import com.lanvivik.pcrew.Models.PCREWApp;
import com.lanvivik.pcrew.Models.Pin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** MapManager on the maps stand-in, with PCREWApp's crew and pins from the Firebase stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapManagerTest {
    /**
     * PCREWApp singleton whose trip, crew and pins the tests wait on before redrawing.
     */
    private final PCREWApp app = PCREWApp.getInstance();
    private MapManager manager;
    /**
     * Root view of the map fragment; every marker and info-window lookup searches inside it.
     */
    private View map;
    /**
     * Uids returned by Backend.register; Max is the one signed in, so pins he creates carry his
     * uid.
     */
    private String max, fin;

    @Before
    public void setUp() throws Exception {
        Backend.reset();
        // Both addresses embed Backend.runs, so they change whenever that counter does.
        String maxEmail = "max" + Backend.runs + "@example.com", finEmail = "fin" + Backend.runs + "@example.com";
        fin = Backend.register(finEmail, "Fin");
        max = Backend.register(maxEmail, "Max");
        // Creates crew m1 with both members given as uid and email pairs.
        Backend.crew("m1", "Rome", "01.03.2026 10:00:00", max, maxEmail, fin, finEmail);
        // Only Fin gets a location, at latitude 41.8801 and longitude 12.5501; Max has none, which
        // is why no Max marker is expected.
        setFinAt(41.8801);
        Backend.signIn(maxEmail);
        // The map must not be built before the trip and both members are loaded, or the first
        // updateUserPins would see an empty crew.
        Backend.until(() -> app.getCurrentTrip() != null && "m1".equals(app.getCurrentTrip().getUid()) && app.getCrew().size() == 2);

        // joined as the home screen joins them
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        SupportMapFragment mapFragment = new SupportMapFragment();
        // commitNow attaches the fragment at once, so its view exists before getMapAsync and
        // getView are used.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mapFragment).commitNow();
        // The provider gets the activity as its context before the manager that loads places
        // through it is created.
        GoogleDataProvider.getInstance().setContext(activity);
        manager = new MapManager(activity);
        mapFragment.getMapAsync(manager);
        // Runs the queued work so the map-ready callback on the manager has fired before the map
        // view is taken.
        Backend.idle();
        map = mapFragment.getView();
    }

    /**
     * Writes Fin's location node through updateChildren; a null latitude writes null, which
     * removes the node. The longitude is always 12.5501.
     */
    private void setFinAt(Double latitude) {
        Map<String, Object> location = new HashMap<>();
        location.put("users/" + fin + "/location", latitude == null ? null : new HashMap<>(Map.of("latitude", latitude, "longitude", 12.5501)));
        FirebaseDatabase.getInstance().getReference().updateChildren(location);
    }

    /**
     * findViewsWithText matches case-insensitively on containment, so a title also finds views
     * whose description merely includes it.
     */
    private ArrayList<View> markers(String title) {
        ArrayList<View> found = new ArrayList<>();
        map.findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found;
    }

    /**
     * Fixed pin location near Fin's marker.
     */
    private Location spot() {
        Location l = new Location("");
        l.setLatitude(41.8705);
        l.setLongitude(12.5601);
        return l;
    }

    /**
     * Uploads a pin and waits until PCREWApp holds it before redrawing pins. The id comes back
     * through the success callback into a one-element array, because the anonymous class cannot
     * assign a local.
     */
    private String storePin(String title, String creator) throws Exception {
        final String[] id = new String[1];
        Firebase.uploadPin(new Pin(title, "detail", "Via Roma 1", "today", spot(), creator), new Firebase.FirebaseStorePinListener() {
            @Override
            public void onStorePinSuccess(String s) {
                id[0] = s;
            }

            @Override
            public void onStorePinFailed(Exception ex) {
            }
        });
        // Waits for the pin list rather than the callback, since the redraw reads PCREWApp's pins.
        Backend.until(() -> !app.getPins().isEmpty());
        manager.updatePins();
        return id[0];
    }

    @Test
    public void memberMarkersFollowTheirPositionsAndGo() throws Exception {
        manager.updateUserPins();
        assertEquals(1, markers("Fin").size());
        assertTrue(markers("Max").isEmpty());
        // Records the marker's vertical offset so a latitude change can be seen as movement.
        float before = markers("Fin").get(0).getTranslationY();

        // Moves Fin north to 41.9101.
        setFinAt(41.9101);
        Backend.until(() -> app.getUserWithUid(fin).getLocation() != null && app.getUserWithUid(fin).getLocation().getLatitude() == 41.9101);
        manager.updateUserPins();
        assertEquals(1, markers("Fin").size());
        // The same single marker moved instead of a second one being added.
        assertNotEquals(before, markers("Fin").get(0).getTranslationY(), 0.001f);

        // Removing the location must remove Fin's marker.
        setFinAt(null);
        Backend.until(() -> app.getUserWithUid(fin).getLocation() == null);
        manager.updateUserPins();
        assertTrue(markers("Fin").isEmpty());

        setFinAt(41.8801);
        Backend.until(() -> app.getUserWithUid(fin).getLocation() != null);
        manager.updateUserPins();
        assertEquals(1, markers("Fin").size());
        // Writing null at crews/m1/crew/<fin> removes Fin from the crew while his location stays,
        // so the marker must go because of membership alone.
        Map<String, Object> leave = new HashMap<>();
        leave.put("crews/m1/crew/" + fin, null);
        FirebaseDatabase.getInstance().getReference().updateChildren(leave);
        Backend.until(() -> app.getCrew().size() == 1);
        manager.updateUserPins();
        assertTrue(markers("Fin").isEmpty());
    }

    @Test
    public void aMemberWhosePictureIsStillComingGetsOneMarker() throws Exception {
        // Starts with no marker for Fin, so the one counted later is created after the picture is
        // set.
        setFinAt(null);
        Backend.until(() -> app.getUserWithUid(fin).getLocation() == null);
        manager.updateUserPins();
        // Builds a 20 by 20 solid PNG and uploads it as Fin's profile picture, then stores its
        // storage path on his user node.
        Bitmap face = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        face.eraseColor(0xff2266aa);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        face.compress(Bitmap.CompressFormat.PNG, 100, png);
        Firebase.profilePicturesRef.child(fin + ".png").putBytes(png.toByteArray());
        FirebaseDatabase.getInstance().getReference().child("users/" + fin + "/picture").setValue("profilePictures/" + fin + ".png");
        setFinAt(41.8801);
        // Waits until both the location and the picture URL have reached PCREWApp.
        Backend.until(() -> app.getUserWithUid(fin).getLocation() != null && !app.getUserWithUid(fin).getPictureurl().isEmpty());

        // the pins are reloaded twice before the picture arrives
        manager.updateUserPins();
        // Two reloads in a row while the image is still loading must still end with a single
        // marker.
        manager.updateUserPins();
        Backend.until(() -> {
            // A collection on every poll checks that the pending picture load is not lost while
            // the test waits.
            System.gc(); // memory collected meanwhile loses no picture
            return !markers("Fin").isEmpty();
        });
        // Lets any remaining loads finish before the count, so a late second marker would be
        // caught.
        Backend.settle();
        assertEquals(1, markers("Fin").size());
    }

    @Test
    public void theMapFragmentsTrackingEndsWithIt() {
        // Grants fine location first, so tapping the location button can register for updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        MapFragment fragment = new MapFragment();
        screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.location_button.performClick();
        LocationManager locations = (LocationManager) screen.get().getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        // Walking the activity through pause, stop and destroy must leave no location listener
        // registered.
        screen.pause().stop().destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void pinMarkersFollowTheCrewsPins() throws Exception {
        storePin("Fountain", max);
        assertEquals(1, markers("Fountain").size());
        // Deletes the pin from the current trip, then the marker must vanish after updatePins.
        Firebase.deletePin(app.getPins().get(0), app.getCurrentTrip());
        Backend.until(() -> app.getPins().isEmpty());
        manager.updatePins();
        assertTrue(markers("Fountain").isEmpty());
    }

    @Test
    public void pinCreatorNeedsTitleAndDetailAndStoresThePinUnderTheCrew() throws Exception {
        // A long press on the map opens the pin creator dialog.
        map.performLongClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText title = dialog.getCustomView().findViewById(R.id.pin_creator_title);
        EditText detail = dialog.getCustomView().findViewById(R.id.pin_creator_detail);
        View ok = dialog.getActionButton(DialogAction.POSITIVE);

        // An empty title is rejected before the detail is checked, so the second click is the one
        // that reports the missing description.
        ok.performClick();
        assertEquals("The title cannot be empty", title.getError().toString());
        title.setText("Gelato");
        ok.performClick();
        assertEquals("The description cannot be empty", detail.getError().toString());
        Backend.idle();
        // After idling, nothing has been stored under the crew, so both rejected clicks wrote
        // nothing.
        assertNull(Backend.read("crews/m1/pins"));

        detail.setText("Best in town");
        ok.performClick();
        Backend.until(() -> app.getPins().size() == 1);
        // A valid pin closes the dialog.
        assertTrue(!dialog.isShowing());
        Pin pin = app.getPins().get(0);
        // The crew's entry for the pin holds the pin's title.
        assertEquals("Gelato", Backend.read("crews/m1/pins/" + pin.getUid()));
        assertEquals("Best in town", pin.getDetail());
        // The creator is the signed-in user, Max.
        assertEquals(max, pin.getCreator());
        LatLng target = manager.getMapTargetCoordinate();
        // The pin is placed at the map's current target coordinate.
        assertEquals(target.latitude, pin.getLocation().getLatitude(), 1e-9);
        assertEquals(target.longitude, pin.getLocation().getLongitude(), 1e-9);
    }

    @Test
    public void infoWindowNamesTheCreatorAndItsLongPressDeletesThePin() throws Exception {
        // Fin created this pin, so the info window must name him although Max is signed in.
        String id = storePin("Museum", fin);
        markers("Museum").get(0).performClick();
        TextView addedBy = map.findViewById(R.id.info_addedBy);
        assertEquals("Added by Fin", addedBy.getText().toString());
        assertEquals("Long press to delete", ((TextView) map.findViewById(R.id.info_longPress)).getText().toString());

        ((View) addedBy.getParent()).performLongClick();
        Backend.confirmAlert();
        Backend.until(() -> app.getPins().isEmpty());
        assertNull(Backend.read("pins/" + id));
        assertNull(Backend.read("crews/m1/pins"));
    }

    @Test
    public void placesOfSeveralTypesAreMergedAndAnErrorIsReported() throws Exception {
        final ArrayList<GooglePlace> found = new ArrayList<>();
        final Exception[] error = new Exception[1];
        GoogleDataProvider.GoogleDataProviderResultListener listener = new GoogleDataProvider.GoogleDataProviderResultListener() {
            @Override
            public void onResponse(ArrayList<GooglePlace> places) {
                found.addAll(places);
            }

            @Override
            public void onError(Exception e) {
                error[0] = e;
            }
        };
        // Asks for two types around one point within 5000; results of both types are merged into
        // one list.
        GoogleDataProvider.getInstance().loadNearByPlaces(41.87194, 12.56738, 5000, Arrays.asList("restaurant", "bar"), listener);
        Backend.until(() -> !found.isEmpty());
        // A place returned for both types is counted once, so two types give three places.
        assertEquals(3, found.size()); // Osteria dei Colli, restaurant and bar, once
        Set<String> ids = new TreeSet<>();
        for (GooglePlace p : found) ids.add(p.getId());
        assertEquals(new TreeSet<>(Arrays.asList("rm-restaurant-1", "rm-restaurant-2", "rm-bar-1")), ids);
        assertNull(error[0]);

        String host = GoogleDataProvider.placesHost;
        // Points the static host at a failing path so the request reports an error. The finally
        // block restores it so later tests are not affected.
        GoogleDataProvider.placesHost = host + "/nowhere";
        try {
            GoogleDataProvider.getInstance().loadNearByPlaces(41.87194, 12.56738, 5000, Collections.singletonList("bar"), listener);
            Backend.until(() -> error[0] != null);
        } finally {
            GoogleDataProvider.placesHost = host;
        }
    }

    @Test
    public void placesShowOnTheMapAndNoTypesClearThem() throws Exception {
        // Only the museum type is asked for, so a bar must not appear.
        manager.loadNearByPlaces(manager.getMapTargetCoordinate(), Collections.singletonList("museum"), 5000);
        Backend.until(() -> markers("Museo Civico").size() == 1);
        assertTrue(markers("Bar Italia").isEmpty());
        // An empty type list clears the place markers at once, without any waiting.
        manager.loadNearByPlaces(manager.getMapTargetCoordinate(), new ArrayList<String>(), 5000);
        assertTrue(markers("Museo Civico").isEmpty());
    }
}
