package com.ibm.team.process.internal.common.model.specification;

import com.ibm.team.process.internal.common.model.settings.ProcessConfigurationElement;

import org.w3c.dom.Element;

/**
 * A configuration-data element of a specification, found by its id.
 */
public class ConfigurationDataElement extends ProcessConfigurationElement {

	public ConfigurationDataElement(Element element) {
		super(element);
	}

	public String getId() {
		return getAttribute("id"); //$NON-NLS-1$
	}
}
