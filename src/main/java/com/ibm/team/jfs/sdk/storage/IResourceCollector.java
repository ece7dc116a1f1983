package com.ibm.team.jfs.sdk.storage;

/**
 * Receives the names found; returns false to stop.
 */
public interface IResourceCollector {

  /**
   * Gets a name only, not the resource; fetch it to read more.
   */
  boolean acceptResource(String name);
}
