package com.ibm.team.repository.service.internal.license;

/**
 * Hands the licence key contributors of the extension registry to a handler.
 */
public interface ILicenseExtensionContributionService {

    /**
     * Works with the licence key contributors.
     */
    public interface KeyContributorHandler<T, E extends Exception> {
        /**
         * The handler's result and its checked exception pass through to the caller of
         * withLicenseKeyContributors.
         */
        T runWithKeyContributors(LicenseKeyContributorWithId[] contributors) throws E;
    }

    <T, E extends Exception> T withLicenseKeyContributors(KeyContributorHandler<T, E> handler) throws E;
}
