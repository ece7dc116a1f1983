package com.ibm.team.process.common;

/**
 * A handle to an item of type ReadAccessList.
 */
public interface IReadAccessListHandle extends IProcessItemHandle {
}
