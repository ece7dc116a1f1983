/*
 * Creates, reads, writes and searches resources grouped in storage areas. Objects from
 * newStorageArea and newResource are saved by save or bulkUpdate. Fetches return a stored state,
 * the current one or a named revision. Searches report names to a collector that can stop them by
 * returning false.
 */
package com.ibm.team.jfs.sdk.storage;

import com.ibm.team.jfs.sdk.common.ForbiddenException;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.ResourceGoneException;
import com.ibm.team.jfs.sdk.common.ResourceNotFoundException;
import com.ibm.team.jfs.sdk.common.ServiceUnavailableException;
import com.ibm.team.jfs.sdk.common.StorageAreaGoneException;
import com.ibm.team.jfs.sdk.common.StorageAreaNotFoundException;

import java.util.Date;
import java.util.List;

/**
 * The file storage: storage areas that hold resources, kept with or without history.
 */
public interface IStorageService {

  IStorageArea newStorageArea(String name);

  IResource newResource(String storageAreaName, String name);

  IResource fetch(String storageAreaName, String name) throws ResourceNotFoundException, ResourceGoneException,
      ForbiddenException, ServiceUnavailableException, StorageAreaNotFoundException, StorageAreaGoneException;

  IResource fetchRevision(String storageAreaName, String name, String revision) throws ResourceNotFoundException,
      ResourceGoneException, ServiceUnavailableException, ForbiddenException, StorageAreaNotFoundException,
      StorageAreaGoneException;

  /**
   * Unlike fetch and fetchRevision, its throws list has no ResourceGoneException or
   * StorageAreaGoneException.
   */
  IResource fetchLastRevision(String storageAreaName, String name) throws StorageAreaNotFoundException,
      ResourceNotFoundException, ServiceUnavailableException, ForbiddenException;

  List<IResource> bulkFetch(List<String> storageAreaNames, List<String> resourceNames) throws JfsException;

  List<IResource> bulkFetchWithContent(List<String> storageAreaNames, List<String> resourceNames) throws JfsException;

  void save(IResource resource) throws JfsException;

  void delete(IResource resource) throws JfsException;

  void deleteHistory(IResource resource) throws JfsException;

  Date bulkUpdate(List<IResource> resourcesToSave, List<IResource> resourcesToDelete) throws JfsException;

  /**
   * The filter decides whether live, archived or context-limited areas match; names go to the
   * collector until it returns false.
   */
  void findStorageAreas(ResourceFilter filter, IResourceCollector collector) throws JfsException;

  /**
   * Same as findStorageAreas, but over the resources of one named storage area.
   */
  void findResources(String storageAreaName, ResourceFilter filter, IResourceCollector collector) throws JfsException;
}
