/*
 * A storage area's state: the resource state plus an auth key, read and written by name through
 * the inherited reflective get and set.
 */
package com.ibm.team.jfs.resource.internal.impl;

import com.ibm.team.jfs.resource.internal.ApplicationStorageArea;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of a storage area.
 */
public class ApplicationStorageAreaImpl extends ResourceImpl implements ApplicationStorageArea {

  public ApplicationStorageAreaImpl(EClass eClass) {
    super(eClass);
  }

  public String getAuthKey() {
    return (String) get("authKey"); //$NON-NLS-1$
  }

  public void setAuthKey(String value) {
    set("authKey", value); //$NON-NLS-1$
  }
}
