package com.ibm.team.repository.service.internal.license;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The external licence provider: licences and tokens leased from outside this server.
 */
public interface IExternalLicenseService {

    /**
     * The lease's provider id and UUID are what renewLicense and returnLicense take.
     */
    IExternalLicenseLease checkoutLicense(ExternalFeatureSet featureSet, String userId, String policyId, String applicationName) throws TeamRepositoryException;

    /**
     * This leases count tokens of the policy rather than a licence. Such a lease is renewed and
     * returned with renewTokens and returnTokens.
     */
    IExternalLicenseLease checkoutTokens(String policyId, int count, String applicationName, String userId) throws TeamRepositoryException;

    /** @return the new expiration of the lease, in milliseconds */
    long renewLicense(String providerId, String leaseId) throws TeamRepositoryException;

    /** @return the new expiration of the lease, in milliseconds */
    long renewTokens(String providerId, String leaseId) throws TeamRepositoryException;

    /**
     * Only for leases from checkoutLicense.
     */
    void returnLicense(String providerId, String leaseId) throws TeamRepositoryException;

    /**
     * Only for leases from checkoutTokens.
     */
    void returnTokens(String providerId, String leaseId) throws TeamRepositoryException;
}
