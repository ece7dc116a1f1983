package com.ibm.team.repository.service;

/**
 * The mode this server runs in.
 */
public interface IServerModeService {

	/**
	 * @return whether this server provides the core integration services (licences, users)
	 */
	boolean providesCoreIntegrationServices();
}
