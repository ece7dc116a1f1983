package com.ibm.team.repository.service.internal.license;

import com.ibm.team.repository.common.IContributor;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Tells the floating-licence client which of a contributor's operations and licences come first.
 */
public interface IFloatingLicenseAdvisor {

    /** An advisor that prefers no operation or licence to another. */
    IFloatingLicenseAdvisor DEFAULT = new IFloatingLicenseAdvisor() {
        // Always 0, so the operation stored is kept.
        public int compareOperation(String storedOperation, String operationId) {
            return 0;
        }

        // No licence counts as a superset or subset of another.
        public List<String> findCheckedOutSuperOrSubsetLicenses(IContributor contributor, String licenseId) {
            return Collections.emptyList();
        }

        // Reports no licence as checked out already.
        public boolean hasCheckout(IClientAccessLicenseType type) {
            return false;
        }

        // All pairs are equal, so the order of checkout is left to the caller.
        public int compare(String licenseId1, String licenseId2) {
            return 0;
        }

        // Nothing is returned once a licence is checked out.
        public Collection<String> findLicenseExchangeCandidates(String licenseId) {
            return Collections.emptyList();
        }
    };

    /** @return 1 when the operation asked for is preferred to the stored one */
    int compareOperation(String storedOperation, String operationId);

    List<String> findCheckedOutSuperOrSubsetLicenses(IContributor contributor, String licenseId);

    /** @return whether the contributor has the licence checked out already */
    boolean hasCheckout(IClientAccessLicenseType type);

    /** @return below 0 when the first licence is to be checked out before the second, above 0 after it */
    int compare(String licenseId1, String licenseId2);

    /** @return the contributor's checked-out licences to return once the licence is checked out */
    Collection<String> findLicenseExchangeCandidates(String licenseId);
}
