/*
 * Collects a name and a password for the email handed in by the intent, then registers the user
 * through Firebase.registerPCREWUser. The intent also carries the pending flag and the uid, which
 * go unchanged into the new User. A tap on the next button validates the form and shows a blocking
 * progress dialog. The asynchronous callback then either opens the home screen, or dismisses the
 * dialog and toasts the error, leaving the form for another try.
 */
package com.lanvivik.pcrew;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvivik.pcrew.Models.Firebase;
import com.lanvivik.pcrew.Models.PCREWBaseActivity;
import com.lanvivik.pcrew.Models.User;
import com.rengwuxian.materialedittext.MaterialEditText;

/**
 * Registration of a new user, or of a pending (invited) one, who keeps its uid so that the cloud
 * function replaces it. The email comes from the login screen; a name and a password are asked.
 */
public class RegistrationActivity extends PCREWBaseActivity {
    /**
     * Shortest password accepted: "abc12" (5 characters) is rejected and "abc123" passes.
     */
    private int MIN_PWD_LENGTH = 6;
    /**
     * One dialog serves the whole screen; it is shown on submit and dismissed in both callbacks.
     */
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        super.setupToolbar(getString(R.string.REGISTRATION), R.id.toolbar, R.id.toolbar_title);

        final String email = getIntent().getStringExtra("email");
        // A plain registration passes no pending flag, so it defaults to false, and uid is then
        // null.
        final boolean pending = getIntent().getBooleanExtra("pending", false);
        final String uid = getIntent().getStringExtra("uid");
        ((TextView) findViewById(R.id.email_tv)).setText(email);
        final MaterialEditText nameInput = findViewById(R.id.name_edittext);
        final MaterialEditText passwordInput = findViewById(R.id.password_edittext);
        progress = new ProgressDialog(this);

        ImageButton nextButton = findViewById(R.id.button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name is trimmed, so "   " counts as empty. The password is taken as typed,
                // spaces included.
                String name = nameInput.getText().toString().trim();
                String password = passwordInput.getText().toString();
                // Checks stop at the first failure, so at most one field shows an error per tap.
                if (TextUtils.isEmpty(name)) {
                    nameInput.setError(getString(R.string.insert_your_name));
                    return;
                }
                // The password rule of the password screen.
                if (password.length() < MIN_PWD_LENGTH) {
                    passwordInput.setError(String.format(getString(R.string.password_at_least_x_chars), MIN_PWD_LENGTH));
                    return;
                }
                progress.setTitle(getString(R.string.registering));
                progress.setMessage(getString(R.string.wait_please));
                // Not cancelable, so the user cannot dismiss the dialog and tap next again while a
                // registration is running.
                progress.setCancelable(false);
                progress.show();
                Firebase.registerPCREWUser(new User(uid, email, pending, name), password, getApplicationContext(),
                        new Firebase.FirebaseRegisterEventListener() {
                            @Override
                            public void onRegisterSuccess(String newUid) {
                                // Home, as the password screen goes there after signing in.
                                Intent intent = new Intent(RegistrationActivity.this, HomeActivity.class);
                                // With CLEAR_TOP, if a HomeActivity is already in the task, every
                                // activity above it is closed, this one included. Otherwise Home
                                // simply starts on top of this screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                progress.dismiss();
                                startActivity(intent);
                            }

                            @Override
                            public void onRegisterFailed(Exception e) {
                                progress.dismiss();
                                // The error's localized message follows " : ". The inputs keep
                                // their text, so the user can retry.
                                Toast.makeText(RegistrationActivity.this, getString(R.string.registration_failed) + " : "
                                        + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }
}
