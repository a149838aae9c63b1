/*
 * Collects a name, a destination and an optional picture for a new crew, then creates it through
 * Firebase.createCrew and returns to the caller. Tapping the trip image runs pickImage, and
 * onActivityResult decodes the picked image into selectedTripImage. That bitmap waits there until
 * the next button builds a Crews object from the two text fields, the friends list and the
 * signed-in user. A non-cancelable progress dialog covers the asynchronous create call. The
 * success callback stores the crew as the app's current trip, logs an analytics event and finishes
 * with result code 1000.
 */
package com.lanvivik.pcrew.AddCrew;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvivik.pcrew.Crews;
import com.lanvivik.pcrew.Models.Firebase;
import com.lanvivik.pcrew.Models.PCREWApp;
import com.lanvivik.pcrew.Models.User;
import com.lanvivik.pcrew.R;
import com.rengwuxian.materialedittext.MaterialEditText;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AddTripActivity extends AppCompatActivity {
    private Toolbar toolbar;
    RelativeLayout background;
    MaterialEditText nameInput;
    MaterialEditText destinationInput;
    TextView titleBar;
    PCREWApp pcrew;
    /**
     * Request code for the image picker; onActivityResult only decodes results that come back with
     * this code.
     */
    final int PICK_PHOTO_FOR_AVATAR = 10;
    /**
     * Stays null until a picture is picked and decoded, and is handed to the Crews constructor as
     * it is, so a crew can be created with no picture.
     */
    Bitmap selectedTripImage = null;
    Uri selectedTripImageUri = null;
    CircleImageView tripImage;
    private ProgressDialog progress;

    /**
     * The same list instance is passed to Crews as its member list; the next button appends the
     * signed-in user to it just before building the crew.
     */
    final ArrayList<User> friends = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_trip);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The toolbar's own title is hidden because the toolbar_title view shows the text instead;
        // the up arrow enabled here is handled in onOptionsItemSelected.
        if(this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayShowTitleEnabled(false);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        pcrew = PCREWApp.getInstance();

        progress = new ProgressDialog(this);

        titleBar = toolbar.findViewById(R.id.toolbar_title);
        titleBar.setText(getString(R.string.new_crew_12));

        background = findViewById(R.id.background);
        nameInput = findViewById(R.id.crew_name);
        destinationInput = findViewById(R.id.crew_destination);

        ImageButton btnNext = findViewById(R.id.button_next);
        tripImage = findViewById(R.id.trip_image);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both checks run even when the first one fails, so an empty name and an empty
                // destination can show their errors at the same time.
                boolean fieldsValid = true;
                if(nameInput.getText().length() == 0) {
                    nameInput.setError(getString(R.string.set_name_crew));
                    fieldsValid = false;
                }
                if(destinationInput.getText().length() == 0) {
                    destinationInput.setError(getString(R.string.set_destination_crew));
                    fieldsValid = false;
                }
               //TODO check start and end dates
                if(fieldsValid) {
                    progress.setTitle(getString(R.string.creating_the_crew));
                    progress.setMessage(getString(R.string.just_a_moment));
                    // Not cancelable, so the dialog stays up until one of the create callbacks
                    // hides it, or at once when nobody is signed in.
                    progress.setCancelable(false);

                    progress.show();

                    // With no signed-in user nothing is created and the dialog is hidden again at
                    // once, leaving the form as it was.
                    if (pcrew.getCurrentUser() != null) {
                        friends.add(pcrew.getCurrentUser());
                        final Crews crew = new Crews(
                                nameInput.getText().toString(),
                                destinationInput.getText().toString(),
                                //TODO add a way to set start and end dates
                                friends,
                                pcrew.getCurrentUser(),
                                selectedTripImage );

                        Firebase.createCrew(crew, new Firebase.FirebaseCreateCrewListener() {
                            @Override
                            public void onCreateCrewSuccess(String UID) {
                                //The crew is created, return to the calling activity
                                pcrew.log("TRIP CREATED WITH SUCCESS ! : " + UID);

                                // The UID exists only once the database has created the crew, so
                                // it is set before the crew becomes the current trip and is sent
                                // with the analytics event.
                                crew.setUid(UID);
                                pcrew.setCurrentTrip(crew);
                                Firebase.logEvent(AddTripActivity.this, Firebase.Analytics.newCrewEvent, crew);
                                progress.hide();
                                Intent returnIntent = getIntent();
                                // The starting intent is reused as the result data; 1000 is the
                                // result code the calling activity receives.
                                setResult(1000, returnIntent);
                                finish();
                            }

                            @Override
                            public void onCreateCrewFailed(Exception e) {
                                //TODO: Handle the error
                                pcrew.log("SOME ERROR OCCURRED : " + e.getLocalizedMessage());
                                Toast.makeText(getApplicationContext(), "SOME ERROR OCCURRED", Toast.LENGTH_SHORT).show();
                                // On failure the activity stays open with the entered values, so
                                // the user can tap next again.
                                progress.hide();
                            }
                        });
                    } else {
                        progress.hide();
                    }

                }

            }
        });

        tripImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });


        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard( AddTripActivity.this );
            }
        });
    }

    public void pickImage() {
        // Check permission
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, PICK_PHOTO_FOR_AVATAR);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and results for other request codes leave the current picture unchanged.
        if (requestCode == PICK_PHOTO_FOR_AVATAR && resultCode == Activity.RESULT_OK) {
            // Uri contains the location image
            if (data == null)
                return;
            selectedTripImageUri = data.getData();

            // Try-with-resources closes the stream; if the content cannot be decoded, decodeStream
            // returns null and the image view is cleared.
            try (InputStream picture = getContentResolver().openInputStream(data.getData())) {

                selectedTripImage = BitmapFactory.decodeStream(picture);

                tripImage.setImageBitmap(selectedTripImage);
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static so any activity can call it; it asks the input method service to hide the keyboard
     * for the window that owns the decor view, with no extra flags.
     */
    public static void hideKeyboard(Activity activity) {
        if(activity !=null
                && activity.getWindow()!=null
                && activity.getWindow().getDecorView()!=null){
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View v = activity.getWindow().getDecorView();
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow finishes without setting a result, so the caller gets the default cancelled
        // result.
        if(item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }
}
