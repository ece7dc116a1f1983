package com.ibm.team.process.internal.common.advice;

/**
 * The process area an operation is configured for.
 */
public interface OperationAreaInfo {

	String getAreaItemUuid();

	void setAreaItemUuid(String value);

	/**
	 * True when the area is a team area rather than a project area.
	 */
	boolean isAreaIsTeamArea();

	void setAreaIsTeamArea(boolean value);
}
