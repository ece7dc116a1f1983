package com.ibm.team.jfs.sdk.common;

/**
 * The operation does not apply to the resource or change in its state (HTTP 400).
 */
public class IllegalOperationException extends JfsException {

  /**
   * Fixed so serialized instances stay compatible across builds.
   */
  private static final long serialVersionUID = 1L;

  public IllegalOperationException(String message) {
    super(message);
  }
}
