package com.ibm.team.jfs.sdk.common;

/**
 * A resource was created at the same name by another writer (HTTP 409).
 */
public class ConcurrentCreationException extends JfsException {

  private static final long serialVersionUID = 1L;

  /**
   * Carries no message; the type itself tells the 409 answer.
   */
  public ConcurrentCreationException() {
    super();
  }
}
