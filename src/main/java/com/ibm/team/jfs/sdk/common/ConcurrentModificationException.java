package com.ibm.team.jfs.sdk.common;

/**
 * The resource changed since the state the caller holds (HTTP 412).
 */
public class ConcurrentModificationException extends JfsException {

  private static final long serialVersionUID = 1L;

  /**
   * Carries no message; the type itself tells the 412 answer.
   */
  public ConcurrentModificationException() {
    super();
  }
}
