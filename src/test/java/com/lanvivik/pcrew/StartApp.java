/*
 * Starts the two local servers from the test sources, points the app's static service hosts at
 * them, then builds whichever activity the manifest marks as launcher and reports what it shows.
 * The host fields are set before the activity is built, so any call made while the screen sets up
 * already goes to those servers. After setup the main looper is idled, and only then is the view
 * tree walked for its texts and drawn into a bitmap.
 */
package com.lanvivik.pcrew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvivik.pcrew.GooglePlaces.GoogleDataProvider;
import com.lanvivik.pcrew.Models.Firebase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import cloudfunctions.CloudFunctionsServer;
import googleplaces.PlacesServer;

/**
 * Starts the app in its host, Robolectric, as the launcher does: the servers' replacements run on
 * 127.0.0.1, the manifest's launcher screen starts, its texts are printed and a screenshot is
 * written to target/screenshot.png. Run by the README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Firebase.cloudFunctionsHost = CloudFunctionsServer.start();
        GoogleDataProvider.placesHost = PlacesServer.start();
        System.out.println("cloud functions at " + Firebase.cloudFunctionsHost + ", places at " + GoogleDataProvider.placesHost);

        // setPackage limits the launcher query to this app, so resolveActivity picks its own
        // launcher screen; if the manifest declares none, screen is null and the next line throws.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo screen = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(screen.activityInfo.packageName, screen.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(screen.activityInfo.name);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        // Runs work that setup posted to the main thread, so the printed texts and the picture
        // include what those tasks changed.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("screen " + screen.activityInfo.name + " shows:");
        printTexts(root);
        // createBitmap throws IllegalArgumentException for a zero width or height, so this relies
        // on setup having laid out the decor view.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory; FileOutputStream throws
        // FileNotFoundException when the target directory does not exist.
        File file = new File("target/screenshot.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot written to " + file.getAbsolutePath());
    }

    /**
     * Walks the tree depth first in child order; a view that is not VISIBLE is skipped together
     * with its whole subtree, and empty texts print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
