/* Stand-in for Chatkit (not served): a chat's participant. */
package com.stfalcon.chatkit.commons.models;

public interface IUser {
    String getId();

    String getName();

    String getAvatar();
}
