/*
 * Checks the crew chat screen against a backend emptied by Backend.reset before each test. setUp
 * registers two users, puts both in crew k1 and signs in as Joe, waiting until the app has the
 * trip and both members. message() writes chat records straight into the database, and shown()
 * finds a rendered row by its text. The tests cover message sides and day headers, sending text,
 * loading an older page on scroll, and sending a picture.
 */
package com.lanvivik.pcrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.lanvivik.pcrew.Chat.ChatActivity;
import com.lanvivik.pcrew.Chat.CustomIncomingMessageViewHolder;
import com.lanvivik.pcrew.Chat.CustomOutcomingMessageViewHolder;
import com.lanvivik.pcrew.Models.PCREWApp;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessageInput;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** The crew's chat: live and older messages, texts and pictures. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {
    /**
     * The app singleton from which the screen reads the current user, trip and crew.
     */
    private final PCREWApp app = PCREWApp.getInstance();
    private String joe, ivy;

    @Before
    public void setUp() throws Exception {
        Backend.reset();
        String n = String.valueOf(Backend.runs);
        ivy = Backend.register("ivy" + n + "@example.com", "Ivy");
        // Registering signs the new user in. Joe is therefore registered last, and signed in again
        // explicitly once the crew exists.
        joe = Backend.register("joe" + n + "@example.com", "Joe");
        Backend.crew("k1", "Rome", "01.06.2026 10:00:00", joe, "joe" + n + "@example.com", ivy, "ivy" + n + "@example.com");
        Backend.signIn("joe" + n + "@example.com");
        // The chat needs the current crew and both its members loaded before the screen opens.
        Backend.until(() -> app.getCurrentTrip() != null && app.getCrew().size() == 2);
    }

    private static void message(String key, String senderId, String name, String text, int daysAgo) {
        Calendar when = Calendar.getInstance();
        // daysAgo moves the date back by whole days, so 0 falls under the "Today" header and 1
        // under "Yesterday".
        when.add(Calendar.DAY_OF_YEAR, -daysAgo);
        Map<String, Object> m = new HashMap<>();
        m.put("senderId", senderId);
        m.put("senderName", name);
        m.put("text", text);
        // The date is formatted with the app's own dateFormatter, the same formatter the app uses
        // for its dates.
        m.put("date", PCREWApp.getInstance().dateFormatter.format(when.getTime()));
        FirebaseDatabase.getInstance().getReference().child("chat/k1/messages/" + key).setValue(m);
    }

    /** The holder showing the view with this text, or null. */
    private static RecyclerView.ViewHolder shown(RecyclerView list, String text) {
        // Only rows currently laid out are children of the RecyclerView, so an off-screen message
        // is found only after scrolling to it.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            ArrayList<View> found = new ArrayList<>();
            child.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            // findViewsWithText matches case-insensitive substrings, hence the exact comparison
            // afterwards.
            for (View v : found) if (((TextView) v).getText().toString().equals(text)) return list.getChildViewHolder(child);
        }
        return null;
    }

    private ActivityController<ChatActivity> screen;

    private ChatActivity open() {
        // setup() runs create, start and resume and makes the screen visible; settle then lets it
        // lay out and draw.
        screen = Robolectric.buildActivity(ChatActivity.class).setup();
        Backend.settle();
        return screen.get();
    }

    @After
    public void close() {
        // Tearing the screen down ends its lifecycle before the next test resets the backend.
        if (screen != null) screen.pause().stop().destroy();
    }

    @Test
    public void showsStoredMessagesOnTheirSidesUnderDayHeaders() throws Exception {
        message("a1", ivy, "Ivy", "Hi", 1);
        message("a2", joe, "Joe", "Hello", 0);
        // The sender is not a crew member; the test expects this message to be left out.
        message("a3", "stranger", "Zed", "Spam", 0);
        ChatActivity chat = open();
        RecyclerView list = chat.findViewById(R.id.messagesList);
        Backend.until(() -> shown(list, "Hello") != null);
        Backend.settle();
        assertTrue(shown(list, "Hi") instanceof CustomIncomingMessageViewHolder);
        assertTrue(shown(list, "Hello") instanceof CustomOutcomingMessageViewHolder);
        assertTrue(shown(list, "Ivy") instanceof CustomIncomingMessageViewHolder);
        assertTrue(shown(list, "Today") != null);
        // A large negative scroll reaches the oldest rows and brings yesterday's header into view.
        list.scrollBy(0, -100000);
        Backend.settle();
        assertTrue(shown(list, "Yesterday") != null);
        assertEquals(null, shown(list, "Spam"));
        // Four items: two day headers plus Hi and Hello, with the stranger's message not among
        // them.
        assertEquals(4, list.getAdapter().getItemCount());

        // Written while the screen is open, so this checks live arrival, not just the initial
        // load.
        message("a4", ivy, "Ivy", "See you at 8", 0);
        Backend.until(() -> shown(list, "See you at 8") instanceof CustomIncomingMessageViewHolder);
    }

    @Test
    public void sendsTypedTextShownWhenItComesBack() throws Exception {
        ChatActivity chat = open();
        MessageInput input = chat.findViewById(R.id.input);
        input.getInputEditText().setText("On my way");
        input.getButton().performClick();
        // The input is cleared at once on send, but the test waits for the message to appear in
        // the list before checking it.
        assertEquals("", input.getInputEditText().getText().toString());
        RecyclerView list = chat.findViewById(R.id.messagesList);
        Backend.until(() -> shown(list, "On my way") instanceof CustomOutcomingMessageViewHolder);
        // Only one message exists in this test, so the first value is the one just sent.
        Map<?, ?> stored = (Map<?, ?>) ((Map<?, ?>) Backend.read("chat/k1/messages")).values().iterator().next();
        assertEquals(joe, stored.get("senderId"));
        assertEquals("Joe", stored.get("senderName"));
    }

    @Test
    public void reachingTheEndLoadsTheOlderPage() throws Exception {
        // Thirty messages, m10 to m39, all dated today, so a single day header covers them.
        for (int i = 10; i < 40; i++) message("m" + i, ivy, "Ivy", "message " + i, 0);
        message("m35x", "gone", "Gus", "from a former member", 0); // among the latest, not shown
        ChatActivity chat = open();
        RecyclerView list = chat.findViewById(R.id.messagesList);
        // The test expects 25 items on the first page, with message 39 among them, before any
        // older ones are loaded.
        Backend.until(() -> list.getAdapter().getItemCount() == 25);
        assertTrue(shown(list, "message 39") != null);
        list.scrollBy(0, -100000);
        // Scrolling to the end of the loaded rows brings in the older page. Waiting for at least
        // 31 and then settling lets any duplicate rows show up in the count.
        Backend.until(() -> list.getAdapter().getItemCount() >= 31);
        Backend.settle();
        assertEquals(31, list.getAdapter().getItemCount()); // the day header and each message once
        // A second scroll brings the oldest message, message 10, into view.
        list.scrollBy(0, -100000);
        Backend.settle();
        assertTrue(shown(list, "message 10") != null);
    }

    @Test
    @Config(qualifiers = "xhdpi") // a screen wider than the picture
    public void sendsAPictureAsAnImageMessage() throws Exception {
        // Granted up front, so the attachment tap goes straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ChatActivity chat = open();
        MessageInput input = chat.findViewById(R.id.input);
        input.getAttachmentButton().performClick();
        Intent picker = shadowOf((Activity) chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        Uri picture = Uri.parse("content://media/external/images/1");
        // The content resolver serves three bytes for the picked uri, so the picture has data to
        // read.
        shadowOf(chat.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf((Activity) chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture));
        // The text input is disabled while the picture is handled; the wait below expects it
        // enabled again.
        assertFalse(input.getInputEditText().isEnabled());
        RecyclerView list = chat.findViewById(R.id.messagesList);
        // Two items: the day header and the image message.
        Backend.until(() -> list.getAdapter().getItemCount() == 2 && input.getInputEditText().isEnabled());
        Backend.settle();
        RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(0));
        assertTrue(holder instanceof MessageHolders.ImageMessageViewHolder && ((MessageHolders.ImageMessageViewHolder) holder).outcoming);
        View image = ((MessageHolders.ImageMessageViewHolder) holder).image;
        // The image's right edge meets the list's right edge, so an outgoing picture sits at the
        // right even on a screen wider than the picture.
        assertEquals(list.getWidth(), holder.itemView.getLeft() + image.getRight());
        Map<?, ?> messages = (Map<?, ?>) Backend.read("chat/k1/messages");
        String key = (String) messages.keySet().iterator().next();
        String url = (String) ((Map<?, ?>) messages.get(key)).get("url");
        // The stored url is a storage path built from the crew id and the message's database key.
        assertEquals("crewPictures/k1/chat/" + key + ".jpg", url);
    }
}
