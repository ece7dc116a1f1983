package com.ibm.team.repository.common.model;

/**
 * The model of a handle to an unmanaged item.
 */
public interface UnmanagedItemHandle extends ItemHandle {
}
