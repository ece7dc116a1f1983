package com.ibm.team.repository.common;

/**
 * Licence administration added later: releasing a contributor's floating licences (at logout).
 */
public interface ILicenseAdminService2 extends ILicenseAdminService {

    /**
     * Releases every lease the contributor holds; terminateLease releases one, by its id.
     */
    void terminateLeases(IContributorHandle contributor) throws TeamRepositoryException;
}
