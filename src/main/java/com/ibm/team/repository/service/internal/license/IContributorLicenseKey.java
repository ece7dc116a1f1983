package com.ibm.team.repository.service.internal.license;

/**
 * One purchased key of a contributor licence.
 */
public interface IContributorLicenseKey extends IContributorLicensePolicy {

    String getPurchaseId();
}
