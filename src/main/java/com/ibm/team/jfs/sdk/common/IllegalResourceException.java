package com.ibm.team.jfs.sdk.common;

/**
 * The resource given is not valid (HTTP 400).
 */
public class IllegalResourceException extends JfsException {

  /**
   * Fixed so serialized instances stay compatible across builds.
   */
  private static final long serialVersionUID = 1L;

  public IllegalResourceException(String message) {
    super(message);
  }
}
