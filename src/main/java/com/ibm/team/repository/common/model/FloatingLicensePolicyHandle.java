package com.ibm.team.repository.common.model;

/**
 * The model of a handle to a FloatingLicensePolicy.
 */
public interface FloatingLicensePolicyHandle extends SimpleItemHandle {
}
