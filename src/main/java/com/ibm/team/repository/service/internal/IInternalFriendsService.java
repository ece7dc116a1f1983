package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The servers this server trusts.
 */
public interface IInternalFriendsService {

    /**
     * The configuration that holds the friends this server trusts.
     */
    FriendsConfig getFriendsConfig() throws TeamRepositoryException;

    /**
     * The friends whose title holds the filter (ignoring case; all for null or an empty filter, the
     * title alone when exactTitle); only those with a root services document when
     * requireRootServices; internal ones too when includeInternal.
     */
    java.util.List<com.ibm.team.jfs.app.friendsconfig.IFriend> getFriendsWithFilter(String filter, boolean requireRootServices, boolean includeInternal,
            boolean exactTitle) throws TeamRepositoryException;

    /**
     * Removes the friends of the title.
     */
    void removeFriend(String title) throws TeamRepositoryException;

    /**
     * The friend whose OAuth domains hold the URI, or null.
     */
    IFriend getFriendMatchForOauthDomain(String uri) throws TeamRepositoryException;
}
