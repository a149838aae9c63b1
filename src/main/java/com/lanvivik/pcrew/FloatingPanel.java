/*
 * A fragment that shows a bottom sheet with a header, an info bar and a content area, sized from
 * the screen height, and passes sheet states, slide direction, button taps and header taps to
 * optional callbacks set by the host. Title, description and friends text are kept in fields, so
 * setters called before onCreateView are applied when the views are built, and later calls update
 * the views directly. The callbacks are read when each event fires, so they can be set before or
 * after the view exists.
 */
package com.lanvivik.pcrew;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.google.firebase.storage.StorageReference;
import com.mahc.custombottomsheetbehavior.BottomSheetBehaviorGoogleMapsLike;

public class FloatingPanel extends Fragment {
    View panel;
    TextView titleTextView;
    TextView descriptionTextView;
    TextView secondaryTitleTextView;
    TextView friendsTextView;
    ImageView imageView;
    String title = "";
    String description = "";
    String friends_list = "";
    /**
     * Each stays null until its setter runs, and every event checks for null before calling it.
     */
    private FloatingPanelStateCallback mStatesCallback = null;
    private FloatingPanelButtonsCallback mButtonCallback = null;
    private FloatingPanelHeaderCallback mHeaderCallback = null;
    /**
     * Last slide offset seen. Starting at -1 makes the first in-range slide count as upward.
     */
    protected float offset = -1;
    /**
     * Shown only while dragging and hidden again on collapse or expand.
     */
    ImageButton leftNavButton;
    ImageButton rightNavButton;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.panel = inflater.inflate(R.layout.floating_panel, container, false);
        View bottomSheet = panel.findViewById(R.id.bottom_sheet);
        RelativeLayout header = this.panel.findViewById(R.id.header);
        LinearLayout horizontalLayout = this.panel.findViewById(R.id.horizontalLayout);
        RelativeLayout infoBar = this.panel.findViewById(R.id.info_bar);
        this.leftNavButton = this.panel.findViewById(R.id.upLeftIcon);
        this.rightNavButton = this.panel.findViewById(R.id.upRightIcon);

        // These use the same ids as leftNavButton and rightNavButton, so they are the same views
        // and carry the header-button listeners.
        ImageButton leftHeaderButton = this.panel.findViewById(R.id.upLeftIcon);
        ImageButton rightHeaderButton = this.panel.findViewById(R.id.upRightIcon);
        LinearLayout upLeftButton = this.panel.findViewById(R.id.upleft_button);
        LinearLayout upRightButton = this.panel.findViewById(R.id.upright_button);
        Button downLeftButton = this.panel.findViewById(R.id.downleft_button);
        Button downRightButton = this.panel.findViewById(R.id.downright_button);
        Button extraButton = this.panel.findViewById(R.id.extra_button);
        final BottomSheetBehaviorGoogleMapsLike behaviorGoogleMapsLike = BottomSheetBehaviorGoogleMapsLike.from(bottomSheet);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        Log.d("layout", "header % : " + getResources().getInteger(R.integer.header_screen_percentage));
        // Header height is a percentage of screen height, computed with integer division before
        // rounding. With a height of 1920 and 40 percent this gives 768; with 33 percent it gives
        // 633, because 633.6 is truncated.
        header.getLayoutParams().height = Math.round((height * (getResources().getInteger(R.integer.header_screen_percentage)) / 100));
        header.requestLayout();
        // Anchoring at the header height keeps the header in view when the sheet rests at the
        // anchor point.
        behaviorGoogleMapsLike.setAnchorPoint(header.getLayoutParams().height);
        // The content area gets what is left. With a height of 1920, a header of 768 and an info
        // bar of 144, it gets 1008.
        horizontalLayout.getLayoutParams().height = height - header.getLayoutParams().height - infoBar.getLayoutParams().height;
        horizontalLayout.requestLayout();

        // Hiding is turned off, yet state 6 is still handled below by pushing the sheet back to
        // collapsed.
        behaviorGoogleMapsLike.setHideable(false);
        behaviorGoogleMapsLike.addBottomSheetCallback(new BottomSheetBehaviorGoogleMapsLike.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // 1 dragging, 3 anchor point, 4 expanded, 5 collapsed, 6 hidden
                switch (newState) {
                    // Any other value, including settling, only logs in the default branch, so no
                    // callback is ever sent STATE_SETTLING.
                    case 3:
                        Log.d("bottomsheet-", "STATE_ANCHOR_POINT");
                        if (mStatesCallback != null){
                            mStatesCallback.onStateChanged(FloatingPanelStates.STATE_ANCHOR_POINT);
                        }
                        break;
                    case 5:
                        Log.d("bottomsheet-", "STATE_COLLAPSED");
                        leftNavButton.setVisibility(View.INVISIBLE);
                        rightNavButton.setVisibility(View.INVISIBLE);
                        if (mStatesCallback != null){
                            mStatesCallback.onStateChanged(FloatingPanelStates.STATE_COLLAPSED);
                        }
                        break;
                    case 1:
                        Log.d("bottomsheet-", "STATE_DRAGGING");
                        leftNavButton.setVisibility(View.VISIBLE);
                        rightNavButton.setVisibility(View.VISIBLE);

                        if (mStatesCallback != null){
                            mStatesCallback.onStateChanged(FloatingPanelStates.STATE_DRAGGING);
                        }
                        break;
                    case 4:
                        Log.d("bottomsheet-", "STATE_EXPANDED");
                        leftNavButton.setVisibility(View.INVISIBLE);
                        rightNavButton.setVisibility(View.INVISIBLE);

                        if (mStatesCallback != null){
                            mStatesCallback.onStateChanged(FloatingPanelStates.STATE_EXPANDED);
                        }
                        break;
                    case 6:
                        Log.d("bottomsheet-", "STATE_HIDDEN");
                        if (mStatesCallback != null){
                            mStatesCallback.onStateChanged(FloatingPanelStates.STATE_HIDDEN);
                        }
                        // After hidden is reported, the sheet is forced to collapsed, which later
                        // produces its own collapsed event.
                        behaviorGoogleMapsLike.setState(5);

                        break;
                    default:
                        Log.d("bottomsheet-", "STATE_SETTLING");
                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                Log.d("bottomsheet-", "offset: " + slideOffset);
                // Only offsets strictly between 0 and 1 report a direction, and an offset equal to
                // the previous one reports nothing. For example, 0.3 then 0.5 gives SLIDING_UP,
                // and 0.5 then 0.4 gives SLIDING_DOWN.
                if ((slideOffset > 0 && slideOffset < 1)) {
                    if (slideOffset > offset) {
                        if (mStatesCallback != null) {
                            mStatesCallback.onSlide(FloatingPanelSlidingDirection.SLIDING_UP, slideOffset);
                        }
                    } else if (slideOffset < offset) {
                        if (mStatesCallback != null) {
                            mStatesCallback.onSlide(FloatingPanelSlidingDirection.SLIDING_DOWN, slideOffset);
                        }
                    }
                }
                // Updated for every offset, including 0 and 1, so the next comparison starts from
                // the endpoint.
                offset = slideOffset;
            }
        });

        this.titleTextView = this.panel.findViewById(R.id.title);
        this.descriptionTextView = this.panel.findViewById(R.id.description);
        this.secondaryTitleTextView = this.panel.findViewById(R.id.title_small);
        this.friendsTextView = this.panel.findViewById(R.id.friends_list);
        // Applies text stored by setters that ran before the views existed.
        this.titleTextView.setText(this.title);
        this.secondaryTitleTextView.setText(this.title);
        this.descriptionTextView.setText(this.description);
        this.friendsTextView.setText(this.friends_list);
        this.imageView = this.panel.findViewById(R.id.imageView);
        // The sheet opens at the anchor point each time the view is created.
        behaviorGoogleMapsLike.setState(3);

        // Each button reports a fixed tag, listed on FloatingPanelButtonsCallback.
        upLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mButtonCallback !=  null){
                    mButtonCallback.onClickedButtonWithTag(0);
                }
            }
        });
        upRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mButtonCallback !=  null){
                    mButtonCallback.onClickedButtonWithTag(1);
                }
            }
        });
        downLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mButtonCallback !=  null){
                    mButtonCallback.onClickedButtonWithTag(2);
                }
            }
        });
        downRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mButtonCallback !=  null){
                    mButtonCallback.onClickedButtonWithTag(3);
                }
            }
        });
        extraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mButtonCallback !=  null){
                    mButtonCallback.onClickedButtonWithTag(4);
                }
            }
        });

        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mHeaderCallback != null){
                    mHeaderCallback.onClickedHeader();
                }
            }
        });

        // Because this is the same view as leftNavButton, it takes no taps after a collapse or
        // expand makes it invisible, until the next drag shows it again.
        leftHeaderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mHeaderCallback != null){
                    mHeaderCallback.onClickedLeftHeaderButton();
                }
            }
        });

        rightHeaderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mHeaderCallback != null){
                    mHeaderCallback.onClickedRightHeaderButton();
                }
            }
        });
        return this.panel;
    }

    /**
     * Null is ignored. Before the view exists the text is only stored; afterwards both the main
     * and the small title are updated.
     */
    public void setTitle(String text){
        if (text != null) {
            this.title = text;
            if (this.titleTextView != null) {
                this.titleTextView.setText(this.title);
                this.secondaryTitleTextView.setText(this.title);

            }
        }
    }

    public void setDescription(String text){
        if (text != null) {
            this.description = text;
            if (this.descriptionTextView != null) {
                this.descriptionTextView.setText(this.description);
            }
        }
    }

    public void setFriendsList(String text){
        if (text != null) {
            this.friends_list = text;
            if (this.friendsTextView != null) {
                this.friendsTextView.setText(this.friends_list);
            }
        }
    }

    /**
     * imageView is assigned only in onCreateView, so this must run after the view is created. A
     * null bitmap leaves the current image in place.
     */
    public void setImage(Bitmap bitmap){
        if (bitmap != null) {
            this.imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Needs an attached activity for its application context. A null reference is ignored, and the
     * loader decides how the storage reference is fetched.
     */
    public void setImage(StreamModelLoader loader, StorageReference reference){
        if (reference != null) {
            Glide.with(getActivity().getApplicationContext()).using(loader).load(reference).into(this.imageView);
        }
    }

    public enum FloatingPanelStates{
        STATE_DRAGGING, STATE_SETTLING, STATE_ANCHOR_POINT, STATE_EXPANDED, STATE_COLLAPSED, STATE_HIDDEN
    }

    public enum FloatingPanelSlidingDirection{
        SLIDING_UP, SLIDING_DOWN
    }

    /**
     * onSlide receives the raw sheet offset, between 0 and 1 exclusive.
     */
    public interface FloatingPanelStateCallback{
        void onStateChanged(FloatingPanelStates state);
        void onSlide(FloatingPanelSlidingDirection direction, float offset);
    }

    public void setStateCallback(FloatingPanelStateCallback callback){
        this.mStatesCallback = callback;
    }

    public void setButtonCallback(FloatingPanelButtonsCallback callback){
        this.mButtonCallback = callback;
    }

    public void setHeaderCallback(FloatingPanelHeaderCallback callback){
        this.mHeaderCallback = callback;
    }

    public interface FloatingPanelButtonsCallback{
        /*
            Tag 0 > Left up button
            Tag 1 > Right up button
            Tag 2 > Left down button
            Tag 3 > Right down button
            Tag 4 > Extra button
        */
        void onClickedButtonWithTag(int tag);
    }

    public interface FloatingPanelHeaderCallback{
        void onClickedHeader();
        void onClickedLeftHeaderButton();
        void onClickedRightHeaderButton();
    }

    /**
     * Divides by xdpi over the 160 dpi baseline; with an xdpi of 320, 100 px becomes 50. Any
     * exception, such as having no activity, returns 0.
     */
    private int pxToDp(int px) {
        try {
            DisplayMetrics displayMetrics = getActivity().getApplicationContext().getResources().getDisplayMetrics();
            int dp = Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
            return dp;
        } catch (Exception e) {
            return 0;
        }
    }
}
