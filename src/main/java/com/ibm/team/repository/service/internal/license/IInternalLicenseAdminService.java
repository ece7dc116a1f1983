package com.ibm.team.repository.service.internal.license;

import com.ibm.team.repository.common.IContributorLicenseType;
import com.ibm.team.repository.common.ILicenseAdminService2;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.FloatingSetupStatusDTO;
import com.ibm.team.repository.common.model.ILicensesInfo;
import com.ibm.team.repository.common.model.ILicensesInfo2;
import com.ibm.team.repository.common.model.UsedLicenseInfoDTO;

/**
 * Licence administration as the server's own parts (the floating licence service) use it.
 */
public interface IInternalLicenseAdminService extends ILicenseAdminService2 {

    IClientAccessLicenseType[] getLocalFloatingLicenseTypes() throws TeamRepositoryException;

    IClientAccessLicenseType getLocalFloatingLicenseType(String licenseTypeId) throws TeamRepositoryException;

    /**
     * The count is taken over the type as a whole, across its keys.
     */
    int getTotalUserCountForLocalFloatingLicense(IClientAccessLicenseType licenseType) throws TeamRepositoryException;

    int getTotalUserCount(String licenseId) throws TeamRepositoryException;

    /**
     * Two forms: this one takes the type, and the next takes the policy id alone. Both give 0 for
     * a licence that is not token based.
     */
    int getTokenCost(IClientAccessLicenseType licenseType) throws TeamRepositoryException;

    int getTokenCost(String policyId) throws TeamRepositoryException;

    boolean isServerDevelopmentLicense() throws TeamRepositoryException;

    UsedLicenseInfoDTO getUsedLicenseInfo() throws TeamRepositoryException;

    FloatingSetupStatusDTO getFloatingSetupStatus() throws TeamRepositoryException;

    IContributorLicenseType[] getLicenseTypesWithDefaults() throws TeamRepositoryException;

    IContributorLicenseType getContributorLicenseType(String purchaseId) throws TeamRepositoryException;

    void setLicensePurchaseCount(String licenseId, Integer newPurchased) throws TeamRepositoryException;

    /**
     * LicenseChecker calls addLicenses2 with no file names and submit false to check operations
     * against the present state.
     */
    ILicensesInfo addLicenses(String[] localFileNames, boolean submit) throws TeamRepositoryException;

    /**
     * Adds the key files (a file name, or the id of stored content), or with submit false only
     * tells what the licences would be, and whether each operation would be allowed.
     */
    ILicensesInfo2 addLicenses2(String[] localFileNames, boolean submit, String[] operationIdsToCheck) throws TeamRepositoryException;

    /**
     * Takes the licence ids to test.
     */
    void testLicenseAssignments(String[] licenseIds) throws TeamRepositoryException;
}
