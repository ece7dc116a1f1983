/*
 * Holds one licence administration reference: getLicenseAdminService returns null until
 * setLicenseAdminService stores one.
 */
package com.ibm.team.repository.service.internal.license;

import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.service.AbstractService;

/**
 * Holds the licence administration the licence service hands on when it starts.
 */
public class LicenseAssignmentService extends AbstractService implements IInternalLicenseAssignmentService {

    /**
     * Volatile so that readers on other threads see the latest set without locking.
     */
    private volatile ILicenseAdminService licenseAdminService;

    public void setLicenseAdminService(ILicenseAdminService licenseAdminService) {
        this.licenseAdminService = licenseAdminService;
    }

    public ILicenseAdminService getLicenseAdminService() {
        return licenseAdminService;
    }
}
