/*
 * Wraps a stored resource item for callers. Reads come from the original item, edits go to its
 * working copy, and content, length and encoding are held in this object apart from the item. init
 * runs from the constructor and again from setItem, so every field is reset from whichever item
 * came last.
 */
package com.ibm.team.jfs.sdk.storage.internal;

import com.ibm.team.jfs.resource.IResourceHandle;
import com.ibm.team.jfs.resource.service.internal.util.ResourceUtil;
import com.ibm.team.jfs.sdk.common.IllegalResourceException;
import com.ibm.team.jfs.sdk.common.InternalServerErrorException;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.storage.IResource;
import com.ibm.team.jfs.sdk.storage.internal.nls.Messages;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.InputStream;
import java.util.Date;

/**
 * A resource as the storage service hands it out: it wraps the stored state it was read from (the
 * original item, none for a new resource) and a working copy that takes the caller's changes.
 * Content set by the caller is kept as a stream until the save.
 */
public class Resource implements IResource {

  protected final StorageService service;
  /**
   * Null for a new resource; the revision, dates and modifier then read as null.
   */
  private com.ibm.team.jfs.resource.internal.Resource originalItem;
  /**
   * Takes the caller's edits to content type, context and change.
   */
  private com.ibm.team.jfs.resource.internal.Resource workingCopy;
  private boolean isNew;
  private boolean ignoringState;
  /**
   * Null until setContent; init clears it, so content set before a reload is dropped.
   */
  private InputStream content;
  /**
   * -1 when no content is stored or after setContent; otherwise the stored raw length.
   */
  private long contentLength = -1;
  private String characterEncoding;

  public Resource(com.ibm.team.jfs.resource.internal.Resource item, boolean isNew, StorageService service) {
    this.service = service;
    init(item, isNew);
  }

  private void init(com.ibm.team.jfs.resource.internal.Resource item, boolean isNew) {
    this.isNew = isNew;
    if (isNew) {
      originalItem = null;
      workingCopy = item;
    } else {
      originalItem = item;
      // An existing item takes edits through a separate working copy, so the original still gives
      // the stored revision and dates.
      workingCopy = (com.ibm.team.jfs.resource.internal.Resource) item.getWorkingCopy();
    }
    content = null;
    IContent stored = item.getContent();
    contentLength = stored == null ? -1 : stored.getRawLength();
    characterEncoding = stored == null ? null : stored.getCharacterEncoding();
  }

  /**
   * Takes the state a save or delete gave.
   */
  void setItem(IResourceHandle handle, boolean isNew) {
    try {
      // Uses the handle as is when it carries the full state; otherwise fetches that state from
      // the resource service.
      com.ibm.team.jfs.resource.internal.Resource state = (com.ibm.team.jfs.resource.internal.Resource) (handle.hasFullState()
          ? handle : service.resourceService.basicFetchState(handle));
      init(state, isNew);
    } catch (TeamRepositoryException e) {
      // Rethrown unchecked because setItem declares no exception.
      throw new InternalServerErrorException(e.getMessage(), e);
    }
  }

  com.ibm.team.jfs.resource.internal.Resource getOriginalItem() {
    return originalItem;
  }

  com.ibm.team.jfs.resource.internal.Resource getWorkingCopy() {
    return workingCopy;
  }

  boolean isNew() {
    return isNew;
  }

  boolean isIgnoringState() {
    return ignoringState;
  }

  public void setIgnoringState(boolean ignoringState) {
    this.ignoringState = ignoringState;
  }

  /**
   * The storage takes the revision from the state saved; a caller does not set it.
   */
  boolean isSetRevisionId() {
    return false;
  }

  /**
   * A synchronized copy keeps the creator and revision of its source; none is made here.
   */
  boolean isSyncMode() {
    return false;
  }

  void setContentInternal(InputStream content) {
    this.content = content;
  }

  void validateContent() throws IllegalResourceException {
    // Only a new resource must have a stream, since an existing one keeps its stored content; for
    // example, a fetched resource with only its type changed passes.
    if (isNew && content == null) {
      throw new IllegalResourceException(Messages.getClientString("Resource.ContentNotSet")); //$NON-NLS-1$
    }
    if (getContentType() == null) {
      throw new IllegalResourceException(Messages.getClientString("Resource.ContentTypeNotSet")); //$NON-NLS-1$
    }
  }

  public String getUri() {
    return workingCopy.getUri();
  }

  public String getName() {
    return ResourceUtil.getName(getUri());
  }

  public String getStorageAreaName() {
    return ResourceUtil.getStorageAreaName(getUri());
  }

  /**
   * The content set, or else the stored content, read anew.
   */
  public InputStream getContent() throws JfsException {
    // The same stream object is returned on each call, so a caller that reads it consumes it for
    // anyone reading later.
    if (content != null) {
      return content;
    }
    IContent stored = originalItem == null ? null : originalItem.getContent();
    // For a new resource with no content set, this returns null.
    return stored == null ? null : service.retrieveContent(stored);
  }

  public void setContent(InputStream content) {
    this.content = content;
    // Resets the length so a length meant for the previous content is not kept. Call
    // setContentLength after setContent: setContentLength(10) followed by setContent(s) leaves -1.
    this.contentLength = -1;
  }

  public long getContentLength() {
    return contentLength;
  }

  public void setContentLength(long length) {
    contentLength = length;
  }

  public String getContentType() {
    return workingCopy.getContentType();
  }

  public void setContentType(String contentType) {
    workingCopy.setContentType(contentType);
  }

  public String getCharacterEncoding() {
    return characterEncoding;
  }

  public void setCharacterEncoding(String characterEncoding) {
    this.characterEncoding = characterEncoding;
  }

  public String getContextUri() {
    return service.getAbsoluteContextUri(this);
  }

  public void setContextUri(String contextUri) {
    // The caller's URI is converted to the service's internal form before storing; getContextUri
    // converts it back.
    workingCopy.setContextUri(service.getInternalContextUri(contextUri));
  }

  public String getChange() {
    return ResourceUtil.getChangeId(workingCopy);
  }

  public void setChange(String changeId) {
    ResourceUtil.setChangeId(workingCopy, changeId);
  }

  public String getRevisionId() {
    // The UUID of the state read, so null while the resource has no original item.
    return originalItem == null ? null : originalItem.getStateId().getUuidValue();
  }

  public IContributorHandle getCreator() {
    // A new resource reports the creator held by its working copy.
    return (originalItem == null ? workingCopy : originalItem).getCreator();
  }

  public Date getCreated() {
    return originalItem == null ? null : originalItem.getCreated();
  }

  public IContributorHandle getModifiedBy() {
    return originalItem == null ? null : originalItem.getModifiedBy();
  }

  public Date getModified() {
    return originalItem == null ? null : originalItem.getModified();
  }
}
