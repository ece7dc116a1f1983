/*
 * Pairs a key contributor with the id under which the licence state stores its last seen state.
 * Every other method delegates straight to the contributor, without caching.
 */
package com.ibm.team.repository.service.internal.license;

/**
 * A licence key contributor and the id the licence state knows it by.
 */
public class LicenseKeyContributorWithId {

    private final String id;
    private final ILicenseKeyContributor contributor;

    /**
     * Neither argument is checked for null; a null contributor fails only when a delegated method
     * is called.
     */
    public LicenseKeyContributorWithId(String id, ILicenseKeyContributor contributor) {
        this.id = id;
        this.contributor = contributor;
    }

    public String getId() {
        return id;
    }

    public ILicenseKeyContributor.ContributedKey[] getContributedKeys() {
        return contributor.getContributedKeys();
    }

    public String getState() {
        return contributor.getState();
    }

    public String getState(boolean fast) {
        return contributor.getState(fast);
    }

    public boolean isValidTrialKey(AbstractTrialLicense license, TrialLicenseManager manager) {
        return contributor.isValidTrialKey(license, manager);
    }
}
