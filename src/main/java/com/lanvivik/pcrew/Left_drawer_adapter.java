/*
 * Shows crews as drawer rows with a name, a destination and a picture. The constructor sorts the
 * list it is given, and getView then reads rows from that same list by position. Rows are recycled
 * through a ViewHolder kept in each view's tag. The picture comes from a bitmap already held by
 * the crew, else from a path in Firebase storage loaded by Glide, else from a fixed background
 * drawable.
 */
package com.lanvivik.pcrew;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.lanvivik.pcrew.Models.Firebase;

import java.util.ArrayList;
import java.util.Collections;

public class Left_drawer_adapter extends ArrayAdapter<Crews> {

    private Context context;
    private int rowLayoutId;
    private ArrayList<Crews> trips;

    public Left_drawer_adapter(Context context, int rowLayoutId, ArrayList<Crews> trips) {
        super(context, rowLayoutId, trips);
        this.context = context;
        this.rowLayoutId = rowLayoutId;
        this.trips = trips;

        // Sorts the caller's list in place by Crews' natural order; the ArrayAdapter was given the
        // same list, so its positions and the caller's list both follow the sorted order.
        Collections.sort(this.trips);
    }

    public int getCount() {
        return trips.size();
    }

    public Crews getItem(int i) {
        return trips.get(i);
    }


    @Override
    public long getItemId(int i) {
        // The id is just the row position, so it changes whenever the list is re-sorted or edited.
        return i;
    }


    private static class ViewHolder {
        private TextView trip_destination_tv;
        private TextView trip_name_tv;
        private ImageView trip_picture_iv;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A new row is inflated and its child views looked up only when no recycled view is
        // offered; otherwise the looked-up views come back from the tag.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(rowLayoutId, viewGroup, false);

            holder = new ViewHolder();
            holder.trip_name_tv         = view.findViewById(R.id.trip_name);
            holder.trip_destination_tv  = view.findViewById(R.id.trip_destination);
            holder.trip_picture_iv      = view.findViewById(R.id.trip_picture);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Crews trip = trips.get(i);
        holder.trip_name_tv.setText(trip.getName());
        holder.trip_destination_tv.setText(trip.getDestination());

        // Clearing cancels any Glide load still pending for a recycled row, so an earlier crew's
        // picture cannot land on this one after it is set below.
        if(holder.trip_picture_iv != null)
            Glide.clear(holder.trip_picture_iv);
        //Quick check done before the network call to refrain from calling the API when it is not needed
        if (trip.getPicture() != null)
            holder.trip_picture_iv.setImageBitmap(trip.getPicture());
        else if (trip.getPictureUrl() != null && !trip.getPictureUrl().isEmpty()) {
            // The picture URL is used as a child path of the shared storage reference, and
            // FirebaseImageLoader lets Glide fetch from that reference.
            Glide.with(context.getApplicationContext())
                    .using(new FirebaseImageLoader())
                    .load(Firebase.storage.child(trip.getPictureUrl()))
                    .into(holder.trip_picture_iv);
        } else {
            holder.trip_picture_iv.setImageDrawable(context.getApplicationContext().getResources().getDrawable(R.drawable.background));
        }



        return view;
    }

}
