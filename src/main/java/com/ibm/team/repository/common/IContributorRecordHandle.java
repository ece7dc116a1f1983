package com.ibm.team.repository.common;

/**
 * Refers to a contributor record.
 */
public interface IContributorRecordHandle extends IAuditableHandle {
}
