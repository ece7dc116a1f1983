package com.ibm.team.jfs.sdk.common;

/**
 * An unexpected failure of the storage (HTTP 500).
 */
public class InternalServerErrorException extends JfsRuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so it passes through methods declaring only JfsException.
   */
  public InternalServerErrorException(String message, Throwable cause) {
    super(message, cause);
  }
}
