package com.ibm.team.repository.service.internal;

import java.util.Enumeration;

/**
 * The user an outbound call runs as when no servlet request is being served (work run later for
 * a request): the user's id, the request's cookies and the URL of the web application it came to.
 */
public class OAuth1TeamServiceContextUserState {

    private final String userId;

    /**
     * The enumeration is kept as given and is not copied, so reading it through leaves nothing for
     * the next reader.
     */
    private final Enumeration<String> cookies;

    private final String sourceUriContext;

    /**
     * No argument is checked, so any of them may be null.
     */
    public OAuth1TeamServiceContextUserState(String userId, Enumeration<String> cookies, String sourceUriContext) {
        this.userId = userId;
        this.cookies = cookies;
        this.sourceUriContext = sourceUriContext;
    }

    public String getUserId() {
        return userId;
    }

    public Enumeration<String> getCookies() {
        return cookies;
    }

    public String getSourceUriContext() {
        return sourceUriContext;
    }
}
