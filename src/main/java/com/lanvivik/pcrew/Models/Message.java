/*
 * Holds one chat message for the chat list, either text or an image wrapper, with its author and
 * time; image messages leave the text null, and getImageUrl yields the wrapped URL only when an
 * image was given, otherwise null.
 */
package com.lanvivik.pcrew.Models;

import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.util.Date;

/**
 * A chat message: a text or a picture (its path in the storage) from a Sender.
 */
public class Message implements IMessage, MessageContentType.Image {
    private String id;
    private Sender user;
    private String text;
    private Image image;
    private Date createdAt;

    public Message(String id, Sender user, String text, Date createdAt) {
        this.id = id;
        this.user = user;
        this.text = text;
        this.createdAt = createdAt;
    }

    public Message(String id, Sender user, Image image, Date createdAt) {
        // The cast selects the text constructor; a bare null would match both constructors and not
        // compile.
        this(id, user, (String) null, createdAt);
        this.image = image;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public Sender getUser() {
        return user;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public String getImageUrl() {
        return image == null ? null : image.url;
    }

    public static class Image {
        private String url;

        public Image(String url) {
            this.url = url;
        }
    }
}
