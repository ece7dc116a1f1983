package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributorHandle;

/**
 * The model of a handle to a contributor.
 */
public interface ContributorHandle extends AuditableHandle, IContributorHandle {
}
