/*
 * Shows the current trip held by the PCREWApp singleton: its name, destination and picture.
 * Invitations are collected in friendsArray, a list that starts as a copy of the crew and feeds
 * the list view. addUserWithEmail checks each entered email and looks it up through Firebase,
 * adding either the found user or a new pending one. Closing the screen compares that list with
 * the crew, registers any pending users that have no uid, then calls finalizeTrip to save everyone
 * through Firebase.addFriendsToCrew. Other buttons leave the crew or share an invitation link, and
 * the back key follows the close path.
 */
package com.lanvivik.pcrew;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import com.lanvivik.pcrew.AddCrew.InviteFriendsListViewAdapter;
import com.lanvivik.pcrew.Models.Firebase;
import com.lanvivik.pcrew.Models.PCREWApp;
import com.lanvivik.pcrew.Models.PCREWBaseActivity;
import com.lanvivik.pcrew.Models.User;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.Locale;

public class TripDetailActivity extends PCREWBaseActivity {
    /**
     * Singleton holding the current trip, current user and crew; it is read again each time it is
     * needed rather than copied into fields.
     */
    private PCREWApp pcrew = PCREWApp.getInstance();
    ConstraintLayout background;
    ListView invitedFriendsListView;
    InviteFriendsListViewAdapter invitedFriendsListAdapter;
    Button addFriendButton, leaveButton, shareButton;
    ImageButton closeButton;
    private ProgressDialog progress;
    /**
     * Backing list of invitedFriendsListAdapter, so every add must be followed by
     * notifyDataSetChanged. The close handler uses removeAll against the crew, so which entries
     * count as new depends on User.equals.
     */
    private ArrayList<User> friendsArray = new ArrayList<>();

    MaterialEditText inviteFriendEditText;
    /**
     * Count of successful registrations in the current save. It is reset to 0 before each batch
     * and compared with that batch's total of pending users.
     */
    static int pendingRegistered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_detail);

        background = findViewById(R.id.background);
        // Tapping empty space anywhere on the screen dismisses the soft keyboard.
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(TripDetailActivity.this);
            }
        });

        //Add the users of the crew in the invited users listview
        friendsArray.addAll(pcrew.getCrew());

        ImageView imageView = findViewById(R.id.imageView);

        TextView title = findViewById(R.id.title);
        TextView description = findViewById(R.id.description);
        leaveButton = findViewById(R.id.leaveButton);
        shareButton = findViewById(R.id.share_button);

        // Name and destination are set only when non-null; otherwise the text from the layout
        // stays.
        if (pcrew.getCurrentTrip().getName() != null){
            title.setText(pcrew.getCurrentTrip().getName());
        }

        if (pcrew.getCurrentTrip().getDestination() != null){
            description.setText(pcrew.getCurrentTrip().getDestination());
        }

        // The picture path is resolved under Firebase.storage and loaded through
        // FirebaseImageLoader. A null or empty path falls back to the bundled background drawable.
        if(pcrew.getCurrentTrip().getPictureUrl()!=null && !pcrew.getCurrentTrip().getPictureUrl().isEmpty()){
            // Load the image using Glide
            Glide.with(getApplicationContext())
                    .using(new FirebaseImageLoader())
                    .load(Firebase.storage.child(pcrew.getCurrentTrip().getPictureUrl()))
                    .into(imageView);
        }
        else{
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.background));
        }


        progress = new ProgressDialog(this);


        // THINGS RELATED TO INVITE A NEW FRIEND
        inviteFriendEditText = findViewById(R.id.invite_materialEditText);
        // Gives focus to the background so the email field does not start focused, because the add
        // button's first tap only moves focus to the field.
        background.requestFocus();

        // Initialize the friends listview
        invitedFriendsListView = findViewById(R.id.temporary_invited_friends_listview);
        invitedFriendsListAdapter = new InviteFriendsListViewAdapter(this, R.layout.temporary_friends_listview_row, friendsArray);
        invitedFriendsListView.setAdapter(invitedFriendsListAdapter);

        addFriendButton = findViewById(R.id.add_button_invite_friends);


        addFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two-step behaviour: if the field is not focused, a tap focuses it. If it is
                // focused, a tap submits the typed email, clears and unfocuses the field and hides
                // the keyboard.
                if(inviteFriendEditText.isFocused()){
                    addUserWithEmail(inviteFriendEditText.getText().toString());
                    inviteFriendEditText.clearFocus();
                    inviteFriendEditText.setText("");
                    hideKeyboard(TripDetailActivity.this);
                }
                else{
                    inviteFriendEditText.requestFocus();
                }
            }
        });

        closeButton = findViewById(R.id.closeButton);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check if there are new users to add
                ArrayList<User> friendsToAdd = new ArrayList<>(friendsArray);
                friendsToAdd.removeAll(pcrew.getCrew());

                // With nothing new to add, the screen closes at once with no dialog.
                if (!friendsToAdd.isEmpty()){
                    SweetAlertDialog sDialog = new SweetAlertDialog(TripDetailActivity.this, SweetAlertDialog.NORMAL_TYPE);
                    sDialog.setTitleText(getString(R.string.updating_the_crew))
                            .setContentText(String.format(getString(R.string.add_x_user_to_x),friendsToAdd.size(),pcrew.getCurrentTrip().getName()))
                            .setConfirmText(getString(R.string.YES))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {

                                    // IF THE EMAIL IS NOT REGISTERED (hence the Pending = true) AND THE UID IS NULL => ADD THE PENDING USER
                                    sDialog.cancel();

                                    progress.setTitle(getString(R.string.updating_the_crew));
                                    progress.setMessage(getString(R.string.just_a_moment));
                                    progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
                                    progress.show();


                                    pcrew.log("Updating crew");
                                    // Check how many users has to be added
                                    int pendingCounter = 0;

                                    // Counts only users that are pending and still have no uid.
                                    // Users returned by the email lookup or already registered
                                    // skip registration and go straight to finalizeTrip.
                                    for (User user : friendsToAdd) {
                                        if(user.getPending() && user.getUid() == null){
                                            pendingCounter ++;
                                        }
                                    }
                                    // If the counter is zero finalize the crew adding all the users
                                    if (pendingCounter == 0){
                                        finalizeTrip(friendsToAdd);
                                    }
                                    else{
                                        // If the counter is bigger than zero, register the users to Firebase and then finalize the trip
                                        pendingRegistered = 0;
                                        for (final User friend : friendsToAdd) {
                                            if(friend.getPending() && friend.getUid() == null){
                                                // A final copy of pendingCounter so the anonymous
                                                // listener can capture it.
                                                final int pendingTotal = pendingCounter;
                                                Firebase.registerPCREWUser(friend,"PENDING_USER_PASSWORD_PLACEHOLDER", getApplicationContext(), new Firebase.FirebaseRegisterEventListener() {
                                                    @Override
                                                    public void onRegisterSuccess(String pendingUserUid) {
                                                        pcrew.log("Pending user with email " + friend.getEmail() + " correctly saved");
                                                        // Sets the uid on the same User object that is in
                                                        // friendsToAdd, so finalizeTrip receives the new
                                                        // uid.
                                                        friend.setUid(pendingUserUid);
                                                        pendingRegistered ++;
                                                        if(pendingRegistered == pendingTotal){
                                                            for (User friend : friendsToAdd) {
                                                                pcrew.log(friend.getUid());
                                                            }
                                                            finalizeTrip(friendsToAdd);
                                                        }
                                                    }

                                                    @Override
                                                    public void onRegisterFailed(Exception e) {
                                                        pcrew.log(friend.getEmail() + " not added : " +  e.getLocalizedMessage());
                                                        pcrew.log("ERROR!");
                                                        // A failure does not increase the counter, so this
                                                        // batch never reaches finalizeTrip. The progress
                                                        // dialog is hidden and the activity stays open.
                                                        progress.hide();
                                                        Toast.makeText(getApplicationContext(), getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            })
                            .setCancelText(getString(R.string.NO))
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    // Choosing No drops the new invitations and closes the screen
                                    // without saving.
                                    sweetAlertDialog.cancel();

                                    finish();
                                }
                            })
                            .show();
                    // Tapping outside only dismisses the dialog; the activity stays open with its
                    // list unchanged.
                    sDialog.setCanceledOnTouchOutside(true);
                }
                else{
                    finish();
                }
            }
        });

        inviteFriendEditText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String email = v.getText().toString();

                // Only the IME Done action submits the email. Returning false means the event is
                // not reported as consumed.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    addUserWithEmail(email);
                    inviteFriendEditText.clearFocus();
                    inviteFriendEditText.setText("");
                    hideKeyboard(TripDetailActivity.this);
                }
                return false;
            }
        });

        leaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SweetAlertDialog sDialog = new SweetAlertDialog(TripDetailActivity.this, SweetAlertDialog.WARNING_TYPE);
                sDialog.setTitleText(getString(R.string.leave_crew))
                        .setContentText(getString(R.string.sure_leave_crew))
                        .setConfirmText(getString(R.string.yes_leave))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                PCREWApp pcrew = PCREWApp.getInstance();
                                // Leaves the crew and closes only when both the trip and the user
                                // exist; otherwise the dialog is simply dismissed.
                                if(pcrew.getCurrentTrip() != null && pcrew.getCurrentUser() != null){
                                    pcrew.leaveCrew(pcrew.getCurrentTrip(),pcrew.getCurrentUser());
                                    finish();
                                }
                                else{
                                    sDialog.cancel();
                                }
                            }
                        })
                        .show();
                sDialog.setCanceledOnTouchOutside(true);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Create Dynamic Crew Invitation Link and share it
                try {
                    // The link carries the current trip's uid as the crew query parameter and sets
                    // Android and iOS parameters. Any exception while building or sharing is only
                    // logged, and nothing is shown to the user.
                    DynamicLink link = FirebaseDynamicLinks.getInstance().createDynamicLink()
                            .setLink(Uri.parse("https://invite.example/?crew=" + PCREWApp.getInstance().getCurrentTrip().getUid()))
                            .setDomainUriPrefix("https://links.example")
                            .setAndroidParameters(new DynamicLink.AndroidParameters.Builder().build())
                            .setIosParameters(new DynamicLink.IosParameters.Builder("com.lanvivik.pcrew").build())
                            .buildDynamicLink();


                    Uri dynamicLinkUri = link.getUri();

                    Intent intent = new Intent();
                    // The invitation text is filled with the sender's name and the trip name,
                    // followed by a space and the dynamic link.
                    String message = String.format(getString(R.string.invitation_msg),PCREWApp.getInstance().getCurrentUser().getName(),PCREWApp.getInstance().getCurrentTrip().getName()) + " " + dynamicLinkUri;
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    intent.setType("text/plain");
                    startActivity(Intent.createChooser(intent, getResources().getText(R.string.send_to)));

                } catch (Exception e) {
                    // an issue occurred creating the link
                    PCREWApp.getInstance().log("Something went wrong sharing the dynamic link : " + e.getLocalizedMessage());
                }
            }
        });
    }

    @Override
    public void onBackPressed(){
        // Back goes through the close handler, so unsaved invitations trigger the same
        // confirmation as the close button.
        closeButton.callOnClick();
    }

    /**
     * Hides the progress dialog first, then saves only if a current trip exists; with no trip
     * nothing more happens and the screen stays open. On success the screen closes. On failure a
     * toast is shown and the activity remains, so the user can close again to retry.
     */
    private void finalizeTrip(ArrayList<User> friendsToAdd){
        progress.hide();
        if(pcrew.getCurrentTrip() != null) {
            Firebase.addFriendsToCrew(friendsToAdd, pcrew.getCurrentTrip(), new Firebase.FirebaseActionListener() {
                @Override
                public void onSuccess() {
                    pcrew.log("FRIENDS ADDED WITH SUCCESS ! : ");
                    finish();
                }

                @Override
                public void onFailed(Exception e) {
                    pcrew.log("SOME ERROR OCCURRED : " + e.getLocalizedMessage());
                    Toast.makeText(getApplicationContext(), getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private static void hideKeyboard(Activity activity) {
        // Each link of the chain is null-checked before use. The decor view's window token hides
        // the keyboard whichever view currently holds focus.
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Runs its checks in order: email format, the user's own address, duplicates in the list, then
     * list size. Only then does it start the asynchronous lookup. The first failing check shows an
     * error dialog and returns.
     */
    private void addUserWithEmail(String email){
        if(!isValidEmail(email)){
            SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
            inviteFriendEditText.setError(getString(R.string.insert_valid_email));
            pDialog.setTitleText(getString(R.string.insert_valid_email)).show();
            pDialog.setCanceledOnTouchOutside(true);

            return;
        }
        if(email.toUpperCase(Locale.ROOT).equals(pcrew.getCurrentUser().getEmail().toUpperCase(Locale.ROOT))){
            SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
            pDialog.setTitleText(getString(R.string.cannot_add_yourself)).show();
            pDialog.setCanceledOnTouchOutside(true);
            return;
        }

        // Check if the e-mail is already in the arrayList
        for (User user:friendsArray) {
            // The duplicate check covers existing crew members and earlier invitations alike,
            // since both are in friendsArray.
            if(user.getEmail().toUpperCase(Locale.ROOT).equals(email.toUpperCase(Locale.ROOT))){
                SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
                pDialog.setTitleText(getString(R.string.email_already_added)).show();
                pDialog.setCanceledOnTouchOutside(true);
                return;
            }
        }

        // The limit counts the whole list, crew included. Example: with MAX_NUM_FRIENDS of 10 and
        // 10 entries, the email is refused with the max-users dialog.
        if(friendsArray.size() < pcrew.MAX_NUM_FRIENDS){
            // FIND OUT IF THIS EMAIL IS ALREADY A PCREW LOGGED USER
            Firebase.getUserWithEmail(email, new Firebase.FirebaseEventListener() {
                @Override
                public void onUserFound(User user) {
                    // USER FOUND!! => ADD HIM TO THE ARRAY W/O RESETTING ANY FIELD
                    pcrew.log("User with this email " + email + " is present!!");
                    // A registered user is added as returned by the lookup, keeping its uid, so it
                    // needs no registration when saving.
                    friendsArray.add(user);
                    invitedFriendsListAdapter.notifyDataSetChanged();
                }

                @Override
                public void onUserNotFound() {
                    // IF THIS USER IS NOT REGISTERED => ADD HIM TO THE ARRAYLIST AN SHOW "Pending" TO HIS NAME
                    pcrew.log("No User with email " + email + " -> Adding the pending user");
                    // An unregistered address becomes a User built from the email and true, which
                    // marks it as pending. It has no uid, so the close handler will register it.
                    User pendingUser = new User(email,true);
                    friendsArray.add(pendingUser);
                    invitedFriendsListAdapter.notifyDataSetChanged();
                }
            });
        }
        else{
            SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
            pDialog.setTitleText(String.format(getString(R.string.reached_max_num_users),pcrew.MAX_NUM_FRIENDS)).show();
            pDialog.setCanceledOnTouchOutside(true);
        }
    }

    /**
     * Null or empty input returns false. Any other input must fully match Android's EMAIL_ADDRESS
     * pattern.
     */
    private static final boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    private int usersAlreadyInTheTrip(){
        // Counts the crew as held by the singleton, not the invitations in friendsArray.
        return pcrew.getCrew().size();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Refresh the invited friends list
        invitedFriendsListAdapter.notifyDataSetChanged();
    }

}
