package com.ibm.team.process.common;

/**
 * A handle to an item of type ProcessContainer.
 */
public interface IProcessContainerHandle extends IProcessItemHandle {
}
