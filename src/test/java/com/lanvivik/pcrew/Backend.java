package com.lanvivik.pcrew;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.lanvivik.pcrew.Models.Firebase;
import com.lanvivik.pcrew.Models.PCREWApp;

import cloudfunctions.CloudFunctionsServer;

import java.util.concurrent.Callable;

/** Test helper: a clean backend on the stand-ins, and a main looper run until a condition holds. */
public final class Backend {
    private Backend() {
    }

    /** Signs out, empties the database and points the app at the cloud functions' replacement. */
    public static void reset() throws Exception {
        FirebaseAuth.getInstance().signOut();
        idle();
        FirebaseDatabase.getInstance().getReference().removeValue();
        idle();
        Firebase.cloudFunctionsHost = CloudFunctionsServer.start();
        PCREWApp.getInstance().setSharedPreferences(
                org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("pcrew", 0));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, waiting for servers' answers in between. */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("condition not reached");
    }
}
