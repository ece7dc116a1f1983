package com.ibm.team.process.internal.common.model.settings;

import org.w3c.dom.Element;

/**
 * The permission of a role to run an operation: its permitted actions, as nested action
 * elements, and the explanation shown when the operation is refused.
 */
public class OperationPermissionsConfiguration extends ProcessConfigurationElement {

	public OperationPermissionsConfiguration(Element element) {
		super(element);
	}

	/**
	 * @return the explanation of the permission, or null
	 */
	public String getDescription() {
		// The text lives in the "explanation" attribute. It is null when that attribute is absent.
		return getAttribute("explanation"); //$NON-NLS-1$
	}
}
