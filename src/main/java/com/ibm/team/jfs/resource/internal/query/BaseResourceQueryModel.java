/*
 * Declares the queryable fields of resource items and two ready-made models built over different
 * EClasses: ROOT over the resource class and STORAGE_AREAS over the storage-area class. A query
 * picks one of them to say which kind of item it searches.
 */
package com.ibm.team.jfs.resource.internal.query;

import com.ibm.team.jfs.resource.internal.ResourcePackage;
import com.ibm.team.jfs.resource.internal.query.impl.ResourceQueryModelImpl;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IUUIDField;

/**
 * The query model of resources; {@link ResourceQueryModel#STORAGE_AREAS} ranges over the storage
 * areas only and knows their key.
 */
public interface BaseResourceQueryModel extends BaseItemQueryModel {

  IStringField uri();

  IStringField changeId();

  IBooleanField archived();

  IUUIDField contextId();

  /**
   * The owner's key: storage areas only.
   */
  IStringField authKey();

  public interface ResourceQueryModel extends BaseResourceQueryModel, IDynamicItemQueryModel {

    public static final ResourceQueryModel ROOT = new ResourceQueryModelImpl(ResourcePackage.eINSTANCE.getResource());

    /**
     * Built over the storage-area EClass, whose state class is the one that carries authKey, so
     * that field can be queried here.
     */
    public static final ResourceQueryModel STORAGE_AREAS = new ResourceQueryModelImpl(
        ResourcePackage.eINSTANCE.getApplicationStorageArea());
  }
}
