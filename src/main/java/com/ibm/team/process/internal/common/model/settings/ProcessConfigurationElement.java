package com.ibm.team.process.internal.common.model.settings;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An element of a process specification or customization: its name, attributes and child
 * elements, read from the XML element it stands for.
 */
public class ProcessConfigurationElement {

	private final Element fElement;

	public ProcessConfigurationElement(Element element) {
		fElement = element;
	}

	public String getName() {
		// The local name is null for an element made without namespaces, so the tag name is used
		// instead.
		return fElement.getLocalName() != null ? fElement.getLocalName() : fElement.getTagName();
	}

	/**
	 * @return the attribute's value, or null when the element has none
	 */
	public String getAttribute(String name) {
		// DOM getAttribute cannot tell an absent attribute from an empty one, so hasAttribute
		// decides between null and a value.
		return fElement.hasAttribute(name) ? fElement.getAttribute(name) : null;
	}

	/**
	 * @return the child elements, in document order
	 */
	public List getChildElements() {
		// The elements are wrapped as plain configuration elements, never subclasses, and a new
		// wrapper is made on each call.
		List children = new ArrayList();
		for (Node node = fElement.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				children.add(new ProcessConfigurationElement((Element) node));
			}
		}
		return children;
	}

	/**
	 * @return the permissions this element configures, or null when it has none
	 */
	public PermissionsElement getPermissions() {
		Element permissions = getChild("permissions", null); //$NON-NLS-1$
		return permissions == null ? null : new PermissionsElement(permissions);
	}

	/**
	 * @return the first child element of the name whose id is the given one (any id when null), or null
	 */
	protected Element getChild(String name, String id) {
		for (Node node = fElement.getFirstChild(); node != null; node = node.getNextSibling()) {
			// Text and comment nodes are skipped. Names are compared the way getName reads them.
			if (node instanceof Element && name.equals(new ProcessConfigurationElement((Element) node).getName())
					&& (id == null || id.equals(((Element) node).getAttribute("id")))) { //$NON-NLS-1$
				return (Element) node;
			}
		}
		return null;
	}

	protected Element getElement() {
		return fElement;
	}
}
