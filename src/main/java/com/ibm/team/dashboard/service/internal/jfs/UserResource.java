/*
 * Holds a user's stored description and takes the user's name from the first foaf:name element
 * whenever non-empty content is set.
 */
package com.ibm.team.dashboard.service.internal.jfs;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * A user's RDF/XML description: its foaf:name.
 */
public class UserResource extends JfsResource {

	private byte[] content = new byte[0];
	private String name;

	public String getName() {
		return name;
	}

	@Override
	public void setContent(byte[] content) {
		this.content = content;
		// Empty content is kept without parsing, so the name keeps its earlier value.
		if (content.length > 0) {
			Document document = DashboardResource.parse(content);
			NodeList names = document.getElementsByTagNameNS("http://xmlns.com/foaf/0.1/", "name"); //$NON-NLS-1$ //$NON-NLS-2$
			name = names.getLength() > 0 ? names.item(0).getTextContent().trim() : null;
		}
	}

	@Override
	public byte[] getContent() {
		return content;
	}
}
