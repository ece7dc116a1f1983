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
	 * The URI of the Jazz Team Server this server belongs to, ending with a slash; this server is its
	 * own.
	 */
	String getJazzTeamServerURI();
}
