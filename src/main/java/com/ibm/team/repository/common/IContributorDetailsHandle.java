package com.ibm.team.repository.common;

/**
 * Refers to the details of a contributor.
 */
public interface IContributorDetailsHandle extends IAuditableHandle {
}
