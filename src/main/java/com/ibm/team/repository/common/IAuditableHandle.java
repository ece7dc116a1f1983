package com.ibm.team.repository.common;

/**
 * Refers to an auditable item, or to one of its states.
 */
public interface IAuditableHandle extends IManagedItemHandle {
}
