package com.ibm.team.jfs.app.util.renameurlprovider;

/**
 * A URL found in the repository that a server rename may have to map, with a description of
 * where it was found.
 */
public class URLInfo {

	private final String url;
	private final String description;

	public URLInfo(String url, String description) {
		this.url = url;
		this.description = description;
	}

	@Override
	public String toString() {
		// The URL, then the description in parentheses.
		return url + " (" + description + ')'; //$NON-NLS-1$
	}
}
