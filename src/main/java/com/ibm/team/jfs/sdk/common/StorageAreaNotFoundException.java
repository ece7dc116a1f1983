package com.ibm.team.jfs.sdk.common;

/**
 * No such storage area (HTTP 404).
 */
public class StorageAreaNotFoundException extends JfsException {

  private static final long serialVersionUID = 1L;

  /**
   * Tells a missing area apart from a missing resource, both 404.
   */
  public StorageAreaNotFoundException() {
    super();
  }
}
