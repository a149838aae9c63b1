/*
 * Binds the user's own message to its row, in the same way as the incoming holder. It binds only
 * the text and time, because the row has no name or avatar view.
 */
package com.lanvivik.pcrew.Chat;

import android.view.View;
import android.widget.TextView;

import com.lanvivik.pcrew.Models.Message;
import com.lanvivik.pcrew.R;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.utils.DateFormatter;

/**
 * A text message of the user's own: the text and the time.
 */
public class CustomOutcomingMessageViewHolder extends MessageHolders.OutcomingTextMessageViewHolder<Message> {
    private TextView text;
    private TextView time;

    /**
     * Only two views are looked up, so the layout needs no user views.
     */
    public CustomOutcomingMessageViewHolder(View itemView) {
        super(itemView);
        text = itemView.findViewById(R.id.messageText);
        time = itemView.findViewById(R.id.messageTime);
    }

    @Override
    public void onBind(Message message) {
        text.setText(message.getText());
        time.setText(DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));
    }
}
