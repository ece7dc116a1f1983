/*
 * Wraps a request so that its user is the identity an OAuth token was issued for: user, principal
 * and role checks answer from that identity, the auth type reads OAUTH, and every other call
 * reaches the wrapped request.
 */
package com.ibm.team.repository.service.internal.oauth;

import com.ibm.team.repository.service.internal.identity.UserIdentity;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A signed request as the user of its OAuth token made it, with the roles the token carries.
 */
public class DelegatedOAuthRequest extends HttpServletRequestWrapper {

	private final UserIdentity identity;

	public DelegatedOAuthRequest(HttpServletRequest request, UserIdentity identity) {
		super(request);
		this.identity = identity;
	}

	@Override
	public String getRemoteUser() {
		// With no identity the request counts as anonymous: no user, no principal and no role.
		return identity == null ? null : identity.getUserId();
	}

	@Override
	public Principal getUserPrincipal() {
		if (identity == null) {
			return null;
		}
		return new Principal() {
			public String getName() {
				return identity.getUserId();
			}
		};
	}

	@Override
	public boolean isUserInRole(String role) {
		return identity != null && identity.isUserInRole(role);
	}

	@Override
	public String getAuthType() {
		return "OAUTH"; //$NON-NLS-1$
	}
}
