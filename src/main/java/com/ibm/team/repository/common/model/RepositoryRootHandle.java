package com.ibm.team.repository.common.model;

/**
 * The model of a handle to the repository root.
 */
public interface RepositoryRootHandle extends SimpleItemHandle {
}
