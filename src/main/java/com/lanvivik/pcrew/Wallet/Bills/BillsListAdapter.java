/*
 * Shows one row per bill: the payer's name and picture, the amount in euros, the description, and
 * the names of the people the bill was paid for. Bills are sorted once at construction. Each bind
 * looks up the payer uid through PCREWApp.findUserWithUid, and only when that returns a user are
 * the row's fields filled. Each paid-for uid is then looked up the same way and its name appended
 * to a shared string. The ViewHolder's bill field ties each callback to the bind that started it,
 * so a row rebound to another bill ignores the older lookups.
 */
package com.lanvivik.pcrew.Wallet.Bills;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.lanvivik.pcrew.Models.Bill;
import com.lanvivik.pcrew.Models.Firebase;
import com.lanvivik.pcrew.Models.PCREWApp;
import com.lanvivik.pcrew.Models.User;
import com.lanvivik.pcrew.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class BillsListAdapter extends ArrayAdapter<Bill> {

    private Context context;
    private int rowLayoutId;
    private ArrayList<Bill> bills;
    private static class ViewHolder{
        private TextView description_tv;
        private TextView who_paid_name_tv;
        private ImageView who_paid_picture_iv;
        private TextView for_who_tv;
        private TextView amount_tv;
        /** The bill the row shows now; a lookup for an earlier one leaves the row alone. */
        private Bill bill;
    }

    public BillsListAdapter(Context context, int resource, ArrayList<Bill> objects) {
        super(context, resource, objects);
        this.context = context;
        this.rowLayoutId = resource;
        this.bills = objects;
        // Sorts the passed list in place by Bill's natural order. The caller's list is reordered
        // too, and positions index the sorted order.
        Collections.sort(this.bills);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder finalHolder;

        if (convertView == null){
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(this.rowLayoutId,parent,false);

            finalHolder = new ViewHolder();
            finalHolder.who_paid_name_tv = convertView.findViewById(R.id.user_name);
            finalHolder.amount_tv = convertView.findViewById(R.id.amount);
            finalHolder.description_tv = convertView.findViewById(R.id.description);
            finalHolder.for_who_tv = convertView.findViewById(R.id.paid_for);
            finalHolder.who_paid_picture_iv = convertView.findViewById(R.id.user_photo);

            convertView.setTag(finalHolder);

        }
        else {
            //View already built, get the holder
            finalHolder = (ViewHolder) convertView.getTag();
        }

        final Bill bill = bills.get(position);
        // Set before the lookup starts, so the callbacks can compare against the bill this row
        // shows now.
        finalHolder.bill = bill;

        // The row's fields are set only once the payer lookup returns a non-null user, and only
        // while the row still shows this bill. Otherwise a recycled row keeps its contents.
        PCREWApp.getInstance().findUserWithUid(bill.getWhoPaid(), new PCREWApp.PCREWGetUserListener() {
            @Override
            public void onUserFound(User user) {
                if (user != null && finalHolder.bill == bill) {
                    finalHolder.who_paid_name_tv.setText((user.getName() != null ? user.getName() : "Unknown"));
                    // Two decimals in the default locale followed by a euro sign. For example,
                    // 12.5 becomes 12.50€, or 12,50€ in a comma-decimal locale.
                    finalHolder.amount_tv.setText(String.format("%.2f",bill.getAmount())+ "\u20ac");
                    finalHolder.description_tv.setText(bill.getDescription());
                    // One builder per payer callback, shared by all paid-for lookups. Names are
                    // appended in the order the lookups answer, separated by commas with no space,
                    // so answers for Ann then Ben give "Ann,Ben".
                    final StringBuilder paidForString = new StringBuilder();
                    for (Map.Entry<String, String> entry : bill.getPaidFor().entrySet()){
                        PCREWApp.getInstance().findUserWithUid(entry.getKey(), new PCREWApp.PCREWGetUserListener() {
                            @Override
                            public void onUserFound(User user) {
                                if (user != null) {
                                    if (paidForString.length() == 0)
                                        paidForString.append(user.getName() != null ? user.getName() : "Unknown");
                                    else
                                        paidForString.append("," + (user.getName() != null ? user.getName() : "Unknown"));
                                }
                                // The text is refreshed after every answer, including one with a
                                // null user, as long as the row still shows this bill.
                                if (finalHolder.bill == bill) finalHolder.for_who_tv.setText(paidForString);
                            }

                            @Override
                            public void onUserNotFound() {

                            }
                        });
                    }

                    // Same picture preference as for grid cells: bitmap, then storage path, then
                    // the default drawable.
                    if (user.getPicture() != null) {
                        finalHolder.who_paid_picture_iv.setImageBitmap(user.getPicture());
                    } else if (user.getPictureurl() != null && !user.getPictureurl().isEmpty()){
                        Glide.with(context.getApplicationContext())
                                .using(new FirebaseImageLoader())
                                .load(Firebase.storage.child(user.getPictureurl()))
                                .into(finalHolder.who_paid_picture_iv);
                    }
                    else {
                        finalHolder.who_paid_picture_iv.setImageDrawable(context.getApplicationContext().getResources()
                                .getDrawable(R.drawable.profile_squared));
                    }
                }
            }

            // When the payer is not found, the row keeps whatever an earlier bind put in it.
            @Override
            public void onUserNotFound() {

            }
        });

        return convertView;
    }

    @Override
    public int getCount() {
        // Logs on every call, and the list framework calls getCount often.
        PCREWApp.getInstance().log("pcrew bills : " + this.bills.size());
        return this.bills.size();
    }

    @Override
    public Bill getItem(int position) {
        return this.bills.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow the sorted order.
        return position;
    }
}
