package com.ibm.team.jfs.sdk.storage;

/**
 * Receives the resources of a change; returns false to stop.
 */
public interface IChangeCollector {

  /**
   * Called for each resource of the change in turn; returning false ends the calls.
   */
  boolean acceptResource(IResource resource);
}
