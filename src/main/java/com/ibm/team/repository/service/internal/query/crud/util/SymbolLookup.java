package com.ibm.team.repository.service.internal.query.crud.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps symbols, such as ISO 639 language codes, to the names the database uses for them.
 */
public class SymbolLookup {

	private final Map<String, String> names;

	public SymbolLookup(Map<String, String> names) {
		// Copied, so later changes to the caller's map do not reach the lookup.
		this.names = new HashMap<String, String>(names);
	}
}
