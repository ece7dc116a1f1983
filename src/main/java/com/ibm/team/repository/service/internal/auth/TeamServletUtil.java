package com.ibm.team.repository.service.internal.auth;

import com.ibm.team.repository.service.ServiceRegistry;
import com.ibm.team.repository.service.internal.IServletConfigurationService;

import javax.servlet.http.HttpServletRequest;

/**
 * What the servlet settings say of a request.
 */
public final class TeamServletUtil {

	private TeamServletUtil() {
	}

	/**
	 * Whether the request's path is not open to anonymous requests.
	 */
	public static boolean requiresAuthentication(HttpServletRequest request) {
		// A missing path info counts as empty. The leading slash is dropped, so "/service/x" is
		// checked as "service/x".
		String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo()); //$NON-NLS-1$
		if (path.startsWith("/")) { //$NON-NLS-1$
			path = path.substring(1);
		}
		return !getConfiguration().isAnonymousAccessAllowed(path);
	}

	public static boolean useDelegatedAuthentication() {
		return getConfiguration().useDelegatedAuthentication();
	}

	private static IServletConfigurationService getConfiguration() {
		// The service is looked up on every call.
		return (IServletConfigurationService) ServiceRegistry.getInstance().getService(IServletConfigurationService.class.getName());
	}
}
