/*
 * Holds a migration's named text values as a read-only copy of the given map, kept in that map's
 * iteration order.
 */
package com.ibm.team.repository.migration.internal.blackboard;

import com.ibm.team.repository.migration.blackboard.IArbitraryProperties;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values a migration keeps on the blackboard.
 */
public class ArbitraryProperties implements IArbitraryProperties {

	private final Map<String, String> properties;

	public ArbitraryProperties(Map<String, String> properties) {
		// Copying first means later changes to the caller's map do not show here, and callers only
		// get the unmodifiable view.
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
