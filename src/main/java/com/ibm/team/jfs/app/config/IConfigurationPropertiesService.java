package com.ibm.team.jfs.app.config;

/**
 * The server's configuration properties, as the server's settings give them.
 */
public interface IConfigurationPropertiesService {

	/**
	 * @return the value of the property, or null if it is not set
	 */
	String getString(String name);
}
