package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IRepositoryRoot;

/**
 * The model of the repository root.
 */
public interface RepositoryRoot extends SimpleItem, RepositoryRootHandle, IRepositoryRoot {
}
