package com.ibm.team.process.internal.common.model.customization;

import com.ibm.team.process.internal.common.model.settings.ProcessConfigurationElement;

import org.w3c.dom.Element;

/**
 * The configuration of an iteration type in a team configuration.
 */
public class IterationTypeConfiguration extends ProcessConfigurationElement {

	/**
	 * The configuration is read entirely through its element and adds no state of its own.
	 */
	public IterationTypeConfiguration(Element element) {
		super(element);
	}
}
