package com.ibm.team.gateway.service.internal;

import com.ibm.team.repository.service.TeamRawService;

/**
 * The base of the gateway's REST services.
 */
public abstract class AbstractRestService extends TeamRawService {
}
