package com.ibm.team.jfs.sdk.common;

/**
 * The storage area of the resource was deleted (HTTP 410).
 */
public class StorageAreaGoneException extends JfsException {

  private static final long serialVersionUID = 1L;

  /**
   * Tells a deleted area apart from a deleted resource, both 410.
   */
  public StorageAreaGoneException() {
    super();
  }
}
