package com.ibm.team.process.internal.common.model.specification;

import com.ibm.team.process.internal.common.model.customization.IterationTypeConfiguration;
import com.ibm.team.process.internal.common.model.settings.ProcessConfigurationElement;

import org.w3c.dom.Element;

/**
 * The team configuration of a process: its own permissions, and those of its development lines
 * and iteration types.
 */
public class TeamConfigurationElement extends ProcessConfigurationElement {

	public TeamConfigurationElement(Element element) {
		super(element);
	}

	/**
	 * @return the configuration of the development line, or null when there is none
	 */
	public DevelopmentLineConfiguration getDevelopmentLineConfiguration(String id) {
		// Only the first development line with that id is returned. A null id returns the first
		// line.
		Element line = getChild("development-line", id); //$NON-NLS-1$
		return line == null ? null : new DevelopmentLineConfiguration(line);
	}

	/**
	 * @return the configuration of the iteration type, or null when there is none
	 */
	public IterationTypeConfiguration getIterationTypeConfiguration(String id) {
		// Only the first iteration type with that id is returned. A null id returns the first
		// type.
		Element type = getChild("iteration-type", id); //$NON-NLS-1$
		return type == null ? null : new IterationTypeConfiguration(type);
	}
}
