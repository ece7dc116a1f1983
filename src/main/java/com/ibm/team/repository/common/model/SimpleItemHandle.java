package com.ibm.team.repository.common.model;

/**
 * The model of a handle to a simple item.
 */
public interface SimpleItemHandle extends ManagedItemHandle {
}
