package com.ibm.team.repository.common.model;

/**
 * The model of a handle to a FloatingLicenseLease.
 */
public interface FloatingLicenseLeaseHandle extends SimpleItemHandle {
}
