package com.ibm.team.process.internal.common.model.specification;

import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.ProcessModelChange;

import org.w3c.dom.Element;

/**
 * A project area's process specification: its roles and its project configuration.
 */
public class ProcessSpecificationModel extends AbstractModel {

	public ProcessSpecificationModel(String xml) {
		super(xml);
	}

	protected String getConfigurationElementName() {
		return "project-configuration"; //$NON-NLS-1$
	}

	/**
	 * A model to be initialized later.
	 */
	protected ProcessSpecificationModel() {
	}

	/**
	 * @return the project configuration, or null when the specification has none
	 */
	public com.ibm.team.process.internal.common.model.settings.ProcessConfigurationElement getProjectConfiguration() {
		// The chain alternates element names and ids, as DATA does. A null id here matches any.
		org.w3c.dom.Element element = findElement(new String[] { "project-configuration", null }); //$NON-NLS-1$
		return element == null ? null : new com.ibm.team.process.internal.common.model.settings.ProcessConfigurationElement(element);
	}

	/**
	 * @return the change that gives the project configuration the data element that
	 *         configuration data goes in, or null when it has one
	 */
	public ProcessModelChange generateChangesForNewData() {
		// Returning null when the data element exists means repeated calls never add a second one.
		if (findElement(DATA) != null) {
			return null;
		}
		// The edit adds nothing and returns true. The change is whatever edit needs to make the
		// data element along DATA exist.
		return edit(DATA, new Edit() {
			public boolean apply(Element data) {
				return true;
			}
		});
	}

	/**
	 * @return the change that adds the configuration data, or replaces the one of that id
	 */
	public ProcessModelChange changeConfigurationData(final String id, final String content, final Boolean isFinal) {
		return edit(DATA, new Edit() {
			public boolean apply(Element data) {
				Element element = data.getOwnerDocument().createElement("configuration-data"); //$NON-NLS-1$
				element.setAttribute("id", id); //$NON-NLS-1$
				// Only TRUE sets the flag. Null or FALSE leaves it off, so replacing final data
				// drops its final flag.
				if (Boolean.TRUE.equals(isFinal)) {
					element.setAttribute("final", "true"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (content != null) {
					appendContent(element, content);
				}
				// A replacement keeps the old element's place, while new data goes after all
				// existing data.
				Element old = child(data, "configuration-data", id); //$NON-NLS-1$
				if (old != null) {
					data.replaceChild(element, old);
				} else {
					data.appendChild(element);
				}
				return true;
			}
		});
	}

	/**
	 * @return the change that removes the configuration data, or null when there is none of that
	 *         id
	 */
	public ProcessModelChange removeConfigurationData(final String id) {
		return edit(DATA, new Edit() {
			public boolean apply(Element data) {
				Element old = child(data, "configuration-data", id); //$NON-NLS-1$
				if (old == null) {
					// False means nothing was edited, which the method's contract reports as no
					// change.
					return false;
				}
				data.removeChild(old);
				return true;
			}
		});
	}

	/**
	 * The path to the data element under the project configuration, with any id at both levels.
	 */
	private static final String[] DATA = { "project-configuration", null, "data", null }; //$NON-NLS-1$ //$NON-NLS-2$
}
