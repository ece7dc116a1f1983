package com.ibm.team.repository.common.model;

/**
 * The model of a handle to a LicenseAssignment.
 */
public interface LicenseAssignmentHandle extends SimpleItemHandle {
}
