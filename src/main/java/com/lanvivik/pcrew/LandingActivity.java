package com.lanvivik.pcrew;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import com.lanvivik.pcrew.Intro.IntroActivity;
import com.lanvivik.pcrew.Models.Firebase;
import com.lanvivik.pcrew.Models.Invitation;
import com.lanvivik.pcrew.Models.PCREWApp;
import com.lanvivik.pcrew.Models.PCREWPreferences;
import com.lanvivik.pcrew.Models.User;

import java.util.Arrays;

/**
 * Entry screen with email or Facebook login. Back is swallowed, so this screen cannot be left with
 * the back key.
 */
public class LandingActivity extends AppCompatActivity {

    String TAG = "login_tag";
    SweetAlertDialog progress;
    CallbackManager mCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws, so these
        // calls stay above the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,      //Remove notification bar
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_landing);


        final Button login_EmailButton = findViewById(R.id.login_email_button);

        login_EmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login_EmailButton.setTextColor(ContextCompat.getColor(LandingActivity.this, R.color.common_google_signin_btn_text_dark));
                Intent loginEmailIntent = new Intent(LandingActivity.this, LoginActivity.class);
                startActivity(loginEmailIntent);
            }
        });


        TextView app_version = findViewById(R.id.version_tv);
        try {
            // Shows e.g. "v1.2" from the installed package. If the lookup fails, the label keeps
            // the text from the layout.
            app_version.setText("v"+getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Button loginFbButton = findViewById(R.id.login_fb_button);
        loginFbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fbLogin();
            }
        });

        // An invitation link that opened the app names the crew to join once a user is signed in.
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
            @Override
            public void onSuccess(PendingDynamicLinkData link) {
                if (link != null && link.getLink().getQueryParameter("crew") != null)
                    PCREWApp.getInstance().setNewInvitation(new Invitation(link.getLink().getQueryParameter("crew")));
            }
        });

        // The intro is launched on top of this screen once; the flag is cleared straight away, so
        // later creations skip it. The preferences are the home screen's, set here first.
        PCREWApp.getInstance().setSharedPreferences(getSharedPreferences(HomeActivity.class.getSimpleName(), MODE_PRIVATE));
        if (PCREWPreferences.getShowIntro()) {
            startActivity(new Intent(this, IntroActivity.class));
            PCREWPreferences.setShowIntro(false);
        }
    }

    /**
     * Each tap creates a new callback manager and registers a new callback; onActivityResult
     * forwards results to the latest one.
     */
    private void fbLogin() {
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().logInWithReadPermissions(LandingActivity.this, Arrays.asList("public_profile", "email"));

        progress = new SweetAlertDialog(LandingActivity.this, SweetAlertDialog.PROGRESS_TYPE);
        progress.setTitleText(getString(R.string.logging_in_fb));
        progress.show();

        LoginManager.getInstance().logOut();


        // The login result comes back through onActivityResult, so this callback is registered
        // before it is delivered. Cancel and error only close the dialog, with no message shown.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                handleFacebookAccessToken(loginResult.getAccessToken());
                }

            @Override
            public void onCancel() {
                progress.dismiss();
            }

            @Override
            public void onError(final FacebookException exception) {
                progress.dismiss();
            }
        });
    }



    /**
     * Exchanges the Facebook token for a Firebase sign-in, then matches the Facebook email against
     * the stored users. Same uid means a plain login. A pending user with another uid is moved to
     * the Facebook uid and filled from the Facebook profile. Any other owner of the email is
     * refused and signed out. An unknown email creates a new user from the profile. Every failure
     * path ends in loginFinished(false), which only closes the progress dialog.
     */
    private void handleFacebookAccessToken(final AccessToken token) {
        Log.d(TAG, "handleFacebookAccessToken:" + token);
        try {
            // Exceptions thrown synchronously here fall into the catch below; failures after this
            // point arrive only through the listener callbacks.
            final AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
            PCREWApp.getInstance().log("Access FB token : " + token.toString());
            Firebase.signInWithCredential(credential, new Firebase.FirebaseSignInEventListener() {
                @Override
                public void onSignInSuccess(final FirebaseUser fbuser) {
                    Firebase.getUserWithEmail(fbuser.getEmail(), new Firebase.FirebaseEventListener() {
                        @Override
                        public void onUserFound(final User foundUser) {
                            if (foundUser.getUid().equals(fbuser.getUid())) {
                                // User found in users node and also in auth => logged in via fb
                                PCREWApp.getInstance().log("Logged in via FB");
                                loginFinished(true, foundUser);
                            } else if (foundUser.getPending()) {
                                // User found in users but not present in FB => registration via fb
                                PCREWApp.getInstance().log("Registration via FB of a pending user");
                                // The uid move must succeed before the profile is fetched and
                                // stored, so a failed move stops the flow before anything is
                                // written.
                                Firebase.replaceUserId(foundUser.getUid(), fbuser.getUid(), LandingActivity.this, new Firebase.FirebaseReplaceUserIdListener() {
                                    @Override
                                    public void onReplaceSuccess() {
                                        Firebase.getUserFromFacebook(fbuser.getUid(), token, getApplicationContext(), new Firebase.FacebookGetUserResult() {
                                            @Override
                                            public void onSucces(final User user) {
                                                Firebase.storePCREWUserInfo(user, new Firebase.FirebaseStoreInfoEventListener() {
                                                    @Override
                                                    public void onStoreInfoSuccess() {
                                                        reloadSignedInUser();
                                                        loginFinished(true, user);
                                                    }

                                                    @Override
                                                    public void onStoreInfoFailed(Exception e) {
                                                        loginFinished(false, null);
                                                    }
                                                });
                                            }
                                            @Override
                                            public void onFail(Exception e) {
                                                loginFinished(false, null);
                                            }
                                        });
                                    }
                                    @Override
                                    public void onReplaceFailed(Exception e) {
                                        loginFinished(false, null);
                                    }
                                });

                            } else {
                                // Email already belongs to a registered account with another uid
                                PCREWApp.getInstance().log("FB account does not match the registered user");
                                Firebase.signOut();
                                loginFinished(false, null);
                            }
                        }
                        @Override
                        public void onUserNotFound() {
                            // User not found in users but perhaps present in FB => registration via fb
                            Firebase.getUserFromFacebook(fbuser.getUid(), token, getApplicationContext(), new Firebase.FacebookGetUserResult() {
                                @Override
                                public void onSucces(final User user) {
                                    Firebase.storePCREWUserInfo(user, new Firebase.FirebaseStoreInfoEventListener() {
                                        @Override
                                        public void onStoreInfoSuccess() {
                                            reloadSignedInUser();
                                            loginFinished(true, user);
                                        }

                                        @Override
                                        public void onStoreInfoFailed(Exception e) {
                                            loginFinished(false, null);
                                        }
                                    });
                                }

                                @Override
                                public void onFail(Exception e) {
                                    loginFinished(false, null);
                                }
                            });
                        }

                    });
                }
                @Override
                public void onSignInFailed(Exception e) {
                    // Sign-in failure does not go through loginFinished; the dialog is dismissed
                    // and the user stays on this screen.
                    progress.dismiss();

                    PCREWApp.getInstance().log("Error signing in with facebook");
                    progress.dismiss();
                }
            });
        } catch (Exception ex) {
            PCREWApp.getInstance().log("Cannot do fb login : " + ex.getLocalizedMessage());
            progress.dismiss();
        }
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook callbacks registered in fbLogin fire only through this forwarding. A screen
        // made anew while the Facebook screen was open has none, and the user taps again.
        if (mCallbackManager != null) mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Left empty on purpose, so back does nothing here.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * The user was stored after the Facebook sign-in that PCREWApp heard: PCREWApp's auth listener
     * is attached again, which makes it look the user up once more.
     */
    private void reloadSignedInUser() {
        PCREWApp.getInstance().stopAuthStateListener();
        PCREWApp.getInstance().startAuthStateListener();
    }

    /**
     * On failure only the dialog is closed. On success user must be non-null, since its email and
     * uid become extras.
     */
    protected void loginFinished(boolean succes, User user) {
        progress.dismiss();
        if (succes) {
            Intent loggedIn = new Intent(LandingActivity.this, HomeActivity.class);
            // If HomeActivity is already in the task, the activities above it are cleared instead
            // of stacking another copy.
            loggedIn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            loggedIn.putExtra("pictureUriExtra", " ");
            loggedIn.putExtra("email", user.getEmail());
            loggedIn.putExtra("userKey", user.getUid());
            startActivity(loggedIn);
        }
    }
}
