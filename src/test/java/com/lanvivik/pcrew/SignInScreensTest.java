/*
 * Drives the sign-in screens under Robolectric: the landing screen and its one-time intro, email
 * login routing, password entry, registration of new and pending users, and Facebook login. Each
 * test asserts which screen is started by the class name in the shadow's started intents. It waits
 * with Backend.until wherever the answer depends on the backend. Emails and pending uids carry the
 * suffix n, taken from Backend.runs after the reset.
 */
package com.lanvivik.pcrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.DeviceAccount;
import com.facebook.FacebookActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.lanvivik.pcrew.Intro.IntroActivity;
import com.lanvivik.pcrew.Models.Firebase;
import com.lanvivik.pcrew.Models.PCREWApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** The start, email login, password, registration and Facebook login. */
@RunWith(RobolectricTestRunner.class)
public class SignInScreensTest {
    private final PCREWApp app = PCREWApp.getInstance();
    private String n;

    @Before
    public void setUp() throws Exception {
        Backend.reset();
        n = String.valueOf(Backend.runs);
    }

    /**
     * Removes and returns the oldest started intent. Tests first peek inside Backend.until and
     * then call this to consume the intent, so the next check sees the following one.
     */
    private static Intent next(Activity screen) {
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Null-safe, so "no screen started" compares as null.
     */
    private static String startedClass(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void landingShowsVersionAndButtonsAndTheIntroOnce() {
        // The first landing shows the version and both buttons, and starts the intro.
        LandingActivity landing = Robolectric.setupActivity(LandingActivity.class);
        assertEquals("v1.0", ((TextView) landing.findViewById(R.id.version_tv)).getText().toString());
        assertEquals("Log in with email", ((Button) landing.findViewById(R.id.login_email_button)).getText().toString());
        assertEquals("Log in with Facebook", ((Button) landing.findViewById(R.id.login_fb_button)).getText().toString());
        Intent intro = next(landing);
        assertEquals(IntroActivity.class.getName(), startedClass(intro));
        IntroActivity introScreen = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        // The done button finishes the intro.
        introScreen.findViewById(R.id.intro_done_button).performClick();
        assertTrue(introScreen.isFinishing());

        LandingActivity again = Robolectric.setupActivity(LandingActivity.class);
        // A second landing starts no intro, so the intro is shown only once.
        assertNull(next(again));
        again.findViewById(R.id.login_email_button).performClick();
        assertEquals(LoginActivity.class.getName(), startedClass(next(again)));
    }

    @Test
    public void emailLoginRoutesByTheStoredUser() throws Exception {
        Backend.register("kay" + n + "@example.com", "Kay");
        Map<String, Object> pending = new HashMap<>();
        // Writes a pending user directly, with only an email and pending set to true.
        pending.put("users/p" + n + "/email", "pia" + n + "@example.com");
        pending.put("users/p" + n + "/pending", true);
        FirebaseDatabase.getInstance().getReference().updateChildren(pending);
        // Pairs of typed email and expected screen; null means the input is rejected in place. The
        // registered address is typed in upper case to show the lookup ignores case.
        String[][] cases = {
                {"not an email", null},
                {"KAY" + n + "@example.com", PasswordActivity.class.getName()},
                {"pia" + n + "@example.com", RegistrationActivity.class.getName()},
                {"new" + n + "@example.com", RegistrationActivity.class.getName()}};
        for (String[] c : cases) {
            // A fresh login screen for each case keeps each case's started intent separate.
            LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
            EditText email = login.findViewById(R.id.email_edittext);
            email.setText(c[0]);
            login.findViewById(R.id.button_next).performClick();
            if (c[1] == null) {
                assertEquals("Insert a valid email", email.getError().toString());
                continue;
            }
            Backend.until(() -> shadowOf(login).peekNextStartedActivity() != null);
            Intent intent = next(login);
            assertEquals(c[1], startedClass(intent));
            // The email passed on is always the lower-cased input.
            assertEquals(c[0].toLowerCase(), intent.getStringExtra("email"));
            if (c[0].startsWith("pia")) {
                // A pending user is sent to registration with pending set and the existing uid.
                assertTrue(intent.getBooleanExtra("pending", false));
                assertEquals("p" + n, intent.getStringExtra("uid"));
            }
        }
    }

    @Test
    public void passwordSignsInOrStaysWithItsMessage() throws Exception {
        Backend.register("lou" + n + "@example.com", "Lou");
        Intent intent = new Intent().putExtra("email", "lou" + n + "@example.com");
        PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
        EditText password = screen.findViewById(R.id.password_edittext);
        // Five characters are rejected locally, before any sign-in attempt.
        password.setText("short");
        screen.findViewById(R.id.button_next).performClick();
        assertEquals("The password needs at least 6 characters", password.getError().toString());
        password.setText("wrong-one");
        screen.findViewById(R.id.button_next).performClick();
        Backend.until(() -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password leaves the screen in place and shows only the toast.
        assertNull(next(screen));
        // secret1 is the password that signs Lou in and starts HomeActivity.
        password.setText("secret1");
        screen.findViewById(R.id.button_next).performClick();
        Backend.until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), startedClass(next(screen)));

        // The forgot-password flow needs a confirmation and then reports that the email was sent.
        screen.findViewById(R.id.forgot_password_button).performClick();
        Backend.confirmAlert();
        assertEquals("Email sent!", Backend.alertText(cn.pedant.SweetAlert.R.id.title_text));
    }

    /**
     * Opens registration with the given extras, fills in the name and password and taps next,
     * without waiting for the result.
     */
    private RegistrationActivity register(String email, boolean pending, String uid, String name, String password) {
        Intent intent = new Intent().putExtra("email", email).putExtra("pending", pending).putExtra("uid", uid);
        RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.name_edittext)).setText(name);
        ((EditText) screen.findViewById(R.id.password_edittext)).setText(password);
        screen.findViewById(R.id.button_next).performClick();
        return screen;
    }

    @Test
    public void newAndPendingUsersRegisterAndReachHome() throws Exception {
        // Five characters are rejected with the same message as on the password screen.
        RegistrationActivity tooShort = register("max" + n + "@example.com", false, null, "Max", "12345");
        assertEquals("The password needs at least 6 characters",
                ((EditText) tooShort.findViewById(R.id.password_edittext)).getError().toString());

        RegistrationActivity fresh = register("max" + n + "@example.com", false, null, "Max", "secret1");
        Backend.until(() -> shadowOf(fresh).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), startedClass(next(fresh)));
        Backend.until(() -> app.getCurrentUser() != null && ("max" + n + "@example.com").equals(app.getCurrentUser().getEmail()));
        // Registration stores the name under the new user's uid.
        assertEquals("Max", Backend.read("users/" + app.getCurrentUser().getUid() + "/name"));

        RegistrationActivity again = register("max" + n + "@example.com", false, null, "Max", "secret1");
        // Registering the same email again fails with a toast and starts no screen.
        Backend.until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Registration failed"));
        assertNull(next(again));

        Map<String, Object> pending = new HashMap<>();
        pending.put("users/q" + n + "/email", "quin" + n + "@example.com");
        pending.put("users/q" + n + "/pending", true);
        FirebaseDatabase.getInstance().getReference().updateChildren(pending);
        // The invited user registers with pending set and the uid of the placeholder node.
        RegistrationActivity invited = register("quin" + n + "@example.com", true, "q" + n, "Quin", "secret1");
        Backend.until(() -> shadowOf(invited).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), startedClass(next(invited)));
        // The placeholder's email is gone after registration.
        assertNull(Backend.read("users/q" + n + "/email"));
        Backend.until(() -> app.getCurrentUser() != null && "Quin".equals(app.getCurrentUser().getName()));
        // The signed-in user gets a uid other than the placeholder's, and that uid's node records
        // pending as false.
        assertNotEquals("q" + n, app.getCurrentUser().getUid());
        assertEquals(false, Backend.read("users/" + app.getCurrentUser().getUid() + "/pending"));
    }

    /** Taps the Facebook button and lets the sign-in screen answer; returns the started screen, if any. */
    private String facebookLogin() throws Exception {
        LandingActivity landing = Robolectric.setupActivity(LandingActivity.class);
        // Drains the intro started by the first landing, so the next intent is the Facebook one.
        shadowOf(landing).getNextStartedActivity();
        landing.findViewById(R.id.login_fb_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(landing).getNextStartedActivityForResult();
        // The same start also appears in the plain started list, which is consumed and checked
        // here.
        assertEquals(FacebookActivity.class.getName(), startedClass(next(landing)));
        // The Facebook screen is created from the request's intent, and its result code and intent
        // are delivered back to the landing screen.
        FacebookActivity facebook = Robolectric.buildActivity(FacebookActivity.class, request.intent).create().get();
        shadowOf(landing).receiveResult(request.intent, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        // the login's progress closes when it has ended, either way
        Backend.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Null when the login ended without starting a screen.
        return startedClass(next(landing));
    }

    @Test
    public void aFacebookAnswerReachingALandingScreenMadeAnewIsDropped() {
        ActivityController<LandingActivity> landing = Robolectric.buildActivity(LandingActivity.class).setup();
        shadowOf(landing.get()).getNextStartedActivity();
        landing.get().findViewById(R.id.login_fb_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(landing.get()).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), startedClass(next(landing.get())));
        // Recreating the landing screen between the request and the result replaces the instance
        // that made the request.
        landing.recreate(); // turned while the Facebook screen is open
        shadowOf(landing.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // The cancelled result reaching the new instance starts nothing.
        assertNull(next(landing.get()));
    }

    @Test
    public void facebookLoginReachesHomeUnlessAnotherAccountOwnsTheEmail() throws Exception {
        // The DeviceAccount fields set here come back as the signed-in user's email and stored
        // name.
        DeviceAccount.name = "Fay";
        DeviceAccount.email = "fay" + n + "@example.com";
        assertEquals(HomeActivity.class.getName(), facebookLogin());
        Backend.until(() -> app.getCurrentUser() != null && DeviceAccount.email.equals(app.getCurrentUser().getEmail()));
        String uid = app.getCurrentUser().getUid();
        assertEquals("Fay", Backend.read("users/" + uid + "/name"));
        // Logging in again with the same account also reaches home.
        assertEquals(HomeActivity.class.getName(), facebookLogin());

        Map<String, Object> pending = new HashMap<>();
        pending.put("users/f" + n + "/email", "gil" + n + "@example.com");
        pending.put("users/f" + n + "/pending", true);
        FirebaseDatabase.getInstance().getReference().updateChildren(pending);
        DeviceAccount.name = "Gil";
        DeviceAccount.email = "gil" + n + "@example.com";
        // Facebook login with a pending user's email reaches home and removes the placeholder's
        // email.
        assertEquals(HomeActivity.class.getName(), facebookLogin());
        assertNull(Backend.read("users/f" + n + "/email"));

        // Hal is registered through email, then signed out, so his email already belongs to an
        // account.
        String hal = Backend.register("hal" + n + "@example.com", "Hal");
        Firebase.signOut();
        Backend.until(() -> app.getCurrentUser() == null);
        final boolean[] written = {false};
        FirebaseDatabase.getInstance().getReference().child("users/" + hal + "/notifications").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Becomes true once any snapshot of Hal's notifications exists, and stays true
                // afterwards.
                written[0] |= snapshot.exists();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        DeviceAccount.email = "hal" + n + "@example.com";
        // Facebook login with Hal's email starts no screen.
        assertNull(facebookLogin());
        // refused: nobody is signed in, and this phone's token is never written under Hal
        Backend.settle();
        assertNull(app.getCurrentUser());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(written[0]);
    }
}
