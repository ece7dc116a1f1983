package com.ibm.team.gateway.service.internal;

/**
 * The base of the gateway's REST services that serve virtual resources; the gateway's services
 * log under its name.
 */
public abstract class VirtualRestService extends AbstractRestService {
}
