package com.ibm.team.repository.common.model;

/**
 * The model of an unmanaged item: it has no current state, each state is stored on its own.
 */
public interface UnmanagedItem extends Item, UnmanagedItemHandle {
}
