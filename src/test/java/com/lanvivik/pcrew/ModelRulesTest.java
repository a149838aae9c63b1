/*
 * Checks model rules: SplitBillsAlgorithm settlements and Balance figures computed from PCREWApp's
 * crew and bills, model constructors that read DataSnapshots with missing or malformed fields, and
 * the newest-first ordering of Crews and Bill. setUp resets Backend and clears the singleton's
 * crew and bills, because the tests fill both lists directly. Snapshots come from real writes:
 * stored() saves a map at a path and reads it back once.
 */
package com.lanvivik.pcrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.lanvivik.pcrew.Models.Balance;
import com.lanvivik.pcrew.Models.Bill;
import com.lanvivik.pcrew.Models.PCREWApp;
import com.lanvivik.pcrew.Models.Pin;
import com.lanvivik.pcrew.Models.SplitBillsAlgorithm.SplitBillsAlgorithm;
import com.lanvivik.pcrew.Models.SplitBillsAlgorithm.Transaction;
import com.lanvivik.pcrew.Models.ToDo;
import com.lanvivik.pcrew.Models.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The models' rules: balances, settling, and the models read from stored data. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {
    private final PCREWApp app = PCREWApp.getInstance();

    @Before
    public void setUp() throws Exception {
        Backend.reset();
        // The singleton keeps its lists between tests, so they are emptied here before each test
        // adds its own members and bills.
        app.getCrew().clear();
        app.getBills().clear();
    }

    /**
     * Writes the value, then waits for a single read of the same path. onCancelled is ignored, so
     * a cancelled read leaves Backend.until polling.
     */
    private static DataSnapshot stored(String path, Map<String, Object> value) throws Exception {
        FirebaseDatabase.getInstance().getReference().child(path).setValue(value);
        final DataSnapshot[] snapshot = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot s) {
                snapshot[0] = s;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        Backend.until(() -> snapshot[0] != null);
        return snapshot[0];
    }

    /**
     * Takes alternating keys and values. An odd count throws on the missing value, and a
     * non-String key throws a ClassCastException.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private Bill bill(String whoPaid, float amount, Date date, String... forWho) {
        Map<String, String> friends = new HashMap<>();
        for (String f : forWho) friends.put(f, f + "@example.com");
        return new Bill(whoPaid, friends, amount, "bill", date, "crew");
    }

    @Test
    public void balancesShareEachBillEquallyAndSettleGreedily() {
        for (String id : new String[]{"a", "b", "c"}) app.getCrew().add(new User(id, id + "@example.com", false, id.toUpperCase()));
        // A +30, B -20, C -10, the example of SplitBillsAlgorithm
        app.getBills().add(bill("a", 20, new Date(), "b"));
        // A pays 20 for B alone and 10 for C alone, giving A +30, B -20 and C -10. The split
        // yields B to A 20, then C to A 10, in that order.
        app.getBills().add(bill("a", 10, new Date(), "c"));
        List<Transaction> settle = SplitBillsAlgorithm.getInstance().split();
        assertEquals(2, settle.size());
        assertEquals(Arrays.asList("b", "a", 20f), Arrays.asList(settle.get(0).whoHasToPay, settle.get(0).toWhoHasToPay, settle.get(0).howMuch));
        assertEquals(Arrays.asList("c", "a", 10f), Arrays.asList(settle.get(1).whoHasToPay, settle.get(1).toWhoHasToPay, settle.get(1).howMuch));

        // a bill of 90 for three friends: the payer is owed 60
        app.getBills().clear();
        // 90 shared by three gives a share of 30 each: A paid 90, spent 30 and is owed 90 - 30 =
        // 60, while B is owed -30.
        app.getBills().add(bill("a", 90, new Date(), "a", "b", "c"));
        Balance a = new Balance("a");
        assertEquals(90f, a.getPaid(), 0f);
        assertEquals(30f, a.getSpent(), 0f);
        assertEquals(60f, a.getOwed(), 0f);
        assertEquals(-30f, new Balance("b").getOwed(), 0f);
        // settled balances need no payment
        app.getBills().clear();
        // With no bills every balance is zero and no transaction is produced.
        assertTrue(SplitBillsAlgorithm.getInstance().split().isEmpty());
    }

    @Test
    public void settlingEndsWhenTheSharesLeaveResiduesBelowACent() throws Exception {
        for (String id : new String[]{"a", "b", "c", "d"}) app.getCrew().add(new User(id, id + "@example.com", false, id.toUpperCase()));
        // A pays 37.45 for A and B, so each share is 18.725. B pays 2.46 for B and D, so each
        // share is 1.23. Net: A +18.725, B -18.725 + 1.23 = -17.495, D -1.23.
        app.getBills().add(bill("a", 37.45f, new Date(), "a", "b"));
        app.getBills().add(bill("b", 2.46f, new Date(), "b", "d"));
        // The split runs on a daemon thread with a 10 second limit, so a loop that never settles
        // its float residues fails the test instead of hanging it.
        FutureTask<List<Transaction>> settling = new FutureTask<>(SplitBillsAlgorithm.getInstance()::split);
        Thread thread = new Thread(settling);
        thread.setDaemon(true);
        thread.start();
        List<Transaction> settle = settling.get(10, TimeUnit.SECONDS);
        assertEquals(2, settle.size());
        assertEquals(Arrays.asList("b", "a", "d", "a"), Arrays.asList(settle.get(0).whoHasToPay, settle.get(0).toWhoHasToPay, settle.get(1).whoHasToPay, settle.get(1).toWhoHasToPay));
        // B pays A 17.495 and D pays A 1.23, as derived from the two bills.
        assertEquals(17.495f, settle.get(0).howMuch, 0.001f);
        assertEquals(1.23f, settle.get(1).howMuch, 0.001f);
    }

    @Test
    public void modelsReadFromStoredDataWithMissingFields() throws Exception {
        // The uid comes from the snapshot key; a missing destination reads as an empty string and
        // a missing createdOn as null.
        Crews crew = new Crews(stored("crews/k1", map("name", "Alps", "crew", map("u1", "u1@example.com"))));
        assertEquals("k1", crew.getUid());
        assertEquals("", crew.getDestination());
        assertNull(crew.getCreatedOn());
        assertEquals("u1@example.com", crew.getFriends().get("u1"));
        assertTrue(crew.getBills().isEmpty() && crew.getPins().isEmpty() && crew.getToDoList().isEmpty());

        // The age is stored as the string "30" and read as the number 30. A location holding only
        // a latitude gives no location at all.
        User user = new User(stored("users/u1", map("email", "u1@example.com", "age", "30", "location", map("latitude", 45.5))));
        assertEquals("", user.getName());
        assertEquals(30, user.getAge());
        assertEquals(false, user.getPending());
        assertNull(user.getLocation());
        assertEquals("", user.getProvider());
        assertTrue(user.getCrews().isEmpty());

        // An amount that is not a number reads as 0, and the date text is parsed into a Date.
        Bill bill = new Bill(stored("bills/b1", map("whoPaid", "u1", "amount", "x", "date", "Mon Jan 05 10:00:00 UTC 2026")));
        assertEquals(0f, bill.getAmount(), 0f);
        assertEquals("", bill.getDescription());
        assertEquals(1767607200000L, bill.getDate().getTime());
        assertTrue(bill.getPaidFor().isEmpty());

        // A missing done flag stays null, while a missing creator becomes an empty string.
        ToDo todo = new ToDo(stored("todo/t1", map("title", "Tent")));
        assertNull(todo.getDone());
        assertEquals("", todo.getCreator());

        // A pin whose location lacks a longitude gets a null location and an empty address.
        Pin pin = new Pin(stored("pins/p1", map("title", "Beach", "location", map("latitude", 44.5))));
        assertNull(pin.getLocation());
        assertEquals("", pin.getAddress());
    }

    @Test
    public void crewsAndBillsSortNewestFirst() throws Exception {
        Crews older = new Crews(stored("crews/o", map("createdOn", "01.01.2026 10:00:00")));
        Crews newer = new Crews(stored("crews/n", map("createdOn", "02.01.2026 10:00:00")));
        Crews undated = new Crews(stored("crews/u", map("name", "x")));
        List<Crews> crews = new ArrayList<>(Arrays.asList(older, undated, newer));
        Collections.sort(crews);
        // Newest first, and a crew without createdOn sorts ahead of the dated ones.
        assertEquals(Arrays.asList("u", "n", "o"), Arrays.asList(crews.get(0).getUid(), crews.get(1).getUid(), crews.get(2).getUid()));
        // Two undated crews compare as equal.
        assertEquals(0, undated.compareTo(new Crews(stored("crews/v", map("name", "y")))));

        Bill first = bill("a", 1, new Date(1000), "a");
        Bill second = bill("a", 1, new Date(2000), "a");
        List<Bill> bills = new ArrayList<>(Arrays.asList(first, second));
        Collections.sort(bills);
        // The later date comes first.
        assertEquals(second, bills.get(0));
        // A bill with a null date compares as equal to a dated one.
        assertEquals(0, first.compareTo(bill("a", 1, null, "a")));
    }
}
