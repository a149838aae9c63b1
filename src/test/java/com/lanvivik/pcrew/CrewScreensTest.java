/*
 * Exercises the crew-creation screen and the crew detail screen under Robolectric, with every test
 * first resetting the Backend helper and registering one signed-up user whose email embeds
 * Backend.runs. inCrew seeds crew t1 with only that user, signs in and waits until PCREWApp
 * reports t1 as current with one member. The detail-screen tests build TripDetailActivity only
 * after that, because the screen reads the current trip. invite drives the screen's email field,
 * and listed counts the rows of the invited-friends list, which the assertions compare against the
 * stored members.
 */
package com.lanvivik.pcrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvivik.pcrew.AddCrew.AddTripActivity;
import com.lanvivik.pcrew.Models.Firebase;
import com.lanvivik.pcrew.Models.PCREWApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** Creating a crew, and the crew's details: invitations, leaving and sharing. */
@RunWith(RobolectricTestRunner.class)
public class CrewScreensTest {
    /**
     * PCREWApp is a singleton, so current trip, crew and lists seen here are the shared
     * application state, not per-test objects.
     */
    private final PCREWApp app = PCREWApp.getInstance();
    private String me, myEmail;

    @Before
    public void setUp() throws Exception {
        Backend.reset();
        // Later helpers and tests rebuild this same address from Backend.runs, so it must be
        // formed the same way everywhere.
        myEmail = "kim" + Backend.runs + "@example.com";
        me = Backend.register(myEmail, "Kim");
    }

    private void inCrew() throws Exception {
        Backend.crew("t1", "Lisbon", "01.04.2026 10:00:00", me, myEmail);
        Backend.signIn(myEmail);
        // All three conditions are needed because the trip, its id and its member list arrive
        // through separate callbacks; a size of 1 means the member list has loaded too.
        Backend.until(() -> app.getCurrentTrip() != null && "t1".equals(app.getCurrentTrip().getUid()) && app.getCrew().size() == 1);
    }

    private static String dialogTitle() {
        return Backend.alertText(cn.pedant.SweetAlert.R.id.title_text);
    }

    /**
     * Pressing IME_ACTION_DONE submits the address the way the keyboard's done key would. The
     * trailing wait with an always-true condition lets pending callbacks run before the caller
     * asserts on dialogs or the list.
     */
    private static void invite(TripDetailActivity screen, String email) throws Exception {
        EditText field = screen.findViewById(R.id.invite_materialEditText);
        field.setText(email);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Backend.until(() -> true);
    }

    /**
     * The count includes the user's own row, so a fresh crew lists 1, and each accepted invitation
     * adds one.
     */
    private static int listed(TripDetailActivity screen) {
        return ((ListView) screen.findViewById(R.id.temporary_invited_friends_listview)).getAdapter().getCount();
    }

    @Test
    public void createsACrewThatBecomesCurrent() throws Exception {
        // Signing out first means the first complete submit below runs with no current user.
        Firebase.signOut();
        Backend.until(() -> app.getCurrentUser() == null);
        AddTripActivity screen = Robolectric.setupActivity(AddTripActivity.class);
        EditText name = screen.findViewById(R.id.crew_name), destination = screen.findViewById(R.id.crew_destination);
        screen.findViewById(R.id.button_next).performClick();
        assertEquals("Give the crew a name", name.getError().toString());
        assertEquals("Where is the crew going?", destination.getError().toString());
        Backend.until(() -> true);
        // The rejected submit must not have written anything under crews.
        assertNull(Backend.read("crews"));

        name.setText("Surf trip");
        destination.setText("Peniche");
        // nobody signed in yet: the progress goes again and the screen stays usable
        screen.findViewById(R.id.button_next).performClick();
        // With no user the progress dialog is dismissed again rather than left blocking the
        // screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Backend.signIn(myEmail);
        screen.findViewById(R.id.button_next).performClick();
        Backend.until(screen::isFinishing);
        assertEquals(1000, shadowOf(screen).getResultCode());
        Map<?, ?> crews = (Map<?, ?>) Backend.read("crews");
        // crews was null at the earlier check and exactly one crew has been created since, so the
        // first key is its generated id.
        String id = (String) crews.keySet().iterator().next();
        assertEquals("Surf trip", Backend.read("crews/" + id + "/name"));
        assertEquals("Peniche", Backend.read("crews/" + id + "/destination"));
        // A registered creator's index entry holds true, unlike the pending invitee's entry
        // checked below.
        assertEquals(true, Backend.read("users/" + me + "/crews/" + id));
        assertEquals(id, app.getCurrentTrip().getUid());
    }

    @Test
    public void invitesARegisteredAndAPendingFriend() throws Exception {
        // Registering this address before the crew exists makes one invitee known and the other
        // unknown.
        String lea = Backend.register("lea" + Backend.runs + "@example.com", "Lea");
        inCrew();
        TripDetailActivity screen = Robolectric.setupActivity(TripDetailActivity.class);
        assertEquals("Lisbon", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        invite(screen, "lea" + Backend.runs + "@example.com");
        invite(screen, "newbie" + Backend.runs + "@example.com");
        // 3 rows = the user's own row + 2 invited addresses.
        assertEquals(3, listed(screen));

        screen.findViewById(R.id.closeButton).performClick();
        // The confirmation counts only invitees: 3 rows minus the user's own gives 2.
        assertEquals("Add 2 friends to Lisbon?", Backend.alertText(cn.pedant.SweetAlert.R.id.content_text));
        Backend.confirmAlert();
        Backend.until(screen::isFinishing);
        Map<?, ?> members = (Map<?, ?>) Backend.read("crews/t1/crew");
        assertEquals(3, members.size());
        // A registered invitee is stored under their existing uid with their email as the value.
        assertEquals("lea" + Backend.runs + "@example.com", members.get(lea));
        // The one key that is neither member is the uid made for the unregistered address; it must
        // be pending, carry that email, and index t1 by the crew name rather than by true.
        for (Object uid : members.keySet()) {
            if (uid.equals(me) || uid.equals(lea)) continue;
            assertEquals(true, Backend.read("users/" + uid + "/pending"));
            assertEquals("newbie" + Backend.runs + "@example.com", Backend.read("users/" + uid + "/email"));
            assertEquals("Lisbon", Backend.read("users/" + uid + "/crews/t1"));
        }
        Backend.until(() -> app.getCrew().size() == 3);
    }

    @Test
    public void refusesInvalidOwnRepeatedAndTooManyEmails() throws Exception {
        inCrew();
        TripDetailActivity screen = Robolectric.setupActivity(TripDetailActivity.class);
        invite(screen, "not-an-email");
        assertEquals("Insert a valid email", dialogTitle());
        // Upper-casing the user's own address is still refused, so the comparison ignores case.
        invite(screen, myEmail.toUpperCase());
        assertEquals("You cannot add yourself", dialogTitle());
        invite(screen, "one@example.com");
        invite(screen, "ONE@example.com");
        assertEquals("This email is already in the list", dialogTitle());
        // 2 rows = own row + one accepted address; the upper-case repeat was not added.
        assertEquals(2, listed(screen));
        // Four more addresses bring the count to 6 rows, the MAX_NUM_FRIENDS limit.
        for (int i = 2; i <= 5; i++) invite(screen, "friend" + i + "@example.com");
        assertEquals(app.MAX_NUM_FRIENDS, listed(screen));
        invite(screen, "seventh@example.com");
        assertEquals("A crew has at most 6 friends", dialogTitle());
        assertEquals(app.MAX_NUM_FRIENDS, listed(screen));
    }

    @Test
    public void leavesTheCrew() throws Exception {
        inCrew();
        TripDetailActivity screen = Robolectric.setupActivity(TripDetailActivity.class);
        screen.findViewById(R.id.leaveButton).performClick();
        Backend.confirmAlert();
        // The screen finishes as soon as the leave is confirmed, before the backend and local trip
        // list reflect it.
        assertTrue(screen.isFinishing());
        Backend.until(() -> Backend.read("users/" + me + "/crews") == null && app.getTrips().isEmpty());
    }

    @Test
    public void sharesTheCrewsInvitationLink() throws Exception {
        inCrew();
        TripDetailActivity screen = Robolectric.setupActivity(TripDetailActivity.class);
        screen.findViewById(R.id.share_button).performClick();
        // The cast selects the Activity shadow, whose next started intent is the share chooser.
        Intent chooser = shadowOf((Activity) screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("Kim invites you to join the crew Lisbon on PCREW: "));
        // The link is the last space-separated word of the shared text, and the crew's invitation
        // URL sits decoded in its link query parameter.
        Uri link = Uri.parse(text.substring(text.lastIndexOf(' ') + 1));
        assertEquals("https://invite.example/?crew=t1", link.getQueryParameter("link"));
    }
}
