package com.ibm.team.repository.common.util;

/**
 * The settings of a part of the server.
 */
public interface IComponentProperties {

	/**
	 * @return whether the setting is true; false when it is not set
	 */
	boolean getBooleanProperty(String name);
}
