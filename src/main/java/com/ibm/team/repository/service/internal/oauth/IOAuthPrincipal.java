package com.ibm.team.repository.service.internal.oauth;

import com.ibm.team.repository.service.internal.identity.UserIdentity;

/**
 * Who signed an OAuth request: the user of the token and the token itself.
 */
public interface IOAuthPrincipal {

	String getAccessToken();

	/**
	 * With the consumer secret, this forms the key of an HMAC signature under OAuth 1.0.
	 */
	String getTokenSecret();

	UserIdentity getIdentity();

	/**
	 * Whether the request was signed with the consumer's key alone (an empty token), as its
	 * pre-authorized user.
	 */
	boolean isApplicationFunctionalUser();

	String getConsumerKey();
}
