/*
 * Declares the licence administration a client can ask of the server: reading licence types and
 * the server licence, assigning and unassigning licences per contributor, reassigning many
 * contributors at once, adding or removing licence keys, and starting trials or ending leases.
 * Every method declares TeamRepositoryException. The nested BatchResult is what a batch
 * reassignment returns, with failures kept per contributor.
 */
package com.ibm.team.repository.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Administration of licence keys and of the licences assigned to contributors.
 */
public interface ILicenseAdminService {

    /**
     * The outcome of a change to many contributors: the contributors it failed for, with why.
     */
    public static class BatchResult {
        /**
         * Insertion-ordered, so failures read back in the order they were recorded; a second
         * failure for the same contributor replaces its message but keeps its first position.
         */
        private final Map<IContributorHandle, String> failures = new LinkedHashMap<IContributorHandle, String>();

        public void failure(IContributorHandle contributor, String message) {
            failures.put(contributor, message);
        }

        /**
         * Returns the live map, not a copy, so a caller's changes also change isSuccess.
         */
        public Map<IContributorHandle, String> getFailures() {
            return failures;
        }

        /**
         * True when no failure was recorded, so a result that never had failure called counts as a
         * success.
         */
        public boolean isSuccess() {
            return failures.isEmpty();
        }
    }

    IContributorLicenseType[] getLicenseTypes() throws TeamRepositoryException;

    IContributorLicenseType[] getFloatingLicenseTypes() throws TeamRepositoryException;

    IServerLicenseType getServerLicenseType() throws TeamRepositoryException;

    boolean isValidLicense(String licenseId) throws TeamRepositoryException;

    void assignLicense(IContributorHandle contributor, String licenseId) throws TeamRepositoryException;

    /**
     * Returns the outcome as a status of OK, ERROR or WARNING with a message, where assignLicense
     * returns nothing.
     */
    ILicenseAssignmentResult assignLicenseWithResult(IContributorHandle contributor, String licenseId) throws TeamRepositoryException;

    void unassignLicense(IContributorHandle contributor, String licenseId) throws TeamRepositoryException;

    void unassignAllLicenses(IContributorHandle contributor) throws TeamRepositoryException;

    String[] getAssignedLicenses(IContributorHandle contributor) throws TeamRepositoryException;

    IContributorHandle[] getLicensedContributors(String licenseId) throws TeamRepositoryException;

    /**
     * Contributors may be passed singly or as an array.
     */
    BatchResult reassignLicense(String sourceLicenseId, String targetLicenseId, IContributorHandle... contributors) throws TeamRepositoryException;

    /**
     * Licence keys are passed as the raw bytes of a licence file.
     */
    void addLicense(byte[] licenseFileContents) throws TeamRepositoryException;

    void removeLicense(byte[] licenseFileContents) throws TeamRepositoryException;

    void removeLicenseById(String id) throws TeamRepositoryException;

    void activateTrial(String keyId) throws TeamRepositoryException;

    void terminateLease(String leaseId) throws TeamRepositoryException;

    String getLicenseAgreement(String licenseId) throws TeamRepositoryException;
}
