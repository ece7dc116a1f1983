package com.ibm.team.repository.service.internal.license;

import java.util.Collection;

/**
 * A client access licence type and the keys it is made of.
 */
public interface IClientAccessLicenseType extends IContributorLicensePolicy {

    /**
     * These are the keys merged into the type. LicenseState sums their user limits to get the
     * type's limit.
     */
    Collection<IContributorLicenseKey> getKeys();
}
