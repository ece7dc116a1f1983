/*
 * Holds, per thread, the context of the lifecycle-project request being served. The user and roles
 * are read live from the team service context, so they are null or false when none is current. The
 * service gives access to the authenticating client.
 */
package com.ibm.team.lpa.common.util;

import com.ibm.team.lpa.common.services.internal.LpaResourceService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;

/**
 * The caller of a lifecycle-project request, on the thread that serves it.
 */
public class LPAServiceContext {

	private static final ThreadLocal<LPAServiceContext> CURRENT = new ThreadLocal<LPAServiceContext>();

	private final LpaResourceService service;

	public LPAServiceContext(LpaResourceService service) {
		this.service = service;
	}

	public static LPAServiceContext getCurrent() {
		return CURRENT.get();
	}

	/**
	 * Puts the context on the thread; answers the one it replaces.
	 */
	public static LPAServiceContext setCurrent(LPAServiceContext context) {
		LPAServiceContext previous = CURRENT.get();
		CURRENT.set(context);
		return previous;
	}

	/**
	 * A copy of the current context, for another thread.
	 */
	public static LPAServiceContext duplicateContext() {
		// Needs a current context on the calling thread; the copy shares its service and must be
		// installed on the other thread with setCurrent.
		return new LPAServiceContext(getCurrent().service);
	}

	public String getUserId() {
		TeamServiceContext context = TeamServiceContext.getCurrent();
		return context == null ? null : context.getUserid();
	}

	public boolean isUserInRole(String role) {
		TeamServiceContext context = TeamServiceContext.getCurrent();
		return context != null && context.isUserInRole(role);
	}

	public boolean isAdmin() {
		return isUserInRole(IPermissionService.JAZZ_ADMINS);
	}

	public boolean isProjectAdmin() {
		// JazzAdmins also count as project admins.
		return isUserInRole(IPermissionService.JAZZ_PROJECT_ADMINS) || isAdmin();
	}

	public IAuthenticatingClientService getAuthenticatingClientService() {
		return service.getService(IAuthenticatingClientService.class);
	}
}
