/*
 * Shows the signed-in user's name, email and profile picture, and offers a sign-out button.
 * onCreate reads the current user once from the shared app object and fills the text views. It
 * then picks the picture source: an in-memory bitmap first, or else a Firebase Storage path loaded
 * through Glide. Sign-out and the toolbar's home arrow both close the screen with finish().
 */
package com.lanvivik.pcrew;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.lanvivik.pcrew.Models.Firebase;
import com.lanvivik.pcrew.Models.PCREWBaseActivity;
import com.lanvivik.pcrew.Models.User;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The signed-in user's picture, name and email, and the sign-out; the home screen then goes back
 * to the landing screen.
 */
public class ProfileActivity extends PCREWBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        super.setupToolbar(getString(R.string.PROFILE), R.id.toolbar, R.id.toolbar_title);

        User user = pcrew.getCurrentUser();
        CircleImageView picture = findViewById(R.id.profile_image);
        // With no current user, the name, email and picture keep whatever the layout sets.
        if (user != null) {
            ((TextView) findViewById(R.id.username)).setText(user.getName());
            ((TextView) findViewById(R.id.user_email)).setText(user.getEmail());
            if (user.getPicture() != null) {
                picture.setImageBitmap(user.getPicture());
            } else if (user.getPictureurl() != null && !user.getPictureurl().isEmpty()) {
                // The stored picture url is a path under Firebase.storage, and the placeholder
                // shows until the download finishes. A null or empty path skips the load.
                Glide.with(getApplicationContext())
                        .using(new FirebaseImageLoader())
                        .load(Firebase.storage.child(user.getPictureurl()))
                        .placeholder(R.drawable.defaultprofilepicture)
                        .into(picture);
            }
        }

        Button signOut = findViewById(R.id.sign_out_button);
        signOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Firebase.signOut();
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen like the back button. The call still reaches the
        // superclass, so other menu items keep its handling.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }
}
