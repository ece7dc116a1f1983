package com.ibm.team.repository.service;

/**
 * Describes this server to the rest of the server.
 */
public interface IServerDescriptionService extends IBaseServerDescriptionService {

	/**
	 * @return the public URL of the Jazz Team Server, with a trailing slash; this server is its own
	 */
	String getJazzTeamServerURI();

	/**
	 * @return whether this server is the Jazz Team Server, which the applications register with
	 */
	boolean isThisJazzTeamServer();
}
