/*
 * Bundles what one floating licence checkout needs into a fixed value: the contributor, the
 * licence type, the operation needing it, the repository-info provider, the advisor and the
 * requesting application's name. Every field is final and set once in the constructor. No argument
 * is checked, so nulls are stored as given.
 */
package com.ibm.team.repository.service.internal.license;

import com.ibm.team.repository.common.IContributor;

/**
 * One request to check a floating licence out for a contributor's operation.
 */
public class FloatingLicenseCheckoutRequest {

    private final IContributor contributor;
    private final IClientAccessLicenseType license;
    private final String operationId;
    private final FloatingLicenseClient.IRepoInfoProvider provider;
    /**
     * The advisor orders licences and names the held ones that can be exchanged;
     * IFloatingLicenseAdvisor.DEFAULT gives no preference.
     */
    private final IFloatingLicenseAdvisor advisor;
    private final String requestingApplicationName;

    public FloatingLicenseCheckoutRequest(IContributor contributor, IClientAccessLicenseType license, String operationId,
            FloatingLicenseClient.IRepoInfoProvider provider, IFloatingLicenseAdvisor advisor, String requestingApplicationName) {
        this.contributor = contributor;
        this.license = license;
        this.operationId = operationId;
        this.provider = provider;
        this.advisor = advisor;
        this.requestingApplicationName = requestingApplicationName;
    }

    public IContributor getContributor() {
        return contributor;
    }

    public IClientAccessLicenseType getLicense() {
        return license;
    }

    public String getOperationId() {
        return operationId;
    }

    public FloatingLicenseClient.IRepoInfoProvider getProvider() {
        return provider;
    }

    public IFloatingLicenseAdvisor getAdvisor() {
        return advisor;
    }

    public String getRequestingApplicationName() {
        return requestingApplicationName;
    }
}
