package com.ibm.team.jfs.sdk.common;

/**
 * The index has not caught up with the time a query asks for.
 */
public class IndexingInProgressException extends JfsException {

  /**
   * Fixed so serialized instances stay compatible across builds.
   */
  private static final long serialVersionUID = 1L;

  public IndexingInProgressException(String message) {
    super(message);
  }
}
