/*
 * Supplies each declared query field by asking the AST base model for a typed field of the same
 * name, resolved against the EClass the model was built with. That class is either the resource
 * class or the storage-area class.
 */
package com.ibm.team.jfs.resource.internal.query.impl;

import com.ibm.team.jfs.resource.internal.query.BaseResourceQueryModel;
import com.ibm.team.repository.common.internal.queryast.AstItemQueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IUUIDField;

import org.eclipse.emf.ecore.EClass;

/**
 * The resource's query model, over resources or over storage areas.
 */
public class ResourceQueryModelImpl extends AstItemQueryModel implements BaseResourceQueryModel.ResourceQueryModel {

  public ResourceQueryModelImpl(EClass itemClass) {
    super(itemClass);
  }

  public IStringField uri() {
    return stringField("uri"); //$NON-NLS-1$
  }

  public IStringField changeId() {
    return stringField("changeId"); //$NON-NLS-1$
  }

  public IBooleanField archived() {
    return booleanField("archived"); //$NON-NLS-1$
  }

  public IUUIDField contextId() {
    return uuidField("contextId"); //$NON-NLS-1$
  }

  /**
   * The resource state class has no authKey feature and the storage-area class does, so this field
   * belongs with STORAGE_AREAS.
   */
  public IStringField authKey() {
    return stringField("authKey"); //$NON-NLS-1$
  }
}
