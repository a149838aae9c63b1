/*
 * Turns the list of crew members into drawer rows showing name, email and picture. getView reuses
 * row views through a ViewHolder kept in the view's tag, so the three child lookups happen only
 * when a row is first inflated. Each bind resets the picture and then chooses one of three sources
 * for it.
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
import com.lanvivik.pcrew.Models.User;

import java.util.ArrayList;

/**
 * Rows of the right drawer: the current crew's members with name, email and picture.
 */
public class Right_drawer_adapter extends ArrayAdapter<User> {
    private Context context;
    private int rowLayoutId;
    /**
     * The same list handed to the ArrayAdapter superclass; rows read from it by position.
     */
    private ArrayList<User> members;

    public Right_drawer_adapter(Context context, int rowLayoutId, ArrayList<User> members) {
        super(context, rowLayoutId, members);
        this.context = context;
        this.rowLayoutId = rowLayoutId;
        this.members = members;
    }

    /**
     * Holds a row's child views, set once on inflation and read back through getTag on reuse.
     */
    private static class ViewHolder {
        private TextView name_tv;
        private TextView email_tv;
        private ImageView picture_iv;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A null view means there is nothing to recycle, so a fresh row is inflated without
        // attaching it to the parent.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(rowLayoutId, viewGroup, false);
            holder = new ViewHolder();
            holder.name_tv = view.findViewById(R.id.member_name);
            holder.email_tv = view.findViewById(R.id.member_email);
            holder.picture_iv = view.findViewById(R.id.member_picture);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        User member = members.get(i);
        holder.name_tv.setText(member.getName());
        holder.email_tv.setText(member.getEmail());
        // A recycled row may still have a Glide load running for its former member. Clearing it
        // stops that picture from landing on the new member's row.
        Glide.clear(holder.picture_iv);
        // Same order as the left drawer: in-memory bitmap, storage picture, then the default.
        if (member.getPicture() != null) {
            holder.picture_iv.setImageBitmap(member.getPicture());
        } else if (member.getPictureurl() != null && !member.getPictureurl().isEmpty()) {
            Glide.with(context.getApplicationContext())
                    .using(new FirebaseImageLoader())
                    .load(Firebase.storage.child(member.getPictureurl()))
                    .into(holder.picture_iv);
        } else {
            // Setting the default explicitly keeps a recycled row from showing the previous
            // member's bitmap.
            holder.picture_iv.setImageDrawable(context.getApplicationContext().getResources().getDrawable(R.drawable.defaultprofilepicture));
        }
        return view;
    }
}
