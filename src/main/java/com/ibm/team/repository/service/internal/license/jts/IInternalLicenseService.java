package com.ibm.team.repository.service.internal.license.jts;

import com.ibm.team.repository.common.ILicenseService;

/**
 * The licence service as the server's own parts use it.
 */
public interface IInternalLicenseService extends ILicenseService {

    /**
     * Gives the user id of the contributor a licence is checked for, when a licence rule needs it.
     */
    public interface UserIdProvider {
        String getUserId();
    }
}
