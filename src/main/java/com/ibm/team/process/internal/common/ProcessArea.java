package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.model.Auditable;

import java.util.List;

/**
 * The model of a project area or a team area.
 */
public interface ProcessArea extends Auditable, IProcessArea {

	/**
	 * The {@link TeamDataRecord team data} of the members.
	 */
	List getTeamDataRecords();

	/**
	 * Stored in the uniqueName attribute declared on ProcessArea, so project and team areas share
	 * it.
	 */
	String getUniqueName();

	/**
	 * Sets the name that identifies the area among the areas of its server.
	 */
	void setUniqueName(String value);
}
