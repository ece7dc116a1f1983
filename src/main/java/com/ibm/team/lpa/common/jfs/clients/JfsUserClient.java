/*
 * Reports the caller's user id and server roles through the current LPAServiceContext.
 */
package com.ibm.team.lpa.common.jfs.clients;

import com.ibm.team.lpa.common.util.LPAServiceContext;
import com.ibm.team.repository.common.service.IPermissionService;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The user who calls, and the server roles the user holds.
 */
public class JfsUserClient {

	public String getCurrentUser() {
		return LPAServiceContext.getCurrent().getUserId();
	}

	public String[] getCurrentUserRoles(HttpServletRequest request) {
		LPAServiceContext context = LPAServiceContext.getCurrent();
		List<String> roles = new ArrayList<String>();
		// Roles come out in ALL_GROUPS order; with no team service context on the thread, the
		// array is empty.
		for (String role : IPermissionService.ALL_GROUPS) {
			if (context.isUserInRole(role))
				roles.add(role);
		}
		return roles.toArray(new String[roles.size()]);
	}
}
