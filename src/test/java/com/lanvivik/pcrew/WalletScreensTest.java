/*
 * Drives the wallet screens, the bills list, the bill form in its add and edit modes and the
 * summary page, and checks both what they show and the database paths bills/<id> and
 * crews/w1/bills/<id>. Each test starts from Backend.reset with Bo, Cy and Ada registered in that
 * order in crew w1 named Oslo, one bill b1 in which Ada paid 20 for Bo, and Ada signed in; setup
 * waits until the shared PCREWApp holds the trip, three members and that bill. The helpers choose,
 * type and submit act on the form's expandable groups, used here as payer 0, amount 1, sharers 2
 * and description 3. Bills the tests need ready-made are written directly to the database with
 * bill.
 */
package com.lanvivik.pcrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.lanvivik.pcrew.Models.Firebase;
import com.lanvivik.pcrew.Models.PCREWApp;
import com.lanvivik.pcrew.Models.User;
import com.lanvivik.pcrew.Wallet.AddBill.AddBillActivity;
import com.lanvivik.pcrew.Wallet.AddBill.UsersGridAdapter;
import com.lanvivik.pcrew.Wallet.WalletActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The wallet: the bills list, the bill form in its add and edit modes, and the summary. */
@RunWith(RobolectricTestRunner.class)
public class WalletScreensTest {
    private final PCREWApp app = PCREWApp.getInstance();
    /**
     * User ids as returned by register; bills and their sharers are keyed by them.
     */
    private String ada, bo, cy;

    @Before
    public void setUp() throws Exception {
        Backend.reset();
        String n = String.valueOf(Backend.runs);
        bo = Backend.register("bo" + n + "@example.com", "Bo");
        cy = Backend.register("cy" + n + "@example.com", "Cy");
        ada = Backend.register("ada" + n + "@example.com", "Ada");
        Backend.crew("w1", "Oslo", "01.05.2026 10:00:00", ada, "ada" + n + "@example.com", bo, "bo" + n + "@example.com", cy, "cy" + n + "@example.com");
        bill("b1", ada, 20, "Dinner", "01.01.2026 20:00:00", bo);
        Backend.signIn("ada" + n + "@example.com");
        // Sign-in loads the trip, the crew and the bills asynchronously, so the tests start only
        // once all three are in.
        Backend.until(() -> app.getCurrentTrip() != null && app.getCrew().size() == 3 && app.getBills().size() == 1);
    }

    /**
     * Writes the crew's index entry, which holds the description, and every field of the bill in
     * one updateChildren call; each sharer is keyed by uid with a value built from that uid.
     */
    private void bill(String id, String whoPaid, double amount, String description, String date, String... forWho) {
        Map<String, Object> b = new HashMap<>();
        b.put("crews/w1/bills/" + id, description);
        b.put("bills/" + id + "/whoPaid", whoPaid);
        b.put("bills/" + id + "/amount", amount);
        b.put("bills/" + id + "/description", description);
        b.put("bills/" + id + "/date", date);
        b.put("bills/" + id + "/crew", "w1");
        for (String f : forWho) b.put("bills/" + id + "/forWho/" + f, f + "@example.com");
        FirebaseDatabase.getInstance().getReference().updateChildren(b);
    }

    /**
     * Expands the group and clicks the cell of every name label whose text matches;
     * FIND_VIEWS_WITH_TEXT matches any text containing the name regardless of case, and the id
     * check keeps only name labels. Clicking a chosen name again toggles it off.
     */
    private static void choose(ExpandableListView form, int group, String name) {
        form.expandGroup(group);
        Backend.settle();
        ArrayList<View> found = new ArrayList<>();
        form.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (v.getId() == R.id.user_name_tv) ((View) v.getParent()).performClick();
        Backend.settle();
    }

    private static void type(ExpandableListView form, int group, String text) {
        form.expandGroup(group);
        Backend.settle();
        ((EditText) form.findViewById(R.id.info_et)).setText(text);
        Backend.settle();
    }

    /**
     * The form refuses through a toast, so the latest toast must carry the expected reason.
     */
    private static void submit(AddBillActivity screen, String refusal) {
        screen.findViewById(R.id.fab).performClick();
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addsABillThroughTheFormThatListsFirst() throws Exception {
        AddBillActivity screen = Robolectric.setupActivity(AddBillActivity.class);
        ExpandableListView form = screen.findViewById(R.id.expandableListView);
        // The form checks in order the payer, an amount, the sharers and then a description; an
        // empty amount and 9999 are both refused, so the upper bound is exclusive.
        submit(screen, "Who paid the bill?");
        choose(form, 0, "Ada");
        submit(screen, "Insert an amount above 0 and below 9999");
        type(form, 1, "9999");
        submit(screen, "Insert an amount above 0 and below 9999");
        type(form, 1, "12.5");
        submit(screen, "Whom did Ada pay for?");
        choose(form, 2, "Bo");
        choose(form, 2, "Cy");
        submit(screen, "Insert a description");
        // Every refusal left the database alone, so only b1 is stored.
        assertEquals(1, ((Map<?, ?>) Backend.read("bills")).size());

        type(form, 3, "Taxi");
        screen.findViewById(R.id.fab).performClick();
        // Saving finishes the form, and the new bill also reaches the app's list.
        Backend.until(() -> screen.isFinishing() && app.getBills().size() == 2);
        Map<?, ?> bills = (Map<?, ?>) Backend.read("crews/w1/bills");
        assertEquals(2, bills.size());
        String id = null;
        // The new bill's key is the only one other than b1.
        for (Object key : bills.keySet()) if (!key.equals("b1")) id = (String) key;
        assertEquals("Taxi", bills.get(id));
        assertEquals(ada, Backend.read("bills/" + id + "/whoPaid"));
        // 12.5 is read back as a Double.
        assertEquals(12.5, Backend.read("bills/" + id + "/amount"));
        assertEquals(2, ((Map<?, ?>) Backend.read("bills/" + id + "/forWho")).size());

        WalletActivity wallet = Robolectric.setupActivity(WalletActivity.class);
        Backend.settle();
        ListView list = wallet.findViewById(R.id.bills_list);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        Backend.settle();
        assertEquals("Taxi", ((TextView) first.findViewById(R.id.description)).getText().toString());
        // The new bill lists before b1, with its amount shown to two decimals and a euro sign.
        assertEquals("12.50€", ((TextView) first.findViewById(R.id.amount)).getText().toString());
        assertEquals("Ada", ((TextView) first.findViewById(R.id.user_name)).getText().toString());
    }

    @Test
    public void aListedBillIsEditedAndDeleted() throws Exception {
        WalletActivity wallet = Robolectric.setupActivity(WalletActivity.class);
        Backend.settle();
        ListView list = wallet.findViewById(R.id.bills_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent edit = shadowOf(wallet).getNextStartedActivity();
        // Tapping a row starts the form with the bill's id as the billId extra.
        assertEquals("b1", edit.getStringExtra("billId"));

        AddBillActivity screen = Robolectric.buildActivity(AddBillActivity.class, edit).setup().get();
        // Given a billId, the form opens in edit mode with that bill's fields filled in.
        assertEquals("Edit the bill", ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());
        ExpandableListView form = screen.findViewById(R.id.expandableListView);
        Backend.settle();
        ArrayList<View> shown = new ArrayList<>();
        form.findViewsWithText(shown, "Dinner", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        type(form, 3, "Dinner out");
        screen.findViewById(R.id.fab).performClick();
        Backend.until(() -> "Dinner out".equals(Backend.read("bills/b1/description")));
        // The amount written as 20 comes back from the database as a Long, and editing the
        // description left it unchanged.
        assertEquals(20L, Backend.read("bills/b1/amount"));
        // Editing updated b1 in place instead of adding a bill.
        assertEquals(1, ((Map<?, ?>) Backend.read("bills")).size());

        AddBillActivity again = Robolectric.buildActivity(AddBillActivity.class, edit).setup().get();
        // Deleting from the form's menu asks for confirmation and then removes both the bill and
        // its entry in the crew's index.
        shadowOf(again).clickMenuItem(R.id.deletebill);
        Backend.confirmAlert();
        Backend.until(() -> app.getBills().isEmpty());
        assertNull(Backend.read("bills"));
        assertNull(Backend.read("crews/w1/bills"));
    }

    /** The text of a view of the laid-out row that shows the description. */
    private static String rowText(ListView list, String description, int id) {
        // Only the rows the list has laid out are searched, so null means no row on screen shows
        // the description yet.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (description.equals(((TextView) row.findViewById(R.id.description)).getText().toString()))
                return ((TextView) row.findViewById(id)).getText().toString();
        }
        return null;
    }

    @Test
    public void aBillOfAFormerMemberOpensInTheFormAndTheListSettles() throws Exception {
        // Bo pays this bill and then leaves the crew, so his name must come from a lookup in the
        // database.
        bill("b2", bo, 30, "Ferry", "02.01.2026 10:00:00", ada, bo);
        Backend.until(() -> app.getBills().size() == 2);
        WalletActivity wallet = Robolectric.setupActivity(WalletActivity.class);
        ListView list = wallet.findViewById(R.id.bills_list);
        // A one-element array, since the anonymous observer can only capture effectively final
        // variables; more than 50 change notifications fail the test as an endless redraw.
        final int[] redraws = {0};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if (++redraws[0] > 50) throw new AssertionError("the bills list redraws without end");
            }
        });
        Firebase.removeUserFromCrew(app.getUserWithUid(bo), app.getCurrentTrip());
        Backend.until(() -> app.getCrew().size() == 2);
        list.invalidateViews(); // drawn again, as on a scroll: Bo is looked up in the database
        // The lookup fills in Bo's name in the existing row.
        Backend.until(() -> "Bo".equals(rowText(list, "Ferry", R.id.user_name)));
        Backend.settle();
        // Filling in the name never notified the adapter of a change.
        assertEquals(0, redraws[0]);

        // b2's position in the app's bill list, 0 or 1; the other bill sits at 1 - ferry.
        int ferry = app.getBills().get(0).getUid().equals("b2") ? 0 : 1;
        // a row given Ada's bill before Bo's lookup returns shows Ada's bill
        View row = list.getAdapter().getView(ferry, null, list);
        // The row built for b2 is rebound to Ada's bill before Bo's lookup returns; after settling
        // it must still show Dinner and Ada, so the late result is not written into the reused
        // row.
        list.getAdapter().getView(1 - ferry, row, list);
        Backend.settle();
        assertEquals("Dinner", ((TextView) row.findViewById(R.id.description)).getText().toString());
        assertEquals("Ada", ((TextView) row.findViewById(R.id.user_name)).getText().toString());

        list.performItemClick(list.getAdapter().getView(ferry, null, list), ferry, 0);
        AddBillActivity form = Robolectric.buildActivity(AddBillActivity.class, shadowOf(wallet).getNextStartedActivity()).setup().get();
        ArrayList<View> payer = new ArrayList<>();
        // The form for Bo's bill must still list him as payer although he is no longer a crew
        // member.
        Backend.until(() -> {
            form.findViewById(R.id.expandableListView).findViewsWithText(payer, "Bo", View.FIND_VIEWS_WITH_TEXT);
            return !payer.isEmpty();
        });
    }

    @Test
    public void theUsersGridOpenedScrolledSelectsOneUserAtATime() {
        UsersGridAdapter users = new UsersGridAdapter(RuntimeEnvironment.getApplication(), app.getCrew(), false, null);
        users.setOnClickListener(new UsersGridAdapter.UserSelectionListener() {
            @Override
            public void onUserSelected(User user) {
            }

            @Override
            public void onUserDeselected(User user) {
            }
        });
        GridView grid = new GridView(RuntimeEnvironment.getApplication());
        // The last cell is built before the first, as when the grid opens already scrolled.
        View last = users.getView(2, null, grid); // opened already scrolled
        View first = users.getView(0, null, grid);
        first.findViewById(R.id.user_cell_layout).performClick();
        last.findViewById(R.id.user_cell_layout).performClick();
        // Selecting the last user cleared the first: the grid holds one selection at a time.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.selection_layer).getVisibility());
        assertEquals(View.VISIBLE, last.findViewById(R.id.selection_layer).getVisibility());
    }

    @Test
    public void aClosedWalletStopsListening() throws Exception {
        // Reads the app's private list of registered listeners through reflection to count them.
        Field registered = PCREWApp.class.getDeclaredField("registeredListeners");
        registered.setAccessible(true);
        List<?> listeners = (List<?>) registered.get(app);
        int before = listeners.size();
        ActivityController<WalletActivity> wallet = Robolectric.buildActivity(WalletActivity.class).setup();
        // Opening the wallet registers two listeners, and destroying it removes both.
        assertEquals(before + 2, listeners.size());
        wallet.pause().stop().destroy();
        assertEquals(before, listeners.size());
    }

    /** Turns the wallet to its summary and reads the balance lines. */
    private static ArrayList<String> balances(WalletActivity wallet) {
        ((ViewPager) wallet.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Settling lets the summary page fill its balance lines after the switch to page 1.
        Backend.settle();
        LinearLayout balances = wallet.findViewById(R.id.balances_list);
        ArrayList<String> lines = new ArrayList<>();
        for (int i = 0; i < balances.getChildCount(); i++) lines.add(((TextView) balances.getChildAt(i)).getText().toString());
        return lines;
    }

    /** Opens the bill's form, untaps the sharer and saves. */
    private void untap(String bill, String name, String uid) throws Exception {
        // Opens the form for the bill by its id, clicks the name in the sharers group to take it
        // off, saves, and waits until that uid is gone from forWho.
        AddBillActivity screen = Robolectric.buildActivity(AddBillActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddBillActivity.class).putExtra("billId", bill)).setup().get();
        Backend.settle();
        choose(screen.findViewById(R.id.expandableListView), 2, name);
        screen.findViewById(R.id.fab).performClick();
        Backend.until(() -> Backend.read("bills/" + bill + "/forWho/" + uid) == null);
    }

    @Test
    public void sharersTakenOffTheirBillsLeaveTheSummary() throws Exception {
        // b1 is deleted so only the two bills below count.
        Firebase.deleteBill(app.getBills().get(0), app.getCurrentTrip());
        bill("g", bo, 50, "Groceries", "03.01.2026 10:00:00", ada, bo, cy);
        bill("t", cy, 36, "Taxi", "04.01.2026 10:00:00", ada, cy);
        Backend.until(() -> app.getBills().size() == 2 && !app.getBills().get(1).getUid().equals("b1"));
        // Worked out: Bo paid 50 for Ada, Bo and Cy, and untapping Ada leaves 25 each for Bo and
        // Cy; Cy paid 36 for Ada and Cy, and untapping Cy puts all 36 on Ada. That gives Ada -36,
        // Bo 50 - 25 = 25 and Cy 36 - 25 = 11, summing to zero.
        untap("g", "Ada", ada);
        untap("t", "Cy", cy);
        Backend.settle();
        ArrayList<String> lines = balances(Robolectric.setupActivity(WalletActivity.class));
        assertTrue(lines.toString(), lines.size() == 3 && lines.containsAll(Arrays.asList(
                "Ada: paid 0.00€, spent 36.00€, balance -36.00€",
                "Bo: paid 50.00€, spent 25.00€, balance 25.00€",
                "Cy: paid 36.00€, spent 25.00€, balance 11.00€")));
    }

    @Test
    public void summaryShowsBalancesAndTheSettlingPayments() throws Exception {
        // Ada paid 20 for Bo in b1 and 10 for Cy here, so she is owed 30 while Bo owes 20 and Cy
        // owes 10.
        bill("b2", ada, 10, "Museum", "02.01.2026 10:00:00", cy);
        Backend.until(() -> app.getBills().size() == 2);
        WalletActivity wallet = Robolectric.setupActivity(WalletActivity.class);
        ArrayList<String> lines = balances(wallet);
        LinearLayout payments = wallet.findViewById(R.id.transactions_list);
        assertTrue(lines.toString(), lines.contains("Ada: paid 30.00€, spent 0.00€, balance 30.00€"));
        assertTrue(lines.toString(), lines.contains("Bo: paid 0.00€, spent 20.00€, balance -20.00€"));
        // Two payments settle it, Bo's listed before Cy's.
        assertEquals(2, payments.getChildCount());
        assertEquals("Bo pays Ada 20.00€", ((TextView) payments.getChildAt(0)).getText().toString());
        assertEquals("Cy pays Ada 10.00€", ((TextView) payments.getChildAt(1)).getText().toString());
    }

    @Test
    public void theDemoCrewTakesNoBill() throws Exception {
        AddBillActivity screen = Robolectric.setupActivity(AddBillActivity.class);
        Crews w1 = app.getCurrentTrip();
        // Switches the shared app to the demo crew, with the open form as its context.
        app.startDemoCrew(screen);
        try {
            screen.findViewById(R.id.fab).performClick();
            assertEquals("Failed adding the bill",
                    Backend.alertText(cn.pedant.SweetAlert.R.id.title_text));
            // The demo's failed save left the database with only b1.
            assertEquals(1, ((Map<?, ?>) Backend.read("bills")).size());
        } finally {
            // Restores crew w1 even when an assertion fails, so later tests are not left in the
            // demo.
            app.setCurrentTrip(w1);
        }
    }
}
