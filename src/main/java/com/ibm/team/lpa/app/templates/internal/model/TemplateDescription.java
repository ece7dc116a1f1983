package com.ibm.team.lpa.app.templates.internal.model;

/**
 * What the template being made says of itself.
 */
public class TemplateDescription {

	private final String name;

	/**
	 * TemplateParser sets the name from the root's dc:title, with wildcards replaced.
	 */
	public TemplateDescription(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
