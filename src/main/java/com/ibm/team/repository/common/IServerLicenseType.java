package com.ibm.team.repository.common;

import java.util.Date;

/**
 * The server's own licence: how many contributors it allows and until when.
 */
public interface IServerLicenseType {

    String getId();

    String getName();

    /**
     * The limit on contributors, and how many count against it now.
     */
    int getMaxContributors();

    int getUsedContributors();

    /**
     * @return when the server licence expires, or null when it does not
     */
    Date getExpirationTime();
}
