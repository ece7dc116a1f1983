package com.ibm.team.jfs.resource.internal.impl;

import com.ibm.team.jfs.resource.internal.ResourceHandle;
import com.ibm.team.repository.common.model.impl.AuditableHandleImpl;

import org.eclipse.emf.ecore.EClass;

/**
 * A handle to a resource or storage area.
 */
public class ResourceHandleImpl extends AuditableHandleImpl implements ResourceHandle {

  /**
   * The EClass given decides which item type this handle refers to.
   */
  public ResourceHandleImpl(EClass eClass) {
    super(eClass);
  }
}
