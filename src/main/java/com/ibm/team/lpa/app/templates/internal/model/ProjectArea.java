/*
 * Immutable value for a project area of an application: its id, summary, domain and owning
 * Application, plus a resource URI and a web URI, either of which may be null.
 */
package com.ibm.team.lpa.app.templates.internal.model;

import java.net.URI;

/**
 * A project area of an application that a template's lifecycle projects join.
 */
public class ProjectArea {

	private final String projectId;
	private final String summary;
	private final String domain;
	private final Application application;
	private final URI resourceUri;
	private final String webUri;

	public ProjectArea(String projectId, String summary, String domain, Application application, URI resourceUri, String webUri) {
		this.projectId = projectId;
		this.summary = summary;
		this.domain = domain;
		this.application = application;
		this.resourceUri = resourceUri;
		this.webUri = webUri;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getSummary() {
		return summary;
	}

	public String getDomain() {
		return domain;
	}

	public Application getApplication() {
		return application;
	}

	/**
	 * True only when a resource URI was passed to the constructor; false means the area has none.
	 */
	public boolean hasResourceUri() {
		return resourceUri != null;
	}

	public URI getResourceUri() {
		return resourceUri;
	}

	/**
	 * Same rule for the web URI, which is kept as a plain string.
	 */
	public boolean hasWebUri() {
		return webUri != null;
	}

	public String getWebUri() {
		return webUri;
	}
}
