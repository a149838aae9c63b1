/*
 * Screen for creating or editing a bill in the current trip. onCreate reads an optional "billId"
 * extra, looks the bill up through pcrew, and hands it (or null) to CustomExpandableListAdapter,
 * which holds the form state for the five groups. The floating button reads that state back,
 * checks it in a fixed order, and uploads a new Bill through Firebase while a progress dialog
 * blocks input. Only one group stays expanded at a time, and collapsing a group hides the
 * keyboard. When an existing bill was loaded, the options menu adds a delete entry that asks for
 * confirmation before calling Firebase.deleteBill.
 */
package com.lanvivik.pcrew.Wallet.AddBill;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import com.lanvivik.pcrew.Models.Bill;
import com.lanvivik.pcrew.Models.Firebase;
import com.lanvivik.pcrew.Models.PCREWApp;
import com.lanvivik.pcrew.Models.PCREWBaseActivity;
import com.lanvivik.pcrew.Models.User;
import com.lanvivik.pcrew.R;

import java.util.ArrayList;
import java.util.Calendar;

public class AddBillActivity extends PCREWBaseActivity {

    ExpandableListView expandableListView;
    CustomExpandableListAdapter expandableListAdapter;
    String[] expandableListTitle;
    private FloatingActionButton fab;
    /**
     * -1 means no group has been expanded yet; otherwise it holds the position of the one open
     * group.
     */
    private int lastExpandedPosition = -1;
    /**
     * Group titles, in the order the adapter's index constants expect: 0 who paid, 1 amount, 2 for
     * whom, 3 description, 4 date. It is static but rebuilt from string resources in every
     * onCreate.
     */
    static String[] BILL_INFO;
    /**
     * Non-null only in edit mode; it prefills the adapter and makes the delete menu appear.
     */
    private Bill bill = null;

    /**
     * Id of the bill being edited, or null when adding; it is passed into the Bill built on
     * upload.
     */
    private String billId = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_bill_page);

        super.setupToolbar(getString(R.string.add_bill), R.id.toolbar, R.id.toolbar_title);

        Bundle b = getIntent().getExtras();
        BILL_INFO = new String[] {getString(R.string.who), getString(R.string.paid),
                getString(R.string.forwho), getString(R.string.description), getString(R.string.date).toUpperCase()};

        // A missing extras bundle makes b.getString throw; the catch turns that, or any failure in
        // the lookup, into plain add mode with no bill.
        try {
            billId = b.getString("billId");
            if (billId != null) {
                super.setToolbarTitle(getString(R.string.edit_bill));
            }else{
                super.setToolbarTitle(getString(R.string.add_bill));
            }
            bill = pcrew.getBillWith(billId);
        }catch (Exception e){
            bill = null;
            super.setToolbarTitle(getString(R.string.add_bill));
        }


        expandableListView = findViewById(R.id.expandableListView);
        expandableListTitle = BILL_INFO;

        // The adapter owns every typed and selected value; a non-null bill switches it into edit
        // mode and prefills the groups.
        expandableListAdapter = new CustomExpandableListAdapter(this, expandableListTitle, bill);
        expandableListView.setAdapter(expandableListAdapter);
        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                // Expanding a second group collapses the previous one, so at most one section is
                // open; e.g. opening 1 and then 3 collapses 1 and records 3.
                if (lastExpandedPosition != -1 && groupPosition != lastExpandedPosition) {
                    expandableListView.collapseGroup(lastExpandedPosition);
                }
                lastExpandedPosition = groupPosition;
            }
        });

        expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // Collapse the keyboard
                hideKeyboard(AddBillActivity.this);
            }
        });
        // Both callbacks are empty, but the adapter only records who-paid and for-whom selections
        // while some listener is set, so this registration is what lets grid taps reach the form
        // state.
        expandableListAdapter.setOnChildClickListener(new CustomExpandableListAdapter.ChildUserSelectionListener() {
            @Override
            public void onUserSelected(User user, int group) {
            }

            @Override
            public void onUserDeselected(User user, int group) {
            }
        });

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The demo crew is read-only, as the pin creator shows.
                if (pcrew.isShowingDemoCrew()) {
                    new SweetAlertDialog(AddBillActivity.this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(getString(R.string.failed_adding_bill))
                            .setContentText(getString(R.string.demo_read_only))
                            .show();
                    return;
                }

                // The checks run in the order payer, amount, beneficiaries, description; the first
                // failing one shows a toast and returns, so nothing is logged or uploaded.
                final User whoPaid = expandableListAdapter.getWhoPaid();
                final float amountPaid = expandableListAdapter.getAmountPaid();
                final ArrayList<User> forWhoPaid = expandableListAdapter.getForWhoPaid();
                final String description = expandableListAdapter.getDescription();

                if (whoPaid == null){
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.who_paid_bill), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Only amounts strictly between 0 and 9999 pass: 0.01 is accepted, while 9999 and
                // 0 are rejected, and 0 is also what an empty or unparsable amount field yields.
                if (!(amountPaid > 0 && amountPaid < 9999)){
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.select_valid_amount), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (forWhoPaid == null || forWhoPaid.isEmpty()){
                    Toast.makeText(getApplicationContext(),
                            String.format(getString(R.string.who_xxx_paid_bill_for),
                                    whoPaid.getName()), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (description == null || description.isEmpty()){
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.insert_valid_description), Toast.LENGTH_SHORT).show();
                    return;
                }

                Firebase.logEvent(AddBillActivity.this, Firebase.Analytics.addingBillevent, pcrew.getCurrentTrip());
                // progress comes from the base activity; it stays on screen while the upload runs
                // and is later turned into the success dialog.
                progress = new SweetAlertDialog(AddBillActivity.this, SweetAlertDialog.PROGRESS_TYPE);

                progress.setTitleText(getString(R.string.uploading_bill))
                        .setContentText(String.format(getString(R.string.xxx_paid_xxx),
                                whoPaid.getName(), String.valueOf(amountPaid)))
                        .show();


                // Not cancelable, so the user cannot dismiss it while the upload is still running.
                progress.setCancelable(false);
                // The bill is stamped with the current time, not the date shown in the form, and
                // billId carries an edited bill's id into the upload.
                Firebase.uploadBill(new Bill(billId, whoPaid, forWhoPaid, amountPaid, description,
                        Calendar.getInstance().getTime(), PCREWApp.getInstance().getCurrentTrip()),
                        new Firebase.FirebaseStoreBillListener() {
                            @Override
                            public void onStoreBillSuccess(final String billUid) {

                                // Change alert type to success
                                progress.setTitleText(getString(R.string.done))
                                        .setContentText(getString(R.string.bill_uploaded))
                                        .setConfirmText(getString(R.string.OK))
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                finish();
                                            }
                                        })
                                        .showCancelButton(false)
                                        .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);

                                progress.setCanceledOnTouchOutside(true);

                                // Log the bill uid that has just been stored
                                PCREWApp.getInstance().log("Stored bill with UID : " + billUid);
                                finish();

                            }

                            @Override
                            public void onStoreBillFailed(Exception e) {
                                // On failure the progress dialog is removed and the activity stays
                                // open with the form still filled, so the user can press the
                                // button again.
                                progress.cancel();
                                Toast.makeText(getApplicationContext(), "Error storing the bill : " +
                                        e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The delete item exists only in edit mode; returning true still shows the menu in add
        // mode, just without it.
        if (bill != null){
            getMenuInflater().inflate(R.menu.add_bill_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home arrow finishes the activity, but the call still falls through to the checks
        // below and to super.
        if (id == android.R.id.home) {
            finish();
        }

        if (id == R.id.deletebill) {
            SweetAlertDialog dialog = new SweetAlertDialog(AddBillActivity.this, SweetAlertDialog.WARNING_TYPE);
            dialog.setTitleText(getString(R.string.delete_bill))
                    .setContentText(getString(R.string.sure_delete_bill))
                    .setConfirmText(getString(R.string.yes_delete)).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {

                    // Deletion needs both a loaded bill and a current trip; otherwise the confirm
                    // dialog just closes. deleteBill takes no listener, so the same dialog
                    // switches to success right after the call, and its OK button finishes the
                    // activity.
                    if (bill != null && pcrew.getCurrentTrip() != null) {
                        Firebase.deleteBill(bill, pcrew.getCurrentTrip());
                        sDialog.setTitleText(getString(R.string.deleted))
                                .setContentText(getString(R.string.bill_deleted))
                                .setConfirmText(getString(R.string.OK))
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        finish();
                                    }
                                })
                                .showCancelButton(false)
                                .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);

                        sDialog.setCanceledOnTouchOutside(true);
                    }else{
                        sDialog.cancel();
                    }
                }
            }).show();

            dialog.setCanceledOnTouchOutside(true);
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the soft keyboard using the decor view's window token. The null checks make it do
     * nothing for a null activity or one without a window.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
            InputMethodManager imm =
                    (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }
}
