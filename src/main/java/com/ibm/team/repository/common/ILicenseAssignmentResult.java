package com.ibm.team.repository.common;

/**
 * The outcome of assigning a licence to a contributor.
 */
public interface ILicenseAssignmentResult {

    /**
     * Status codes of getStatus; isOK is true only for OK.
     */
    int OK = 0;
    int ERROR = 1;
    int WARNING = 2;

    /**
     * @return {@link #OK}, {@link #ERROR} or {@link #WARNING}
     */
    int getStatus();

    String getMessage();

    /**
     * @return whether the licence was assigned with neither error nor warning
     */
    boolean isOK();
}
