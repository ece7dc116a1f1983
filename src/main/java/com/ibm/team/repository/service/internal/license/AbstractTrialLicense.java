package com.ibm.team.repository.service.internal.license;

import java.io.Serializable;

/**
 * The trial of a licence key: the key it is of and how many days it lasts once activated.
 */
public abstract class AbstractTrialLicense implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String keyId;
    private final int days;

    /**
     * Neither value is checked, so zero or negative days are stored as given.
     */
    protected AbstractTrialLicense(String keyId, int days) {
        this.keyId = keyId;
        this.days = days;
    }

    public String getKeyId() {
        return keyId;
    }

    public int getDays() {
        return days;
    }
}
