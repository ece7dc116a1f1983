package com.ibm.team.repository.service.internal.license;

/**
 * A licence id that no licence type of the server has.
 */
public class UnknownLicenseId extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers need not declare it.
     */
    public UnknownLicenseId(String message) {
        super(message);
    }
}
