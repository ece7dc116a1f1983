package com.ibm.team.repository.service.internal.license;

import com.ibm.team.repository.common.IContributor;

import java.util.Collections;
import java.util.List;

/**
 * Tells the floating-licence client which of a contributor's operations and licences come first.
 */
public interface IFloatingLicenseAdvisor {

    /** An advisor that prefers no operation or licence to another. */
    IFloatingLicenseAdvisor DEFAULT = new IFloatingLicenseAdvisor() {
        public int compareOperation(String storedOperation, String operationId) {
            return 0;
        }

        public List<String> findCheckedOutSuperOrSubsetLicenses(IContributor contributor, String licenseId) {
            return Collections.emptyList();
        }
    };

    /** @return 1 when the operation asked for is preferred to the stored one */
    int compareOperation(String storedOperation, String operationId);

    List<String> findCheckedOutSuperOrSubsetLicenses(IContributor contributor, String licenseId);
}
