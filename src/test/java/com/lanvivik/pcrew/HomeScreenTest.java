/*
 * Exercises HomeActivity and the screens it opens under Robolectric: drawers, welcome dialogs, the
 * toolbar menu, the map, the profile and invitation links. setUp registers two users with emails
 * built from Backend.runs, and most tests sign in as the second; withCrews seeds crew h1 with that
 * user alone and h2 with both, then waits until both trips and a crew list are loaded. home grants
 * fine location before building the activity, so the screen's first permission request is already
 * satisfied, and lets pending work settle. started reports the next activity the home screen
 * launched, which the demo-crew checks rely on to see that nothing opened.
 */
package com.lanvivik.pcrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.model.LatLng;
import com.lanvivik.pcrew.AddCrew.AddTripActivity;
import com.lanvivik.pcrew.Chat.ChatActivity;
import com.lanvivik.pcrew.Models.Firebase;
import com.lanvivik.pcrew.Models.PCREWApp;
import com.lanvivik.pcrew.ToDo.ToDoActivity;
import com.lanvivik.pcrew.Wallet.WalletActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Map;

/** The home screen: user, crews, drawers, welcome, buttons, map, profile and invitations. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private final PCREWApp app = PCREWApp.getInstance();
    private String me, rae, myEmail;

    @Before
    public void setUp() throws Exception {
        Backend.reset();
        String n = String.valueOf(Backend.runs);
        rae = Backend.register("rae" + n + "@example.com", "Rae");
        myEmail = "sol" + n + "@example.com";
        me = Backend.register(myEmail, "Sol");
    }

    private void withCrews() throws Exception {
        Backend.crew("h1", "Alps", "01.08.2026 10:00:00", me, myEmail);
        Backend.crew("h2", "Coast", "02.08.2026 10:00:00", me, myEmail, rae, "rae" + Backend.runs + "@example.com");
        Backend.signIn(myEmail);
        // Waiting on a non-empty crew list as well as two trips ensures the current trip's members
        // are loaded before any screen is built.
        Backend.until(() -> app.getCurrentTrip() != null && app.getTrips().size() == 2 && !app.getCrew().isEmpty());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String started(HomeActivity home) {
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Returns null when nothing was started, which the demo-crew checks assert.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private HomeActivity home() {
        // as a person grants it when the home screen first asks
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        Backend.settle();
        return home;
    }

    private static String latestDialogTitle() {
        // The welcome dialogs are MaterialDialogs, so the latest dialog is cast to read its title
        // view.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        return dialog.getTitleView().getText().toString();
    }

    @Test
    public void showsTheUserTheCrewsAndSwitchesTheCurrentOne() throws Exception {
        withCrews();
        HomeActivity home = home();
        View left = home.findViewById(R.id.left_menu), right = home.findViewById(R.id.right_menu);
        assertEquals("Sol", text(left, R.id.username));
        assertEquals(myEmail, text(left, R.id.user_email));
        // A user who already has crews gets the returning greeting rather than the three-choice
        // welcome.
        assertEquals("Welcome back to PCREW", latestDialogTitle());
        ListView crews = home.findViewById(R.id.left_menu_list);
        assertEquals(2, crews.getAdapter().getCount());
        // h2 is current because its timestamp is later than h1's.
        assertEquals("h2", app.getCurrentTrip().getUid());
        assertEquals("COAST", text(home.findViewById(R.id.toolbar), R.id.toolbar_title));
        assertEquals("Coast", text(right, R.id.crew_name));
        // 2 members minus the user gives 1, shown in the singular.
        assertEquals("1 friend", text(right, R.id.crew_friends));
        ListView members = home.findViewById(R.id.right_menu_list);
        // The member list fills asynchronously, so the count is awaited rather than asserted.
        Backend.until(() -> members.getAdapter().getCount() == 2);
        View row = members.getAdapter().getView(0, null, members);
        // Member order is not fixed, so the first row may be either member.
        assertTrue(text(row, R.id.member_name).equals("Sol") || text(row, R.id.member_name).equals("Rae"));

        // The drawer's crew order is not assumed; the index of h1 is found from the adapter.
        int alps = ((Crews) crews.getAdapter().getItem(0)).getUid().equals("h1") ? 0 : 1;
        crews.performItemClick(crews.getAdapter().getView(alps, null, crews), alps, alps);
        Backend.until(() -> "h1".equals(app.getCurrentTrip().getUid()) && app.getCrew().size() == 1);
        assertEquals("Alps", text(right, R.id.crew_name));
        // With the user alone in h1, 1 member minus the user gives 0, shown in the plural.
        assertEquals("0 friends", text(right, R.id.crew_friends));
    }

    @Test
    public void welcomesAUserWithoutCrewsWithThreeChoices() throws Exception {
        Backend.signIn(myEmail);
        HomeActivity home = home();
        // With no crews the welcome dialog greets the user by name.
        assertEquals("Welcome to PCREW, Sol!", latestDialogTitle());
        MaterialDialog welcome = (MaterialDialog) ShadowDialog.getLatestDialog();
        welcome.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(AddTripActivity.class.getName(), started(home));

        // The neutral choice creates a crew named after the user and makes it current, leaving
        // exactly one crew entry.
        welcome.getActionButton(DialogAction.NEUTRAL).performClick();
        Backend.until(() -> app.getCurrentTrip() != null && "Sol".equals(app.getCurrentTrip().getName()));
        assertEquals(1, ((Map<?, ?>) Backend.read("users/" + me + "/crews")).size());

        // Kept so the finally block can make it current again after the demo.
        Crews alone = app.getCurrentTrip();
        welcome.getActionButton(DialogAction.NEGATIVE).performClick();
        Backend.settle();
        try {
            assertTrue(app.isShowingDemoCrew());
            assertEquals("DEMO CREW", text(home.findViewById(R.id.toolbar), R.id.toolbar_title));
            // While the demo crew shows, the to-do, chat and crew-header actions open no screen.
            home.findViewById(R.id.todo_button).performClick();
            assertNull(started(home));
            home.findViewById(R.id.chat_button).performClick();
            assertNull(started(home));
            ((View) home.findViewById(R.id.right_menu).findViewById(R.id.crew_name).getParent().getParent()).performClick();
            assertNull(started(home));
        } finally {
            app.setCurrentTrip(alone);
        }
    }

    @Test
    public void leavesTheCrewFromTheTitleMenuAndStartsEachScreen() throws Exception {
        withCrews();
        HomeActivity home = home();
        // Buttons and expected screens are paired by index.
        int[] buttons = {R.id.wallet_button, R.id.photo_button, R.id.chat_button, R.id.todo_button};
        String[] screens = {WalletActivity.class.getName(), PhotosActivity.class.getName(), ChatActivity.class.getName(), ToDoActivity.class.getName()};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(screens[i], started(home));
        }
        View right = home.findViewById(R.id.right_menu);
        ((View) right.findViewById(R.id.crew_name).getParent().getParent()).performClick();
        // The crew header in the right drawer opens the detail screen for the current crew.
        assertEquals(TripDetailActivity.class.getName(), started(home));
        right.findViewById(R.id.profile_image).performClick();
        assertEquals(ProfileActivity.class.getName(), started(home));
        home.findViewById(R.id.left_menu).findViewById(R.id.plus_button).performClick();
        assertEquals(AddTripActivity.class.getName(), started(home));

        home.findViewById(R.id.toolbar_title).performClick();
        // Clicking the toolbar title pops up a menu whose first item leaves the crew.
        android.widget.PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem leave = menu.getMenu().getItem(0);
        assertEquals("LEAVE THE CREW", leave.getTitle().toString());
        // The test calls the menu's click listener directly with that item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(leave);
        Backend.confirmAlert();
        // After leaving h2, the remaining crew h1 becomes current.
        Backend.until(() -> Backend.read("users/" + me + "/crews/h2") == null && "h1".equals(app.getCurrentTrip().getUid()));
    }

    @Test
    public void mapTracksTheUserAndTakesPinsAndPlaces() throws Exception {
        withCrews();
        HomeActivity home = home();
        // The map fragment's view holds markers and info windows, found below by content
        // description.
        View map = home.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        LocationManager locations = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(44.4091);
        fix.setLongitude(8.9319);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

        // The location button starts tracking and reveals the my-location button.
        home.findViewById(R.id.location_button).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.my_location_button).getVisibility());
        shadowOf(locations).simulateLocation(fix);
        // The simulated fix is written to the user's location node.
        Backend.until(() -> Backend.read("users/" + me + "/location/latitude") != null);
        assertEquals(44.4091, Backend.read("users/" + me + "/location/latitude"));
        ArrayList<View> me = new ArrayList<>();
        map.findViewsWithText(me, "You are here", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, me.size());
        home.findViewById(R.id.my_location_button).performClick();
        // The my-location button centres the map on the fix.
        assertEquals(new LatLng(44.4091, 8.9319), home.mapManager.getMapTargetCoordinate());

        // A second click stops tracking, removes the stored location and the marker; the local
        // list named me shadows the field, hence this.me.
        home.findViewById(R.id.location_button).performClick();
        Backend.until(() -> Backend.read("users/" + this.me + "/location") == null);
        me.clear();
        map.findViewsWithText(me, "You are here", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertTrue(me.isEmpty());

        // a pin by a long press, deleted from its info window
        map.performLongClick();
        MaterialDialog creator = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((TextView) creator.getCustomView().findViewById(R.id.pin_creator_title)).setText("Port");
        ((TextView) creator.getCustomView().findViewById(R.id.pin_creator_detail)).setText("Boats");
        creator.getActionButton(DialogAction.POSITIVE).performClick();
        Backend.until(() -> app.getPins().size() == 1);
        ArrayList<View> pins = new ArrayList<>();
        map.findViewsWithText(pins, "Port", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        pins.get(0).performClick();
        ((View) map.findViewById(R.id.info_title).getParent()).performLongClick();
        Backend.confirmAlert();
        Backend.until(() -> app.getPins().isEmpty());

        // nearby places from the search dialog, around the map's centre
        home.mapManager.zoomOnPosition(new LatLng(41.87194, 12.56738));
        home.findViewById(R.id.search_button).performClick();
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        // The first listed category is picked, then the positive button runs the search.
        search.getListView().performItemClick(search.getListView(), 0, 0);
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ArrayList<View> places = new ArrayList<>();
        Backend.until(() -> {
            places.clear();
            map.findViewsWithText(places, "Trattoria del Centro", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return places.size() == 1;
        });
    }

    @Test
    public void aRefusedLocationIsAskedNoMoreAndTrackingEndsWithTheScreen() throws Exception {
        withCrews();
        // buildActivity keeps the controller so the test can drive the screen through pause, stop
        // and destroy later.
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = screen.get();
        Backend.settle();
        // Without a prior grant, the screen asks for fine location when it starts.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The same request object means the denial caused no second request.
        assertSame(asked, shadowOf(home).getLastRequestedPermission());

        // Granting afterwards lets the location button register a listener despite the earlier
        // denial.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home.findViewById(R.id.location_button).performClick();
        LocationManager locations = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        screen.pause().stop().destroy();
        // Destroying the screen unregisters every location listener.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void profileSignsOutBackToLanding() throws Exception {
        withCrews();
        HomeActivity home = home();
        // The home screen is kept so its next started intent can be read after sign-out.
        ProfileActivity profile = Robolectric.setupActivity(ProfileActivity.class);
        assertEquals("Sol", text(profile.getWindow().getDecorView(), R.id.username));
        assertEquals(myEmail, text(profile.getWindow().getDecorView(), R.id.user_email));
        profile.findViewById(R.id.sign_out_button).performClick();
        assertTrue(profile.isFinishing());
        Backend.until(() -> app.getCurrentUser() == null);
        // Signing out from the profile makes the home screen open the landing screen.
        assertEquals(LandingActivity.class.getName(), started(home));
        assertNull(Backend.read("users/" + me + "/notifications"));
    }

    @Test
    public void anInvitationLinkJoinsItsCrewAndMakesItCurrent() throws Exception {
        // The invited crew holds only the first user, so joining it is a real change.
        Backend.crew("inv", "Party", "03.08.2026 10:00:00", rae, "rae" + Backend.runs + "@example.com");
        withCrews();
        // Signing out makes the link arrive with no user, so it must be held until the next
        // sign-in.
        Firebase.signOut();
        Backend.until(() -> app.getCurrentUser() == null);
        // The outer link carries the invitation URL encoded in its link parameter plus the app
        // package in apn.
        Uri link = Uri.parse("https://links.example/?link=" + Uri.encode("https://invite.example/?crew=inv") + "&apn=com.lanvivik.pcrew");
        Intent opened = new Intent(Intent.ACTION_VIEW, link);
        // The manifest must route this view intent to the landing screen.
        assertEquals(LandingActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(opened.setPackage("com.lanvivik.pcrew"), 0).activityInfo.name);
        Robolectric.buildActivity(LandingActivity.class, opened).setup();
        Backend.settle();
        // The landing screen keeps the crew id as a pending invitation.
        assertEquals("inv", app.getPendingInvitation().crew);

        Backend.signIn(myEmail);
        home();
        // Once home loads after sign-in, the pending invitation adds the user to inv and makes it
        // current, storing the user's email as the member value.
        Backend.until(() -> app.getCurrentTrip() != null && "inv".equals(app.getCurrentTrip().getUid()));
        assertEquals(myEmail, Backend.read("crews/inv/crew/" + me));
    }
}
