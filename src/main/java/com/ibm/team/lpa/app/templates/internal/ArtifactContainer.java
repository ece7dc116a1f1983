package com.ibm.team.lpa.app.templates.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * A place of the template that an application's project area fills: its domain, the process and
 * project templates it may be made with, and the links it offers.
 */
public class ArtifactContainer {

	/**
	 * Other containers' associations name this container by this id as their target.
	 */
	private final String id;
	private final String domain;
	private final String subject;
	private final String title;
	/**
	 * The lists are handed out as they are, not copied, so callers fill them through the getters.
	 */
	private final List<NamedIdentifier> processTemplates = new ArrayList<NamedIdentifier>();
	private final List<NamedIdentifier> projectTemplates = new ArrayList<NamedIdentifier>();
	private final List<AssociationProvider> providedAssociations = new ArrayList<AssociationProvider>();

	public ArtifactContainer(String id, String domain, String subject, String title) {
		this.id = id;
		this.domain = domain;
		this.subject = subject;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getDomain() {
		return domain;
	}

	public String getSubject() {
		return subject;
	}

	public String getTitle() {
		return title;
	}

	public List<NamedIdentifier> getProcessTemplates() {
		return processTemplates;
	}

	public List<NamedIdentifier> getProjectTemplates() {
		return projectTemplates;
	}

	public List<AssociationProvider> getProvidedAssociations() {
		return providedAssociations;
	}
}
