/*
 * Feeds a grid of users, each cell showing a picture and a name, and lets taps toggle a selection
 * overlay on a cell. getView builds or reuses a cell, takes its picture from an in-memory bitmap,
 * a Firebase Storage path loaded through Glide, or a default drawable, and sets the overlay by
 * matching the user's uid against the caller's selected list. Taps are reported to the registered
 * UserSelectionListener, and with no listener set they change nothing. In single-selection mode a
 * tap on an unselected cell first hides the overlay on every recorded cell through deselectAll.
 */
package com.lanvivik.pcrew.Wallet.AddBill;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.lanvivik.pcrew.Models.Firebase;
import com.lanvivik.pcrew.Models.PCREWApp;
import com.lanvivik.pcrew.Models.User;
import com.lanvivik.pcrew.R;

import java.util.ArrayList;

public class UsersGridAdapter extends BaseAdapter {

    /**
     * Told of each overlay toggle. The adapter never edits the selected list itself, and getView
     * sets the overlay only from that list.
     */
    public interface UserSelectionListener{
        public void onUserSelected(User user);
        public void onUserDeselected(User user);
    }
    private Context mContext;
    private ArrayList<User> users = new ArrayList<>();
    /**
     * When false, selecting a cell first clears the overlay on all recorded cells. When true, each
     * cell toggles on its own.
     */
    private boolean multipleSelection = false;
    /**
     * Users to show as selected, matched by uid. When null, getView leaves the overlay as the
     * layout or a recycled view had it.
     */
    private ArrayList<User> selected;
    private UserSelectionListener clickListener;
    /**
     * Every view inflated by this adapter, whatever position it was built for, also a second one
     * for the same position. deselectAll() walks this list to hide every selection layer.
     */
    private ArrayList<View> UserViewsContainer = new ArrayList<>();

    /**
     * Stores the given lists by reference, so later changes to them show on the next getView.
     */
    public UsersGridAdapter(Context context, ArrayList<User> users, boolean multiSelection, ArrayList<User> selected) {
        mContext = context;
        this.multipleSelection = multiSelection;
        this.users = users;
        this.selected = selected;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public User getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int userPosition, View convertView, ViewGroup parent) {


        final ViewHolder holder;
        View view;
        // Only newly inflated views are added to UserViewsContainer. Recycled ones were added when
        // first built.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            view = layoutInflater.inflate(R.layout.add_bill_grid_item, parent, false);

            holder = new ViewHolder();
            holder.userpicture = view.findViewById(R.id.user_iv);
            holder.text = view.findViewById(R.id.user_name_tv);
            holder.layout = view.findViewById(R.id.user_cell_layout);
            holder.selectionLayer = view.findViewById(R.id.selection_layer);
            view.setTag(holder);

            UserViewsContainer.add(view);

        }
        else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        final User user = users.get(userPosition);


        // Picture sources in order of preference: a loaded bitmap, then a non-empty path resolved
        // under Firebase.storage, then the default drawable.
        if (user.getPicture() != null) {
            holder.userpicture.setImageBitmap(user.getPicture());
        } else if (user.getPictureurl() != null && !user.getPictureurl().isEmpty()){
            Glide.with(mContext.getApplicationContext())
                    .using(new FirebaseImageLoader())
                    .load(Firebase.storage.child(user.getPictureurl()))
                    .into(holder.userpicture);
        }
        else {
            holder.userpicture.setImageDrawable(mContext.getApplicationContext().getResources()
                    .getDrawable(R.drawable.profile_squared));
        }
        holder.text.setText(user.getName());
        final ViewHolder finalHolder = holder;
        // The listener is replaced on every bind, so a recycled cell reports the userPosition of
        // its latest bind.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(clickListener != null){
                    //detects if the element is selected
                    if (multipleSelection) {
                        // The overlay's visibility is the selection state: INVISIBLE means
                        // unselected, so a tap flips it and sends the matching callback.
                        if (finalHolder.selectionLayer.getVisibility() == View.INVISIBLE) {
                            finalHolder.selectionLayer.setVisibility(View.VISIBLE);
                            clickListener.onUserSelected(users.get(userPosition));
                        }
                        else {
                            finalHolder.selectionLayer.setVisibility(View.INVISIBLE);
                            clickListener.onUserDeselected(users.get(userPosition));
                        }
                    }
                    else {
                        if (finalHolder.selectionLayer.getVisibility() == View.INVISIBLE) {
                            // Hiding every recorded overlay first leaves only this cell shown
                            // among them. No onUserDeselected is sent for the cells cleared this
                            // way.
                            deselectAll();
                            finalHolder.selectionLayer.setVisibility(View.VISIBLE);
                            clickListener.onUserSelected(users.get(userPosition));
                        } else {
                            finalHolder.selectionLayer.setVisibility(View.INVISIBLE);
                            clickListener.onUserDeselected(users.get(userPosition));
                        }
                    }
                }
            }
        });
        // Linear scan by uid equality. For example, if selected holds users A and C, the cells for
        // A and C get a visible overlay and the cell for B is hidden.
        if(selected != null) {
            boolean isSelected = false;
            for (User selectedUser : selected) {
                if (selectedUser.getUid().equals(user.getUid())) {
                    isSelected = true;
                    break;
                }
            }
            if (isSelected)
                holder.selectionLayer.setVisibility(View.VISIBLE);
            else
                holder.selectionLayer.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    /**
     * Hides the selection layer of every recorded view.
     */
    private void deselectAll(){
        // A failure on any entry is caught and logged, so the loop still goes on to hide the
        // remaining views.
        for (int i=0;i<UserViewsContainer.size();i++) {
            try {
                if(UserViewsContainer.get(i) != null) {
                    ((ViewHolder) (UserViewsContainer.get(i)).getTag()).selectionLayer.setVisibility(View.INVISIBLE);
                }
            }
            catch (Exception e){
                PCREWApp.getInstance().log("Out of bound ");
            }
        }
    }
    static class ViewHolder {
        ImageView userpicture;
        TextView text;
        RelativeLayout layout;
        RelativeLayout selectionLayer;
    }

    /**
     * Passing null removes the listener, which makes taps do nothing.
     */
    public void setOnClickListener(@Nullable UserSelectionListener listener) {
        this.clickListener = listener;
    }
}
