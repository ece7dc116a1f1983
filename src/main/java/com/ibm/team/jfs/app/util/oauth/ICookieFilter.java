package com.ibm.team.jfs.app.util.oauth;

/**
 * Chooses which of an incoming request's cookies go on with an outbound call.
 */
public interface ICookieFilter {

    /**
     * @param targetUri the URI the outbound call goes to
     * @param cookieHeader the value of an incoming Cookie header
     * @return the cookies of the header that may go to the target, or null for none
     */
    String filter(String targetUri, String cookieHeader);

    void resetCache();
}
