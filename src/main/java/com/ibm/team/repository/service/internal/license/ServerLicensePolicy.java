package com.ibm.team.repository.service.internal.license;

import com.ibm.team.repository.service.internal.license.nls.Messages;

/**
 * The server licence: the operations the server may do and how many users it may have.
 */
public class ServerLicensePolicy extends LicensePolicy {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;
    /**
     * -1 means no limit; 0, as in createEmpty, allows no users. The constructor does not check the
     * range.
     */
    private final int maxContributors;

    public ServerLicensePolicy(String id, String name, int maxContributors) {
        this.id = id;
        this.name = name;
        this.maxContributors = maxContributors;
    }

    /**
     * @return the licence of a server that holds no server key: it grants no operation and no user
     */
    public static ServerLicensePolicy createEmpty() {
        // The limit is 0, not -1, so a server without a key allows no users rather than unlimited
        // ones.
        return new ServerLicensePolicy("com.ibm.team.repository.server.none", Messages.getServerString("LicenseState.NoServerLicense"), 0); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** @return the most users the server may have, -1 for no limit */
    public int getMaxContributors() {
        return maxContributors;
    }
}
