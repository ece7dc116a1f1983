package com.ibm.team.lpa.common.clients;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A project area as a friend's project-areas feed lists it (a jp06:project-area element).
 */
public class ProjectArea {

	private final Element element;

	ProjectArea(Element element) {
		this.element = element;
	}

	/**
	 * Searches all descendants and takes the first match in document order; the text is trimmed,
	 * and an absent element gives null.
	 */
	private String get(String name) {
		NodeList nodes = element.getElementsByTagNameNS(ProjectAreas.JP06_NS, name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	public String getUrl() {
		return get("url"); //$NON-NLS-1$
	}

	public String getName() {
		// DOM answers "" for a missing attribute, so a missing name and an empty one both give
		// null.
		String name = element.getAttributeNS(ProjectAreas.JP06_NS, "name"); //$NON-NLS-1$
		return name.length() == 0 ? null : name;
	}

	public String getSummary() {
		return get("summary"); //$NON-NLS-1$
	}

	public String getDescription() {
		return get("description"); //$NON-NLS-1$
	}

	public String getModified() {
		return get("modified"); //$NON-NLS-1$
	}

	public String getMembersUrl() {
		return get("members-url"); //$NON-NLS-1$
	}

	public boolean isPublicAccess() {
		// Only the exact text "true" counts; an absent element, "false" or "TRUE" all give false.
		return "true".equals(get("public-access")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public boolean isMemberAccess() {
		return "true".equals(get("member-access")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public boolean isAclAccess() {
		return "true".equals(get("acl-access")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
