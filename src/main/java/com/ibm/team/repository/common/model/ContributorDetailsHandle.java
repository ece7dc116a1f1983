package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributorDetailsHandle;

/**
 * The model of a handle to the details of a contributor.
 */
public interface ContributorDetailsHandle extends AuditableHandle, IContributorDetailsHandle {
}
