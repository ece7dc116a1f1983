package com.ibm.team.process.internal.common.advice;

import java.util.List;
import java.util.Map;

/**
 * An element of process configuration sent to a client: name, value, attributes and children.
 */
public interface ConfigurationElement {

	String getName();

	void setName(String value);

	String getInternalNamespaceIdentifier();

	void setInternalNamespaceIdentifier(String value);

	String getValue();

	void setValue(String value);

	Map getAttributes();

	List getInternalChildren();
}
