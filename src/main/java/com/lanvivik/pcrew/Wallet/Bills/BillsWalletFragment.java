/*
 * A wallet page that lists the bills held by PCREWApp and opens AddBillActivity with a bill's uid
 * when a row is tapped. The fragment is a PCREWApp change listener from onCreate until onDestroy.
 * It reacts only to bill updates, rebuilding the adapter and the empty-list message each time, and
 * its other callbacks do nothing. newInstance stores the page number in the arguments that
 * onCreate reads.
 */
package com.lanvivik.pcrew.Wallet.Bills;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvivik.pcrew.Models.PCREWApp;
import com.lanvivik.pcrew.Models.User;
import com.lanvivik.pcrew.R;
import com.lanvivik.pcrew.Wallet.AddBill.AddBillActivity;

public class BillsWalletFragment extends Fragment implements PCREWApp.PCREWChangesListener {
    public static final String ARG_PAGE = "ARG_PAGE";
    private int mPage;

    private ListView billsList;
    private TextView noBillsDescription;
    private BillsListAdapter billsAdapter = null;

    private PCREWApp pcrew = PCREWApp.getInstance();

    public static BillsWalletFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        BillsWalletFragment fragment = new BillsWalletFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
        // Expects the arguments that newInstance sets. getArguments returns null for a fragment
        // built without them.
        mPage = getArguments().getInt(ARG_PAGE);
        // Paired with unregisterListener in onDestroy, so the shared app instance stops calling
        // this fragment once it is destroyed.
        pcrew.registerListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        pcrew.unregisterListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.bills_page, container, false);
        this.billsList = view.findViewById(R.id.bills_list);
        this.noBillsDescription = view.findViewById(R.id.no_bills_tv);


        // A fresh adapter over pcrew.getBills(), whose constructor sorts that list in place.
        this.billsAdapter = new BillsListAdapter(this.getContext(),R.layout.bill_list_row,pcrew.getBills());
        this.billsList.setAdapter(this.billsAdapter);
        // The message shows only when there are no bills. INVISIBLE rather than GONE keeps its
        // layout space.
        if (pcrew.getBills().size() > 0 )
            this.noBillsDescription.setVisibility(View.INVISIBLE);
        else
            this.noBillsDescription.setVisibility(View.VISIBLE);

        this.billsList.setOnItemClickListener(billsListClickListener);
        return view;
    }

    @Override
    public void PCREWCurrentUserSignedIn() {

    }

    @Override
    public void PCREWCurrentUserSignedOut() {

    }

    @Override
    public void PCREWSomeUserChanged(User user) {

    }

    @Override
    public void PCREWTripsUpdated() {

    }

    @Override
    public void PCREWCurrentTripSet() {

    }

    @Override
    public void PCREWCrewUpdated() {

    }

    @Override
    public void toDoListUpdated() {

    }

    @Override
    public void PCREWBillsUpdated() {
        pcrew.log("Wallet Bills : Bills updated");
        // getContext is null while the fragment is detached, and the update is then ignored.
        // onCreateView builds the list again from the current bills.
        if (getContext() != null) {
            // Replacing the adapter, rather than notifying the old one, re-sorts the bills and
            // rebinds every row from the current list.
            this.billsAdapter = new BillsListAdapter(this.getContext(),R.layout.bill_list_row,pcrew.getBills());
            this.billsList.setAdapter(this.billsAdapter);
            if (pcrew.getBills().size() > 0 )
                this.noBillsDescription.setVisibility(View.INVISIBLE);
            else
                this.noBillsDescription.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void PCREWPinsUpdated() {

    }


    AdapterView.OnItemClickListener billsListClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Intent intent = new Intent(getContext(),AddBillActivity.class);
            // Row index i is used directly on pcrew.getBills() to read the bill's uid, which is
            // passed as the "billId" extra.
            intent.putExtra("billId", pcrew.getBills().get(i).getUid());
            startActivity(intent);
        }
    };
}
