/*
 * Pairs a template type with its text; both are fixed at construction and read back unchanged.
 */
package com.ibm.team.dashboard.service.internal.registry;

/**
 * A dashboard template: RDF/XML with ${variables}.
 */
public class Template {

	private final String type;
	private final String content;

	public Template(String type, String content) {
		this.type = type;
		this.content = content;
	}

	public String getType() {
		return type;
	}

	public String getContent() {
		return content;
	}
}
