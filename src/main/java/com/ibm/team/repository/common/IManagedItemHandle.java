package com.ibm.team.repository.common;

/**
 * Refers to an item that has a current state: an auditable or a simple item.
 */
public interface IManagedItemHandle extends IItemHandle {
}
