package com.ibm.team.repository.service;

/**
 * Describes this server.
 */
public interface IBaseServerDescriptionService {

	/**
	 * @return the public URL of the server's web application, such as https://host:9443/jts,
	 *         without a trailing slash
	 */
	String getPublicUriRoot();
}
