/*
 * Checked storage error with no message or cause, built on the JfsException base.
 */
package com.ibm.team.jfs.sdk.common;

/**
 * No such resource (HTTP 404).
 */
public class ResourceNotFoundException extends JfsException {

  private static final long serialVersionUID = 1L;

  public ResourceNotFoundException() {
    super();
  }
}
