package com.lanvivik.pcrew;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.lanvivik.pcrew.GooglePlaces.GoogleDataProvider;
import com.lanvivik.pcrew.Models.Firebase;
import com.lanvivik.pcrew.Models.PCREWApp;
import com.lanvivik.pcrew.Models.User;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import cloudfunctions.CloudFunctionsServer;
import googleplaces.PlacesServer;

/** Test helper: a clean backend on the stand-ins, and a main looper run until a condition holds. */
public final class Backend {
    /** How often the backend was reset: accounts stay, so a test that repeats makes new emails with it. */
    public static int runs;

    private Backend() {
    }

    /** Signs out, empties the database and points the app at the servers' replacements. */
    public static void reset() throws Exception {
        runs++;
        // Each test is a new start of the app: the screens of earlier tests are gone with it.
        Field listeners = PCREWApp.class.getDeclaredField("registeredListeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(PCREWApp.getInstance())).clear();
        FirebaseAuth.getInstance().signOut();
        idle();
        listenToAuth();
        FirebaseDatabase.getInstance().getReference().removeValue();
        idle();
        Firebase.cloudFunctionsHost = CloudFunctionsServer.start();
        GoogleDataProvider.placesHost = PlacesServer.start();
        PCREWApp.getInstance().setSharedPreferences(
                RuntimeEnvironment.getApplication().getSharedPreferences("pcrew", 0));
    }

    /**
     * A home screen stops PCREWApp's auth listener on any sign-out it hears, even the passing one
     * of a registration; its own onStart would start it again, as this does.
     */
    static void listenToAuth() {
        if (!PCREWApp.getInstance().isAuthStateListenerActive()) PCREWApp.getInstance().startAuthStateListener();
        idle();
    }

    /** Lets the screens lay out and draw, the clock moving on a little. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The text of a view of the alert (SweetAlert) shown last. */
    public static String alertText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Taps the confirm button of the alert (SweetAlert) shown last. */
    public static void confirmAlert() {
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, waiting for servers' answers in between;
     * the clock moves on too, for the work that other threads delay.
     */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    /** Registers (and so signs in) a user with password "secret1"; returns its uid. */
    public static String register(String email, String name) throws Exception {
        return register(new User(null, email, false, name));
    }

    /** Registers (and so signs in) the user with password "secret1"; returns its new uid. */
    public static String register(User user) throws Exception {
        final String[] uid = new String[1];
        Firebase.registerPCREWUser(user, "secret1", RuntimeEnvironment.getApplication(), new Firebase.FirebaseRegisterEventListener() {
            @Override
            public void onRegisterSuccess(String id) {
                uid[0] = id;
            }

            @Override
            public void onRegisterFailed(Exception ex) {
                throw new AssertionError(ex);
            }
        });
        until(() -> uid[0] != null);
        listenToAuth();
        return uid[0];
    }

    public static void signIn(final String email) throws Exception {
        listenToAuth();
        Firebase.signIn(email, "secret1", new Firebase.FirebaseSignInEventListener() {
            @Override
            public void onSignInSuccess(FirebaseUser user) {
            }

            @Override
            public void onSignInFailed(Exception ex) {
                throw new AssertionError(ex);
            }
        });
        Backend.until(() -> PCREWApp.getInstance().getCurrentUser() != null
                && email.equals(PCREWApp.getInstance().getCurrentUser().getEmail()));
    }

    public static Object read(String path) throws Exception {
        final Object[] value = {null, false};
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                value[1] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        Backend.until(() -> (Boolean) value[1]);
        return value[0];
    }

    /** A crew with the given members (uid, email pairs) that the members list among their crews. */
    public static void crew(String id, String name, String createdOn, String... members) {
        Map<String, Object> updates = new HashMap<>();
        updates.put("crews/" + id + "/name", name);
        updates.put("crews/" + id + "/destination", name + " town");
        updates.put("crews/" + id + "/createdOn", createdOn);
        for (int i = 0; i < members.length; i += 2) {
            updates.put("crews/" + id + "/crew/" + members[i], members[i + 1]);
            updates.put("users/" + members[i] + "/crews/" + id, true);
        }
        FirebaseDatabase.getInstance().getReference().updateChildren(updates);
    }

}
