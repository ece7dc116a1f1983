package com.ibm.team.repository.common;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The location of a repository resource.
 */
public class Location {

	private static final String CONTENT_PATH = "resource/content/"; //$NON-NLS-1$

	private final URI uri;

	private Location(URI uri) {
		this.uri = uri;
	}

	public static Location location(URI uri) {
		if (uri == null) {
			throw new IllegalArgumentException("uri must not be null"); //$NON-NLS-1$
		}
		return new Location(uri);
	}

	public static Location contentLocation(IContent content, String repositoryUri) {
		String path = CONTENT_PATH + content.getContentId().getUuidValue();
		if (repositoryUri != null) {
			path = repositoryUri + (repositoryUri.endsWith("/") ? "" : "/") + path; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return new Location(URI.create(path));
	}

	/**
	 * The location without scheme and host, so it does not depend on the name the server was
	 * reached by.
	 */
	public URI toRelativeUri() {
		try {
			return new URI(null, null, uri.getPath(), uri.getQuery(), uri.getFragment());
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return uri.toString();
	}
}
