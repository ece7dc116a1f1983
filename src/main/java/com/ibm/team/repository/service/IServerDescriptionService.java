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

	/**
	 * @return the URL of the Jazz Team Server this server's users log in at: the setting
	 *         jazzTeamServer.url, else {@link #getJazzTeamServerURI()}
	 */
	String getConfiguredJazzTeamServerURI();

	/**
	 * @return the URL of the Jazz Team Server's root services: the setting
	 *         jazzTeamServer.discoveryUri, else rootservices under {@link #getConfiguredJazzTeamServerURI()}
	 */
	String getJazzTeamServerDiscoveryService();

	/**
	 * @return whether this server provides the core integration services (licences, users), as a Jazz Team Server does
	 */
	boolean providesCoreIntegrationServices();
}
