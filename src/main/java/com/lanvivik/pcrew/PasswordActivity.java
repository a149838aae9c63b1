/*
 * Second login step: shows the email passed in the intent, loads that user's profile picture, and
 * signs in with the typed password. Firebase callbacks drive the flow. A user lookup sets the
 * picture, and a sign-in call either opens HomeActivity or shows an error toast. The progress
 * dialog is shown before sign-in and dismissed in both outcomes. A forgot-password button sends a
 * reset email to the same address through a confirmation dialog that turns into a success message.
 */
package com.lanvivik.pcrew;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.auth.FirebaseUser;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import com.lanvivik.pcrew.Models.Firebase;
import com.lanvivik.pcrew.Models.PCREWBaseActivity;
import com.lanvivik.pcrew.Models.User;
import com.rengwuxian.materialedittext.MaterialEditText;

import de.hdodenhof.circleimageview.CircleImageView;

public class PasswordActivity extends PCREWBaseActivity {

    TextView email_tv;
    MaterialEditText password_edittext;
    RelativeLayout background_rl;
    ImageButton nextButton;
    String TAG = "Authentication ****";
    /**
     * Used both for the length check and in the error text, so changing it keeps the two in step.
     */
    private int MIN_PWD_LENGTH = 6;
    Uri pictureUriExtra;
    private ProgressDialog progress;
    private Button forgotPasswordButton;

    /**
     * Read once from the intent extras and reused for the lookup, sign-in and password reset.
     */
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        super.setupToolbar(getString(R.string.PASSWORD),R.id.toolbar, R.id.toolbar_title);

        email_tv = findViewById(R.id.email_tv);
        password_edittext = findViewById(R.id.password_edittext);
        background_rl = findViewById(R.id.background_rl_password);
        nextButton = findViewById(R.id.button_next);
        forgotPasswordButton = findViewById(R.id.forgot_password_button);

        forgotPasswordButton.setOnClickListener(forgotPasswordButtonPressed);

        //Circle user imageview
        CircleImageView user_profile_ImageView = findViewById(R.id.user_photo_imageview);

        // Tapping anywhere on the background closes the soft keyboard.
        background_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(PasswordActivity.this);
            }
        });

        // Shared between the next-button handler and the sign-in callbacks, which dismiss it.
        progress = new ProgressDialog(this);

        //Get from extras
        Bundle b = getIntent().getExtras();
        // Without extras the email is empty, so the label, lookup and sign-in all use an empty
        // string.
        if (b == null){
            email = "";
        } else {
            email = b.getString("email");
        }

        email_tv.setText(email);

        // The lookup only affects the picture; if no user is found, the default layout image stays
        // and only a log line is written.
        Firebase.getUserWithEmail(email, new Firebase.FirebaseEventListener() {
            @Override
            public void onUserFound(User user) {
                Log.e(TAG, "onUserFound: User found");
                //set profile picture.
                if (user.getPictureurl() == null || user.getPictureurl().isEmpty()) {
                    user_profile_ImageView.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.defaultprofilepicture));
                }else{
                    Glide.with(getApplicationContext())
                            .using(new FirebaseImageLoader())
                            .load(Firebase.storage.child(user.getPictureurl()))
                            .into(user_profile_ImageView);
                }
            }

            @Override
            public void onUserNotFound() {
                Log.e(TAG, "onUserFound: User NOT found");
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Counts characters in the field: with 5 characters the field shows the "at least
                // 6 chars" error and no sign-in is attempted; with 6 or more it goes on.
                if (password_edittext.getText().length() >= MIN_PWD_LENGTH){
                    progress.setTitle(String.format(getString(R.string.logging_in_xxx), email_tv.getText().toString()));
                    progress.setMessage(getString(R.string.wait_please));
                    // Not cancelable, so the user can't tap again while the sign-in request is
                    // running.
                    progress.setCancelable(false);
                    progress.show();

                    Firebase.signIn(email, password_edittext.getText().toString(), new Firebase.FirebaseSignInEventListener() {
                        @Override
                        public void onSignInSuccess(FirebaseUser user) {
                            // CLEAR_TOP reuses an existing HomeActivity in the back stack and
                            // removes the activities above it.
                            Intent intent = new Intent(PasswordActivity.this, HomeActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            progress.dismiss();
                            startActivity(intent);
                        }

                        @Override
                        public void onSignInFailed(Exception e) {
                            // The dialog is dismissed before the toast, so the user can retry.
                            Log.w(TAG, "signInWithEmail:failed", e);
                            progress.dismiss();
                            Toast.makeText(PasswordActivity.this, getString(R.string.auth_failed),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }else{
                    password_edittext.setError(String.format(getString(R.string.password_at_least_x_chars), MIN_PWD_LENGTH));
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Returns early when there is no window or decor view. Otherwise it hides the keyboard using
     * the decor view's window token, which covers whichever field has focus.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null || activity.getWindow() == null || activity.getWindow().getDecorView() == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // The toolbar back arrow closes this screen; the super call below still runs after
            // finish.
            case android.R.id.home:
                finish();

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation first. Confirming sends the reset email to the address shown, then
     * reuses the same dialog as a success notice with no cancel button.
     */
    View.OnClickListener forgotPasswordButtonPressed = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
                final SweetAlertDialog resetDialog = new SweetAlertDialog(PasswordActivity.this, SweetAlertDialog.WARNING_TYPE);
                resetDialog.setTitleText(getString(R.string.password_reset))
                        .setContentText(getString(R.string.password_reset_exp))
                        .setConfirmText(getString(R.string.Yes))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                Firebase.sendResetPasswordToEmail(email);

                                // The confirm listener is cleared so that a second confirm doesn't
                                // send another reset email.
                                sDialog
                                        .setTitleText(getString(R.string.email_sent) + "!")
                                        .setContentText(getString(R.string.check_inbox))
                                        .setConfirmText(getString(R.string.OK))
                                        .setConfirmClickListener(null)
                                        .showCancelButton(false)
                                        .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);

                                //tap outside to dismiss
                                sDialog.setCanceledOnTouchOutside(true);

                            }
                        })
                        .show();
            //tap outside to dismiss
            resetDialog.setCanceledOnTouchOutside(true);
        }
    };
}
