/*
 * Holds a chat author's id, name, avatar and online flag, set once by the constructor with no
 * setters, and exposes them through the chat library's user interface; isOnline is an extra getter
 * outside that interface.
 */
package com.lanvivik.pcrew.Models;

import com.stfalcon.chatkit.commons.models.IUser;

/**
 * The author of a chat message, as the chat list shows it.
 */
public class Sender implements IUser {
    private String id;
    private String name;
    private String avatar;
    private boolean online;

    public Sender(String id, String name, String avatar, boolean online) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.online = online;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAvatar() {
        return avatar;
    }

    public boolean isOnline() {
        return online;
    }
}
