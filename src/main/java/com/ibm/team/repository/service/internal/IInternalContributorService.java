package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.service.IContributorService;

/**
 * The contributor service as the server's own parts reach it.
 */
public interface IInternalContributorService extends IContributorService {
}
