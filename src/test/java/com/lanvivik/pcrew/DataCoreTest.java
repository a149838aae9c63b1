package com.lanvivik.pcrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.location.Location;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lanvivik.pcrew.Models.Bill;
import com.lanvivik.pcrew.Models.Firebase;
import com.lanvivik.pcrew.Models.PCREWApp;
import com.lanvivik.pcrew.Models.PCREWPreferences;
import com.lanvivik.pcrew.Models.Pin;
import com.lanvivik.pcrew.Models.ToDo;
import com.lanvivik.pcrew.Models.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** The data core, through Firebase and PCREWApp on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DataCoreTest {
    private final PCREWApp app = PCREWApp.getInstance();
    /**
     * Root reference, so one updateChildren map can write paths in several top-level branches at
     * once.
     */
    private final DatabaseReference db = FirebaseDatabase.getInstance().getReference();

    @Before
    public void setUp() throws Exception {
        Backend.reset();
    }

    private Crews trip(String id) {
        // Linear scan of the loaded trips; null means the trip is not loaded yet or has been
        // dropped, which several waits test for.
        for (Crews c : app.getTrips()) if (c.getUid().equals(id)) return c;
        return null;
    }

    @Test
    public void registersNewAndPendingUsersAndSignsIn() throws Exception {
        String ann = Backend.register("ann@example.com", "Ann");
        assertEquals("Ann", Backend.read("users/" + ann + "/name"));
        // Registering also signs the new user in, so the current user must become this address.
        Backend.until(() -> app.getCurrentUser() != null && "ann@example.com".equals(app.getCurrentUser().getEmail()));

        // a pending user, invited to a crew where a bill, a to-do and a pin name it
        Map<String, Object> pending = new HashMap<>();
        // The placeholder uid old is referenced as crew member, crew index owner, bill payer, bill
        // beneficiary, to-do creator and pin creator, so the merge below can be checked in each
        // place.
        pending.put("users/old/email", "pat@example.com");
        pending.put("users/old/pending", true);
        pending.put("crews/c1/crew/old", "pat@example.com");
        pending.put("crews/c1/crew/" + ann, "ann@example.com");
        pending.put("users/old/crews/c1", true);
        pending.put("bills/b1/whoPaid", "old");
        pending.put("bills/b1/forWho/old", "pat@example.com");
        pending.put("todo/t1/creator", "old");
        pending.put("pins/p1/creator", "old");
        db.updateChildren(pending);
        // Held in an array so the lambda below can read it; the User passed in carries uid old and
        // pending true.
        final String[] uid = {Backend.register(new User("old", "pat@example.com", true, "Pat"))};
        // Registration gives a fresh uid, deletes the old node, clears pending and repoints
        // membership, the crew index, bill payer, to-do creator and pin creator to the new uid.
        assertNotEquals("old", uid[0]);
        assertNull(Backend.read("users/old/email"));
        assertEquals(false, Backend.read("users/" + uid[0] + "/pending"));
        assertEquals("Pat", Backend.read("users/" + uid[0] + "/name"));
        assertEquals(true, Backend.read("users/" + uid[0] + "/crews/c1"));
        assertEquals("pat@example.com", Backend.read("crews/c1/crew/" + uid[0]));
        assertNull(Backend.read("crews/c1/crew/old"));
        assertEquals(uid[0], Backend.read("bills/b1/whoPaid"));
        assertEquals(uid[0], Backend.read("todo/t1/creator"));
        assertEquals(uid[0], Backend.read("pins/p1/creator"));
        Backend.until(() -> uid[0].equals(app.getCurrentUser().getUid()));

        // a wrong password is refused
        final Exception[] refused = new Exception[1];
        // The wait below fails unless onSignInFailed is called with an exception for the wrong
        // password.
        Firebase.signIn("ann@example.com", "wrong!!", new Firebase.FirebaseSignInEventListener() {
            @Override
            public void onSignInSuccess(com.google.firebase.auth.FirebaseUser user) {
            }

            @Override
            public void onSignInFailed(Exception ex) {
                refused[0] = ex;
            }
        });
        Backend.until(() -> refused[0] != null);
    }

    @Test
    public void loadsTheUsersTripsAndTheCurrentOneWithItsData() throws Exception {
        String bob = Backend.register("bob@example.com", "Bob");
        String eve = Backend.register("eve@example.com", "Eve");
        Backend.crew("c1", "Alps", "01.01.2026 10:00:00", bob, "bob@example.com");
        // c1 holds only bob, c2 holds bob and eve; the bill, to-do and pin written next all belong
        // to c2.
        Backend.crew("c2", "Coast", "02.01.2026 10:00:00", bob, "bob@example.com", eve, "eve@example.com");
        Map<String, Object> data = new HashMap<>();
        data.put("crews/c2/bills/b1", "Dinner");
        data.put("bills/b1/whoPaid", bob);
        // Stored as an integer; the loaded bill reads it back as 30f below.
        data.put("bills/b1/amount", 30);
        data.put("bills/b1/forWho/" + eve, "eve@example.com");
        data.put("bills/b1/crew", "c2");
        data.put("crews/c2/todo/t1", "Tickets");
        data.put("todo/t1/title", "Tickets");
        data.put("todo/t1/done", false);
        data.put("crews/c2/pins/p1", "Beach");
        data.put("pins/p1/title", "Beach");
        data.put("pins/p1/location/latitude", 44.5);
        data.put("pins/p1/location/longitude", 8.5);
        db.updateChildren(data);
        // e1 holds only eve, so eve belongs to c2 and e1 while bob belongs to c1 and c2.
        Backend.crew("e1", "Eve's own", "03.01.2026 10:00:00", eve, "eve@example.com");

        // Eve signs in first and gets her newest trip; then Bob, with no stored choice, gets his
        Backend.signIn("eve@example.com");
        Backend.until(() -> app.getCurrentTrip() != null && "e1".equals(app.getCurrentTrip().getUid()));
        Firebase.signOut();
        // Clearing the stored choice makes bob's current trip fall back to timestamps, and c2 is
        // later than c1.
        PCREWPreferences.storeSelectedTrip(null);
        Backend.signIn("bob@example.com");
        // Each count matches the c2 data seeded above: 2 members, 1 bill, 1 to-do, 1 pin.
        Backend.until(() -> app.getCurrentTrip() != null && "c2".equals(app.getCurrentTrip().getUid())
                && app.getCrew().size() == 2 && app.getBills().size() == 1 && app.getToDoList().size() == 1 && app.getPins().size() == 1);
        // The trip list is ordered c1 then c2, earlier first, even though the current trip is the
        // later one.
        assertEquals(Arrays.asList("c1", "c2"), Arrays.asList(app.getTrips().get(0).getUid(), app.getTrips().get(1).getUid()));
        assertEquals(30f, app.getBills().get(0).getAmount(), 0f);
        assertEquals("Beach", app.getPins().get(0).getTitle());

        // the stored choice wins on the next sign-in
        Firebase.signOut();
        PCREWPreferences.storeSelectedTrip(trip("c1"));
        Backend.signIn("bob@example.com");
        Backend.until(() -> app.getCurrentTrip() != null && "c1".equals(app.getCurrentTrip().getUid()) && app.getCrew().size() == 1);
        // c1 has no bills, so switching the current trip replaces the lists rather than adding to
        // them.
        assertTrue(app.getBills().isEmpty());

        // changes to the current trip reach the lists: a member joins, a to-do comes and goes
        Map<String, Object> join = new HashMap<>();
        join.put("crews/c1/crew/" + eve, "eve@example.com");
        // A member written straight into the backend reaches the local crew list without signing
        // in again.
        db.updateChildren(join);
        Backend.until(() -> app.getCrew().size() == 2);
        final String[] todo = new String[1];
        // uploadToDo takes no crew, yet the new to-do shows up in the current trip's list, which
        // is c1 here.
        Firebase.uploadToDo(new ToDo("Maps", bob, Calendar.getInstance().getTime()), new Firebase.FirebaseStoreToDoListener() {
            @Override
            public void onStoreToDoSuccess(String id) {
                todo[0] = id;
            }

            @Override
            public void onStoreToDoFailed(Exception ex) {
            }
        });
        // The empty string stands in until the success callback sets the id, so getToDoWith is
        // never called with null.
        Backend.until(() -> app.getToDoWith(todo[0] == null ? "" : todo[0]) != null);
        Firebase.deleteToDo(app.getToDoWith(todo[0]), app.getCurrentTrip());
        Backend.until(() -> app.getToDoList().isEmpty());
    }

    @Test
    public void createsCrewsWithAndWithoutPicture() throws Exception {
        String cid = Backend.register("cid@example.com", "Cid");
        String dee = Backend.register("dee@example.com", "Dee");
        Backend.signIn("cid@example.com");
        User me = app.getCurrentUser();
        User friend = new User(dee, "dee@example.com", false, "Dee");
        final String[] ids = new String[2];
        // An 8 by 8 bitmap is enough to make createCrew upload an image.
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Iteration 0 creates a crew with no picture, iteration 1 with one.
        Bitmap[] pictures = {null, picture};
        for (int i = 0; i < 2; i++) {
            final int n = i;
            Firebase.createCrew(new Crews("Trip" + i, "Rome", new ArrayList<>(Arrays.asList(me, friend)), me, pictures[i]), new Firebase.FirebaseCreateCrewListener() {
                @Override
                public void onCreateCrewSuccess(String crewId) {
                    ids[n] = crewId;
                }

                @Override
                public void onCreateCrewFailed(Exception ex) {
                    // Failing inside the callback makes any creation error fail the test.
                    throw new AssertionError(ex);
                }
            });
            // Each creation is awaited before the next so ids[0] and ids[1] map to the right
            // picture case.
            Backend.until(() -> ids[n] != null);
        }
        assertEquals("Trip0", Backend.read("crews/" + ids[0] + "/name"));
        assertEquals("dee@example.com", Backend.read("crews/" + ids[0] + "/crew/" + dee));
        assertEquals(cid, Backend.read("crews/" + ids[0] + "/creator"));
        // Without a picture no image path is stored.
        assertNull(Backend.read("crews/" + ids[0] + "/image"));
        assertEquals(true, Backend.read("users/" + dee + "/crews/" + ids[1]));
        String image = (String) Backend.read("crews/" + ids[1] + "/image");
        // The stored image path contains the crew id; resolving its download URL below proves the
        // file reached storage.
        assertTrue(image.contains(ids[1]));
        final boolean[] stored = {false};
        Firebase.storage.child(image).getDownloadUrl().addOnSuccessListener(uri -> stored[0] = true);
        Backend.until(() -> stored[0]);
        Backend.until(() -> trip(ids[0]) != null && trip(ids[1]) != null);
    }

    @Test
    public void storesAndDeletesBillsToDosAndPinsAndLeavesACrew() throws Exception {
        String fay = Backend.register("fay@example.com", "Fay");
        Backend.crew("f1", "Lakes", "01.02.2026 10:00:00", fay, "fay@example.com");
        Backend.crew("f2", "Hills", "02.02.2026 10:00:00", fay, "fay@example.com");
        // With no stored choice, f2, the later of the two crews, becomes current.
        PCREWPreferences.storeSelectedTrip(null);
        Backend.signIn("fay@example.com");
        Backend.until(() -> app.getCurrentTrip() != null && "f2".equals(app.getCurrentTrip().getUid()) && !app.getCrew().isEmpty());
        final User me = app.getCurrentUser();
        final Crews f2 = app.getCurrentTrip();

        final String[] ids = new String[3];
        // A 12.5 bill paid by the user for the user alone, attached to f2.
        Firebase.uploadBill(new Bill(me, new ArrayList<>(Arrays.asList(me)), 12.5f, "Lunch", Calendar.getInstance().getTime(), f2), new Firebase.FirebaseStoreBillListener() {
            @Override
            public void onStoreBillSuccess(String id) {
                ids[0] = id;
            }

            @Override
            public void onStoreBillFailed(Exception ex) {
            }
        });
        Firebase.uploadToDo(new ToDo("Tent", fay, Calendar.getInstance().getTime()), new Firebase.FirebaseStoreToDoListener() {
            @Override
            public void onStoreToDoSuccess(String id) {
                ids[1] = id;
            }

            @Override
            public void onStoreToDoFailed(Exception ex) {
            }
        });
        Location where = new Location("");
        where.setLatitude(45.25);
        where.setLongitude(9.75);
        Firebase.uploadPin(new Pin("Camp", "Site 4", "Via Roma 1", "today", where, fay), new Firebase.FirebaseStorePinListener() {
            @Override
            public void onStorePinSuccess(String id) {
                ids[2] = id;
            }

            @Override
            public void onStorePinFailed(Exception ex) {
            }
        });
        Backend.until(() -> ids[2] != null && app.getBills().size() == 1 && app.getToDoList().size() == 1 && app.getPins().size() == 1);
        // The float 12.5 reads back as the double 12.5, since the value is exact in both types.
        assertEquals(12.5, Backend.read("bills/" + ids[0] + "/amount"));
        // The crew index maps the bill id to its description.
        assertEquals("Lunch", Backend.read("crews/f2/bills/" + ids[0]));
        assertEquals("Tent", Backend.read("crews/f2/todo/" + ids[1]));
        assertEquals(45.25, Backend.read("pins/" + ids[2] + "/location/latitude"));
        assertEquals("Via Roma 1", Backend.read("pins/" + ids[2] + "/address"));
        // The loaded pin rebuilds its Location from the stored latitude and longitude children.
        assertEquals(9.75, app.getPins().get(0).getLocation().getLongitude(), 0);

        Firebase.markToDo(app.getToDoList().get(0), true);
        // Boolean.TRUE.equals tolerates a null done value while the update is still on its way.
        Backend.until(() -> Boolean.TRUE.equals(app.getToDoList().get(0).getDone()));

        Firebase.deleteBill(app.getBills().get(0), f2);
        Firebase.deleteToDo(app.getToDoList().get(0), f2);
        // deletePin reports success through its boolean result, unlike the bill and to-do deletes.
        assertTrue(Firebase.deletePin(app.getPins().get(0), f2));
        Backend.until(() -> app.getBills().isEmpty() && app.getToDoList().isEmpty() && app.getPins().isEmpty());
        assertNull(Backend.read("bills/" + ids[0]));
        assertNull(Backend.read("todo/" + ids[1]));
        assertNull(Backend.read("pins/" + ids[2]));

        // leaving the current crew drops it and makes the other one current
        app.leaveCrew(f2, me);
        Backend.until(() -> trip("f2") == null && app.getCurrentTrip() != null && "f1".equals(app.getCurrentTrip().getUid()));
        assertNull(Backend.read("users/" + fay + "/crews/f2"));
        assertNull(Backend.read("crews/f2/crew/" + fay));
    }

    @Test
    public void aCrewLeftWhileTheDemoShowsIsDropped() throws Exception {
        String ike = Backend.register("ike@example.com", "Ike");
        Backend.until(() -> app.getCurrentUser() != null && ike.equals(app.getCurrentUser().getUid()));
        // The demo crew is started before i1 is seeded, so the demo is showing when the crew
        // arrives and when it is left.
        app.startDemoCrew(RuntimeEnvironment.getApplication());
        Backend.crew("i1", "Dunes", "01.03.2026 10:00:00", ike, "ike@example.com");
        Backend.until(() -> trip("i1") != null);
        Crews dunes = trip("i1");
        try {
            Map<String, Object> leave = new HashMap<>();
            // A null value in an updateChildren map deletes that path, which removes the user's
            // membership index for i1.
            leave.put("users/" + ike + "/crews/i1", null);
            db.updateChildren(leave);
            Backend.until(() -> trip("i1") == null);
            // Losing i1 leaves no current trip and keeps the demo showing instead of choosing
            // another crew.
            assertNull(app.getCurrentTrip());
            assertTrue(app.isShowingDemoCrew());
        } finally {
            // Because PCREWApp is a singleton, the finally block restores a current trip whatever
            // the asserts above did.
            app.setCurrentTrip(dunes);
        }
    }

    @Test
    public void refusedCloudFunctionCallsReachTheirCallers() throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        // Port 0 on the loopback address lets the system pick a free port, read back when building
        // the host URL.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            calls.incrementAndGet();
            // Every request gets a 401 status with a 3-byte body, so every call to the functions
            // host fails.
            exchange.sendResponseHeaders(401, 3);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("401".getBytes());
            }
        });
        refusing.start();
        // Saved so the finally block can restore the real host for later tests.
        String host = Firebase.cloudFunctionsHost;
        Firebase.cloudFunctionsHost = "http://127.0.0.1:" + refusing.getAddress().getPort();
        try {
            final Exception[] failed = new Exception[2];
            Firebase.replaceUserId("old", "new", RuntimeEnvironment.getApplication(), new Firebase.FirebaseReplaceUserIdListener() {
                @Override
                public void onReplaceSuccess() {
                }

                @Override
                public void onReplaceFailed(Exception ex) {
                    failed[0] = ex;
                }
            });
            Backend.until(() -> failed[0] != null);
            // 6 calls = the first attempt plus five retries; getAndSet(0) also resets the count
            // before the next call.
            assertEquals(6, calls.getAndSet(0)); // five retries
            Firebase.notifyAllPhotoUploaded("w1", "Wes", "c1", "Crew", 2, RuntimeEnvironment.getApplication(), new Firebase.FirebasePhotoNotificationServiceListener() {
                @Override
                public void onNotifySuccess() {
                }

                @Override
                public void onNotifyFailed(Exception ex) {
                    failed[1] = ex;
                }
            });
            Backend.until(() -> failed[1] != null);
            // The count was reset to 0, so 1 means the photo notification is tried once with no
            // retries.
            assertEquals(1, calls.get());
        } finally {
            Firebase.cloudFunctionsHost = host;
            // Stops at once, with no delay for open exchanges.
            refusing.stop(0);
        }
    }

    @Test
    public void storesThePushTokenOnSignInAndRemovesItOnSignOut() throws Exception {
        final String gus = Backend.register("gus@example.com", "Gus");
        final String token = FirebaseInstanceId.getInstance().getToken();
        // Signing in stores the device token as a key whose value is Android.
        Backend.until(() -> "Android".equals(Backend.read("users/" + gus + "/notifications/notificationTokens/" + token)));
        Firebase.signOut();
        Backend.until(() -> app.getCurrentUser() == null);
        // Sign-out removes the whole notifications node but, as the next checks show, keeps the
        // user record and ends the logged-in state.
        assertNull(Backend.read("users/" + gus + "/notifications"));
        assertFalse(app.isUserLogged());
        assertNotNull(Backend.read("users/" + gus + "/email"));
    }
}
