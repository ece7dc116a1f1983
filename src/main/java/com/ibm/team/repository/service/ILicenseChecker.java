package com.ibm.team.repository.service;

import com.ibm.team.repository.common.LicenseNotGrantedException;

/**
 * The server-wide licence check: whether the server's licence allows an operation, for no user in
 * particular.
 */
public interface ILicenseChecker {

    /**
     * The same check as assertLicense, answered as a boolean instead of an exception.
     */
    boolean isOperationAllowed(String operationId);

    /**
     * @throws LicenseNotGrantedException naming the operation, when the server's licence does not allow it
     */
    void assertLicense(String operationId) throws LicenseNotGrantedException;
}
