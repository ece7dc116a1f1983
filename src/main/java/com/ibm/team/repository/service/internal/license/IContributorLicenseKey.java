package com.ibm.team.repository.service.internal.license;

/**
 * One purchased key of a contributor licence.
 */
public interface IContributorLicenseKey extends IContributorLicensePolicy {

    /**
     * This is not the id LicenseState finds keys by; getCALKey compares getId.
     */
    String getPurchaseId();

    /** @return the id of the licence type the key's licences are assigned as */
    String getAssignmentId();

    /** @return whether the count of purchased licences may not be changed */
    boolean isPurchaseCountLocked();

    /** @return the trial of the key, or null when the key is no trial */
    AbstractTrialLicense getLicense();

    /**
     * This tells whether getLicenseText has a text to give.
     */
    boolean hasLicenseText();

    String getLicenseText();

    /** @return the URL told of the key's activation, or null */
    String getActivationNotificationURL();
}
