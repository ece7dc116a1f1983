package com.ibm.team.jfs.resource.internal;

import com.ibm.team.jfs.resource.IApplicationStorageArea;

/**
 * The model of a storage area state: a resource with the key of the consumer that owns it.
 */
public interface ApplicationStorageArea extends Resource, IApplicationStorageArea {

  /**
   * The key of the consumer that owns the area.
   */
  String getAuthKey();

  void setAuthKey(String value);
}
