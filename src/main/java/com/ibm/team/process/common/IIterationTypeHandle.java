package com.ibm.team.process.common;

/**
 * A handle to an item of type IterationType.
 */
public interface IIterationTypeHandle extends IProcessItemHandle {
}
