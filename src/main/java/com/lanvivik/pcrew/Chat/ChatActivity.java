/*
 * Runs a crew's group chat on ChatKit views backed by Firebase: it listens for new messages, pages
 * in older ones, sends text and uploads picked pictures as image messages. onCreate builds the
 * image loader first, then the adapter that needs it, then wires the input. onStart starts the
 * live observer unless Firebase already has one, and onDestroy removes it. Each database snapshot,
 * live or fetched, is turned into a Message by getMessageFromSnapshot; live ones are added at the
 * start of the adapter and fetched pages at its end. messageCounter is shared by the observer and
 * loadMessages and decides which fetched messages count as new.
 */
package com.lanvivik.pcrew.Chat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.UploadTask;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import com.lanvivik.pcrew.Models.Firebase;
import com.lanvivik.pcrew.Models.Message;
import com.lanvivik.pcrew.Models.PCREWApp;
import com.lanvivik.pcrew.Models.PCREWBaseActivity;
import com.lanvivik.pcrew.Models.Sender;
import com.lanvivik.pcrew.Models.User;
import com.lanvivik.pcrew.R;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ChatActivity extends PCREWBaseActivity
        implements MessagesListAdapter.SelectionListener,
        MessagesListAdapter.OnLoadMoreListener,
        MessageInput.InputListener,
        MessageInput.AttachmentsListener,
        DateFormatter.Formatter {

    /**
     * Page size: the live observer asks for this many messages, and each older-page fetch asks for
     * this many beyond messageCounter.
     */
    private static final int messagesToFetch = 25;
    static final int REQUEST_CODE_PHOTO_PICKER = 1;
    /**
     * Read once when the activity object is constructed; the adapter compares it with each
     * message's sender to tell outgoing rows from incoming ones.
     */
    protected final String mySenderID = PCREWApp.getInstance().getCurrentUser().getUid();
    /**
     * This is the number of messages received so far, shown or skipped; loadMessages uses it to
     * skip the messages already received.
     */
    protected int messageCounter = 0;
    protected ImageLoader imageLoader;
    protected MessagesListAdapter<Message> messagesAdapter;
    private MessagesList messagesList;
    private Menu menu;
    private int selectionCount;
    private Date lastLoadedDate;
    /**
     * Marker used in place of an avatar path; imageLoader shows the bundled default picture for it
     * instead of asking Storage.
     */
    private String NO_IMAGE_URL = "DEFAULT";
    MessageInput input;
    /**
     * True while a picked picture is uploading; changed only through setUploadingImage, so the
     * text input is disabled at the same time.
     */
    private boolean uploadingImage = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Must exist before initAdapter, which hands this loader to the adapter; any url other
        // than the marker is treated as a Firebase Storage path and loaded through Glide.
        imageLoader = new ImageLoader() {
            @Override
            public void loadImage(ImageView imageView, String url) {

                if(url.equals(NO_IMAGE_URL)) {
                    imageView.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.defaultprofilepicture));
                } else {
                    Glide.with(ChatActivity.this)
                            .using(new FirebaseImageLoader())
                            .load(Firebase.storage.child(url))
                            .into(imageView);
                }
            }
        };

        setContentView(R.layout.activity_chat);
        messagesList = findViewById(R.id.messagesList);
        initAdapter();
        super.setupToolbar("CHAT", R.id.toolbar, R.id.toolbar_title);

        input = findViewById(R.id.input);
        input.setInputListener(this);
        input.setAttachmentsListener(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The observer is removed only in onDestroy, so coming back from the background does not
        // register a second one.
        if(!Firebase.isObservingChat())
            observeMessages();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Firebase.removeChatObserver();
    }

    private void observeMessages() {
        Firebase.observeMessagesForCrew(PCREWApp.getInstance().getCurrentTrip(), messagesToFetch, new Firebase.FirebaseMessageListener() {
            @Override
            public void onNewMessage(DataSnapshot snapshot) {
                Message newMessage = getMessageFromSnapshot(snapshot);
                messageCounter++;
                if(newMessage != null) {
                    //The message exists and was decoded with success
                    PCREWApp.getInstance().log("New message from " + newMessage.getUser().getName() + " : " + newMessage.getText());
                    // New messages go to the start of the adapter, which is the newest end of the
                    // list, and the list scrolls to them.
                    messagesAdapter.addToStart(newMessage, true);

                } else {
                    PCREWApp.getInstance().log("Something wrong with the new message");
                    //The message wasn't decoded, there is something wrong
                }
            }
        });
    }

    /**
     * Returns null, after logging, when senderId, senderName or date is absent (toString on null
     * throws), when getUserWithUid gives no user, or when the date parse throws. The name and
     * avatar come from the cached user, not from the snapshot's senderName. A text child makes a
     * text message; failing that, a url child makes an image message; with neither, the result is
     * null.
     */
    private Message getMessageFromSnapshot(DataSnapshot snapshot) {
        try {
            String messageKey = snapshot.getKey();
            String senderID = snapshot.child("senderId").getValue().toString();
            String senderName = snapshot.child("senderName").getValue().toString();
            String dateString = snapshot.child("date").getValue().toString();

            User user = PCREWApp.getInstance().getUserWithUid(senderID);
            String pictureUrl = NO_IMAGE_URL;
            // A null or empty avatar path becomes NO_IMAGE_URL, so imageLoader shows the default
            // picture.
            if(user.getPictureurl() != null && !user.getPictureurl().isEmpty()) {
                pictureUrl = user.getPictureurl();
            }
            Sender sender = new Sender(user.getUid(), user.getName(), pictureUrl, false);


            Date date = new Date();
            date = PCREWApp.getInstance().dateFormatter.parse(dateString);
            Message message = null;

            if(snapshot.child("text").getValue() != null) {
                String text = snapshot.child("text").getValue().toString();
                message = new Message(messageKey, sender, text, date);
            } else if(snapshot.child("url").getValue() != null) {
                String imagePath = snapshot.child("url").getValue().toString();
                message = new Message(messageKey, sender, new Message.Image(imagePath), date);
            }
            return message;
        } catch (Exception e) {
            PCREWApp.getInstance().log("Excepction decoding message. Error : " + e.getLocalizedMessage());
        }
        return null;
    }

    private void initAdapter() {

        MessageHolders holders = new MessageHolders()
                .setIncomingTextConfig(
                        CustomIncomingMessageViewHolder.class,
                        R.layout.custom_incoming_text_message)
                .setOutcomingTextConfig(
                        CustomOutcomingMessageViewHolder.class,
                        R.layout.custom_outcoming_text_message);

        // Passing mySenderID lets the adapter put this user's messages on the outgoing side, using
        // the custom holders configured above.
        messagesAdapter = new MessagesListAdapter<>(mySenderID, holders, imageLoader);

        // Scrolling towards older messages calls onLoadMore, which fetches the next older page.
        messagesAdapter.setLoadMoreListener(this);


        messagesAdapter.setDateHeadersFormatter(this);
        messagesList.setAdapter(messagesAdapter);
    }

    @Override
    public boolean onSubmit(CharSequence input) {
        // The message is only written to the crew's chat in the database, with a null id and an
        // empty avatar; it is not added to the adapter here. Returning true tells the input view
        // to clear its text, even when sending was skipped.
        String text = input.toString();
        if(PCREWApp.getInstance().getCurrentUser() != null &&
                PCREWApp.getInstance().getCurrentUser().getUid() != null &&
                PCREWApp.getInstance().getCurrentUser().getName() != null) {
            Sender sender = new Sender(PCREWApp.getInstance().getCurrentUser().getUid(),
                    PCREWApp.getInstance().getCurrentUser().getName(),
                    "",
                    false);
            Message message = new Message(null, sender, text, Calendar.getInstance().getTime());
            Firebase.sendMessageToCrew(PCREWApp.getInstance().getCurrentTrip(), message);
        } else {
            PCREWApp.getInstance().log("Cannot send the message");
        }
        return true;
    }

    @Override
    public void onAddAttachments() {
        pcrew.log("attach");
        // Without read permission only the request is made and the picker stays closed on this
        // tap; the literal 1 passed to startActivityForResult equals REQUEST_CODE_PHOTO_PICKER,
        // which onActivityResult matches.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public String format(Date date) {
        // Labels for date headers: today and yesterday use string resources, and any older date
        // uses the day-month-year template.
        if (DateFormatter.isToday(date)) {
            return getString(R.string.today);
        } else if (DateFormatter.isYesterday(date)) {
            return getString(R.string.yesterday);
        } else {
            return DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR);
        }
    }

    @Override
    public void onSelectionChanged(int count) {
    }

    @Override
    public void onBackPressed() {
        // With items selected, back clears the selection instead of leaving the screen.
        if (selectionCount == 0) {
            super.onBackPressed();
        } else {
            messagesAdapter.unselectAllItems();
        }
    }

    @Override
    public void onLoadMore(int page, int totalItemsCount) {
        loadMessages();
    }

    /**
     * Fetches messageCounter plus one page of messages and treats the children beyond
     * messageCounter as the older page. Example: after 25 received, it asks for 50; a snapshot of
     * 50 children gives 25 to insert.
     */
    protected void loadMessages() {
        PCREWApp.getInstance().log("loadMessages");
        PCREWApp.getInstance().log("Already fetched " + messageCounter + " messages");
        PCREWApp.getInstance().log("Fetching other " + (messageCounter+messagesToFetch) + " messages");
        Firebase.fetchMessagesForCrew(PCREWApp.getInstance().getCurrentTrip(), messageCounter+messagesToFetch, new Firebase.FirebaseFetchMessagesListener() {
            @Override
            public void onMessagesFetched(DataSnapshot snapshot) {
                if(snapshot.exists()) {
                    long totalNumberOfMessages = snapshot.getChildrenCount() - messageCounter;
                    PCREWApp.getInstance().log("Messages to insert : " + totalNumberOfMessages + " messages");
                    ArrayList<Message> newMessages = new ArrayList<>();
                    //TODO: Check how to use a traditional FOR loop with a snapShot
                    for (DataSnapshot messageSnapshot : snapshot.getChildren()) {
                        // The first children of the snapshot, as many as totalNumberOfMessages,
                        // are decoded and collected; undecodable ones are skipped but still
                        // counted down.
                        if(totalNumberOfMessages > 0) {
                            Message newMessage = getMessageFromSnapshot(messageSnapshot);
                            if (newMessage != null) {
                                //The message exists and was decoded with success
                                PCREWApp.getInstance().log("New message fetched : " + newMessage.getText());
                                newMessages.add(newMessage);
                            } else {
                                PCREWApp.getInstance().log("Something wrong with the new message");
                                //The message wasn't decoded, there is something wrong
                            }
                            totalNumberOfMessages--;
                        } else {
                            // The older messages are collected, the rest are already shown
                            PCREWApp.getInstance().log("Adding " + newMessages.size() + " messages");
                            // Reached at the first child past the new ones: the counter becomes
                            // the whole fetched count (50 in the example) and the batch is
                            // appended at the older end in one call. If the loop ends without
                            // reaching such a child, nothing is added and the counter stays as it
                            // was.
                            messageCounter = (int) snapshot.getChildrenCount();
                            if(newMessages.size() > 0) {
                                messagesAdapter.addToEnd(newMessages, true);
                            }
                            return;
                        }

                    }
                }


            }
        });

    }

    private MessagesListAdapter.Formatter<Message> getMessageStringFormatter() {
        // Builds a one-line text form "name: text (date)", with [attachment] standing in for a
        // message that has no text.
        return new MessagesListAdapter.Formatter<Message>() {
            @Override
            public String format(Message message) {
                String createdAt = new SimpleDateFormat("MMM d, EEE 'at' h:mm a", Locale.getDefault())
                        .format(message.getCreatedAt());

                String text = message.getText();
                if (text == null) text = "[attachment]";

                return String.format(Locale.getDefault(), "%s: %s (%s)",
                        message.getUser().getName(), text, createdAt);
            }
        };
    }

    private void setUploadingImage(boolean uploadingImage) {
        // Keeps the flag and the input's enabled state in step, so no text can be sent while a
        // picture upload is running.
        this.uploadingImage = uploadingImage;
        input.setEnabled(!this.uploadingImage);
    }
    /**
     * Reads the whole picture into memory, stores it in the crew's chat photos folder, and on
     * success sends an image message that points at it. Nothing is uploaded when there is no
     * current trip or user.
     */
    private void uploadPicture(Uri uri) {
        //Upload the selected picture and send it as a chat message
        InputStream iStream =   null;
        byte[] inputData = null;
        try {
            iStream = getContentResolver().openInputStream(uri);
            inputData = getBytes(iStream);
            if(pcrew.getCurrentTrip() != null && pcrew.getCurrentUser() != null) {

                // push makes a new unique key without writing anything; that key names the stored
                // file (key.jpg) and becomes the image message's id.
                final DatabaseReference newPhotoRef = Firebase.chatDB.child(pcrew.getCurrentTrip().getUid()).push();

                setUploadingImage(true);

                Firebase.getChatPhotosRef(pcrew.getCurrentTrip())
                        .child(newPhotoRef.getKey() + ".jpg")
                        .putBytes(inputData).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // Handle unsuccessful uploads
                        setUploadingImage(false);
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        // taskSnapshot.getMetadata() contains file metadata such as size, content-type, and path.
                        @SuppressWarnings("VisibleForTests")
                                String downloadUrl = taskSnapshot.getMetadata().getPath();


                        PCREWApp.getInstance().log("picture stored @ : " + downloadUrl);
                        Sender sender = new Sender(PCREWApp.getInstance().getCurrentUser().getUid(),
                                PCREWApp.getInstance().getCurrentUser().getName(),
                                "",
                                false);

                        Message.Image imageMessage = new Message.Image(downloadUrl);

                        Message message = new Message(newPhotoRef.getKey(), sender, imageMessage, Calendar.getInstance().getTime());
                        Firebase.sendMessageToCrew(PCREWApp.getInstance().getCurrentTrip(), message);
                        setUploadingImage(false);
                    }
                });
            }



        } catch (Exception e) {
            // Failures before the upload starts, such as an unreadable or null uri, land here and
            // show a toast; upload failures arrive in the failure listener instead.
            PCREWApp.getInstance().log("Cannot upload the picture : " + e.getLocalizedMessage());
            Toast.makeText(getApplicationContext(), getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
        } finally {
            try {
                // The stream is closed whether or not reading worked; the upload uses the bytes
                // already copied into memory.
                if (iStream != null) iStream.close();
            } catch (IOException e) {
                PCREWApp.getInstance().log("Cannot close the picture : " + e.getLocalizedMessage());
            }
        }

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_PHOTO_PICKER && resultCode == Activity.RESULT_OK) {
            // Uri contains the location image

            if (data == null) {
                // A result with no data shows an error dialog the user can dismiss, replacing the
                // progress dialog field.
                progress = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
                progress.setTitleText(getString(R.string.error_occurred) + " ! ").show();
                progress.setCancelable(true);
                return;
            }
            Uri imageUri = data.getData();


            uploadPicture(imageUri);
        }
    }
    /**
     * Copies the stream in chunks of up to 1024 bytes until read returns -1; for example a
     * 2500-byte picture could arrive as 1024, 1024 and 452 bytes.
     */
    private byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

}
