/*
 * Groups saves into a change. newChange yields an id, and resources saved with that id are read
 * back through the InChange fetches. The change ends with commitChange or discardChange.
 */
package com.ibm.team.jfs.sdk.storage;

import com.ibm.team.jfs.sdk.common.ForbiddenException;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.ResourceGoneException;
import com.ibm.team.jfs.sdk.common.ResourceNotFoundException;
import com.ibm.team.jfs.sdk.common.ServiceUnavailableException;
import com.ibm.team.jfs.sdk.common.StorageAreaGoneException;
import com.ibm.team.jfs.sdk.common.StorageAreaNotFoundException;

import java.util.List;

/**
 * Changes: resources saved with a change id stay out of sight until the change is committed, and
 * are dropped when it is discarded.
 */
public interface IChangeService {

  /**
   * The id returned is the value to pass to IResource.setChange and to every other method here.
   */
  String newChange();

  IResource fetchInChange(String changeId, String storageAreaName, String name) throws ResourceNotFoundException,
      ResourceGoneException, ForbiddenException, ServiceUnavailableException, StorageAreaNotFoundException,
      StorageAreaGoneException;

  List<IResource> bulkFetchInChange(String changeId, List<String> storageAreaNames, List<String> resourceNames)
      throws JfsException;

  List<IResource> bulkFetchWithContentInChange(String changeId, List<String> storageAreaNames, List<String> resourceNames)
      throws JfsException;

  void commitChange(String changeId) throws JfsException;

  void discardChange(String changeId) throws JfsException;

  void discardResourceChange(String changeId, String storageAreaName, String name) throws JfsException;

  /**
   * Hands each resource of the change to the collector, stopping as soon as the collector returns
   * false.
   */
  void findChangedResources(String changeId, IChangeCollector collector) throws JfsException;
}
