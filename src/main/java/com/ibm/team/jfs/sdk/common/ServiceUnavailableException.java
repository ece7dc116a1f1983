package com.ibm.team.jfs.sdk.common;

/**
 * The storage refuses writes for now, as in read-only mode (HTTP 503).
 */
public class ServiceUnavailableException extends JfsException {

  /**
   * Fixed so serialized instances stay compatible across builds.
   */
  private static final long serialVersionUID = 1L;

  public ServiceUnavailableException(String message) {
    super(message);
  }
}
