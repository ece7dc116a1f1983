package com.ibm.team.process.internal.common.service;

import java.util.List;

/**
 * The configuration elements of the process extensions of an application, by kind (such as
 * "operationAdvisors").
 */
public interface IProcessExtensionData {

	/**
	 * The changeable list of the {@link com.ibm.team.process.internal.common.advice.ConfigurationElement
	 * elements} of the kind; empty for a kind that was not set.
	 */
	List getConfigurationElements(String kind);

	/**
	 * Sets the list for the kind; getConfigurationElements then returns that list for it.
	 */
	void setConfigurationElements(String kind, List elements);
}
