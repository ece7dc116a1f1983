package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.repository.common.model.Auditable;

/**
 * The model of a link from a project area to a project of another server.
 */
public interface ProjectLink extends Auditable, IProjectLink {

	/**
	 * @return the id that tells the link apart: its project area, type and target
	 */
	String getUniqueId();

	/**
	 * Two links with the same project area, type and target share this id.
	 */
	void setUniqueId(String value);
}
