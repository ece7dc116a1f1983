package com.ibm.team.process.common;

/**
 * A handle to an item of type Iteration.
 */
public interface IIterationHandle extends IProcessItemHandle {
}
