package com.ibm.team.repository.migration.internal.blackboard;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The properties of an imported item state that the model of its type on this server does not
 * have, by name, with their values as text.
 */
public class UnknownProperties {

	private final Map<String, String> properties;

	public UnknownProperties(Map<String, String> properties) {
		// Copied in order and made unmodifiable. A null map fails here; an empty one is written as
		// a count of 0.
		this.properties = Collections.unmodifiableMap(new LinkedHashMap<String, String>(properties));
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	@Override
	public String toString() {
		return properties.toString();
	}
}
