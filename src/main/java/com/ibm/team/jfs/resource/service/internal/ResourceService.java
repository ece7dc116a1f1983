/*
 * Implements resource storage on the repository's item, content and query services. Reads find an
 * item by URI with basicGetResourceHandle and fetch its current state. visible then walks back
 * through predecessor states to the one a given change sees. Every save path ends in save, which
 * stamps creation data, lets recordConflict redirect a save made outside a change onto the
 * change's state, and maps stale saves to ConcurrentModificationException. Small stored content is
 * also kept in contentCache, which retrieveContent checks before the content service.
 */
package com.ibm.team.jfs.resource.service.internal;

import com.ibm.team.jfs.resource.IApplicationStorageArea;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.IResourceHandle;
import com.ibm.team.jfs.resource.internal.Resource;
import com.ibm.team.jfs.resource.internal.query.BaseResourceQueryModel.ResourceQueryModel;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.jfs.resource.service.internal.util.ResourceUtil;
import com.ibm.team.jfs.resource.service.internal.util.StreamUtil;
import com.ibm.team.jfs.sdk.common.ConcurrentCreationException;
import com.ibm.team.jfs.sdk.common.ConcurrentModificationException;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ServiceRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The resource items over the repository's item, content and query services.
 */
public class ResourceService extends AbstractService implements IResourceServiceInternal {

  /**
   * Content up to this size is kept in memory by saveAndCacheContent.
   */
  private static final long CACHED_CONTENT_LIMIT = 64 * 1024;

  /**
   * Holds the bytes of small content under the content id's UUID string. Only saveAndCacheContent
   * fills it and only clearContentCache empties it; the concurrent map lets simultaneous calls
   * read and write it.
   */
  private final Map<String, byte[]> contentCache = new ConcurrentHashMap<String, byte[]>();

  /**
   * The consumer the OAuth provider names, where one runs.
   */
  public String getCurrentConsumer() {
    Object oauth = ServiceRegistry.getInstance().getService(IOAuthProviderService.class.getName());
    String consumer = oauth == null ? null : ((IOAuthProviderService) oauth).getCurrentConsumer();
    // With no OAuth provider registered, or one that names no consumer, the internal consumer
    // constant is answered.
    return consumer != null ? consumer : JFSConstants.INTERNAL_CONSUMER;
  }

  public IResource createResource() {
    return (IResource) IResource.ITEM_TYPE.createItem();
  }

  public IResource createDefaultResource() {
    IResource resource = createResource();
    // Both default factories place the new item in "_PUBLIC_CONTEXT"; only the storage area also
    // gets the RDF/XML content type.
    resource.setContextUri("_PUBLIC_CONTEXT"); //$NON-NLS-1$
    return resource;
  }

  public IResource createDefaultApplicationStorageArea() {
    IResource storageArea = (IResource) IApplicationStorageArea.ITEM_TYPE.createItem();
    storageArea.setContextUri("_PUBLIC_CONTEXT"); //$NON-NLS-1$
    storageArea.setContentType("application/rdf+xml"); //$NON-NLS-1$
    return storageArea;
  }

  public IContent saveContent(String contentType, String characterEncoding, InputStream content, long length, HashCode hashCode)
      throws TeamRepositoryException {
    return storeContent(contentType, characterEncoding, content, length, null, hashCode);
  }

  public IContent updateContent(UUID contentId, String contentType, String characterEncoding, InputStream content, long length,
      HashCode hashCode) throws TeamRepositoryException {
    return storeContent(contentType, characterEncoding, content, length, contentId, hashCode);
  }

  private IContent storeContent(String contentType, String characterEncoding, InputStream content, long length,
      UUID predecessor, HashCode hashCode) throws TeamRepositoryException {
    // Content is stored with no line-delimiter conversion; a predecessor content id, passed only
    // by updateContent, ties the new content to the old.
    return getService(IContentService.class).storeContent3(contentType, characterEncoding, LineDelimiter.LINE_DELIMITER_NONE,
        content, length, predecessor, hashCode);
  }

  public IContent saveAndCacheContent(String contentType, String characterEncoding, InputStream content, long length)
      throws TeamRepositoryException, IOException {
    // An unknown (negative) length or more than 65,536 bytes skips the cache: e.g. 1,000 bytes are
    // cached, while 70,000 bytes or -1 are stored straight from the stream.
    if (length < 0 || length > CACHED_CONTENT_LIMIT) {
      return saveContent(contentType, characterEncoding, content, length, null);
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) length);
    // The stream can be read only once, so it is read fully into memory to serve both the storage
    // call and the cache.
    StreamUtil.copyAllBytes(content, bytes);
    IContent stored = saveContent(contentType, characterEncoding, new ByteArrayInputStream(bytes.toByteArray()), length, null);
    contentCache.put(stored.getContentId().getUuidValue(), bytes.toByteArray());
    return stored;
  }

  public void clearContentCache(String contentId) {
    contentCache.remove(contentId);
  }

  public InputStream retrieveContent(IContent content, OutputStream out) throws TeamRepositoryException, IOException {
    // The cache is checked first in both modes, so cached content is never fetched from the
    // content service.
    byte[] cached = contentCache.get(content.getContentId().getUuidValue());
    if (out != null) {
      if (cached != null) {
        out.write(cached);
      } else {
        getService(IContentService.class).retrieveContent(content, out);
      }
      return null;
    }
    // Content read into memory on a miss is returned but not added to the cache.
    if (cached == null) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      getService(IContentService.class).retrieveContent(content, bytes);
      cached = bytes.toByteArray();
    }
    return new ByteArrayInputStream(cached);
  }

  /**
   * A storage area's URI has no slash after "storage/".
   */
  private static boolean isStorageAreaUri(String uri) {
    // Going by the storage/ prefix, "storage/notes" is an area URI and "storage/notes/a.xml" is
    // not, because a slash follows the prefix.
    return uri.startsWith(JFSConstants.STORAGE_LOCATION_SEGMENT)
        && uri.indexOf('/', JFSConstants.STORAGE_LOCATION_SEGMENT_LENGTH) < 0;
  }

  public IResourceHandle basicGetResourceHandle(String uri) throws TeamRepositoryException {
    // Area URIs are searched with the storage-area model and all others with the resource model.
    // Only the first matching handle is answered, and the result is closed even if reading it
    // throws.
    ResourceQueryModel model = isStorageAreaUri(uri) ? ResourceQueryModel.STORAGE_AREAS : ResourceQueryModel.ROOT;
    IItemQueryResult result = getService(IServerQueryService.class).queryItems(Queries.byUri(model), uri);
    try {
      return result.hasNext() ? (IResourceHandle) result.nextHandle() : null;
    } finally {
      result.close();
    }
  }

  public IResource basicFetchResource(IItemHandle handle, String changeId) throws TeamRepositoryException {
    Resource current = (Resource) getService(IRepositoryItemService.class).fetchItem(handle, IRepositoryItemService.COMPLETE);
    return visible(current, changeId);
  }

  /**
   * The state seen in the change: the state itself if it is in no change or in this one, else the
   * last state before it seen there.
   */
  private IResource visible(IResource state, String changeId) throws TeamRepositoryException {
    // Walks back while the state belongs to a change other than the one asked for. With a null
    // changeId every state carrying a change id is skipped, and running out of predecessors gives
    // null. E.g. S2 in change c1 over S1 in none: asking for c1 gives S2, asking for null gives
    // S1.
    while (state != null && ResourceUtil.getChangeId(state) != null && !ResourceUtil.getChangeId(state).equals(changeId)) {
      state = predecessor(state);
    }
    return state;
  }

  private IResource predecessor(IResource state) throws TeamRepositoryException {
    IAuditableHandle handle = state.getPredecessorState();
    return handle == null ? null : getResourceStateByHandle(handle);
  }

  public IResource basicFetchState(IResourceHandle handle) throws TeamRepositoryException {
    IRepositoryItemService itemService = getService(IRepositoryItemService.class);
    // A handle carrying a state id fetches that exact state; otherwise the item's current state is
    // fetched.
    return (IResource) (handle.hasStateId() ? itemService.fetchState(handle, IRepositoryItemService.COMPLETE)
        : itemService.fetchItem(handle, IRepositoryItemService.COMPLETE));
  }

  public IResource getResourceByUri(String uri, String changeId) throws TeamRepositoryException {
    IResourceHandle handle = basicGetResourceHandle(uri);
    if (handle == null) {
      return null;
    }
    // An item gone between lookup and fetch is answered as null, as is a URI with no item.
    try {
      return basicFetchResource(handle, changeId);
    } catch (ItemNotFoundException e) {
      return null;
    }
  }

  public IResource getResourceByHandle(IResourceHandle handle) throws TeamRepositoryException {
    try {
      return basicFetchResource(handle, null);
    } catch (ItemNotFoundException e) {
      return null;
    }
  }

  public IResource getResourceStateByHandle(IAuditableHandle stateHandle) throws TeamRepositoryException {
    return (IResource) getService(IRepositoryItemService.class).fetchState(stateHandle, IRepositoryItemService.COMPLETE);
  }

  public IResource basicFindPredecessor(IResource resource) throws TeamRepositoryException {
    // Starts from the previous state and skips states made inside changes, so the answer is the
    // last state seen outside any change.
    return visible(predecessor(resource), null);
  }

  public void bulkFetch(String changeId, List<String> storageAreaNames, List<String> resourceNames, IResourceCollector collector)
      throws TeamRepositoryException {
    // Names are paired by index, so storageAreaNames needs at least as many entries as
    // resourceNames; missing and archived resources are skipped.
    for (int i = 0; i < resourceNames.size(); i++) {
      IResource resource = getResourceByUri(ResourceUtil.getResourceURI(storageAreaNames.get(i), resourceNames.get(i)), changeId);
      if (resource != null && !resource.isArchived()) {
        collector.acceptResource(resource);
      }
    }
  }

  public IResourceHandle saveNewResource(IResource resource, boolean batch) throws TeamRepositoryException,
      ConcurrentModificationException {
    return save(resource);
  }

  public IResourceHandle saveResource(IResource workingCopy, boolean batch) throws TeamRepositoryException,
      ConcurrentModificationException {
    return save(workingCopy);
  }

  public IResourceHandle basicSaveResource(IResource workingCopy, boolean batch) throws TeamRepositoryException,
      ConcurrentModificationException, ConcurrentCreationException {
    // Only a brand-new item, with no predecessor state, is checked. Another item with the same URI
    // that is live and not archived makes this a concurrent creation; items whose state cannot be
    // found are ignored.
    if (workingCopy.getPredecessorState() == null) {
      IItemQueryResult sameUri = getService(IServerQueryService.class).queryItems(Queries.byUri(ResourceQueryModel.ROOT),
          workingCopy.getUri());
      while (sameUri.hasNext()) {
        IItemHandle other = sameUri.nextHandle();
        if (!other.sameItemId(workingCopy)) {
          IResource live = getResourceByHandle((IResourceHandle) other);
          if (live != null && !live.isArchived()) {
            throw new ConcurrentCreationException();
          }
        }
      }
    }
    return save(workingCopy);
  }

  public IResourceHandle importResource(IResource resource, IResource original, boolean isNew) throws TeamRepositoryException,
      ConcurrentModificationException {
    return save(resource);
  }

  public IResourceHandle updateResource(IResource original, IResource current, IResource workingCopy) throws TeamRepositoryException,
      ConcurrentModificationException {
    return save(workingCopy);
  }

  /**
   * A new resource without a creation time is created now, by the current user unless a creator
   * is set. A state saved over another than the current one is a concurrent modification.
   */
  private IResourceHandle save(IResource resource) throws TeamRepositoryException,
      ConcurrentModificationException {
    Resource item = (Resource) resource;
    // Creation data is stamped only once: a state that already has a created time keeps its
    // creator as it is, even if none is set.
    if (item.getCreated() == null) {
      item.setCreated(new Timestamp(System.currentTimeMillis()));
      if (item.getCreator() == null) {
        item.setCreator(getAuthenticatedContributor());
      }
    }
    // Only states of existing items can conflict with a change, and recordConflict may repoint the
    // working copy's predecessor before the save.
    if (!item.isNewItem()) {
      recordConflict(item);
    }
    try {
      return (IResourceHandle) getService(IRepositoryItemService.class).saveItemInTxn(item);
    } catch (StaleDataException e) {
      // A stale save reported by the item service becomes a concurrent modification.
      throw new ConcurrentModificationException();
    }
  }

  /**
   * A state saved outside the change that holds the item goes over the change's state, so the
   * change can no longer be committed: a conflict is recorded under "conflict/&lt;change&gt;/".
   */
  private void recordConflict(Resource workingCopy) throws TeamRepositoryException, ConcurrentModificationException {
    Resource current = (Resource) getService(IRepositoryItemService.class).fetchItem(workingCopy.getItemHandle(),
        IRepositoryItemService.COMPLETE);
    String change = current.getChangeId();
    // There is nothing to record when the current state is in no change, or in the change the
    // working copy itself belongs to.
    if (change == null || change.equals(workingCopy.getChangeId())) {
      return;
    }
    IResource seen = visible(current, workingCopy.getChangeId());
    // A conflict is recorded only when the copy was taken from the state its own context sees.
    // E.g. current S2 in change c1 over S1 in none, copy from S1 with no change id: visible gives
    // S1, "conflict/c1/<uri>" is saved, and the copy is repointed at S2 so its save goes over the
    // change's state. Otherwise the predecessor is left as it was.
    if (seen != null && seen.getStateId().equals(workingCopy.getWorkingCopyPredecessor())) {
      Resource conflict = (Resource) createDefaultResource();
      conflict.setUri(JFSConstants.CONFLICT_LOCATION_SEGMENT + change + JFSConstants.SLASH + current.getUri());
      // The conflict resource is new, so its own save does not come back here.
      save(conflict);
      workingCopy.eSet(RepositoryPackage.eINSTANCE.getAuditable_WorkingCopyPredecessor(), current.getStateId());
    }
  }

  public IResourceHandle basicSaveResourceFromMarker(IResource marker, boolean batch) throws TeamRepositoryException,
      ConcurrentModificationException {
    String uri = ResourceUtil.getResourceURIFromChangeMarker(marker);
    // The target is looked up as seen outside any change; when none exists, a new item is made at
    // the marker's URI and storage area.
    IResource current = getResourceByUri(uri, null);
    Resource state;
    if (current == null) {
      state = (Resource) createResource();
      state.setUri(uri);
      state.setStorageArea(marker.getStorageArea());
    } else {
      state = (Resource) current.getWorkingCopy();
    }
    state.setContentType(marker.getContentType());
    state.setContent(marker.getContent());
    state.setContextUri(marker.getContextUri());
    state.setContextId(((Resource) marker).getContextId());
    state.setArchived(marker.isArchived());
    // Clearing the change id makes the saved state visible outside any change. The marker is
    // deleted only after the save returns, so a failed save leaves it in place.
    state.setChangeId(null);
    IResourceHandle result = save(state);
    deleteResource(marker, batch);
    return result;
  }

  public IResourceHandle archiveResource(IResource resource, boolean batch) throws TeamRepositoryException,
      ConcurrentModificationException {
    // Archiving saves a new state, while unarchiveResource below only returns the unsaved copy for
    // the caller to save.
    IResource workingCopy = (IResource) resource.getWorkingCopy();
    workingCopy.setArchived(true);
    return save(workingCopy);
  }

  public IResource unarchiveResource(IResource resource) {
    IResource workingCopy = (IResource) resource.getWorkingCopy();
    workingCopy.setArchived(false);
    return workingCopy;
  }

  public void deleteResource(IResource resource, boolean batch) throws TeamRepositoryException {
    getService(IRepositoryItemService.class).deleteItem(resource.getItemHandle());
  }

  public void basicDeleteResource(IResource resource, boolean batch) throws TeamRepositoryException {
    deleteResource(resource, batch);
  }

  public void deleteItem(IResource resource, boolean batch) throws TeamRepositoryException {
    deleteResource(resource, batch);
  }

  public void basicUndoChange(IResource resource, boolean batch) throws TeamRepositoryException {
    IResource before = basicFindPredecessor(resource);
    // With no earlier state outside a change, there is nothing to restore, so the whole item is
    // deleted.
    if (before == null) {
      deleteResource(resource, batch);
      return;
    }
    IResource workingCopy = (IResource) before.getWorkingCopy();
    // the state before the change is saved again over the change's state
    ((Resource) workingCopy).eSet(RepositoryPackage.eINSTANCE.getAuditable_WorkingCopyPredecessor(), resource.getStateId());
    try {
      save(workingCopy);
    } catch (ConcurrentModificationException e) {
      // Wrapped so the caller sees only a TeamRepositoryException.
      throw new TeamRepositoryException(e.getMessage(), e);
    }
  }

  public void basicDiscardResourceChange(String changeId, String storageAreaName, String name) throws TeamRepositoryException {
    String uri = ResourceUtil.getResourceURI(storageAreaName, name);
    IResource resource = getResourceByUri(uri, changeId);
    // The change is undone only when the state seen in it was made in it, not inherited from
    // before; changeId must not be null.
    if (resource != null && changeId.equals(ResourceUtil.getChangeId(resource))) {
      basicUndoChange(resource, false);
    }
  }
}
