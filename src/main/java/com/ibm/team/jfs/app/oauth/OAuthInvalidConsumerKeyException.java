package com.ibm.team.jfs.app.oauth;

/**
 * The provider does not know the consumer key.
 */
public class OAuthInvalidConsumerKeyException extends OAuthRequestException {

    private static final long serialVersionUID = 1L;

    public OAuthInvalidConsumerKeyException() {
        super(401, "invalid_consumer_key"); //$NON-NLS-1$
    }

    public OAuthInvalidConsumerKeyException(String host, String consumerKey) {
        // With host h and key k, the message reads: The consumer key "k" is not known at "h".
        super(401, String.format("The consumer key \"%s\" is not known at \"%s\"", consumerKey, host)); //$NON-NLS-1$
    }
}
