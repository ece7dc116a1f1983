package com.ibm.team.repository.service;

/**
 * Whether the server refuses writes (the setting readOnlyMode).
 */
public interface IReadOnlyModeService {

  boolean isReadOnlyMode();
}
