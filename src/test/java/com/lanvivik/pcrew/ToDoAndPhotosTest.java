/*
 * Drives the to-do and shared-photos screens through their views and checks both what they show
 * and what lands in the database. Each test starts from Backend.reset with two registered users,
 * Vic and Una, in crew d1 named Crete, with Una signed in, and waits until the shared PCREWApp
 * holds that trip and both members. Asynchronous listener and upload work is waited for with
 * Backend.until and Backend.settle before each check. The photos screen's controller is kept in a
 * field so that the teardown can close it after any test that opened it.
 */
package com.lanvivik.pcrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.firebase.database.FirebaseDatabase;
import com.lanvivik.pcrew.Models.Firebase;
import com.lanvivik.pcrew.Models.PCREWApp;
import com.lanvivik.pcrew.Models.PCREWPreferences;
import com.lanvivik.pcrew.ToDo.ToDoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/** The crew's to-do list and its shared photos. */
@RunWith(RobolectricTestRunner.class)
public class ToDoAndPhotosTest {
    /**
     * The app object is a single shared instance, so state left by one test stays for the next
     * unless setUp or a finally block resets it.
     */
    private final PCREWApp app = PCREWApp.getInstance();
    /**
     * Una's user id as returned by register; used as the creator of stored photos.
     */
    private String una;
    /**
     * Set only by openPhotos, so it stays null in tests that never open that screen and close then
     * does nothing.
     */
    private ActivityController<PhotosActivity> photosScreen;

    @Before
    public void setUp() throws Exception {
        Backend.reset();
        String n = String.valueOf(Backend.runs);
        String vic = Backend.register("vic" + n + "@example.com", "Vic");
        una = Backend.register("una" + n + "@example.com", "Una");
        Backend.crew("d1", "Crete", "01.07.2026 10:00:00", una, "una" + n + "@example.com", vic, "vic" + n + "@example.com");
        Backend.signIn("una" + n + "@example.com");
        // Signing in loads the trip and crew asynchronously; without this wait a test could find
        // no current trip or only one member.
        Backend.until(() -> app.getCurrentTrip() != null && app.getCrew().size() == 2);
        // as the home screen does on its start
        Firebase.setDefaultRemoteConfigValues(R.xml.remote_config_defaults);
    }

    @After
    public void close() {
        // Takes the screen through pause, stop and destroy in the order the platform would.
        if (photosScreen != null) photosScreen.pause().stop().destroy();
    }

    /**
     * Builds a fresh row from the adapter with no view to reuse, so it reflects the item's current
     * state; callers fetch the row again after each change for that reason.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void addsMarksAndDeletesToDos() throws Exception {
        ToDoActivity screen = Robolectric.setupActivity(ToDoActivity.class);
        EditText field = screen.findViewById(R.id.editText);
        ListView list = screen.findViewById(R.id.toDoList);
        // Done on an empty field must add nothing, so the crew's to-do node stays absent.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Backend.settle();
        assertNull(Backend.read("crews/d1/todo"));

        field.setText("Buy tickets");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Backend.until(() -> list.getAdapter().getCount() == 1);
        // The add button is a second way in besides the keyboard's Done action; both must add one
        // item each.
        screen.findViewById(R.id.add_item_button).performClick();
        field.setText("Pack");
        screen.findViewById(R.id.add_item_button).performClick();
        Backend.until(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, ((Map<?, ?>) Backend.read("crews/d1/todo")).size());
        // Compared as sets because the test does not rely on the order of the list.
        assertEquals(new HashSet<>(Arrays.asList("Buy tickets", "Pack")),
                new HashSet<>(Arrays.asList(app.getToDoList().get(0).getTitle(), app.getToDoList().get(1).getTitle())));

        row(list, 0).findViewById(R.id.background).performClick();
        Backend.until(() -> Boolean.TRUE.equals(app.getToDoList().get(0).getDone()));
        assertEquals(true, Backend.read("todo/" + app.getToDoList().get(0).getUid() + "/done"));
        TextView done = row(list, 0).findViewById(R.id.title);
        // A done item is struck through and drawn in the crew yellow.
        assertTrue((done.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(screen.getResources().getColor(R.color.pcrewYellow), done.getCurrentTextColor());
        row(list, 0).findViewById(R.id.background).performClick();
        Backend.until(() -> Boolean.FALSE.equals(app.getToDoList().get(0).getDone()));
        TextView undone = row(list, 0).findViewById(R.id.title);
        // Masking to the two flags checks that anti-aliasing is kept while the strike-through is
        // gone.
        assertEquals(Paint.ANTI_ALIAS_FLAG, undone.getPaintFlags() & (Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG));

        // The id is read before deleting, since afterwards position 0 holds the other item.
        String id = app.getToDoList().get(0).getUid();
        row(list, 0).findViewById(R.id.delete_button).performClick();
        // Deleting asks for confirmation first; confirmAlert presses its confirm button.
        Backend.confirmAlert();
        Backend.until(() -> list.getAdapter().getCount() == 1);
        assertNull(Backend.read("todo/" + id));
    }

    private PhotosActivity openPhotos() {
        // Settling after setup lets the photo records already stored reach the grid before the
        // caller counts them.
        photosScreen = Robolectric.buildActivity(PhotosActivity.class).setup();
        Backend.settle();
        return photosScreen.get();
    }

    /**
     * Writes one photo record straight into photos/d1/<key>, with a url under
     * crewPictures/d1/sharedPhotos/<key>.jpg, without going through the screen.
     */
    private static void storedPhoto(String key, String creator) {
        Map<String, Object> p = new HashMap<>();
        p.put("creator", creator);
        p.put("url", "crewPictures/d1/sharedPhotos/" + key + ".jpg");
        p.put("uploadedOn", "today");
        FirebaseDatabase.getInstance().getReference().child("photos/d1/" + key).setValue(p);
    }

    /**
     * Registers an in-memory 40 by 30 PNG under a content URI ending in i, so the screen can open
     * it through its ContentResolver; distinct values of i give distinct URIs.
     */
    private static Uri picture(Activity screen, int i) {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/" + i);
        shadowOf(screen.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    /**
     * Taps add, checks the picker intent allows several images, and answers it with count URIs
     * numbered from first; pick(screen, 1, 2), for example, returns images 1 and 2.
     */
    private static void pick(Activity screen, int first, int count) {
        screen.findViewById(R.id.photo_activity_add_photo_button).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = ClipData.newRawUri("photos", picture(screen, first));
        for (int i = first + 1; i < first + count; i++) clip.addItem(new ClipData.Item(picture(screen, i)));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, result);
    }

    @Test
    public void showsTheCrewsPhotosAndUploadsPickedOnes() throws Exception {
        storedPhoto("p1", una);
        PCREWPreferences.setShowPhotoTutorial(true);
        // The read permission is granted before the screen opens, since the test expects the add
        // button to start the picker straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PhotosActivity screen = openPhotos();
        GridView grid = screen.findViewById(R.id.photos_grid);
        assertEquals(1, grid.getAdapter().getCount());
        ViewGroup decor = (ViewGroup) screen.getWindow().getDecorView();
        // The tutorial appears as a TapTargetView added last to the decor view, and showing it
        // turns the preference off so it appears only once.
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof TapTargetView);
        assertTrue(!PCREWPreferences.getShowPhotoTutorial());

        // A record written after the screen opened must still reach the grid through its listener.
        storedPhoto("p2", "someone");
        Backend.until(() -> grid.getAdapter().getCount() == 2);

        // Clearing the log makes the PushService check below see only entries from this upload.
        ShadowLog.clear();
        pick(screen, 1, 2);
        // Four cells are the two stored photos plus the two picked ones; the wait also covers the
        // push message sent after the upload.
        Backend.until(() -> grid.getAdapter().getCount() == 4 && !ShadowLog.getLogsForTag("PushService").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("PushService").get(0).msg.endsWith("Crete: Una added 2 photos"));
        for (Object photo : ((Map<?, ?>) Backend.read("photos/d1")).values()) {
            assertTrue(((Map<?, ?>) photo).get("url") != null);
        }

        // past the crew's maximum nothing is uploaded
        pick(screen, 10, 17);
        // Four stored photos plus 17 picked would make 21, above the limit of 20, so the screen
        // refuses with an alert.
        Backend.settle();
        assertEquals("A crew shares at most 20 photos",
                Backend.alertText(cn.pedant.SweetAlert.R.id.content_text));
        Backend.until(() -> true);
        // Still the four photos from before, none of the 17.
        assertEquals(4, ((Map<?, ?>) Backend.read("photos/d1")).size());

        // a tap selects a photo and another unselects it
        View cell = grid.getAdapter().getView(0, null, grid);
        // Each tap on the same cell flips its selection layer, first shown and then hidden again.
        cell.findViewById(R.id.touchable).performClick();
        assertEquals(View.VISIBLE, cell.findViewById(R.id.selection).getVisibility());
        cell.findViewById(R.id.touchable).performClick();
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.selection).getVisibility());
    }

    @Test
    public void aPhotoCellShowsItsOwnPhotoAndALongPressIsNoTap() throws Exception {
        storedPhoto("p1", una);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Real bytes are put in storage at p1's url so the cell has a photo to load.
        Firebase.storage.child("crewPictures/d1/sharedPhotos/p1.jpg").putBytes(png.toByteArray());
        // With the tutorial off no overlay is added to the screen.
        PCREWPreferences.setShowPhotoTutorial(false);
        GridView grid = openPhotos().findViewById(R.id.photos_grid);
        // Takes the child the grid has laid out, not a fresh view from the adapter, so the touch
        // goes to the cell that is on screen.
        View cell = grid.getChildAt(0);

        // a long press shows the photo's selection, and no tap follows it
        View touchable = cell.findViewById(R.id.touchable);
        // Both events share one down time; idling for the tap timeout plus the long-press timeout
        // plus 100 ms lets the long press fire before the release is sent.
        long down = SystemClock.uptimeMillis();
        touchable.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        touchable.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        Backend.settle();
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.selection).getVisibility());

        // a cell whose stored photo is still coming is given a photo in memory
        Firebase.storage.child("crewPictures/d1/sharedPhotos/p2.jpg").putBytes(png.toByteArray());
        Bitmap taken = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ImageAdapter photos = (ImageAdapter) grid.getAdapter();
        // With notifying off, add does not make the grid rebuild, so the test binds the views
        // itself through getView.
        photos.setNotifyOnChange(false);
        // Position 1 is a stored photo whose download is still in progress, while position 2 holds
        // a bitmap already in memory.
        photos.add(new PCREWPhoto("p2", una, null, "today", "crewPictures/d1/sharedPhotos/p2.jpg"));
        photos.add(new PCREWPhoto(taken, una, "today"));
        View other = photos.getView(1, null, grid);
        // Gives the cell a 120 by 120 size, as a grid would.
        other.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        other.layout(0, 0, 120, 120);
        // The same view is bound to position 1 and then reused for position 2 while the first
        // photo is still loading.
        photos.getView(1, other, grid);
        photos.getView(2, other, grid);
        // Ten rounds of 50 ms sleeps with a settle after each give the pending download time to
        // finish and deliver its result.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            Backend.settle();
        }
        ImageView image = other.findViewById(R.id.image_view_grid);
        // Compared by identity: the cell must show the very bitmap of position 2, not the photo
        // loaded for position 1.
        assertTrue(image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() == taken);
    }

    @Test
    public void theDemoShowsItsPhotosAndAddsNone() throws Exception {
        PCREWPreferences.setShowPhotoTutorial(false);
        // The current trip is saved because the app object is shared and the demo crew replaces
        // it.
        Crews d1 = app.getCurrentTrip();
        app.startDemoCrew(RuntimeEnvironment.getApplication());
        try {
            PhotosActivity screen = openPhotos();
            // The demo crew comes with seven photos.
            assertEquals(7, ((GridView) screen.findViewById(R.id.photos_grid)).getAdapter().getCount());
            screen.findViewById(R.id.photo_activity_add_photo_button).performClick();
            // In the demo no picker is started and an alert reports the failure instead.
            assertNull(shadowOf(screen).getNextStartedActivityForResult());
            assertEquals("Failed adding the photos",
                    Backend.alertText(cn.pedant.SweetAlert.R.id.title_text));
        } finally {
            // Restores crew d1 even when an assertion fails, so later tests are not left in the
            // demo.
            app.setCurrentTrip(d1);
        }
    }
}
