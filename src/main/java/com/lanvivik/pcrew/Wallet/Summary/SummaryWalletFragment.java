/*
 * Lists each crew member's paid, spent and owed amounts, and the payments that settle the bills,
 * as text rows in two LinearLayouts. It registers with the PCREWApp singleton from onCreate to
 * onDestroy and rebuilds both lists on the bills and crew update events; the other events are
 * ignored. The settling payments come from SplitBillsAlgorithm.split(), and their uids are turned
 * into names through the current crew.
 */
package com.lanvivik.pcrew.Wallet.Summary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvivik.pcrew.Models.Balance;
import com.lanvivik.pcrew.Models.PCREWApp;
import com.lanvivik.pcrew.Models.SplitBillsAlgorithm.SplitBillsAlgorithm;
import com.lanvivik.pcrew.Models.SplitBillsAlgorithm.Transaction;
import com.lanvivik.pcrew.Models.User;
import com.lanvivik.pcrew.R;

/**
 * Wallet page summing up the bills: each crew member's balance, and the payments that settle
 * them. It is redrawn when the bills or the crew change.
 */
public class SummaryWalletFragment extends Fragment implements PCREWApp.PCREWChangesListener {
    /**
     * Key of the page number stored in the arguments by newInstance; this class never reads it
     * back.
     */
    public static final String ARG_PAGE = "ARG_PAGE";
    /**
     * The same instance is used for register and unregister, so the two calls pair up.
     */
    private PCREWApp pcrew = PCREWApp.getInstance();
    private LinearLayout balances;
    private LinearLayout transactions;

    public static SummaryWalletFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        SummaryWalletFragment fragment = new SummaryWalletFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Registration happens before any view exists, so an update can arrive before
        // onCreateView; showSummary guards against that.
        pcrew.registerListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        pcrew.unregisterListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.summary_page, container, false);
        balances = view.findViewById(R.id.balances_list);
        transactions = view.findViewById(R.id.transactions_list);
        showSummary();
        return view;
    }

    private void showSummary() {
        // Skips the rebuild while the fragment is detached or its views are not yet inflated.
        // onCreateView calls it again once they exist.
        if (getContext() == null || balances == null) return;
        // Each list is emptied before it is refilled, so every call redraws from scratch instead
        // of appending duplicate rows.
        balances.removeAllViews();
        for (User user : pcrew.getCrew()) {
            Balance balance = user.getBalance();
            addRow(balances, getString(R.string.balance_of_xxx, user.getName(),
                    balance.getPaid(), balance.getSpent(), balance.getOwed()));
        }
        transactions.removeAllViews();
        for (Transaction t : SplitBillsAlgorithm.getInstance().split()) {
            // Each Transaction names the payer and the payee by uid, plus the amount to pay.
            addRow(transactions, getString(R.string.xxx_pays_xxx, nameOf(t.whoHasToPay), nameOf(t.toWhoHasToPay), t.howMuch));
        }
    }

    private String nameOf(String uid) {
        User user = pcrew.getUserWithUid(uid);
        // A uid that getUserWithUid does not find prints as "Unknown" instead of failing.
        return user != null ? user.getName() : "Unknown";
    }

    private void addRow(LinearLayout list, String text) {
        // Inflated with the list as parent so it gets the list's layout params, but not attached;
        // addView attaches it.
        TextView row = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.summary_row, list, false);
        row.setText(text);
        list.addView(row);
    }

    @Override
    public void PCREWBillsUpdated() {
        showSummary();
    }

    @Override
    public void PCREWCrewUpdated() {
        showSummary();
    }

    @Override
    public void PCREWCurrentUserSignedOut() {
    }

    @Override
    public void PCREWCurrentUserSignedIn() {
    }

    @Override
    public void PCREWCurrentTripSet() {
    }

    @Override
    public void PCREWTripsUpdated() {
    }

    @Override
    public void PCREWSomeUserChanged(User user) {
    }

    @Override
    public void PCREWPinsUpdated() {
    }

    @Override
    public void toDoListUpdated() {
    }
}
