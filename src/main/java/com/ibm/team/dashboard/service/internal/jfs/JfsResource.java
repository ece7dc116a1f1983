package com.ibm.team.dashboard.service.internal.jfs;

/**
 * A resource read from or written to file storage: its content and the headers that go with it.
 */
public abstract class JfsResource {

	/**
	 * Header values as strings. A null value means the header was absent, and
	 * ResourceUtil.buildHttpResponse then leaves it out of the answer.
	 */
	private String etag;
	private String lastModified;
	private String contentType;
	private String securityContext;

	public String getETag() {
		return etag;
	}

	public void setETag(String etag) {
		this.etag = etag;
	}

	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getSecurityContext() {
		return securityContext;
	}

	public void setSecurityContext(String securityContext) {
		this.securityContext = securityContext;
	}

	/**
	 * Reads the content; an empty content (of a HEAD) is not read.
	 */
	public abstract void setContent(byte[] content);

	/**
	 * The bytes written to an answer when content is asked for. Their length becomes the
	 * Content-Length.
	 */
	public abstract byte[] getContent();
}
