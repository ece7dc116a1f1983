package com.ibm.team.lpa.app.templates.internal;

import javax.servlet.http.HttpServletRequest;

/**
 * A link an artifact container offers to another container of the template.
 */
public class AssociationProvider {

	private final String serviceLabel;
	private final String linkType;
	private final String targetId;

	public AssociationProvider(String serviceLabel, String linkType, String targetId) {
		this.serviceLabel = serviceLabel;
		this.linkType = linkType;
		this.targetId = targetId;
	}

	/**
	 * The label of the service that provides the link (already in the template's locale).
	 */
	public String getServiceLabel(HttpServletRequest request) {
		// The request is not used; the label is returned as given.
		return serviceLabel;
	}

	public String getLinkType() {
		return linkType;
	}

	public String getTargetId() {
		// The id of the container the link leads to.
		return targetId;
	}
}
