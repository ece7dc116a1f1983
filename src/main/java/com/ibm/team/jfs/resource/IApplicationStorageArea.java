package com.ibm.team.jfs.resource;

import com.ibm.team.jfs.resource.internal.ResourcePackage;
import com.ibm.team.repository.common.IItemType;

/**
 * A storage area: the resource that holds the description of an area and the key of the
 * application (OAuth consumer) that owns it.
 */
public interface IApplicationStorageArea extends IResource {

  /**
   * Looked up by the model class name and namespace, so it must match what ResourcePackage
   * registers.
   */
  IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(
      ResourcePackage.eINSTANCE.getApplicationStorageArea().getName(), ResourcePackage.eNS_URI);
}
