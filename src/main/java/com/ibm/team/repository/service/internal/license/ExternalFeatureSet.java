package com.ibm.team.repository.service.internal.license;

import java.io.Serializable;

/**
 * The features a licence leases from the external licence provider, and the kind of that provider.
 */
public class ExternalFeatureSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String providerType;

    /**
     * Only the provider type is held, and it is not checked for null.
     */
    public ExternalFeatureSet(String providerType) {
        this.providerType = providerType;
    }

    public String getProviderType() {
        return providerType;
    }
}
