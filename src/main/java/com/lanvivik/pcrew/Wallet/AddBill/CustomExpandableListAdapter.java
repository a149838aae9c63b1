/*
 * Backs the add/edit bill form as an expandable list of five groups at fixed positions: who paid,
 * amount, for whom, description and date. groupItemDetail keeps one display string per group.
 * getGroupView shows that string under each title, the child views write into it as the user types
 * or picks crew members, and the getters read it back for AddBillActivity's checks. The payer and
 * the beneficiaries are also kept as User objects in whoPaid and forWhoPaid. In edit mode the
 * constructor prefills everything from a Bill, resolving user ids through PCREWApp callbacks that
 * refresh the list when they run.
 */
package com.lanvivik.pcrew.Wallet.AddBill;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lanvivik.pcrew.Models.Bill;
import com.lanvivik.pcrew.Models.PCREWApp;
import com.lanvivik.pcrew.Models.User;
import com.lanvivik.pcrew.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public class CustomExpandableListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private String[] expandableListTitle;

    /**
     * Single payer, null until one is chosen; deselecting sets it back to null.
     */
    private User whoPaid = null;
    /**
     * Users the bill is split among, kept without duplicates; the activity reads this same list
     * through getForWhoPaid.
     */
    private ArrayList<User> forWhoPaid = new ArrayList<>();

    /**
     * These positions must match the title order in AddBillActivity.BILL_INFO, and they serve as
     * switch labels in getChildView.
     */
    private final int whoPaidIndex = 0;
    private final int amountPaidIndex = 1;
    private final int forWhoPaidIndex = 2;
    private final int descriptionPaidIndex = 3;
    private final int dateIndex = 4;

    private ChildUserSelectionListener userClickListener;

    /**
     * Detail text per group, indexed by the constants above; the amount and the description are
     * read back from here as strings.
     */
    ArrayList<String> groupItemDetail = new ArrayList<>();

    public CustomExpandableListAdapter(Context context, String[] expandableListTitle, Bill bill) {
        this.context = context;
        this.expandableListTitle = expandableListTitle;


        // In add mode every group starts empty, and today's date, formatted by the app's
        // dateFormatter, is inserted at dateIndex so the date group shows it.
        if (bill == null){
            for (String s : expandableListTitle) {
                groupItemDetail.add("");
            }

            groupItemDetail.add(dateIndex, PCREWApp.getInstance().dateFormatter.format(Calendar.getInstance().getTime()));
        }else{
            // Edit mode holds one entry per title; a user looked up later fills in its entry.
            for (String s : expandableListTitle) {
                groupItemDetail.add("");
            }
            // The payer is stored as a uid. When the user is found, whoPaid and its detail text
            // are set and the list redraws. If the user is not found, the group stays empty and
            // getWhoPaid returns null, so the activity asks for a payer.
            PCREWApp.getInstance().findUserWithUid(bill.getWhoPaid(), new PCREWApp.PCREWGetUserListener() {
                @Override
                public void onUserFound(User user) {
                    whoPaid = user;

                    if (whoPaid != null) {
                        ArrayList<User> who = new ArrayList<>();
                        who.add(whoPaid);

                        groupItemDetail.set(whoPaidIndex, getUserListStringFrom(who));
                    }

                    notifyDataSetChanged();
                }

                @Override
                public void onUserNotFound() {

                }
            });
            // Float.toString gives "12.5" for 12.5f, which getAmountPaid parses back unchanged if
            // the user never edits the amount.
            groupItemDetail.set(amountPaidIndex, Float.toString(bill.getAmount()));

            // Only the keys of paidFor are used, as user ids. Each found user is appended and the
            // joined names are rewritten, so with three ids the detail grows by one name per
            // callback.
            for (Map.Entry<String, String> entry : bill.getPaidFor().entrySet()) {
                PCREWApp.getInstance().findUserWithUid(entry.getKey(), new PCREWApp.PCREWGetUserListener() {
                    @Override
                    public void onUserFound(User user) {
                        if (user != null){
                            forWhoPaid.add(user);
                        }

                        groupItemDetail.set(forWhoPaidIndex, getUserListStringFrom(forWhoPaid));
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onUserNotFound() {

                    }
                });
            }
            // The stored date string is shown, though the activity stamps the current time when it
            // uploads.
            groupItemDetail.set(descriptionPaidIndex, bill.getDescription());
            groupItemDetail.set(dateIndex, bill.getDateString());
        }
    }

    @Override
    public Object getChild(int listPosition, int expandedListPosition) {
        // The child object is the name of the crew member
        return PCREWApp.getInstance().getCrew().get(expandedListPosition).getName();
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition) {
        return expandedListPosition;
    }

    @Override
    public View getChildView(final int groupPosition, int expandedListPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final Context context = parent.getContext();
        ViewGroup newView;

        LayoutInflater layoutInflater = LayoutInflater.from(context);

        switch (groupPosition){
            case whoPaidIndex:
            case forWhoPaidIndex:
                newView = null;
                if(convertView == null){
                    layoutInflater.inflate(R.layout.add_bill_child_grid, null);
                }
                newView = (ViewGroup) layoutInflater.inflate(R.layout.add_bill_child_grid, null);

                GridView gridView = newView.findViewById(R.id.users_grid_view);
                gridView.setNumColumns(3);
                // Who paid uses single selection and for whom uses multi selection; selectedUsers
                // ends up null when nothing has been chosen yet.
                boolean multiselect = false;

                ArrayList<User> selectedUsers = new ArrayList<>();
                if (groupPosition == whoPaidIndex){
                    if (this.whoPaid != null) {
                        selectedUsers.add(this.whoPaid);
                    } else {
                        selectedUsers = null;
                    }
                }

                if(groupPosition == forWhoPaidIndex){
                    multiselect = true;
                    if (this.forWhoPaid != null && !this.forWhoPaid.isEmpty()) {
                        // This hands the grid the adapter's own list, not a copy.
                        selectedUsers = this.forWhoPaid;
                    } else {
                        selectedUsers = null;
                    }

                }


                final UsersGridAdapter usersGridAdapter =
                        new UsersGridAdapter(context, PCREWApp.getInstance().getCrew(), multiselect, selectedUsers);
                gridView.setAdapter(usersGridAdapter);

                // The grid height is set so that every crew member fits: rows = ceil(crew / 3),
                // and height = rows × (120dp + 4dp) in pixels. E.g. 7 members at density 2 give 3
                // rows and 3 × 248 = 744 px.
                float density = context.getResources().getDisplayMetrics().density;

                int items_per_row = 3;
                float grid_item_length = 120*density;// 120dp converted to pixels
                float grid_item_padding = 1*4*density;// 4dp converted to pixels

                double userNumber = PCREWApp.getInstance().getCrew().size();
                int rows = (int) Math.ceil(userNumber/items_per_row);

                int newheight = Math.round(rows*(grid_item_length+grid_item_padding));
                gridView.getLayoutParams().height = newheight;

                usersGridAdapter.setOnClickListener(new UsersGridAdapter.UserSelectionListener() {
                    @Override
                    public void onUserSelected(User user) {
                        // Selections are recorded only while a listener is registered; the inner
                        // null check repeats this outer one.
                        if(userClickListener != null){

                            if (groupPosition == whoPaidIndex) {
                                whoPaid = user;

                                ArrayList<User> who = new ArrayList<>();
                                who.add(whoPaid);

                                groupItemDetail.set(groupPosition, getUserListStringFrom(who));
                            }

                            if (groupPosition == forWhoPaidIndex) {
                                // contains keeps the same user from being added twice if the grid
                                // reports a repeated selection.
                                if (!forWhoPaid.contains(user)) {

                                    forWhoPaid.add(user);

                                    groupItemDetail.set(groupPosition, getUserListStringFrom(forWhoPaid));
                                }
                            }


                            if (userClickListener != null) {
                                userClickListener.onUserSelected(user, groupPosition);
                            }
                        }

                    }

                    @Override
                    public void onUserDeselected(User user){

                        if(groupPosition == whoPaidIndex){

                            // Clearing the payer sets its detail to null, so the row shows no
                            // payer and the activity rejects the form.
                            whoPaid = null;
                            groupItemDetail.set(groupPosition, null);
                        }

                        if (groupPosition == forWhoPaidIndex){

                            forWhoPaid.remove(user);
                            groupItemDetail.set(groupPosition, getUserListStringFrom(forWhoPaid));

                        }

                        if(userClickListener != null){
                            userClickListener.onUserDeselected(user, groupPosition);

                        }
                    }
                });

                break;

            case amountPaidIndex:
            case descriptionPaidIndex:
                newView = (ViewGroup) layoutInflater.inflate(R.layout.add_bill_child_edittext, null);

                final EditText infoEditText = newView.findViewById(R.id.info_et);

                if (groupPosition == amountPaidIndex){
                    // The current value is shown as a hint, e.g. "12.5 €", while the box itself
                    // stays blank and groupItemDetail keeps the stored value until the user types.
                    infoEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                    if (!groupItemDetail.get(groupPosition).isEmpty()){
                        infoEditText.setHint(groupItemDetail.get(groupPosition) + " €");
                    }else{
                        infoEditText.setHint(context.getString(R.string.how_much));
                    }

                } else if(groupPosition == descriptionPaidIndex){
                    infoEditText.setInputType(InputType.TYPE_CLASS_TEXT);

                    if (!groupItemDetail.get(groupPosition).isEmpty()){
                        infoEditText.setHint(groupItemDetail.get(groupPosition));
                    }else{
                        infoEditText.setHint(context.getString(R.string.description_bill));
                    }
                }

                infoEditText.requestFocus();

                // Every edit is copied into groupItemDetail at once, so getAmountPaid and
                // getDescription see typed text without the Done key; clearing the box stores an
                // empty string.
                infoEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        PCREWApp.getInstance().log("text changed");

                        String infoText = s.toString();
                        groupItemDetail.set(groupPosition, infoText);
                    }
                });

                infoEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Identifier of the action. This will be either the identifier you supplied,
                        // or EditorInfo.IME_NULL if being called due to the enter key being pressed.
                        String infoText = v.getText().toString();
                        // Done stores the same text again; returning false lets the default editor
                        // action run as well.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            PCREWApp.getInstance().log(groupPosition + " : " + infoText);

                            groupItemDetail.set(groupPosition, infoText);

                        }
                        return false;
                    }
                });

                break;

            case dateIndex:
                // The date cannot be modified by the user
                newView = null;
                break;

            default:
                newView = null;
        }



        return newView;
    }

    public void setOnChildClickListener(ChildUserSelectionListener listener){
        this.userClickListener = listener;
    }

    @Override
    public int getChildrenCount(int listPosition) {
        // Every group but the date has a single child
        if (listPosition != dateIndex){
            return 1;
        }

        // With zero children the date group cannot open, so getChildView's dateIndex branch is not
        // reached through this adapter.
        return 0;
    }

    @Override
    public Object getGroup(int listPosition) {
        return expandableListTitle[listPosition];
    }

    @Override
    public int getGroupCount() {
        return this.expandableListTitle.length;
    }

    @Override
    public long getGroupId(int listPosition) {
        return listPosition;
    }

    @Override
    public View getGroupView(int listPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String listTitle = (String) getGroup(listPosition);
        LayoutInflater layoutInflater = (LayoutInflater) this.context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Recycled row views are reused; the title and detail are set again every time, so no
        // stale text remains.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.add_bill_row_expandable, null);
        }

        TextView listTitleTextView = convertView.findViewById(R.id.expandable_title);
        TextView listDetailTextView = convertView.findViewById(R.id.expandable_detail);

        if (listTitleTextView != null) {
            listTitleTextView.setTypeface(null, Typeface.BOLD);
            listTitleTextView.setText(listTitle);
        }

        if (listDetailTextView != null){
            if (listPosition == amountPaidIndex){
                // The amount detail gets a euro sign, e.g. "12.5 €"; an empty amount shows just "
                // €".
                listDetailTextView.setText(groupItemDetail.get(listPosition) + " €");
            }else{
                listDetailTextView.setText(groupItemDetail.get(listPosition));
            }
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
        // Only the date group is read-only.
        return (listPosition != dateIndex);
    }

    /**
     * Joins user names with ", ": names x and y give "x, y", and a null or empty list gives "". A
     * user with no name adds nothing, but the separator before it is still written.
     */
    private String getUserListStringFrom(ArrayList<User> usersList){
        if (usersList == null || usersList.isEmpty()){
            return "";
        }else{
            StringBuilder bld = new StringBuilder();
            for (User u : usersList) {
                if (bld.length() > 0) {
                    bld.append(", ");
                }
                if (u.getName() != null){
                    bld.append(u.getName());
                }
            }

            return bld.toString();
        }
    }

    public User getWhoPaid(){
        return whoPaid;
    }

    public ArrayList<User> getForWhoPaid(){
        return forWhoPaid;
    }

    /**
     * Parses the amount text. Unparsable text such as "" or "abc" is logged and yields 0, which
     * the activity's range check rejects; "12.50" gives 12.5f.
     */
    public float getAmountPaid(){

        String amountString = groupItemDetail.get(amountPaidIndex);

        float amount = 0;

        try{
            amount = Float.parseFloat(amountString);
        }catch(NumberFormatException nfe){
            System.out.println("Could not parse " + nfe);
        }

        return amount;
    }

    /**
     * Returns the raw description text, which in add mode stays empty until the user types.
     */
    public String getDescription(){

        return groupItemDetail.get(descriptionPaidIndex);

    }

    /**
     * Notified after the adapter has updated its own state, with the position of the group the
     * change came from.
     */
    public interface ChildUserSelectionListener {

        void onUserSelected(User user, int groupPosition);
        void onUserDeselected(User user, int groupPosition);


    }
}
