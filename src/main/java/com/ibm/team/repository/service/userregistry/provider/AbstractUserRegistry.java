package com.ibm.team.repository.service.userregistry.provider;

import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;

/**
 * The base of the user registries: their settings come from the server's properties.
 */
public abstract class AbstractUserRegistry implements IUserRegistry {

	protected String getStringConfigProperty(String name) {
		return RepositoryServiceProperties.INSTANCE.getProperty(name);
	}

	/**
	 * Reads the settings again after they changed.
	 */
	protected void refreshConfigProperties() {
	}
}
