package com.ibm.team.gateway.service.internal;

import com.ibm.team.repository.service.ILocationService;
import com.ibm.team.repository.service.TeamRawService;

import org.apache.commons.logging.Log;

/**
 * The base of the gateway's REST services: each names its service and its log.
 */
public abstract class AbstractRestService extends TeamRawService {

	protected abstract String getServiceName();

	protected abstract ILocationService locationService();

	protected abstract Log getLogger();
}
