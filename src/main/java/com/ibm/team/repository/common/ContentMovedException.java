package com.ibm.team.repository.common;

import java.net.URI;

/**
 * Raised when content now lives at another URI; the server answers 301 with that location.
 */
public class ContentMovedException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	private final URI contentURI;

	public ContentMovedException(String message, URI contentURI) {
		super(message);
		this.contentURI = contentURI;
	}

	/**
	 * The URI the constructor got; it is not checked, so it may be null.
	 */
	public URI getContentURI() {
		return contentURI;
	}
}
