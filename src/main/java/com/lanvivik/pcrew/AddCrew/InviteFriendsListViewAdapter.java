/*
 * Backs a list of users being invited to a crew, one row per entry in the caller's ArrayList. Each
 * row shows the email, then either an unregistered label or the user's name, then an avatar. A
 * delete button removes that user from the shared list. Rows are recycled through a ViewHolder
 * kept in the view's tag.
 */
package com.lanvivik.pcrew.AddCrew;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.lanvivik.pcrew.Models.Firebase;
import com.lanvivik.pcrew.Models.User;
import com.lanvivik.pcrew.R;

import java.util.ArrayList;

public class InviteFriendsListViewAdapter extends ArrayAdapter<User> {
    private Context context;
    private int rowLayoutId;
    /**
     * The same list is given to the superclass and kept here, so removals through this reference
     * change what getCount and getItem report.
     */
    private ArrayList<User> temporaryUsers;

    public InviteFriendsListViewAdapter(Context context, int rowLayoutId, ArrayList<User> temporaryUsers) {
        super(context, rowLayoutId, temporaryUsers);
        this.context = context;
        this.rowLayoutId = rowLayoutId;
        this.temporaryUsers = temporaryUsers;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A row is inflated only when there is no recycled view; its looked-up child views are
        // cached in the tag so later calls skip findViewById.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(rowLayoutId, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.emailTextView = convertView.findViewById(R.id.temp_email_row);
            viewHolder.tempUserProfilePicIV = convertView.findViewById(R.id.temp_image_row);
            viewHolder.registrationTextView = convertView.findViewById(R.id.temp_registered_row);
            viewHolder.delete_button = convertView.findViewById(R.id.delete_invited_friend_row_button);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The listener is rebound on every call because a recycled row may now show a different
        // position; it captures the position this call is drawing.
        viewHolder.delete_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Remove this friend from the list
                temporaryUsers.remove(position);
                // Removing by index shifts later entries down, for example removing index 1 of 3
                // moves the old index 2 to 1; the refresh redraws rows so their listeners capture
                // the new positions.
                notifyDataSetChanged();
            }
        });

        final User temporaryUser = temporaryUsers.get(position);

        viewHolder.emailTextView.setText(temporaryUser.getEmail());

        // Pending users are shown as unregistered with the bundled default picture, whatever
        // picture data they carry.
        if(temporaryUser.getPending()){
            //USER IS NOT REGISTERED YET
            viewHolder.registrationTextView.setText(context.getApplicationContext().getString(R.string.unregistered_user));
            viewHolder.tempUserProfilePicIV.setImageDrawable(context.getApplicationContext().getResources().getDrawable(R.drawable.defaultprofilepicture));

        } else {
            //USER IS REGISTERED
            viewHolder.registrationTextView.setText(temporaryUser.getName());
            // Avatar order: an in-memory bitmap first, then the default picture when there is no
            // path, otherwise Glide loads the path from Firebase Storage.
            if(temporaryUser.getPicture() != null) {
                viewHolder.tempUserProfilePicIV.setImageBitmap(temporaryUser.getPicture());
            } else if (temporaryUser.getPictureurl() == null || temporaryUser.getPictureurl().isEmpty()){
                viewHolder.tempUserProfilePicIV.setImageDrawable(context.getApplicationContext().getResources().getDrawable(R.drawable.defaultprofilepicture));
            } else {
                //Get picture from Firebase if the picture is on Storage
                Glide.with(context.getApplicationContext())
                        .using(new FirebaseImageLoader())
                        .load(Firebase.storage.child(temporaryUser.getPictureurl()))
                        .into(viewHolder.tempUserProfilePicIV);
            }
        }
        return convertView;
    }

    @Override
    public int getCount(){
        return this.temporaryUsers.size();
    }

    @Override
    public User getItem(int position){
        return this.temporaryUsers.get(position);
    }

    @Override
    public long getItemId(int position){
        // The id is just the position, so it changes for every row after a removal.
        return position;
    }

    private static class ViewHolder {
        private TextView emailTextView;
        private ImageView tempUserProfilePicIV;
        private TextView registrationTextView;
        private ImageButton delete_button;
    }
}
