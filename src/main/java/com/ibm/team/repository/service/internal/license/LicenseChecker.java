/*
 * Answers server-wide licence questions with a dry-run addLicenses2 call: no key files, submit
 * false, and one operation to check. isOperationAllowed reads that single check, and assertLicense
 * turns a refusal into an exception.
 */
package com.ibm.team.repository.service.internal.license;

import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.LicenseOperationCheckDTO;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.ILicenseChecker;
import com.ibm.team.repository.service.internal.license.nls.Messages;

/**
 * The server-wide licence check: asks the licence service whether its licence state allows an
 * operation, adding no key and naming no user.
 */
public class LicenseChecker extends AbstractService implements ILicenseChecker {

    public boolean isOperationAllowed(String operationId) {
        IInternalLicenseAdminService adminService = getService(IInternalLicenseAdminService.class);
        try {
            // Only one operation is asked about, so the first entry of the result list is its
            // check. With no files and submit false, nothing is stored.
            Object check = adminService.addLicenses2(new String[0], false, new String[] { operationId }).getOperationCheckResults().get(0);
            return ((LicenseOperationCheckDTO) check).isAllowed();
        } catch (TeamRepositoryException e) {
            getLog().warn(e.getMessage(), e);
            return false;
        }
    }

    public void assertLicense(String operationId) throws LicenseNotGrantedException {
        if (!isOperationAllowed(operationId)) {
            throw new LicenseNotGrantedException(NLS.bind(Messages.getClientString("LicenseChecker.OperationNotAllowed"), operationId)); //$NON-NLS-1$
        }
    }
}
