package com.ibm.team.repository.service.internal.identity;

import com.ibm.team.repository.common.service.IPermissionService;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Takes the identity of the user who made a request.
 */
public class UserIdentityHelper {

	private UserIdentityHelper() {
	}

	/**
	 * The request's user with the server's roles the user is in.
	 */
	public static UserIdentity getUserIdentity(HttpServletRequest request) {
		// Only the roles in ALL_GROUPS are probed, so no other container role of the user is
		// captured.
		Set<String> roles = new HashSet<String>();
		for (String role : IPermissionService.ALL_GROUPS) {
			if (request.isUserInRole(role)) {
				roles.add(role);
			}
		}
		// getRemoteUser is null for an unauthenticated request, and the identity then has a null
		// user id.
		return new UserIdentity(request.getRemoteUser(), roles);
	}
}
