package com.ibm.team.lpa.app.templates.internal;

/**
 * An id with the name shown for it.
 */
public class NamedIdentifier {

	private final String id;
	private final String name;

	/**
	 * Template fills both from DOM attributes, so an absent attribute arrives here as an empty
	 * string, not null.
	 */
	public NamedIdentifier(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
