package com.ibm.team.jfs.sdk.storage;

import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.repository.common.IContributorHandle;

import java.io.InputStream;
import java.util.Date;

/**
 * A resource of the file storage as a caller sees it: a name in a storage area, content of a type
 * and encoding, the context it belongs to and its revision. Made by
 * {@link IStorageService#newResource(String, String)} or fetched; saved by
 * {@link IStorageService#save(IResource)}.
 */
public interface IResource {

  /**
   * The name and the storage area name are both derived from this URI.
   */
  String getUri();

  String getName();

  String getStorageAreaName();

  InputStream getContent() throws JfsException;

  /**
   * In the storage service's resources, setting content makes the length unknown again, so set the
   * length after the content.
   */
  void setContent(InputStream content);

  long getContentLength();

  /**
   * A negative length means unknown: the storage counts the bytes.
   */
  void setContentLength(long length);

  String getContentType();

  void setContentType(String contentType);

  String getCharacterEncoding();

  void setCharacterEncoding(String characterEncoding);

  /**
   * The context the resource belongs to, null for the public context.
   */
  String getContextUri();

  void setContextUri(String contextUri);

  /**
   * The change the resource is saved in, null outside a change.
   */
  String getChange();

  void setChange(String changeId);

  /**
   * With true, a save or delete applies to the latest state whatever state this one was read from.
   */
  void setIgnoringState(boolean ignoringState);

  /**
   * The id of the stored state this resource was read from; a resource not yet stored has none.
   */
  String getRevisionId();

  IContributorHandle getCreator();

  Date getCreated();

  IContributorHandle getModifiedBy();

  Date getModified();
}
