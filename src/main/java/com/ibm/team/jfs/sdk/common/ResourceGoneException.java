package com.ibm.team.jfs.sdk.common;

/**
 * The resource was deleted; its history is kept (HTTP 410).
 */
public class ResourceGoneException extends JfsException {

  private static final long serialVersionUID = 1L;

  /**
   * No message; kept apart from StorageAreaGoneException, though both answer 410.
   */
  public ResourceGoneException() {
    super();
  }
}
