package com.ibm.team.repository.provision;

import com.ibm.team.jfs.app.oauth.OAuthHelper;

/**
 * Settings of the authentication cookies.
 */
public final class AuthHelper {

	private AuthHelper() {
	}

	/**
	 * Whether cookies are marked Secure, as {@link OAuthHelper#shouldUseSecureModeForCookies()} says.
	 */
	@SuppressWarnings("deprecation")
	public static boolean shouldUseSecureModeForCookies() {
		return OAuthHelper.shouldUseSecureModeForCookies();
	}
}
