package com.ibm.team.repository.service;

/**
 * Describes this server to the rest of the server.
 */
public interface IServerDescriptionService {

	/**
	 * @return the public URL of the server's web application, such as https://host:9443/jts,
	 *         without a trailing slash
	 */
	String getPublicUriRoot();

	/**
	 * @return whether this server is the Jazz Team Server, which the applications register with
	 */
	boolean isThisJazzTeamServer();
}
