package com.ibm.team.repository.service.internal.counters.rest;

/**
 * The name under which the REST resource of the server's counters is served:
 * /service/com.ibm.team.repository.service.internal.counters.rest.ICountersRestService/internalCounters.
 */
public interface ICountersRestService {
}
