package com.ibm.team.repository.service.internal.license;

import com.ibm.team.repository.common.ILicenseAdminService;

/**
 * Hands the licence administration to those who assign licences but start before the licence
 * service.
 */
public interface IInternalLicenseAssignmentService {

    /**
     * Called by the licence service when it starts. Until then getLicenseAdminService gives null.
     */
    void setLicenseAdminService(ILicenseAdminService licenseAdminService);

    /** @return the licence administration, or null before the licence service has started */
    ILicenseAdminService getLicenseAdminService();
}
