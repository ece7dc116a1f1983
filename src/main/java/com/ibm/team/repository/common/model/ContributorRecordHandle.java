package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributorRecordHandle;

/**
 * The model of a handle to a contributor record.
 */
public interface ContributorRecordHandle extends AuditableHandle, IContributorRecordHandle {
}
