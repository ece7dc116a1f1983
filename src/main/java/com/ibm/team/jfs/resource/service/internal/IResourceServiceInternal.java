package com.ibm.team.jfs.resource.service.internal;

import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.IResourceHandle;
import com.ibm.team.jfs.resource.service.IResourceService;
import com.ibm.team.jfs.sdk.common.ConcurrentCreationException;
import com.ibm.team.jfs.sdk.common.ConcurrentModificationException;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.utils.HashCode;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Reads and writes the resource items. A state saved in a change carries the change's id; it is
 * seen only in that change, while outside it the last state without a change id is current. A
 * state saved outside the change over it records a conflict, a resource at
 * "conflict/&lt;change&gt;/&lt;uri&gt;", and the change can no longer be committed. Writes join the
 * caller's transaction.
 */
public interface IResourceServiceInternal extends IResourceService {

  /**
   * This is a new resource item with no context set.
   */
  IResource createResource();

  /**
   * A new resource in the public context.
   */
  IResource createDefaultResource();

  /**
   * A new storage area in the public context, described in RDF/XML.
   */
  IResource createDefaultApplicationStorageArea();

  /**
   * The content is stored with no predecessor. The hash code may be null.
   */
  IContent saveContent(String contentType, String characterEncoding, InputStream content, long length, HashCode hashCode)
      throws TeamRepositoryException, IOException;

  /**
   * Stores new content that follows the content of the id.
   */
  IContent updateContent(UUID contentId, String contentType, String characterEncoding, InputStream content, long length,
      HashCode hashCode) throws TeamRepositoryException, IOException;

  /**
   * Stores content and keeps small content in memory until {@link #clearContentCache(String)}.
   */
  IContent saveAndCacheContent(String contentType, String characterEncoding, InputStream content, long length)
      throws TeamRepositoryException, IOException;

  /**
   * This drops the cached bytes for the content id, and does nothing if none are cached.
   */
  void clearContentCache(String contentId);

  /**
   * The content's bytes; with an output stream, they are written to it and null is returned.
   */
  InputStream retrieveContent(IContent content, java.io.OutputStream out) throws TeamRepositoryException, IOException;

  /**
   * This gives the first item with the URI, or null. Storage area URIs are only looked for among
   * storage areas.
   */
  IResourceHandle basicGetResourceHandle(String uri) throws TeamRepositoryException;

  /**
   * The state of the item seen in the change (outside any change for null), or null if none.
   *
   * @throws com.ibm.team.repository.common.ItemNotFoundException if the item is gone
   */
  IResource basicFetchResource(IItemHandle handle, String changeId) throws TeamRepositoryException;

  /**
   * With a state id this is that exact state; without one it is the item's current state, whatever
   * its change.
   */
  IResource basicFetchState(IResourceHandle handle) throws TeamRepositoryException;

  /**
   * This gives the state seen in the change, or null when no item has the URI or the item is gone.
   */
  IResource getResourceByUri(String uri, String changeId) throws TeamRepositoryException;

  /**
   * This gives the state seen outside any change, or null if the item is gone.
   */
  IResource getResourceByHandle(IResourceHandle handle) throws TeamRepositoryException;

  /**
   * This gives the exact state the handle names.
   */
  IResource getResourceStateByHandle(IAuditableHandle stateHandle) throws TeamRepositoryException;

  /**
   * The last state before this one outside any change, or null.
   */
  IResource basicFindPredecessor(IResource resource) throws TeamRepositoryException;

  /**
   * The two name lists are paired by index. Missing and archived resources are skipped.
   */
  void bulkFetch(String changeId, List<String> storageAreaNames, List<String> resourceNames, IResourceCollector collector)
      throws TeamRepositoryException;

  /**
   * The creation time and creator are filled in if unset.
   */
  IResourceHandle saveNewResource(IResource resource, boolean batch) throws TeamRepositoryException,
      ConcurrentModificationException;

  /**
   * Saves a working copy as the item's next state.
   *
   * @throws ConcurrentModificationException if the item changed since the state the copy was taken
   *           from
   */
  IResourceHandle saveResource(IResource workingCopy, boolean batch) throws TeamRepositoryException,
      ConcurrentModificationException;

  /**
   * Saves a working copy as the item's next state; a resource new in a change whose URI another
   * live resource took meanwhile is a concurrent creation.
   */
  IResourceHandle basicSaveResource(IResource workingCopy, boolean batch) throws TeamRepositoryException,
      ConcurrentModificationException, ConcurrentCreationException;

  /**
   * Saves a state made elsewhere, keeping its creator.
   */
  IResourceHandle importResource(IResource resource, IResource original, boolean isNew) throws TeamRepositoryException,
      ConcurrentModificationException;

  /**
   * The working copy is saved as the item's next state.
   */
  IResourceHandle updateResource(IResource original, IResource current, IResource workingCopy) throws TeamRepositoryException,
      ConcurrentModificationException;

  /**
   * Saves the state a change marker holds as the state of the resource it marks, and deletes the
   * marker.
   */
  /**
   * Saves a working copy as the item's next state; a resource new in a change whose URI another
   * live resource took meanwhile is a concurrent creation.
   */
  IResourceHandle basicSaveResourceFromMarker(IResource marker, boolean batch) throws TeamRepositoryException,
      ConcurrentModificationException;

  /**
   * The item is kept; its next state is archived. Archived resources are skipped by bulkFetch and
   * do not block a new resource at their URI.
   */
  IResourceHandle archiveResource(IResource resource, boolean batch) throws TeamRepositoryException,
      ConcurrentModificationException;

  /**
   * A working copy of an archived resource, no longer archived; not saved.
   */
  IResource unarchiveResource(IResource resource) throws TeamRepositoryException;

  /**
   * This deletes the item the resource belongs to, whichever state is passed in.
   */
  void deleteResource(IResource resource, boolean batch) throws TeamRepositoryException;

  /**
   * This behaves the same as deleteResource.
   */
  void basicDeleteResource(IResource resource, boolean batch) throws TeamRepositoryException;

  /**
   * This behaves the same as deleteResource.
   */
  void deleteItem(IResource resource, boolean batch) throws TeamRepositoryException;

  /**
   * Undoes the change a resource's current state is in: the state before the change comes back,
   * or the resource goes if the change made it.
   */
  void basicUndoChange(IResource resource, boolean batch) throws TeamRepositoryException;

  /**
   * This acts only when the resource seen in the change is a state of that change. The change id
   * must not be null.
   */
  void basicDiscardResourceChange(String changeId, String storageAreaName, String name) throws TeamRepositoryException;
}
