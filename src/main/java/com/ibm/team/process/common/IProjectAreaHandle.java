package com.ibm.team.process.common;

/**
 * A handle to an item of type ProjectArea.
 */
public interface IProjectAreaHandle extends IProcessAreaHandle {
}
