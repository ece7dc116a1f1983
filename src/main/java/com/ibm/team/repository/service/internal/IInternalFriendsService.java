package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The servers this server trusts.
 */
public interface IInternalFriendsService {

    FriendsConfig getFriendsConfig() throws TeamRepositoryException;

    /**
     * Removes the friends of the title.
     */
    void removeFriend(String title) throws TeamRepositoryException;
}
