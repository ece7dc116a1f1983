package com.ibm.team.repository.service;

/**
 * The server-wide licence check: whether the server's licence allows an operation, for no user in
 * particular.
 */
public interface ILicenseChecker {

    boolean isOperationAllowed(String operationId);
}
