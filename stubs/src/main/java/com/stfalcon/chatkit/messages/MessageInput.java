/*
 * Stand-in for Chatkit (not served): the chat's input, built in code: an attachment button, a
 * text field and a send button. Send hands the text to the InputListener and clears it when the
 * listener says so.
 */
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Extends LinearLayout and builds its three children in code, where Chatkit's MessageInput is a
 * RelativeLayout that inflates its own layout.
 */
public class MessageInput extends LinearLayout {
    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    public interface AttachmentsListener {
        void onAddAttachments();
    }

    private final EditText input;
    private final Button send;
    private final Button attachment;
    private InputListener inputListener;
    private AttachmentsListener attachmentsListener;

    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        attachment = new Button(context);
        attachment.setText("+");
        attachment.setContentDescription("attachment");
        input = new EditText(context);
        send = new Button(context);
        send.setText("Send");
        addView(attachment, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(send, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        send.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CharSequence text = input.getText();
                if (text.toString().trim().length() > 0 && inputListener != null && inputListener.onSubmit(text)) input.setText("");
            }
        });
        attachment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (attachmentsListener != null) attachmentsListener.onAddAttachments();
            }
        });
    }

    public void setInputListener(InputListener listener) {
        this.inputListener = listener;
    }

    public void setAttachmentsListener(AttachmentsListener listener) {
        this.attachmentsListener = listener;
    }

    public EditText getInputEditText() {
        return input;
    }

    /**
     * Returns a plain Button, as does getAttachmentButton below, where Chatkit's getButton and
     * getAttachmentButton return ImageButtons.
     */
    public Button getButton() {
        return send;
    }

    public Button getAttachmentButton() {
        return attachment;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        input.setEnabled(enabled);
        send.setEnabled(enabled);
        attachment.setEnabled(enabled);
    }
}
