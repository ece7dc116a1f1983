package com.ibm.team.jfs.app.config;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;

/**
 * Answers configuration properties from the server's settings (teamserver.properties in the data
 * directory, where a system property of the same name wins).
 */
public class ConfigurationPropertiesService extends AbstractService implements IConfigurationPropertiesService {

	@Override
	public String getString(String name) {
		// No default or trimming is applied here; the value passes on as the settings give it.
		return RepositoryServiceProperties.INSTANCE.getProperty(name);
	}
}
