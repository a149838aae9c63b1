/*
 * Asks for an email and decides the next screen from it. The typed address is lowercased and
 * checked against Android's email pattern, and an invalid one only puts an error on the field. A
 * valid one is looked up through Firebase while a non-cancellable progress dialog is shown. A
 * registered user goes on to the password screen. A pending user goes to registration with its
 * stored uid and pending set to true. An unknown email goes to registration with pending set to
 * false. Only the found case finishes this screen, so back from registration of a new email
 * returns here.
 */
package com.lanvivik.pcrew;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import com.lanvivik.pcrew.Models.Firebase;
import com.lanvivik.pcrew.Models.PCREWBaseActivity;
import com.lanvivik.pcrew.Models.User;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.Locale;

public class LoginActivity extends PCREWBaseActivity {

    MaterialEditText email_editText;

    String TAG = "emailsent_tag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        super.setupToolbar(getString(R.string.LOGIN), R.id.toolbar, R.id.toolbar_title);

        RelativeLayout background = findViewById(R.id.background_rl);

        // Tapping anywhere on the background closes the soft keyboard.
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                LoginActivity.hideKeyboard(LoginActivity.this);
            }
        });




        // The progress dialog is inherited from the base activity, built once here and reused for
        // every tap.
        progress = new SweetAlertDialog(LoginActivity.this, SweetAlertDialog.PROGRESS_TYPE);

        final ImageButton continue_button = findViewById(R.id.button_next);

        email_editText = findViewById(R.id.email_edittext);

        continue_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Lowercased by no locale's rules before validation and lookup; the same lowercased
                // value is passed on to the next screen.
                final String email = email_editText.getText().toString().toLowerCase(Locale.ROOT);
                final boolean valid_email = isValidEmail(email);


                if (valid_email) {
                    progress.setTitleText(getString(R.string.looking_for) + " " + email)
                            .setContentText(getString(R.string.just_a_moment))
                            .show();
                    // Not cancellable, so the dialog stays up until one of the lookup callbacks
                    // closes it.
                    progress.setCancelable(false);
                    Firebase.getUserWithEmail(email, new Firebase.FirebaseEventListener() {
                        @Override
                        public void onUserFound(final User user) {
                            Log.e(TAG, "onUserFound: User found");
                            Intent nextIntent;

                            if (!user.getPending()) {
                                nextIntent = new Intent(LoginActivity.this, PasswordActivity.class);
                                nextIntent.putExtra("email", email);
                            } else {
                                // Pending user: finish the registration keeping its existing uid
                                nextIntent = new Intent(LoginActivity.this, RegistrationActivity.class);
                                // The email passed on is the one stored for the user, not the
                                // typed text.
                                nextIntent.putExtra("email", user.getEmail());
                                nextIntent.putExtra("pending", true);

                                nextIntent.putExtra("uid", user.getUid());


                            }
                            progress.dismiss();

                            startActivity(nextIntent);
                            // Closing this screen means back from the password or registration
                            // screen does not return to the email entry.
                            finish();
                        }

                        @Override
                        public void onUserNotFound() {
                            Log.e(TAG, "onUserFound: User NOT found");
                            progress.dismiss();
                            Intent registerIntent = new Intent(LoginActivity.this, RegistrationActivity.class);
                            registerIntent.putExtra("email", email);
                            registerIntent.putExtra("pending", false);
                            startActivity(registerIntent);
                        }

                    });

                } else {
                    email_editText.setError(getString(R.string.insert_valid_email));
                    continue_button.setEnabled(true);
                }
            }
        });


    }

    /**
     * Null or empty input is false; otherwise the whole string must match Android's EMAIL_ADDRESS
     * pattern, not just a part of it.
     */
    public final static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public static void hideKeyboard(Activity activity) {
        // With no window or decor view there is no token to hide the keyboard from, so it returns
        // without doing anything.
        if (activity == null || activity.getWindow() == null || activity.getWindow().getDecorView() == null) {
            return;
        }
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(
                activity.getWindow().getDecorView().getWindowToken(),
                0);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen, and the item is still passed on to the base
        // class.
        if(item.getItemId() == android.R.id.home) finish();

        return super.onOptionsItemSelected(item);
    }
}
