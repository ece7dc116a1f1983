package com.ibm.team.process.internal.common.model.specification;

import com.ibm.team.process.internal.common.model.settings.ProcessConfigurationElement;

import org.w3c.dom.Element;

/**
 * The configuration of a development line (timeline) in a team configuration.
 */
public class DevelopmentLineConfiguration extends ProcessConfigurationElement {

	/**
	 * The configuration is read entirely through its element and adds no state of its own.
	 */
	public DevelopmentLineConfiguration(Element element) {
		super(element);
	}
}
