package com.ibm.team.foundation.common;

import java.net.URI;

/**
 * A reference to an artifact by its URI and type, with a display name and details. Name and
 * details are never null; two references are equal when their URI and type are.
 */
public class URIReference {

	private final String name;
	private final String details;
	private final String type;
	private final URI uri;

	public URIReference(String name, String details, String type, URI uri) {
		// Name and details fall back to "", so their getters never return null.
		this.name = name == null ? "" : name; //$NON-NLS-1$
		this.details = details == null ? "" : details; //$NON-NLS-1$
		this.type = type;
		this.uri = uri;
	}

	public String getName() {
		return name;
	}

	public String getDetails() {
		return details;
	}

	public String getType() {
		return type;
	}

	public URI getURI() {
		return uri;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof URIReference)) {
			return false;
		}
		URIReference other = (URIReference) obj;
		// Name and details do not take part in equality.
		return same(uri, other.uri) && same(type, other.type);
	}

	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		// This is built from the same two fields equals compares, so equal references hash alike.
		return (uri == null ? 0 : uri.hashCode()) * 31 + (type == null ? 0 : type.hashCode());
	}

	@Override
	public String toString() {
		// For example, type T with URI u gives "T:u"; null fields print as null.
		return type + ":" + uri; //$NON-NLS-1$
	}
}
