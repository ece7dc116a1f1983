package com.ibm.team.jfs.app.friendsconfig.internal;

import com.ibm.team.jfs.app.friendsconfig.IFriend;

import java.net.URI;

/**
 * A friend that also tells where its service catalog (SCR) document is.
 */
public interface IFriendEx extends IFriend {

    /**
     * This location is given separately from the root services location of the same friend.
     */
    URI getScrLocation();
}
