package com.ibm.team.repository.common.transport;

/**
 * The context of the request a service is serving: who made it.
 */
public interface ITeamServiceContext {

	/**
	 * The id of the authenticated user, or null.
	 */
	String getUserid();

	boolean isUserInRole(String role);
}
