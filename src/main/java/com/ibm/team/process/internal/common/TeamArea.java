package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.ITeamArea;

/**
 * The model of a team area of a project area.
 */
public interface TeamArea extends ProcessArea, ITeamArea {
}
