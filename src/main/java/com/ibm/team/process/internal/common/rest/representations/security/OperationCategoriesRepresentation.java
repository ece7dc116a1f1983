/*
 * Parses categories XML into an array of id, name and description triples, one per direct category
 * child of the root.
 */
package com.ibm.team.process.internal.common.rest.representations.security;

import java.util.List;

import org.w3c.dom.Element;

/**
 * The categories of a fronting application's operations:
 * &lt;categories&gt;&lt;category&gt;&lt;id/&gt;&lt;name/&gt;&lt;description/&gt;&lt;/category&gt;&lt;/categories&gt;.
 */
public class OperationCategoriesRepresentation {

	public static class CategoryRepresentation {
		public String id;
		public String name;
		public String description;
	}

	public CategoryRepresentation[] categories;

	/**
	 * Replaces categories on each call. Malformed XML surfaces as IllegalArgumentException from
	 * parse, and the root's own tag is not checked. A category missing a field gets null for it,
	 * and a root with no category children yields an empty array.
	 */
	public void fromXml(String xml) {
		Element root = XmlRepresentations.parse(xml);
		List<Element> children = XmlRepresentations.children(root, "category"); //$NON-NLS-1$
		categories = new CategoryRepresentation[children.size()];
		for (int i = 0; i < children.size(); i++) {
			CategoryRepresentation category = new CategoryRepresentation();
			category.id = XmlRepresentations.text(children.get(i), "id"); //$NON-NLS-1$
			category.name = XmlRepresentations.text(children.get(i), "name"); //$NON-NLS-1$
			category.description = XmlRepresentations.text(children.get(i), "description"); //$NON-NLS-1$
			categories[i] = category;
		}
	}
}
