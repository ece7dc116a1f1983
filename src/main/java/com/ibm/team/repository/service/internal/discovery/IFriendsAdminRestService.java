package com.ibm.team.repository.service.internal.discovery;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.transport.IParameterWrapper;

import java.util.List;

/**
 * Administration of the friends: a new friend from its root services, key and secret; a check of
 * the friend's root services before it is made; the URL where a friend registers consumers.
 */
public interface IFriendsAdminRestService {

    /**
     * rootServices, oauthConsumerKey and oauthConsumerSecret are required. The title is passed
     * through as given.
     */
    void postNewFriend(ParmsNewFriend parms) throws TeamRepositoryException;

    /**
     * A failure to read the root services is reported in the returned code and message, not
     * thrown.
     */
    JSONObject postTestNewFriend(ParmsNewFriend parms) throws TeamRepositoryException;

    String getFriendsOAuthInfo(ParmsFriendsOAuthInfo parms) throws TeamRepositoryException;

    /**
     * The friends: each {"title":…, "rootServicesURL":…}.
     */
    List<JSONObject> getFriends(ParmsFriends parms) throws TeamRepositoryException;

    final class ParmsNewFriend implements IParameterWrapper {
        public String title;
        public String rootServices;
        public String oauthConsumerKey;
        public String oauthConsumerSecret;
    }

    final class ParmsFriends implements IParameterWrapper {
        /** Internal friends too; this server keeps none apart. */
        public boolean includeInternal;
    }

    /**
     * The URL of the other server's root services.
     */
    final class ParmsFriendsOAuthInfo implements IParameterWrapper {
        public String url;
    }
}
