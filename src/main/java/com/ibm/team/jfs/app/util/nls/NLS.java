package com.ibm.team.jfs.app.util.nls;

/**
 * The message helpers of the application framework: those of the repository's {@link
 * com.ibm.team.repository.common.util.NLS}.
 */
public class NLS extends com.ibm.team.repository.common.util.NLS {

    /**
     * No instances; the inherited static helpers are used through this class.
     */
    private NLS() {
    }
}
