package com.ibm.team.repository.common.model;

/**
 * The model of a handle to a LicenseType.
 */
public interface LicenseTypeHandle extends SimpleItemHandle {
}
