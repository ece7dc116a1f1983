package com.ibm.team.jfs.resource.service.internal.util;

import com.ibm.team.jfs.resource.internal.query.BaseResourceQueryModel.ResourceQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;

/**
 * The queries of the storage. Data queries select the URI, the change id and the archived flag.
 */
public class Queries {

  private Queries() {
  }

  /**
   * The storage areas, of one consumer when a key is given; parameters: none.
   */
  public static IItemQuery getAllJFSStorageAreasQuery(String consumerKey, boolean archivedOnly, boolean liveOnly) {
    ResourceQueryModel model = ResourceQueryModel.STORAGE_AREAS;
    IItemQuery query = IItemQuery.FACTORY.newInstance(model);
    // Archived-only wins over live-only; with both false no archived filter is added.
    IPredicate filter = archivedFilter(model, archivedOnly, liveOnly);
    // A null key leaves out the owner test, so every consumer's areas match.
    if (consumerKey != null) {
      IPredicate owner = model.authKey()._eq(consumerKey);
      filter = filter == null ? owner : filter._and(owner);
    }
    return filter == null ? query : query.filter(filter);
  }

  /**
   * The storage areas, of one consumer when a key is given; parameters: none.
   */
  public static IDataQuery getAllJFSStorageAreasDataQuery(String consumerKey, boolean archivedOnly) {
    ResourceQueryModel model = ResourceQueryModel.STORAGE_AREAS;
    IDataQuery query = select(model);
    // This form cannot ask for live areas only.
    IPredicate filter = archivedFilter(model, archivedOnly, false);
    if (consumerKey != null) {
      IPredicate owner = model.authKey()._eq(consumerKey);
      filter = filter == null ? owner : filter._and(owner);
    }
    return filter == null ? query : query.filter(filter);
  }

  /**
   * The resources whose URI is like the first parameter, and in the context the second names
   * when withContext is set.
   */
  public static IDataQuery getAllResourcesForStorageAreaDataQuery(boolean withContext, boolean archivedOnly) {
    ResourceQueryModel model = ResourceQueryModel.ROOT;
    IDataQuery query = select(model);
    // The URI argument is made first, so it is parameter one and the context UUID parameter two.
    IPredicate filter = model.uri()._like(query.newStringArg());
    if (withContext) {
      filter = filter._and(model.contextId()._eq(query.newUUIDArg()));
    }
    IPredicate archived = archivedFilter(model, archivedOnly, false);
    // The archived filter goes last and adds no parameter.
    return query.filter(archived == null ? filter : filter._and(archived));
  }

  /**
   * The conflicts of a change: resources whose URI is like the parameter.
   */
  public static IItemQuery getAllConflictsForChange() {
    ResourceQueryModel model = ResourceQueryModel.ROOT;
    IItemQuery query = IItemQuery.FACTORY.newInstance(model);
    return query.filter(model.uri()._like(query.newStringArg()));
  }

  /**
   * The resources whose current state is in the change the parameter names.
   */
  public static IItemQuery getAllResourcesInChange() {
    ResourceQueryModel model = ResourceQueryModel.ROOT;
    IItemQuery query = IItemQuery.FACTORY.newInstance(model);
    return query.filter(model.changeId()._eq(query.newStringArg()));
  }

  /**
   * The resource (or, with the storage area model, the storage area) whose URI is the parameter.
   */
  public static IItemQuery byUri(ResourceQueryModel model) {
    IItemQuery query = IItemQuery.FACTORY.newInstance(model);
    // Matches the URI exactly, unlike the like tests above.
    return query.filter(model.uri()._eq(query.newStringArg()));
  }

  private static IDataQuery select(ResourceQueryModel model) {
    // Every data query here returns these three columns in this order; reordering changes each
    // row's column indices.
    return IDataQuery.FACTORY.newInstance(model).select(model.uri(), model.changeId(), model.archived());
  }

  private static IPredicate archivedFilter(ResourceQueryModel model, boolean archivedOnly, boolean liveOnly) {
    // Null means no restriction; callers test for it before combining with _and.
    return archivedOnly ? model.archived()._isTrue() : liveOnly ? model.archived()._isFalse() : null;
  }
}
