package com.ibm.team.repository.service.internal.identity;

import com.ibm.team.repository.service.internal.oauth.DelegatedOAuthRequest;

import javax.servlet.http.HttpServletRequest;

/**
 * A request as the user its team server found for it made it, with that user's roles.
 */
public class DelegatedHttpRequest extends DelegatedOAuthRequest {

	/**
	 * All behaviour comes from DelegatedOAuthRequest; this type only names the HTTP case.
	 */
	public DelegatedHttpRequest(HttpServletRequest request, UserIdentity identity) {
		super(request, identity);
	}
}
