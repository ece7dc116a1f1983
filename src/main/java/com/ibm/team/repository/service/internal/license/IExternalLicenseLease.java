package com.ibm.team.repository.service.internal.license;

/**
 * A lease of the external licence provider.
 */
public interface IExternalLicenseLease {

    /** @return the provider's id of the lease */
    String getUUID();

    /**
     * Passed with getUUID to renew or return the lease.
     */
    String getProviderId();

    /** @return when the lease expires, in milliseconds, or -1 when unknown */
    long getExpiration();
}
