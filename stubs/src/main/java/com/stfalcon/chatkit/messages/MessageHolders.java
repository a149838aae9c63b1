/*
 * Stand-in for Chatkit (not served): which holder and layout show each kind of message. Text
 * messages use the holders and layouts the app sets; image messages and day headers use this
 * stand-in's own holders, whose views are built in code.
 */
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

/**
 * Gives each message one of five view types, by sender and by whether it has an image URL, then
 * builds its holder: text holders by reflection from the class and layout set here, image holders
 * and date headers in code.
 */
public class MessageHolders {
    static final int HEADER = 0, INCOMING_TEXT = 1, OUTCOMING_TEXT = 2, INCOMING_IMAGE = 3, OUTCOMING_IMAGE = 4;

    private Class<? extends BaseMessageViewHolder> incomingTextHolder = IncomingTextMessageViewHolder.class;
    private Class<? extends BaseMessageViewHolder> outcomingTextHolder = OutcomingTextMessageViewHolder.class;
    private int incomingTextLayout, outcomingTextLayout;

    public MessageHolders setIncomingTextConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
        incomingTextHolder = holder;
        incomingTextLayout = layout;
        return this;
    }

    public MessageHolders setOutcomingTextConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
        outcomingTextHolder = holder;
        outcomingTextLayout = layout;
        return this;
    }

    static int viewType(IMessage message, String senderId) {
        boolean outcoming = message.getUser().getId().equals(senderId);
        boolean image = message instanceof MessageContentType.Image && ((MessageContentType.Image) message).getImageUrl() != null;
        if (image) return outcoming ? OUTCOMING_IMAGE : INCOMING_IMAGE;
        return outcoming ? OUTCOMING_TEXT : INCOMING_TEXT;
    }

    RecyclerView.ViewHolder create(ViewGroup parent, int viewType, ImageLoader imageLoader) {
        Context context = parent.getContext();
        if (viewType == HEADER) return new DateHeaderViewHolder(context);
        if (viewType == INCOMING_IMAGE || viewType == OUTCOMING_IMAGE) {
            return new ImageMessageViewHolder(context, viewType == OUTCOMING_IMAGE, imageLoader);
        }
        boolean outcoming = viewType == OUTCOMING_TEXT;
        int layout = outcoming ? outcomingTextLayout : incomingTextLayout;
        // With no layout set, the holder gets a bare TextView, unlike Chatkit, which inflates its
        // own default layouts.
        View view = layout != 0 ? LayoutInflater.from(context).inflate(layout, parent, false) : new TextView(context);
        try {
            BaseMessageViewHolder holder = (outcoming ? outcomingTextHolder : incomingTextHolder).getConstructor(View.class).newInstance(view);
            holder.imageLoader = imageLoader;
            return holder;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("A message holder needs a public constructor taking a View", e);
        }
    }

    /** The base of every message holder. */
    public abstract static class BaseMessageViewHolder<MESSAGE extends IMessage> extends RecyclerView.ViewHolder {
        ImageLoader imageLoader;

        public BaseMessageViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void onBind(MESSAGE message);

        public ImageLoader getImageLoader() {
            return imageLoader;
        }
    }

    /** The base of the holders of text messages from others; a plain one shows the text. */
    public static class IncomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        public IncomingTextMessageViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onBind(MESSAGE message) {
            if (itemView instanceof TextView) ((TextView) itemView).setText(message.getText());
        }
    }

    /** The base of the holders of the user's own text messages; a plain one shows the text. */
    public static class OutcomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        public OutcomingTextMessageViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onBind(MESSAGE message) {
            if (itemView instanceof TextView) ((TextView) itemView).setText(message.getText());
        }
    }

    /** An image message: the picture, on the left from others and on the right from the user. */
    public static class ImageMessageViewHolder extends BaseMessageViewHolder<IMessage> {
        public final ImageView image;
        public final boolean outcoming;

        ImageMessageViewHolder(Context context, boolean outcoming, ImageLoader imageLoader) {
            super(new FrameLayout(context));
            this.outcoming = outcoming;
            this.imageLoader = imageLoader;
            image = new ImageView(context);
            itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ((FrameLayout) itemView).addView(image, new FrameLayout.LayoutParams(400, 300, outcoming ? Gravity.END : Gravity.START));
        }

        @Override
        public void onBind(IMessage message) {
            if (imageLoader != null) imageLoader.loadImage(image, ((MessageContentType.Image) message).getImageUrl());
        }
    }

    /** The header above each day's messages. */
    static class DateHeaderViewHolder extends RecyclerView.ViewHolder {
        DateHeaderViewHolder(Context context) {
            super(new TextView(context));
            ((TextView) itemView).setGravity(Gravity.CENTER);
            ((TextView) itemView).setTextColor(Color.DKGRAY);
            itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
