package com.ibm.team.jfs.resource.service;

import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The stored resources of the file storage.
 */
public interface IResourceService {

  /**
   * Receives resources found.
   */
  interface IResourceCollector {

    /**
     * This is called once for each resource found. An exception thrown here ends the fetch and is
     * passed on to the caller.
     */
    void acceptResource(IResource resource) throws TeamRepositoryException;
  }

  /**
   * The key of the OAuth consumer the current request comes from, or "internal_consumer" for the
   * server's own applications.
   */
  String getCurrentConsumer();
}
