package com.ibm.team.repository.service.internal.license;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.FloatingLicenseLease;

/**
 * The leases of the floating licences this server serves.
 */
public interface IFloatingLicenseServiceIntrospectService {

    /** @return the unexpired leases of the licence */
    FloatingLicenseLease[] getLicenseCheckouts(String policyId) throws TeamRepositoryException;

    /** Deletes the expired leases. */
    PruneResult pruneExpiredLeases() throws TeamRepositoryException;

    /**
     * In an int, the longest lease that can be told is about 24.8 days.
     */
    int getLeaseTimeInMs();
}
