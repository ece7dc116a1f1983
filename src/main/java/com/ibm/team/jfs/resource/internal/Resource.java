/*
 * Extends the public resource state with setters for the members the storage fills in, and getters
 * for its bookkeeping of changes, copies and creation.
 */
package com.ibm.team.jfs.resource.internal;

import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.IResourceHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.Auditable;

import java.sql.Timestamp;

/**
 * The model of a resource state, with the members the storage sets.
 */
public interface Resource extends IResource, Auditable {

  /**
   * Holds a handle to the area, not the area itself, as its reference is not containment.
   */
  void setStorageArea(IResourceHandle value);

  String getChangeId();

  void setChangeId(String value);

  String getCopiedFromUri();

  void setCopiedFromUri(String value);

  IContributorHandle getCreator();

  void setCreator(IContributorHandle value);

  Timestamp getCreated();

  void setCreated(Timestamp value);

  void setModifiedBy(IContributorHandle value);

  void setModified(Timestamp value);

  void setWorkingCopy(boolean value);
}
