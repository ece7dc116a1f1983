package com.ibm.team.repository.common.model;

/**
 * The model of a handle to a contributor record.
 */
public interface ContributorRecordHandle extends AuditableHandle {
}
