package com.ibm.team.repository.common;

/**
 * Refers to a contributor: a user of the repository.
 */
public interface IContributorHandle extends IAuditableHandle {
}
