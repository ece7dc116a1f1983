package com.ibm.team.jfs.resource;

import com.ibm.team.jfs.resource.internal.ResourcePackage;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

import java.util.Date;

/**
 * A state of a stored resource: its URI ("storage/&lt;area&gt;/&lt;name&gt;", or
 * "storage/&lt;area&gt;" for a storage area), its content, its context and whether it is
 * archived (deleted).
 */
public interface IResource extends IAuditable, IResourceHandle {

  IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(ResourcePackage.eINSTANCE.getResource().getName(),
      ResourcePackage.eNS_URI);

  String getUri();

  void setUri(String value);

  String getContentType();

  void setContentType(String value);

  IContent getContent();

  void setContent(IContent value);

  /**
   * Archived states stay stored and are marked as deleted rather than removed.
   */
  boolean isArchived();

  void setArchived(boolean value);

  /**
   * A handle to the area, not the area state itself.
   */
  IResourceHandle getStorageArea();

  String getContextUri();

  void setContextUri(String value);

  void setContextId(UUID value);

  boolean isApplicationStorageArea();

  Date getModified();
}
