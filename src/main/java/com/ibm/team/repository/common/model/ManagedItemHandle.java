package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IManagedItemHandle;

/**
 * The model of a handle to an item that has a current state.
 */
public interface ManagedItemHandle extends ItemHandle, IManagedItemHandle {
}
