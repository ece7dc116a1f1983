package com.ibm.team.repository.common.service;

/**
 * The service that records the repository's change events.
 */
public interface IChangeEventService {
}
