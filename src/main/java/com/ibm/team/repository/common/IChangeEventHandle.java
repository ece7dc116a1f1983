package com.ibm.team.repository.common;

/**
 * Refers to a change event.
 */
public interface IChangeEventHandle extends IManagedItemHandle {
}
