/*
 * Binds a chat message from another member to its row. The constructor looks the row's views up
 * once, and onBind fills them again each time the holder is reused. The avatar is loaded only when
 * the adapter has an image loader.
 */
package com.lanvivik.pcrew.Chat;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvivik.pcrew.Models.Message;
import com.lanvivik.pcrew.R;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.utils.DateFormatter;

/**
 * A text message from another crew member: the text, the time, and the sender's name and picture.
 */
public class CustomIncomingMessageViewHolder extends MessageHolders.IncomingTextMessageViewHolder<Message> {
    private TextView text;
    private TextView time;
    private TextView userName;
    private ImageView userAvatar;

    /**
     * The ids must exist in the row layout; otherwise a field stays null and onBind fails on it.
     */
    public CustomIncomingMessageViewHolder(View itemView) {
        super(itemView);
        text = itemView.findViewById(R.id.messageText);
        time = itemView.findViewById(R.id.messageTime);
        userName = itemView.findViewById(R.id.messageUserName);
        userAvatar = itemView.findViewById(R.id.messageUserAvatar);
    }

    @Override
    public void onBind(Message message) {
        text.setText(message.getText());
        time.setText(DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));
        // getUser() must not return null here.
        userName.setText(message.getUser().getName());
        // With no image loader the avatar view is left untouched, so a reused row can still show
        // the earlier picture.
        if (getImageLoader() != null) getImageLoader().loadImage(userAvatar, message.getUser().getAvatar());
    }
}
