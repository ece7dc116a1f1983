package com.ibm.team.repository.common.model;

/**
 * The model of a handle to a LicenseKey.
 */
public interface LicenseKeyHandle extends SimpleItemHandle {
}
