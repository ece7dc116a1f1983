package com.ibm.team.repository.service.internal.license;

import java.net.URL;

/**
 * A licence key jar installed with the server through the licence key extension point.
 */
public class LicenseKeyElementDescriptor {

    /**
     * The element's id attribute; null when the element has none.
     */
    private final String id;
    private final URL keyURL;

    public LicenseKeyElementDescriptor(String id, URL keyURL) {
        this.id = id;
        this.keyURL = keyURL;
    }

    public String getId() {
        return id;
    }

    public URL getKeyURL() {
        return keyURL;
    }
}
