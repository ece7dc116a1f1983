package com.ibm.team.process.common;

/**
 * A handle to an item of type ProcessArea.
 */
public interface IProcessAreaHandle extends IProcessContainerHandle {
}
