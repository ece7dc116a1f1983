package com.ibm.team.repository.common.transport;

import javax.servlet.http.HttpServletRequest;

/**
 * The request a service serves and the user it serves it for.
 */
public interface ITeamServiceContext {

	/**
	 * @return the id of the user, or null for an anonymous request
	 */
	String getUserid();

	/**
	 * Whether the user the request serves holds the named role.
	 */
	boolean isUserInRole(String role);

	/**
	 * @return the request, or null for work the server does by itself
	 */
	HttpServletRequest getHttpServletRequest();
}
