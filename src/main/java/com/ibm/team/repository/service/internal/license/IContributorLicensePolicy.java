package com.ibm.team.repository.service.internal.license;

import java.util.Collection;

/**
 * A licence that can be granted to a contributor, known by its id.
 */
public interface IContributorLicensePolicy {

    /**
     * LicenseState keys its CAL types by this id, and the sets of granted licences hold these ids.
     */
    String getId();

    /**
     * The name shown in the reason given for an over-assigned type.
     */
    String getName();

    String getProductName();

    /** @return whether a contributor holding this licence counts against the server's limit */
    boolean isCountedInServerLimit();

    /** @return whether every contributor holds the licence without an assignment */
    boolean isDefault();

    /** @return the count of licences given free with the key, as the key says it; null for none */
    String getFreeUsers();

    /**
     * Floating and assigned licences are kept apart. A held licence is replaced only by one of the
     * same kind, and the DTOs are listed one kind at a time.
     */
    boolean isFloating();

    /** @return whether the key is installed on this server (not fetched from a floating licence server) */
    boolean isLocal();

    /** @return the tokens a lease of the licence costs at the external provider; 0 when not token based */
    int getTokenCost();

    /** @return whether the licence grants a function of the server rather than a user's access */
    boolean isFunctional();

    /** @return whether the licence is leased from the external provider */
    boolean isExternal();

    /** @return the feature set leased from the external provider, or null */
    ExternalFeatureSet getExternalFeatureSet();

    /** @return the ids of the operations the licence grants */
    Collection<String> getOperations();
}
