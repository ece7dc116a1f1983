package com.ibm.team.process.common;

/**
 * A handle to an item of type TeamArea.
 */
public interface ITeamAreaHandle extends IProcessAreaHandle {
}
