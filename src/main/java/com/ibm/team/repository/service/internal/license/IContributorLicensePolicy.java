package com.ibm.team.repository.service.internal.license;

/**
 * A licence that can be granted to a contributor, known by its id.
 */
public interface IContributorLicensePolicy {

    String getId();

    String getName();

    /** @return whether a contributor holding this licence counts against the server's limit */
    boolean isCountedInServerLimit();
}
