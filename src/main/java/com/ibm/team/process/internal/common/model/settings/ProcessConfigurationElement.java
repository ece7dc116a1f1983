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
		return fElement.getLocalName() != null ? fElement.getLocalName() : fElement.getTagName();
	}

	/**
	 * @return the attribute's value, or null when the element has none
	 */
	public String getAttribute(String name) {
		return fElement.hasAttribute(name) ? fElement.getAttribute(name) : null;
	}

	/**
	 * @return the child elements, in document order
	 */
	public List getChildElements() {
		List children = new ArrayList();
		for (Node node = fElement.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				children.add(new ProcessConfigurationElement((Element) node));
			}
		}
		return children;
	}

	protected Element getElement() {
		return fElement;
	}
}
