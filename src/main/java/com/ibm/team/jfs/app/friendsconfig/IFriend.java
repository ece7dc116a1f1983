package com.ibm.team.jfs.app.friendsconfig;

import java.net.URI;
import java.util.List;

/**
 * A server this server trusts: where its root services are, the OAuth key and secret this
 * server signs its calls there with, and the URI prefixes (OAuth domains) that are its.
 */
public interface IFriend {

    String getId();

    String getTitle();

    URI getRootServicesLocation();

    String getOauthConsumerKey();

    String getOauthConsumerSecret();

    /**
     * Each entry is a URI prefix. A URI that starts with one of these prefixes belongs to this
     * friend.
     */
    List<String> getOauthDomainURIs();

    /**
     * Whether the friend is an application whose project areas this server keeps (a fronting
     * application); the friends file names none, so a friend is an outside server.
     */
    default boolean isInternal() {
        return false;
    }
}
