package com.ibm.team.repository.common;

/**
 * The licence checks of operations, for the current user or a given contributor.
 */
public interface ILicenseService {

    void assertLicense(String operationId) throws LicenseNotGrantedException;

    void assertLicenseAndAssign(String operationId) throws LicenseNotGrantedException;

    void assertLicenseForContributor(String operationId, IContributorHandle contributor) throws LicenseNotGrantedException;

    void assertLicenseAndAssignForContributor(String operationId, IContributorHandle contributor) throws LicenseNotGrantedException;

    /**
     * @return per operation id, null where granted, else the message why not
     */
    String[] checkLicenses(String[] operationIds);

    /**
     * Same per-id result as checkLicenses, for the given contributor: null where granted, else the
     * reason.
     */
    String[] checkLicensesForContributor(String[] operationIds, IContributorHandle contributor);

    void revokeLicense(String operationId);

    void restoreLicense(String operationId);
}
