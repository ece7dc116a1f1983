package com.ibm.team.process.internal.common.advice;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * An element of process configuration sent to a client: name, value, attributes and children. It answers as the
 * extension's configuration element it was made from.
 */
public interface ConfigurationElement extends IConfigurationElement {

	String getName();

	void setName(String value);

	String getInternalNamespaceIdentifier();

	void setInternalNamespaceIdentifier(String value);

	String getValue();

	void setValue(String value);

	/**
	 * Attribute name to value; getAttribute and getAttributeNames read this map.
	 */
	Map getAttributes();

	/**
	 * The child elements, which getChildren hands out as IConfigurationElements.
	 */
	List getInternalChildren();
}
