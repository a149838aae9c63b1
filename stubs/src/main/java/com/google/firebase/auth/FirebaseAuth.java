/*
 * Stand-in for Firebase Authentication (Firebase is not served): working in-process accounts.
 * Email accounts need a password of 6 or more characters and a free email; a Facebook credential
 * signs in the account of the email that the Facebook stand-in holds for its token, made on first
 * use. Results come as Tasks, and auth state listeners are told, on the main thread, when they
 * are added, on each sign-in and on sign-out.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Patterns;

import com.facebook.DeviceAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final class Account {
        final FirebaseUser user;
        final String password;

        Account(FirebaseUser user, String password) {
            this.user = user;
            this.password = password;
        }
    }

    /**
     * Accounts live only in this process's memory, unlike Firebase, which keeps accounts on its
     * servers and keeps the signed-in user across a restart.
     */
    private final Map<String, Account> emailAccounts = new HashMap<>();
    private final Map<String, Account> facebookAccounts = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // Each refusal here is a plain FirebaseAuthException, unlike Firebase, which gives
        // subclasses such as FirebaseAuthInvalidCredentialsException,
        // FirebaseAuthWeakPasswordException and FirebaseAuthUserCollisionException.
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches())
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
        if (password == null || password.length() < 6)
            return Tasks.forException(new FirebaseAuthException("ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more."));
        if (emailAccounts.containsKey(email))
            return Tasks.forException(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."));
        Account account = new Account(new FirebaseUser(newUid(), email), password);
        emailAccounts.put(email, account);
        return signedIn(account.user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        // A null or empty email gives a failed Task here, unlike Firebase, which throws
        // IllegalArgumentException at once.
        Account account = emailAccounts.get(email);
        if (account == null)
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."));
        if (!account.password.equals(password))
            return Tasks.forException(new FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password."));
        return signedIn(account.user);
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        JSONObject profile = DeviceAccount.profileFor(credential.token);
        String email = profile == null ? null : profile.optString("email", null);
        if (email == null)
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired."));
        Account account = facebookAccounts.get(email);
        if (account == null) {
            account = new Account(new FirebaseUser(newUid(), email), null);
            facebookAccounts.put(email, account);
        }
        return signedIn(account.user);
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        synchronized (this) {
            if (!emailAccounts.containsKey(email))
                return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."));
        }
        // No mail leaves this machine: the reset is written to the log.
        Log.i("FirebaseAuth", "password reset email sent to " + email);
        return Tasks.forResult(null);
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        synchronized (this) {
            currentUser = null;
        }
        notifyListeners();
    }

    public synchronized void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        post(listener);
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private Task<AuthResult> signedIn(final FirebaseUser user) {
        currentUser = user;
        notifyListeners();
        return Tasks.<AuthResult>forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    private synchronized void notifyListeners() {
        for (AuthStateListener l : listeners) post(l);
    }

    private void post(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseAuth.this) {
                    if (!listeners.contains(listener)) return;
                }
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }
}
