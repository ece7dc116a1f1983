package com.ibm.team.repository.service.internal.license;

/**
 * A licence that can be granted to a contributor, known by its id.
 */
public interface IContributorLicensePolicy {

    String getId();
}
