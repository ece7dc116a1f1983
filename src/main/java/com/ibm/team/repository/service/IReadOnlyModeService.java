package com.ibm.team.repository.service;

import com.ibm.team.repository.common.ReadOnlyModeException;

/**
 * Whether the server refuses writes (the setting readOnlyMode).
 */
public interface IReadOnlyModeService {

  /**
   * The same test assertNotReadOnlyMode makes, without throwing.
   */
  boolean isReadOnlyMode();

  /**
   * @throws ReadOnlyModeException if the server refuses writes
   */
  void assertNotReadOnlyMode() throws ReadOnlyModeException;
}
