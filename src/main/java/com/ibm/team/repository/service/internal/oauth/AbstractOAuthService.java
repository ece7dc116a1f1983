package com.ibm.team.repository.service.internal.oauth;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.identity.AdminAccessOverride;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

/**
 * What the OAuth services share.
 */
public abstract class AbstractOAuthService extends AbstractService {

	/**
	 * A new random consumer key.
	 */
	protected String generateNewConsumerKey() {
		// The 32 hex digits of a random UUID without its four hyphens;
		// 0f8fad5b-d9cb-469f-a165-70867728950e becomes 0f8fad5bd9cb469fa16570867728950e.
		return UUID.randomUUID().toString().replace("-", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Fails unless the current user is an administrator (as the permission service checks it, with
	 * its check of cross-site request forgery), or the request was signed with a key of the
	 * server's own components.
	 */
	protected void assertAdminUser() throws TeamRepositoryException {
		// Only an explicit TRUE skips the check; null or FALSE go on to the permission service.
		if (Boolean.TRUE.equals(AdminAccessOverride.getAdminAccessAllowed())) {
			return;
		}
		getService(IPermissionService.class).assertJazzAdmins();
	}

	/**
	 * The URL of the web application as the current request addressed it, such as
	 * http://host:9080/jts.
	 */
	protected String getRequestRepositoryURL() {
		// Throws NullPointerException when no team service context is current, so call it only
		// while serving a request.
		HttpServletRequest request = TeamServiceContext.getCurrent().getHttpServletRequest();
		return request.getScheme() + "://" + request.getServerName() + ':' + request.getServerPort() + request.getContextPath(); //$NON-NLS-1$
	}

	protected IRepositoryItemService getRepositoryService() {
		return getService(IRepositoryItemService.class);
	}

	protected IServerQueryService getQueryService() {
		return getService(IServerQueryService.class);
	}

	/**
	 * Called when the service's settings change; they are read where they are used.
	 */
	protected void configurationChanged() {
	}
}
