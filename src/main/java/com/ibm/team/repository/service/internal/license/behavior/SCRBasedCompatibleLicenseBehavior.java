package com.ibm.team.repository.service.internal.license.behavior;

/**
 * The licence compatibility of a registered application, found through its service catalog (SCR)
 * document at the discovery URL.
 */
public class SCRBasedCompatibleLicenseBehavior extends CompatibleLicenseBehavior {

    private final String discoveryUrl;

    public SCRBasedCompatibleLicenseBehavior(String discoveryUrl, String applicationId) {
        // A null behaviour id makes every licence compatible; the discovery URL does not take part
        // in isCompatible.
        super(applicationId, null);
        this.discoveryUrl = discoveryUrl;
    }

    public String getDiscoveryUrl() {
        return discoveryUrl;
    }
}
